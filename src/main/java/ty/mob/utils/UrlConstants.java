package ty.mob.utils;

/**
 * Image FTP address, from the setting kiden.TYEIP_ADDRESS_FTPimg: "" (use IServerAddress.SOCKET_IP)
 * or "http://" + host + 8 more characters, e.g. "http://HOST/tayoimg".
 */
public class UrlConstants {
    public static String TYEIP_ADDRESS_FTPimg = System.getProperty("kiden.TYEIP_ADDRESS_FTPimg", "");
}
