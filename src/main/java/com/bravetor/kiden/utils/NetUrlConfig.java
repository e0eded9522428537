/*
 * Holds app-wide mutable static strings: the server base URL, broadcast action names, the bundled
 * HTML asset folder and a version label.
 */
package com.bravetor.kiden.utils;

public class NetUrlConfig {

    /**
     * Read from the JVM property "kiden.ServerUrl" once, at class initialization, and falls back
     * to the default when the property is unset.
     */
    public static String ServerUrl=System.getProperty("kiden.ServerUrl", "https://m.app-server.example/");

    public static String BroadCastPicUploadFinish="com.bravetor.BroadCastPicUploadFinish";
    public static String BroadCastQRCodeScanFinish="com.bravetor.BroadCastQrCodeScanFinish";
    public static String LocalHtmlDIR="file:///android_asset/html/";

    public static String httpimgsrc="";

    public static String appversion="1.0.0.10";

    public static String pictype="";

}
