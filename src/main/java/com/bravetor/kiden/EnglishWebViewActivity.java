/*
 * Hosts a page whose address comes from the "url" intent extra in an X5 WebView, and exposes a
 * JsCallNativeMetho object so page scripts can open native screens, store a token, log in or out,
 * chat and share. Results travel back to the page as "javascript:" URLs: local broadcasts and the
 * iosLogin bridge call become messages on _handler, which calls page functions on the main thread.
 * initWebView configures the view and loads the page; it runs from onCreate and again from the
 * reload button. The bridge keeps no state of its own and reads the activity's ub, mWebView and
 * isIndex fields.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravetor.imageselect.imageselector.ImageSelectorActivity;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.LocationListActivity;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.video.VideoMainActivity;
import com.bravetor.kiden.videoplayer.VideoPlayerActivity;
import com.bravetor.kiden.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 描述：英语webView显示
 * </p>
 */

public class EnglishWebViewActivity extends Activity implements View.OnClickListener{

	private WebView mWebView;
	private localBroadCastReceiver mBroadcastReciver;
	private LocalBroadcastManager localbroadcast ;
	private Button mButton; //重新加载
	private TextView erroePage;// 网络错误提示
	/**
	 * Set by onProgressChanged on each progress update, by comparing the WebView's current URL
	 * with the start url; read by the bridge's back() to choose between closing the screen and
	 * stepping back in page history.
	 */
	private boolean isIndex = true;// true-当前主页,false-非主页
	private String url;
	private UserBean ub;
	/**
	 * Matched against the scendType argument of shareToWeChat; any other value leaves the
	 * request's scene at its default.
	 */
	public final int WX_SCENE_SESSION = 0;// 微信好友
	public final int WX_SCENE_TIMELINE = 1;// 微信朋友圈
	public final String APP_ID=IServerAddress.WX_App_ID;// 微信应用ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.english_webview);
		ub = UserBean.getUser(getApplicationContext());
		initWebView();
		registerBroadcastReceiver();
		LocationListActivity.chooseAddress = null;

	}

	/**
	 * The null check keeps a second call from registering a second receiver. Both actions feed
	 * _handler, which hands the "data" extra to the page.
	 */
	void registerBroadcastReceiver() {
		if (mBroadcastReciver==null){
			mBroadcastReciver = new localBroadCastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("picture_upload_finish");
			intentFilter.addAction("thisbackvideopath");
			localbroadcast = LocalBroadcastManager.getInstance(this);
			localbroadcast.registerReceiver(mBroadcastReciver, intentFilter);
		}
	}

	/**
	 * Guarded so that onDestroy does not touch the manager when registration never happened.
	 */
	private void unregisterBroadcastReceiver(){
		if (localbroadcast!=null&&mBroadcastReciver!=null){
			localbroadcast.unregisterReceiver(mBroadcastReciver);
		}
	}

	public void onDestroy(){
		super.onDestroy();
		unregisterBroadcastReceiver();
	}

	// 转义JS字符串中的反斜杠和单引号
	private static String toJsString(String value) {
		// Returns the bare text null, which the 999 case then wraps in quotes.
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a\b'c becomes a\\b\'c, which stays a single-quoted JS
		// string.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Created on the thread that builds the activity, so messages run on the main thread, where
	 * loadUrl may be called. Bridge methods and the receiver only post messages here. Codes: 101
	 * carries an uploaded picture result, 104 a video path, 999 an auto-login request.
	 */
	private Handler _handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 101:
					mWebView.loadUrl("javascript:loadpic('" + msg.obj.toString() + "')");//图片
					break;
				case 104:
					mWebView.loadUrl("javascript:setVideoPath('" + msg.obj.toString() + "')");//视频
					break;
				case 999:// 只把登录信息交给本应用服务器的页面
					// Credentials go only to a page that IServerAddress.isServerPage accepts. If
					// the user has navigated elsewhere, the request is dropped.
					if (IServerAddress.isServerPage(mWebView.getUrl())) {
						mWebView.loadUrl("javascript:FAutoLogin('"+toJsString(ub.getUserCode())+"','"+toJsString(ub.getPassword())+"')");
					}
					break;
			}
		}
	};

	/**
	 * Sets up views and the WebView, then loads url. A second call, from the reload button,
	 * installs new clients and listeners and reloads the same url.
	 */
	private void initWebView() {
		erroePage = (TextView) this.findViewById(R.id.errortext0);
		mButton = (Button) this.findViewById(R.id.reloaderbtn0);
		TextView pubTitleText = (TextView) findViewById(R.id.pubtitle_tvw);
		pubTitleText.setVisibility(View.GONE);
		ImageButton backButton = (ImageButton) findViewById(R.id.pubback_imgbtn);
		backButton.setImageResource(R.drawable.english_error);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Taken from the launching intent; onProgressChanged compares it with the current page to
		// decide whether the start page is showing.
		url = getIntent().getStringExtra("url");
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		inflater.inflate(R.layout.record_voice_view, null);
		mWebView = (WebView) this.findViewById(R.id.frg_webview);
		// Page scripts reach every @JavascriptInterface method below under the name
		// IServerAddress.JS_CALL_NATIVE.
		mWebView.addJavascriptInterface(new JsCallNativeMetho(),	IServerAddress.JS_CALL_NATIVE);
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setDefaultTextEncodingName("GBK");
		webSetting.setLoadsImagesAutomatically(true);
		// With LOAD_NO_CACHE, pages are fetched from the network each time, even though an app
		// cache is also set up below.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setDomStorageEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes.
		webSetting.setAppCacheMaxSize(8 * 1024 * 1024);
		webSetting.setAppCachePath(getApplicationContext().getCacheDir()
				.getAbsolutePath());
		webSetting.setAllowFileAccess(true);
		webSetting.setAppCacheEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Copies the page's cookie string into HttpConnectHelper.JSESSIONID, so native
				// HTTP calls can reuse the web session. A null cookie keeps the previous value.
				CookieManager cookie = CookieManager.getInstance();
				String info = cookie.getCookie(url);
				if (info!=null){
					HttpConnectHelper.JSESSIONID = info;
				}
				// Connectivity is checked only once the load finishes; with no network the WebView
				// is hidden and the error text and reload button are shown.
				if (isNetworkAvailable(getApplicationContext())) {
					mWebView.setVisibility(View.VISIBLE);
					erroePage.setVisibility(View.GONE);
					mButton.setVisibility(View.GONE);
				} else {
					showErrorPageInfo();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int i, String s, String s1) {

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// QQ链接和外站网页交给系统打开，外站网页不在带JS接口的WebView中加载
				if (url.startsWith("mqqwpa:") || (url.startsWith("http") && !IServerAddress.isServerPage(url))) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("exception", "EnglishWebViewActivity.shouldOverrideUrlLoading" + e.toString());
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  String url) {
				// Takes the text after the last '/'; a URL ending in '/' gives an empty name.
				String fileName = url.substring(
						url.lastIndexOf('/') + 1, url.length());
				String mimeType = "";
				if (fileName.length() > 0 && "".contains(fileName)) {
					// 本地拦截
					InputStream is = null;
					try {
						is = getApplicationContext().getAssets().open("static/" + fileName);
					} catch (IOException e) {
						Log.e("exception",
								"EnglishWebViewActivity.shouldInterceptRequest"
										+ e.toString());
					}
					if (fileName.contains("css"))
						mimeType = "text/css";
					else if (fileName.contains("js"))
						mimeType = "text/javascript";
					return new WebResourceResponse(mimeType,
							"utf-8", is);
				} else{
					// Requests not matched above get the default WebView handling.
					return super.shouldInterceptRequest(view, url);
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  WebResourceRequest request) {

				// The same lookup as the String overload, applied to the request's URL.
				String url = request.getUrl().toString();
				String fileName = url.substring(
						url.lastIndexOf('/') + 1, url.length());
				String mimeType = "";
				if (fileName.length() > 0 && "".contains(fileName)) {

					InputStream is = null;
					try {
						is = getApplicationContext().getAssets().open("static/" + fileName);
					} catch (IOException e) {
						Log.e("exception",
								"EnglishWebViewActivity.shouldInterceptRequest"
										+ e.toString());
					}
					if (fileName.contains("css"))
						mimeType = "text/css";
					else if (fileName.contains("js"))
						mimeType = "text/javascript";
					return new WebResourceResponse(mimeType,
							"utf-8", is);
				} else{
					return super.shouldInterceptRequest(view, request);
				}
			}
		});
		// 监听返回键
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key down, so each back press steps back one page. When there is no
				// history it returns false, and the key reaches onBackPressed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
				}
				return false;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			// 请求全屏播放网页视频时触发此方法
			@Override
			public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The start page is recognised only by exact string equality with url, so a
				// redirect or an added fragment counts as a different page.
				String nowUrl = view.getUrl(); // 当前页的URL
				if (nowUrl != null && nowUrl.equals(url)) {
					isIndex = true;
				} else {
					isIndex = false;
				}
			}
		});
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String arg1, String arg2,
										String arg3, long arg4) {
				// Downloads are not saved here; the URL is handed to whatever app handles
				// ACTION_VIEW. No ActivityNotFoundException handling is present.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		mWebView.loadUrl(url); // 加载web资源
	}

	// 网络加载出错视图
	public void showErrorPageInfo() {
		// Views are looked up again if any reference is null, so this can run before initWebView
		// has assigned them.
		if (erroePage == null || mWebView == null || mButton == null) {
			mWebView = (WebView) this.findViewById(R.id.frg_webview);
			erroePage = (TextView) this.findViewById(R.id.errortext0);
			mButton = (Button) this.findViewById(R.id.reloaderbtn0);
		}
		erroePage.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload runs the whole setup again instead of just calling reload.
				initWebView();
			}
		});
	}
	// 检测网络连接状况
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager the network is treated as unavailable.
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// False when no network is active, for example in airplane mode.
		return info != null && info.isAvailable();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Steps back through page history first; the activity closes only once none is left.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	private long lastonclickTime = 0;
	/**
	 * Called by page scripts, not on the main thread, so methods that touch mWebView post a
	 * Runnable to it. The others only start activities or change stored state.
	 */
	class JsCallNativeMetho {

		//初始化当前城市
		@JavascriptInterface
		public void initCurrentCity(final String jsMethod) {
			final String currentCityName = ub.getCurrentCity();
			final String currentCityId = ub.getCurrentCityCode();
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					// Builds a call such as cb('Name','12') to the callback name the page passed
					// in. The values are inserted without escaping.
					mWebView.loadUrl("javascript:"+jsMethod+"('"+currentCityName+"','"+currentCityId+"')");
				}
			});
		}

		//保存token
		@JavascriptInterface
		public void saveToken(String token){
			// Stored under the "userinfo" preferences and key "token"; getToken reads the same
			// pair.
			SpUtils.set(getApplicationContext(), "userinfo", "token", token);
		}

		//获取token
		@JavascriptInterface
		public String getToken(){
			String token = "";
			try {
				// Any exception from the read leaves the empty-string default, so the page gets ""
				// instead of an error.
				token = SpUtils.get(getApplicationContext(), "userinfo", "token");
			} catch (Exception e) {

			}
			return token;
		}

		//调用地图方法
		@JavascriptInterface
		public void turnToNavi(){
			Intent intent = new Intent(EnglishWebViewActivity.this,NaviActivity.class);
			startActivity(intent);
		}

		//调用拨号方法
		@JavascriptInterface
		public void call(String phoneNumber){
			// ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled.
			Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		//进入观看视频界面
		@JavascriptInterface
		public void toShowVideo(String path){
			Intent intent=new Intent(EnglishWebViewActivity.this, VideoPlayerActivity.class);
			intent.putExtra("path", path);
			startActivity(intent);
		}

		//进入可选视频界面
		@JavascriptInterface
		public void toUploadVideo(){
			Intent intent= new Intent();
			intent.setClass(EnglishWebViewActivity.this, ShowFiveVideoActivity.class);
			startActivity(intent);
		}


		//进入支付界面
		@JavascriptInterface
		public void paymoney(String mUrl){
			Intent intent= new Intent();
			intent.setClass(EnglishWebViewActivity.this, PayMentActivity.class);
			intent.putExtra("mUrl", mUrl);
			startActivity(intent);
		}

		//登录并在后台初始化好友列表
		@JavascriptInterface
		public void login(final String fname, final String pass) {
			// Credentials are set on ub before login(). The friend list is loaded on a new thread
			// so the bridge call returns without waiting for it.
			ub.setUsercode(fname);
			ub.setPassword(pass);
			ub.login();
			new Thread() {
				public void run() {
					ub.initFriendList(fname, pass);
				}
			}.start();
		}

		//跳转视频主界面
		@JavascriptInterface
		public void toVideo(){
			Intent intent= new Intent();
			intent.setClass(EnglishWebViewActivity.this, VideoMainActivity.class);
			startActivity(intent);
		}

		//查看图片
		@JavascriptInterface
		public void gotoImage(String pictures,String indexText){
			// Comma-separated paths become the list: "a.jpg,b.jpg" with "1" opens the viewer on
			// b.jpg. A non-numeric indexText makes parseInt throw NumberFormatException.
			String[] pictureArray=pictures.split(",");
			Intent intent= new Intent();
			intent.setClass(EnglishWebViewActivity.this, ImageDetailActivity.class);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < pictureArray.length; i++) {
				list.add(pictureArray[i]);
			}
			intent.putExtra("pictures",(ArrayList<String>)list);
			intent.putExtra("index", Integer.parseInt(indexText));
			startActivity(intent);
		}

		@JavascriptInterface
		public void addDynamic(){
			Intent intent= new Intent();
			intent.setClass(EnglishWebViewActivity.this, ReportNewsActivity.class);
			startActivity(intent);
		}

		//通知页面自动登录
		@JavascriptInterface
		public void iosLogin() {
			// Sent through _handler so that loadUrl runs on the main thread; the 999 case decides
			// whether the page may get credentials.
			Message msg = new Message();
			msg.what = 999;
			_handler.sendMessage(msg);
		}

		//退出登录
		@JavascriptInterface
		public void logout() {
			ub.setUsercode(null);
			ub.setPassword(null);
			ub.logout();
			Intent intent = new Intent();
			// The package is set alongside the action so the service intent names this app.
			intent.setAction("com.bravetor.kiden.chat.SocketService");
			intent.setPackage("com.bravetor.kiden");
			EnglishWebViewActivity.this.getApplicationContext().stopService(intent);
			SqliteOpen open=new SqliteOpen();
			SQLiteDatabase db = open.openDatabase(getApplicationContext());
			// Clears three local tables and resets the "maxid" and "groupmaxid" markers to "0".
			// Any failure is logged, and the finally block still closes the database.
			String sql = "delete from gx_tempMessage";
			try {
				db.execSQL(sql);
				db.execSQL("delete from gx_message");
				db.execSQL("delete from gx_personal");
				SpUtils.set(getApplicationContext(), "userinfo","maxid", "0");
				SpUtils.set(getApplicationContext(), "userinfo","groupmaxid","0");
			} catch (Exception e) {
				Log.e("exception", "WebViewFragment.logout"
						+ e.toString());
			} finally {
				if(db != null){
					db.close();
				}
			}
		}

		//选择一张图片
		@JavascriptInterface
		public void chooseImage(String resetPath) {
			Intent intent = new Intent();
			intent.setClass(EnglishWebViewActivity.this, ImageSelectorActivity.class);
			intent.putExtra("resetPath", resetPath);
			startActivity(intent);
		}

		//选择一张图片
		@JavascriptInterface
		public void pictips(String resetPath) {
			Intent intent = new Intent();
			intent.setClass(EnglishWebViewActivity.this, ImageSelectorActivity.class);
			intent.putExtra("resetPath", resetPath);
			startActivity(intent);
		}

		//点击聊天调用
		@JavascriptInterface
		public void chatTo(String userCode, String nickName,
						   String photoThumb, String gxName, int chatType,
						   String goodOrOrderUrl, String goodOrOrderPic) {
			// Chat opens only when a user code is present and ub reports a login; otherwise a
			// toast asks the user to log in.
			if (ub.getUserCode()!=null&&ub.isLogin()){
				final FriendBean bean = new FriendBean(getApplicationContext(), userCode,
						nickName, photoThumb, gxName);
				// 好友信息设置聊天界面
				Intent intent = new Intent(getApplicationContext(),
						ChatActivity.class);
				Bundle mbundle=new Bundle();
				// The friend is passed as a Serializable in a Bundle, and the chat type and the
				// goods or order URL and picture go as separate extras.
				mbundle.putSerializable("friend", bean);
				intent.putExtras(mbundle);
				intent.putExtra("chatType", chatType);
				intent.putExtra("goodOrOrderUrl", goodOrOrderUrl);
				intent.putExtra("goodOrOrderPic", goodOrOrderPic);
				startActivity(intent);
			}else{
				LogUtils.toast(getApplicationContext(), "登录后才可以聊天");
			}
		}


		//分享至微信
		@JavascriptInterface
		public void shareToWeChat(String webpageUrl, String title,
								  String description, int scendType) {
			WXEntryActivity.urlID = webpageUrl.substring(webpageUrl.indexOf("=")+1,webpageUrl.length());
			// 通过WXAPIFactory工厂，获取IWXAPI的实例
			final IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(),
					APP_ID, false);
			// 将应用的appId注册到微信
			api.registerApp(APP_ID);
			WXWebpageObject mediaObject = new WXWebpageObject();
			mediaObject.webpageUrl = webpageUrl;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = mediaObject;
			msg.title = title;
			msg.description = description;
			Bitmap thumb = BitmapFactory.decodeResource(getApplicationContext()
					.getResources(), R.drawable.logo_launcher);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction tag.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			if (scendType == WX_SCENE_SESSION) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if (scendType == WX_SCENE_TIMELINE) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			api.sendReq(req);
		}

		// 关闭当前界面
		@JavascriptInterface
		public void finshView() {
			finish();
		}

		//H5点击后退按钮使用
		@JavascriptInterface
		public void back() {
			// On the start page the whole screen closes; otherwise the page steps back in its own
			// history, posted to the main thread.
			if (isIndex) {// 如果是主页,关闭当前界面
				finish();
			} else { // 不是,则后退一页
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl("javascript:history.go(-1)");
					}
				});
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		}
	}

	/**
	 * Receivers registered with LocalBroadcastManager get only in-app broadcasts sent through that
	 * manager. Each action is turned into a _handler message carrying the "data" extra:
	 * "picture_upload_finish" becomes 101 and "thisbackvideopath" becomes 104.
	 */
	private class localBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//接收广播
			String action = intent.getAction() ;
			String resule = intent.getStringExtra("data");
			// A Message taken from the pool is sent only for a known action; for any other action
			// nothing is sent.
			Message msg = _handler.obtainMessage();
			switch (action){
				case "picture_upload_finish":
					msg.what = 101;
					msg.obj = resule;
					_handler.sendMessage(msg);
					break;
				case "thisbackvideopath":
					msg.what = 104;
					msg.obj = resule;
					_handler.sendMessage(msg);
					break;
				default:
					break;
			}
		}
	}
}
