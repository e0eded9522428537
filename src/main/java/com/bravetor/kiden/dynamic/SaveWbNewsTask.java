/*
 * Posts a new entry to the server in the background. doInBackground rewrites the HTML content and
 * turns @mentions into links, then sends the result with the title, picture, video and voice paths
 * and the user code. onPostExecute reads the reply and tells the Handler. Mention handling reads
 * and then clears the static selectPersonName and tempCheck lists of AttentionListActivity,
 * indexed in step with data. Those lists must therefore hold at least data.size() entries, and a
 * later task finds them empty.
 */
package com.bravetor.kiden.dynamic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.utils.IServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveWbNewsTask extends AsyncTask<Void, Void, String> {

	private String URL = IServerAddress.DONGTAI_PATH;
	private Handler _handler;
	private String title = "";
	private String showContent = "";
	private String picPath = "";
	private String musicPath = "";
	private String videoPath = "";
	private Context mContext;
	private List<String> data;
	private String iView; //类型

	public SaveWbNewsTask(Handler _handler, String iContent, String picPath,
			String ititle, Context mContext, List<String> data, String videoPath, String voicePath, String iView) {
		super();
		this._handler = _handler;
		this.showContent = iContent;
		this.picPath = picPath;
		this.title = ititle;
		this.mContext = mContext;
		this.data = data;
		this.videoPath = videoPath;
		this.musicPath = voicePath;
		this.iView = iView;
	}

	@Override
	protected String doInBackground(Void... voids) {
		String userCode = "";
		String atSome = "";
		String tempStr = "";
		String[] tempArray;
		// Single quotes are dropped first. Then every tag whose name does not start with img or br
		// is stripped, so "<p>hi</p><br>" becomes "hi<br>".
		showContent = "" + showContent.replace("'", "");
		showContent = Pattern.compile("<(?!img|br).*?>").matcher(showContent).replaceAll("");
		// Escapes every remaining "<", so kept img tags become "&lt;img". The loop below restores
		// the ones that stay tags.
		showContent = showContent.replace("<", "&lt;");
		if (showContent.contains("&lt;img")) {
			//将img内容裁剪
			tempStr = "";
			// Segment i holds the text after the i-th "src=". Its trailing "&lt;img" opens the tag
			// whose source is in segment i+1.
			tempArray = showContent.split("src=");
			//处理表情包
			for (int i = 0; i < tempArray.length; i++) {
				// A segment whose trimmed text starts with f and contains "/>" is treated as an
				// emoticon source. Trace "&lt;img src=f001/>": split gives "&lt;img " and
				// "f001/>". The first is not the last segment, so it becomes "<img ", and the
				// second becomes "f001.png class= emoticon>". Rejoining gives "<img src=f001.png
				// class= emoticon>".
				if (tempArray[i].trim().substring(0, 1).endsWith("f")
						&& tempArray[i].contains("/>")) {
					tempArray[i] = tempArray[i].replace("/>", ".png class= emoticon>");
					// The last segment has no following image, so its "&lt;img" stays escaped.
					if (i != tempArray.length - 1) {
						tempArray[i] = replaceLast(tempArray[i], "&lt;img", "<img");
					}
				} else {
					tempArray[i] = tempArray[i].replace("/>", " class= amoticon>");
					if(i != tempArray.length - 1) {
						tempArray[i] = replaceLast(tempArray[i], "&lt;img", "<img");
					}
				}
				tempStr = tempStr + tempArray[i] + "src=";
			}
			// Drops the extra four-character "src=" appended after the last segment.
			showContent = tempStr.substring(0, tempStr.length() - 4);
		}
		//截取选择@
		if (data != null && data.size()>0) {
			for (int i = 0; i < data.size(); i++) {
				//判断通讯录选中名是否存在
				if (showContent.contains("@"+AttentionListActivity.selectPersonName.get(i))) {
					// atSome collects the data entries whose names were mentioned, for example
					// "a;b" once the trailing semicolon is removed below.
					atSome = atSome + data.get(i)+";";
					// Only the last occurrence of the mention becomes a link.
					// The code is escaped for the script's string and the quoted onclick attribute, the name for the link text.
					showContent = replaceLast(showContent, "@"+AttentionListActivity.selectPersonName.get(i),"<a href=javascript:void(0)  onclick=\"jump('"+TextUtils.htmlEncode(AttentionListActivity.tempCheck.get(i).replace("\\", "\\\\").replace("'", "\\'"))+"')\">@"+TextUtils.htmlEncode(AttentionListActivity.selectPersonName.get(i))+"</a>");
				}
			}
			//清空
			AttentionListActivity.selectPersonName.clear();
			AttentionListActivity.tempCheck.clear();
			if (atSome.length() > 0) {
				atSome = atSome.substring(0,atSome.length()-1);
			}
		}
		List<BasicNameValuePair> para = new ArrayList<BasicNameValuePair>();

		// 校验用户登录
		if (UserBean.getUser(mContext).getUserCode() == null) {
			userCode = "00000";
		} else {
			userCode = UserBean.getUser(mContext).getUserCode();
		}
		para.add(new BasicNameValuePair("method", "saveAndroidDt"));
		para.add(new BasicNameValuePair("usercode", userCode));
		para.add(new BasicNameValuePair("ititle", title));
		para.add(new BasicNameValuePair("picStr", picPath));
		para.add(new BasicNameValuePair("iContent", showContent));
		para.add(new BasicNameValuePair("atSome", atSome));
		para.add(new BasicNameValuePair("iview", iView));
		para.add(new BasicNameValuePair("VideoPath", videoPath));
		para.add(new BasicNameValuePair("voicePath", musicPath));
		return HttpConnectHelper.postQuest(URL, para);
	}
	
	/**
	 * Replaces only the last literal occurrence of regex, which is not treated as a pattern. The
	 * text comes back unchanged when replacement is null or regex does not occur.
	 */
	private String replaceLast(String text, String regex, String replacement) {  
	    if (replacement == null) {  
	        return text;  
	    }  
	    StringBuilder str = new StringBuilder(text);  
	    int lastIndex = str.lastIndexOf(regex);  
	    if (-1 == lastIndex) {  
	        return text;  
	    }  
	    str.replace(lastIndex, lastIndex + regex.length(), replacement);  
	    return str.toString();  
	}  

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		String tmp = "FAULT";
		String retFlag = "0";
		// 解析结果
		try {
			// If the reply is not valid JSON, retFlag stays "0". Only a result of "1" yields
			// SUCCESS and anything else yields FAULT, sent as message what 401.
			retFlag = new JSONObject(result).getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("1".equals(retFlag)) {
			Log.d("", "数据保存成功:" + result);
			tmp = "SUCCESS";
		}
		Message msg = new Message();
		msg.what = 401;
		msg.obj = tmp;
		_handler.sendMessage(msg);
	}
}
