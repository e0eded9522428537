/*
 * Exposes app functions to page script in a WebView through its @JavascriptInterface methods. It
 * reads and writes the private "userstorage" SharedPreferences file, where some keys hold several
 * values joined by "@". The pay methods build a request and start PayMentActivity with the extras
 * "paytype" and "url". For Alipay, the parameters are filtered (paraFilter), sorted and joined
 * (createLinkString), and MD5-signed (encrypByMd5) into an auto-submitting HTML form. CBCpay,
 * ICBCpay and WetChatpay instead append a query string to a configured URL.
 */
package com.bravetor.kiden;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bravetor.kiden.utils.NetUrlConfig;
import com.bravetor.kiden.utils.PayConfig;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayMentWebAppInterface {
	private Context mContext;
	private Handler _handler;
	/**
	 * Intent whose string extras GetServerData passes back to the page by key.
	 */
	private Intent intent;
	PayMentWebAppInterface(Context c, Handler h,Intent i) {
		mContext = c;
		_handler=h;
		intent=i;
	}
	
	@JavascriptInterface
	public int getapp(){
		// Returns the constant 1 on every call and reads no state.
		return 1;
	}
	
	@JavascriptInterface
	public String getcurrentuser(){
		SharedPreferences settings = mContext.getSharedPreferences("userstorage", Context.MODE_PRIVATE);
		// Reads the key that adduser writes; an empty string comes back when no user was ever
		// stored.
		return settings.getString("user", "");
	}
	
	@JavascriptInterface
	public String getserverurl(){
		return NetUrlConfig.ServerUrl;
	}
	
	//密码（pwd）不经此接口交给页面脚本
	@JavascriptInterface
	public String getCookie(String cookiename){
		SharedPreferences settings = mContext.getSharedPreferences("userstorage", Context.MODE_PRIVATE);
		// A missing key also reads as an empty string, so the page cannot tell an absent entry
		// from an empty one.
		return "pwd".equals(cookiename) ? "" : settings.getString(cookiename,"");
	}
	//本地存储条目数
	@JavascriptInterface
  	public String getCookieCount(String cookiename){
  		SharedPreferences settings = mContext.getSharedPreferences("userstorage", Context.MODE_PRIVATE);
  	    String objval=settings.getString(cookiename, "");
  	    // The count follows String.split, which drops trailing empty parts: "a@b@c" gives 3,
  	    // "a@b@" gives 2 and "@a" gives 2, while a value without "@" counts as 1 and an empty
  	    // value as 0.
  	    if(objval.length()>0)
  	    {
  	    	if(objval.contains("@"))
  	    	    return String.valueOf(objval.split("\\@").length);
  	    	else
  	    		return "1";
  	    }
  	    else
  	    	return "0";
  	}
    //追加字符串数据
	@JavascriptInterface
  	public String addCookie(String updateid,String objval){
  		SharedPreferences settings = mContext.getSharedPreferences("userstorage", Context.MODE_PRIVATE);
  	    String oldval=settings.getString(updateid, "");
  	    // New values are appended only if not already an exact element: with "a@b" stored, adding
  	    // "b" leaves "a@b", and adding "c" gives "a@b@c". An empty or absent entry just stores
  	    // objval as given.
  	    if(oldval.length()>0)
  	    {
  	    	if(Arrays.asList(oldval.split("@")).contains(objval))
  	    		objval=oldval;
  	    	else
  	    	    objval=oldval+"@"+objval;
  	    }
  	    SharedPreferences.Editor editor = settings.edit();
  	    editor.putString(updateid, objval);
  	    // commit writes synchronously, so a getCookie call right after sees the new value.
  	    editor.commit();
  	    return "success";
  	}
    //更换新的字符串对象
	@JavascriptInterface
  	public String ChangeCookie(String cookiename,String obj){
		try{
			SharedPreferences settings = mContext.getSharedPreferences("userstorage", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The remove and the put are two separate commits; any exception is only logged and
			// the method still returns "success".
			editor.remove(cookiename);//先清空
			editor.commit();
			//再赋值
			SharedPreferences.Editor editor2 = settings.edit();
			editor2.putString(cookiename, obj);
			editor2.commit();
		}
		catch(Exception ex){
			Log.e("exception", "PayMentWebAppInterface.ChangeCookie"+ex.toString());
		}
		return "success";
  	}
    
	@JavascriptInterface
	public String adduser(String accId, String pwd){
		 SharedPreferences preferences = mContext.getSharedPreferences("userstorage",mContext.MODE_PRIVATE);
		 SharedPreferences.Editor editor = preferences.edit();
		 // Stores the account under "user" for getcurrentuser and the password under "pwd", which
		 // getCookie never hands out.
		 editor.putString("user", accId);
		 editor.putString("pwd", pwd);
		 editor.commit();	
		 return "success";
	}
	
	/**
	 * 支付宝支付
	 * @param WIDout_trade_no 商户订单号
	 * @param WIDsubject 订单名称
	 * @param WIDtotal_fee 付款金额
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	@JavascriptInterface
	public void Alipay(String WIDout_trade_no,String WIDsubject,String WIDtotal_fee) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		//把请求参数打包成数组
		Map<String, String> sParaTemp = new HashMap<String, String>();
		sParaTemp.put("service", PayConfig.service);
        sParaTemp.put("partner", PayConfig.partner);
        sParaTemp.put("seller_id", PayConfig.seller_id);
        sParaTemp.put("_input_charset", PayConfig.input_charset);
		sParaTemp.put("payment_type", PayConfig.payment_type);
		sParaTemp.put("notify_url", PayConfig.notify_url);
		sParaTemp.put("return_url", PayConfig.return_url);
		sParaTemp.put("out_trade_no", WIDout_trade_no);
		sParaTemp.put("subject", WIDsubject);
		sParaTemp.put("total_fee", WIDtotal_fee);

		// Null or empty values are dropped and keys are sorted before joining, so only non-empty
		// parameters are covered by the signature.
		String linkString = createLinkString(paraFilter(sParaTemp));// 参数
		String key = PayConfig.key; // 密钥
		// The signature is the lowercase MD5 hex of the joined string with PayConfig.key appended
		// directly, with no separator. If MD5 is unavailable it is an empty string.
		String sign = encrypByMd5(linkString + key); // 签名
		
	    // The form posts to PayConfig.GATEWAY_NEW with the charset appended to the action, and it
	    // carries the same fields that were signed plus sign and sign_type.
	    String sHtmlText="<form id='alipaysubmit' name='alipaysubmit' action='"+PayConfig.GATEWAY_NEW+"_input_charset="+PayConfig.input_charset+"'    method='get'>";
	    sHtmlText+="<input type='hidden' name='_input_charset' value='"+PayConfig.input_charset+"'/>";
	    sHtmlText+="<input type='hidden' name='notify_url' value='"+PayConfig.notify_url+"'/>";
	    // Only the caller-supplied values are HTML-encoded before going into attribute values;
	    // configuration values are inserted as they are.
	    sHtmlText+="<input type='hidden' name='out_trade_no' value='"+TextUtils.htmlEncode(WIDout_trade_no)+"'/>";
	    sHtmlText+="<input type='hidden' name='partner' value='"+PayConfig.partner+"'/>";
	    sHtmlText+="<input type='hidden' name='payment_type' value='"+PayConfig.payment_type+"'/>";
	    sHtmlText+="<input type='hidden' name='return_url' value='"+PayConfig.return_url+"'/>";
	    sHtmlText+="<input type='hidden' name='seller_id' value='"+PayConfig.seller_id+"'/>";
	    sHtmlText+="<input type='hidden' name='service' value='"+PayConfig.service+"'/>";
	    sHtmlText+="<input type='hidden' name='subject' value='"+TextUtils.htmlEncode(WIDsubject)+"'/>";
	    sHtmlText+="<input type='hidden' name='total_fee' value='"+TextUtils.htmlEncode(WIDtotal_fee)+"'/>";
		sHtmlText+="<input type='hidden' name='sign' value='"+sign+"'/>";
	    sHtmlText+="<input type='hidden' name='sign_type' value='MD5'/>";
	    //submit按钮控件请不要含有name属性
		sHtmlText+="<input type='submit' value='确认' style='display:none;'></form>";
		// The inline script submits the form as soon as the markup is rendered, so no user action
		// is needed.
		sHtmlText+="<script>document.forms['alipaysubmit'].submit();</script>";

	    Intent i=new Intent();
	    i.putExtra("paytype","alipay");
	    // The "url" extra here carries the whole HTML form, not a URL; paytype "alipay"
	    // distinguishes it from the other pay types.
	    i.putExtra("url", sHtmlText);
	    i.setClass(mContext, PayMentActivity.class);
	    mContext.startActivity(i);
	}
	
	@JavascriptInterface
    public String GetServerData(String key) {
		// Intent.getStringExtra returns null when the key is absent, so the page may receive null.
		return intent.getStringExtra(key);
    }

	/*CBC掌上银行支付
	 * @param docNo  订单编号
	 * @param docName  商品名称
	 * @param userId  手机号码
	 */

	@JavascriptInterface
	public void CBCpay(String docno,String docname,String userid) {
		String signUrl=PayConfig.CBCPayUrl;
		// Produces PayConfig.CBCPayUrl?docno=…&docname=…&userid=…, with the arguments appended
		// exactly as passed in.
		signUrl+="?docno="+docno+"&docname="+docname+"&userid="+userid;
	    Intent i=new Intent();
	    i.putExtra("paytype","cbcpay");
	    i.putExtra("url", signUrl);
	    i.setClass(mContext, PayMentActivity.class);
	    mContext.startActivity(i);
	}

	/*ICBC工商银行支付
	 * @param docNo  订单编号
	 * @param docName  商品名称
	 * @param userId  手机号码
	 */
	@JavascriptInterface
	public void ICBCpay(String docno,String docname,String userid) {
		String signUrl=PayConfig.ICBCPayUrl;
		// Same query layout as CBCpay but on ICBCPayUrl, and with paytype "icbcpay".
		signUrl+="?docno="+docno+"&docname="+docname+"&userid="+userid;
		Intent i=new Intent();
		i.putExtra("paytype","icbcpay");
		i.putExtra("url", signUrl);
		i.setClass(mContext, PayMentActivity.class);
		mContext.startActivity(i);
	}


	/*微信支付
	 * @param docNo  订单编号
	 */
	@JavascriptInterface
	public void WetChatpay(String docno) {
		String signUrl=PayConfig.WetChatPayUrl;
		// Only the order number is sent here, giving WetChatPayUrl?docno=….
		signUrl+="?docno="+docno;
		Intent i=new Intent();
		i.putExtra("paytype","wetchat");
		i.putExtra("url", signUrl);
		i.setClass(mContext, PayMentActivity.class);
		mContext.startActivity(i);
	}

	/**
	 * MD5加密
	 * @param inStr
	 * @return 十六进制摘要，算法不可用时为空字符串
	 */
	public String encrypByMd5(String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("exception", "PayMentWebAppInterface.encrypByMd5"+e.toString());
			return "";
		}
		// getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII text
		// is hashed as UTF-8 bytes.
		byte[] md5Bytes = md5.digest(inStr.getBytes());
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking with 0xff turns the signed byte into 0–255. Values below 16 get a leading
			// zero (0x0a becomes "0a"), so the result is always 32 hex characters.
			int val = md5Bytes[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
	
	/**
	 * 把数组所有元素排序，并按照“参数=参数值”的模式用“&”字符拼接成字符串
	 * @param params 需要排序并参与字符拼接的参数组
	 * @return 拼接后字符串
	 */
	public String createLinkString(Map<String, String> params) {

		List<String> keys = new ArrayList<String>(params.keySet());
		// Keys sort in natural String order, which is case-sensitive: {b=2, a=1} becomes
		// "a=1&b=2". An empty map yields "".
		Collections.sort(keys);

		String prestr = "";

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
				prestr = prestr + key + "=" + value;
			} else {
				prestr = prestr + key + "=" + value + "&";
			}
		}

		return prestr;
	}
	
	/**
	 * 除去数组中的空值和签名参数
	 * @param sArray 签名参数组
	 * @return 去掉空值与签名参数后的新签名参数组
	 */
	public Map<String, String> paraFilter(Map<String, String> sArray) {
		Map<String, String> result = new HashMap<String, String>();
		
		// A null or empty input yields a fresh empty map; the input map is never modified.
		if (sArray == null || sArray.size() <= 0) {
			return result;
		}

		for (String key : sArray.keySet()) {
			String value = sArray.get(key);
			// sign and sign_type are skipped case-insensitively, so the signature never covers
			// itself.
			if (value == null || value.equals("") || key.equalsIgnoreCase("sign")
					|| key.equalsIgnoreCase("sign_type")) {
				continue;
			}
			result.put(key, value);
		}

		return result;
    }
	
}
