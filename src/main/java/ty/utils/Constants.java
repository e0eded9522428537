package ty.utils;

/**
 * FTP login, from the settings kiden.FTP_user / kiden.FTP_pwd.
 */
public class Constants {
    public static String FTP_user = System.getProperty("kiden.FTP_user", "");
    public static String FTP_pwd = System.getProperty("kiden.FTP_pwd", "");
}
