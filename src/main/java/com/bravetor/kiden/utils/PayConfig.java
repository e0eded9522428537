/*
 * Static settings for building mobile-web payment requests to the Alipay gateway, plus payment
 * page URLs under the app server.
 */
package com.bravetor.kiden.utils;

public class PayConfig {

    public static  String notify_url="https://www.app-server.example/RQ/Ali/KDnotifyurl.aspx";//交易过程中服务器通知的页面
    public static String GATEWAY_NEW = "https://mapi.alipay.com/gateway.do?"; // 移动支付网关


    public static String partner = "YOUR_PARTNER_ID"; // 合作伙伴id
    /**
     * Copied from partner when the class loads, so reassigning partner afterwards leaves seller_id
     * unchanged.
     */
    public static String seller_id = partner;  // 卖家id，与合作伙伴id相同
    public static String key = "YOUR_MD5_KEY";   	// 签名密钥
    public static String return_url = "https://www.app-server.example/RQ/Ali/KDreturnurl.aspx";   // 页面跳转同步通知页面路径
    public static String sign_type = "MD5";  			// 签名类型

    public static String input_charset="utf-8"; // 字符编码格式

    public static String payment_type = "1";// 支付类型

    public static String service = "alipay.wap.create.direct.pay.by.user"; // 产品类型

    public static String strMethod = "get"; // 请求通知页面的方法类型


    /**
     * These three URLs are concatenated once, when PayConfig first loads, from the ServerUrl value
     * at that moment. Later changes to ServerUrl do not reach them.
     */
    public static String CBCPayUrl=NetUrlConfig.ServerUrl+"pay/cbcpay.html";
    public static String ICBCPayUrl= NetUrlConfig.ServerUrl+"pay/icbcpay.html";
    public static String WetChatPayUrl= NetUrlConfig.ServerUrl+"pay/wxpay.aspx";
}
