/*
 * Payment page URLs are built from NetUrlConfig.ServerUrl once, when the class loads, so later
 * changes to ServerUrl don't reach them.
 */
package com.bravetor.kiden.config;

public class PayConfig {
	public static String CBCPayUrl=NetUrlConfig.ServerUrl+"pay/cbcpay.html";
	public static String ICBCPayUrl=NetUrlConfig.ServerUrl+"pay/icbcpay.html";
	public static String WetChatPayUrl=NetUrlConfig.ServerUrl+"pay/wxpay.aspx";
	public static String AliPUrl=NetUrlConfig.ServerUrl+"pay/aliba.html";
}
