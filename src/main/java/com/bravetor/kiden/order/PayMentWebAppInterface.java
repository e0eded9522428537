/*
 * Exposes methods to a WebView's page script through @JavascriptInterface, so the page can read
 * and write the private "userstorage" preferences and open payment pages. Every storage method
 * opens that same file: adduser writes the "user" and "pwd" keys, and list-style keys hold values
 * joined by '@', which addCookie appends to and getCookieCount counts. Each payment method builds
 * a URL from a PayConfig base plus query parameters and starts PayMentActivity with it as the
 * "url" extra. The MD5, link-string and filter helpers carry no annotation, so page script cannot
 * call them.
 */
package com.bravetor.kiden.order;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bravetor.kiden.config.NetUrlConfig;
import com.bravetor.kiden.config.PayConfig;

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
	 * Intent handed in by the creator. Alipay fills and starts this same object, so any extras it
	 * already carries go along to PayMentActivity.
	 */
	private Intent intent;

	PayMentWebAppInterface(Context c,Handler mhand,Intent tent) {
		this.mContext = c;
		this._handler = mhand;
		this.intent=tent;
	}
	
	
	@JavascriptInterface
	public String getcurrentuser() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"userstorage", Context.MODE_PRIVATE);
		// Returns an empty string when no user has been stored, so the page gets "" rather than
		// null.
		return settings.getString("user", "");
	}

	
	@JavascriptInterface
	public String getserverurl() {
		return NetUrlConfig.ServerUrl;

	}

	@JavascriptInterface
	public String getCookie(String cooname) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"userstorage", Context.MODE_PRIVATE);
		//密码（pwd）不经此接口交给页面脚本
		return "pwd".equals(cooname) ? "" : settings.getString(cooname, "");
	}

	@JavascriptInterface
	public String getCookieCount(String cooname) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"userstorage", Context.MODE_PRIVATE);
		String result = settings.getString(cooname, "");
		// Counts '@'-separated values: "" gives 0, "a" gives 1 and "a@b@c" gives 3. String.split
		// drops trailing empty pieces, so "a@b@" gives 2.
		String CookieCount="0";
		if(result.length()>0){
			if(result.contains("@")==false){
				CookieCount="1";
			}else{
				CookieCount=String.valueOf(result.split("\\@").length);
			}
		}
		return CookieCount;
	}

	@JavascriptInterface
	public String addCookie(String cooname,String value) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"userstorage", Context.MODE_PRIVATE);
		String result = settings.getString(cooname, "");
		// Appends only when the value is not already one of the '@' pieces. For example, stored
		// "a@b" plus "c" becomes "a@b@c", while plus "b" it stays "a@b". An empty entry is simply
		// replaced by the value.
		if(result.length()>0){
			// 已包含该值时保留原有内容
			if (Arrays.asList(result.split("@")).contains(value) ==false) {
				result=result+"@"+value;
			}
		}else{
			result=value;
		}
		SharedPreferences.Editor editorSP = settings.edit();
		editorSP.putString(cooname, result);
		// commit writes synchronously before "success" is returned, so a getCookie call made right
		// after sees the new value.
		editorSP.commit();

		return "success";

	}
	
	@JavascriptInterface
	public String ChangeCookie(String cooname,String result) {
		
		// Removes the key and writes the new value in two separate commits. Any exception is shown
		// as a long toast, and "success" is returned either way.
		try{
			SharedPreferences settings = mContext.getSharedPreferences(
					"userstorage", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorSP = settings.edit();
			editorSP.remove(cooname);
			editorSP.commit();
			
			SharedPreferences.Editor editorSP2 = settings.edit();
			editorSP2.putString(cooname, result);
			editorSP2.commit();
		
		} catch (Exception e) {
			
			Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
		}
		return "success";

	}

	@JavascriptInterface
	public String adduser(String userkey, String userlogin) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"userstorage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorSP = settings.edit();
		// Both keys go into one commit, so "user" and "pwd" are saved together.
		editorSP.putString("user", userkey);
		editorSP.putString("pwd", userlogin);
		editorSP.commit();
		return "success";

	}

	/**
	 * 支付宝支付
	 */
	@JavascriptInterface
	public void Alipay(String docno,String docname, String priceSumm) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{
		// docno and docname are appended exactly as given; priceSumm does not enter the URL.
		String url = PayConfig.AliPUrl+"?docno="+docno+"&docname="+docname;
		intent.putExtra("url", url);
	    intent.setClass(mContext, PayMentActivity.class);
        mContext.startActivity(intent);
		
	}

	
	@JavascriptInterface
	public void CBCpay(String docno,String docname, String priceSumm,String userid) {
		{
			String url = PayConfig.CBCPayUrl+"?docno="+docno+"&docname="+docname+"&userid="+userid;
			// Builds a fresh Intent on each call, unlike Alipay, so no extras carry over between
			// payments.
			Intent mIntent = new Intent();
			mIntent.putExtra("url", url);
			mIntent.setClass(mContext, PayMentActivity.class);
			mContext.startActivity(mIntent);
		}

	}
	
	@JavascriptInterface
	public void ICBCpay(String docno,String docname, String priceSumm,String userid) {
		{
			String url = PayConfig.ICBCPayUrl+"?docno="+docno+"&docname="+docname+"&userid="+userid;
			Intent mIntent = new Intent();
			mIntent.putExtra("url", url);
			mIntent.setClass(mContext, PayMentActivity.class);
			mContext.startActivity(mIntent);
		}

	}
	
	@JavascriptInterface
	public void WetChatpay(String docno) {
		{
			String url = PayConfig.WetChatPayUrl+"?docno="+docno;
			Intent mIntent = new Intent();
			mIntent.putExtra("url", url);
			mIntent.setClass(mContext, PayMentActivity.class);
			mContext.startActivity(mIntent);
		}

	}

	/**
	 * md5加密函数
	 */
	public String encrypByMd5(String sourceStr) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			md.update(sourceStr.getBytes());
			byte b[] = md.digest();

			int i;
			StringBuffer buf = new StringBuffer("");
			// Each digest byte becomes two lowercase hex digits: byte -1 is lifted to 255 and
			// gives "ff", and byte 10 gives "0a" after the zero pad. The 16-byte digest therefore
			// yields 32 characters.
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when the MD5 algorithm is unavailable.
		return "";
	}

	/**
	 * 生成待签名的字符串
	 */
	public String createLinkString(Map<String, String> params) {

		List<String> keys = new ArrayList<String>(params.keySet());
		// Sorting the keys makes the output order fixed: {b=2, a=1} gives "a=1&b=2", and an empty
		// map gives "".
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
	 * 筛选要加密的map
	 */
	public Map<String, String> paraFilter(Map<String, String> sArray) {

		Map<String, String> result = new HashMap<String, String>();

		if (sArray == null || sArray.size() <= 0) {
			return result;
		}

		// Skips null or empty values and the keys sign and sign_type in any letter case. A null or
		// empty input gives a new empty map, and the input map is never modified.
		for (String key : sArray.keySet()) {
			String value = sArray.get(key);
			if (value == null || value.equals("") || key.equalsIgnoreCase("sign")
					|| key.equalsIgnoreCase("sign_type")) {
				continue;
			}
			result.put(key, value);
		}

		return result;
	}

	/**
	 * 验证访问当前activity是否为android客户端
	 */
	@JavascriptInterface
	public int getapp() {
		// Constant 1 lets page script confirm that it runs inside this app's WebView bridge.
		return 1;
	}
}
