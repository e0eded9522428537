/*
 * Shared mutable static settings: the server base URL and upload host, each of which a system
 * property can override, plus upload values set at run time and the names of local broadcast
 * actions.
 */
package com.bravetor.kiden.config;

public class NetUrlConfig {
    public static String ServerUrl = System.getProperty("kiden.shop.ServerUrl", "https://m.shop.example/");

	/// <summary>
    /// 本地HTML页面存放位置。
    /// </summary>
    public static String LocalHtmlDIR="file:///android_asset/html/";
    
    /// <summary>
    /// 被用来做为上传文件的存放位置。
    /// </summary>
    public static String uplloadIP=System.getProperty("kiden.uplloadIP", "203.0.113.10");
    
    /// <summary>
    /// 上传成功以后的文件下载地址头
    /// </summary>
    public static String httpimgsrc="";

    /// <summary>
    /// 上传文件的文件类型。
    /// </summary>
    public static String pictype="";
    
  //系统消息广播
    public static String BroadCastPicUploadFinish = "picture_upload_finish";
    /**
     * ShopCartActivity's receiver listens for both actions, and the upload action carries the
     * image path in its "data" extra.
     */
    public static String BroadCastQRCodeScanFinish = "com.bravetor.BroadCastQrCodeScanFinish";
}
