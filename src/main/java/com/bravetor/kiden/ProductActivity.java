/*
 * Hosts one web page in a web view and links it with native screens. The page comes from the "url"
 * intent extra. URL checks in the web client decide whether a link opens a new instance of this
 * activity, closes this one, goes to an external handler or loads in place, and they also show or
 * hide the cart button. Titles collected as pages report them form a stack that drives the back
 * handling of both the return button and the back key. The broadcast receiver posts messages to
 * _handle, which is also handed to the page's JavaScript interface object; it runs native actions
 * or calls page functions. The "userstorage" preferences are shared state: they feed the cart
 * badge and the stored credentials for the page's automatic login.
 */
package com.bravetor.kiden;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.bravetor.kiden.config.NetUrlConfig;
import com.bravetor.kiden.order.ShopCartActivity;
import com.bravetor.kiden.utils.SystemStatusManager;
import com.bravetor.kiden.utils.X5WebView;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends Activity  {

	private ImageButton btnshopcart;
	private ImageButton btnreturn;
	
	private String TAG = "test";
	
	/**
	 * Stack of page titles in the order they were received; back handling pops the last entry and
	 * shows the new last, so a pop needs at least two entries.
	 */
	List<String> titles=new ArrayList<String>();
	
	private TextView mNumTextView;
	private TextView mTitleTextView;
	private View titleview;
	
	private LocalBroadcastManager localbroadcast;
	private PICBroadCastReceiver mBroadcastReciver;
	private Uri imageUri;
	
	private FrameLayout mLayout;//全屏容器
	/**
	 * Non-null exactly while a fullscreen video view is attached to mLayout; onShowCustomView and
	 * onHideCustomView keep it and customViewCallback in step.
	 */
	private View nVideoView = null;//全屏时视频加载view
	private IX5WebChromeClient.CustomViewCallback customViewCallback;//全屏时的监听
	
	ProgressBar pbWebBase;//进度条
	
	private TextView editShopCartTextView;
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Slide-in animation for entering; onPause plays the reverse pair.
		overridePendingTransition(R.anim.activity_in_from_right,R.anim.activity_out_to_left);
		super.onCreate(savedInstanceState);
		setTranslucentStatus();	
		setContentView(R.layout.activity_single);

		// Must be present: it is read with indexOf further down, which throws on null.
		String url = this.getIntent().getStringExtra("url");
		mTitleTextView = (TextView)findViewById(R.id.text_title);
		titleview = findViewById(R.id.layout_title);
    	mNumTextView = (TextView)findViewById(R.id.textNum);
    	pbWebBase = (ProgressBar) findViewById(R.id.pb_web_base);//根据id找到控件
		pbWebBase.setMax(100);
		mLayout = (FrameLayout) findViewById(R.id.fl_video);
    	editShopCartTextView = (TextView)findViewById(R.id.editShopCart);
    	editShopCartTextView.setOnClickListener(new View.OnClickListener() {
    		@Override
			 public void onClick(View v) {	
				// Calls the page's clickedit() function, so the loaded page must define it.
				webcontrol1.loadUrl("javascript:clickedit();");
			}
    	});
		btnreturn = (ImageButton)titleview.findViewById(R.id.btn_return);
		btnreturn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebBackForwardList mWebBackForwardList = webcontrol1.copyBackForwardList();
				// Goes back only when the history position is past index 1 and a title can be
				// restored; e.g. history [A,B,C] at index 2 with titles [tA,tB,tC] goes to B and
				// shows tB, but at index 1 the activity closes with RESULT_OK instead.
				if (webcontrol1.canGoBack() && titles.size() > 1 && mWebBackForwardList.getCurrentIndex() > 1)
				{
					webcontrol1.goBack();
					titles.remove(titles.size() - 1);
					mTitleTextView.setText(titles.get(titles.size() - 1));
				} else {
					setResult(RESULT_OK, null);
					finish();
				}
			}
		});

		btnshopcart  = (ImageButton)titleview.findViewById(R.id.btn_shopcart);
		btnshopcart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("url", NetUrlConfig.ServerUrl + "/order/ShopCart.html");
				intent.setClass(ProductActivity.this, ShopCartActivity.class);
				// Request code 1; when the cart returns result code 2, onActivityResult refreshes
				// the badge.
				startActivityForResult(intent, 1);
			}
		});
		 
		webcontrol1 = (X5WebView)findViewById(R.id.webView1);
		WebSettings settings = webcontrol1.getSettings();
		webcontrol1.setDownloadListener(new WebViewDownLoadListener());
		settings.setJavaScriptEnabled(true);//允许执行js
		settings.setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口
		settings.setPluginState(WebSettings.PluginState.ON);//可以使用插件 
		settings.setAllowFileAccess(true);//设置启用或禁止WebView访问文件数据。  
		settings.setLoadWithOverviewMode(true);
		settings.setUserAgentString(null);    
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Window resizes for the soft keyboard, which starts hidden.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		webcontrol1.loadUrl("");
		// Exposes the bridge object to page scripts under the name "tykd201701", giving it the
		// handler and the launching intent so page calls can post work back to this activity.
		webcontrol1.addJavascriptInterface(new ProductWebAppInterface(this, _handle, this.getIntent()), "tykd201701");
		webcontrol1.setWebViewClient(new WebViewClient() {	
			@Override  
			public void onPageFinished(WebView view, String url) {  
				super.onPageFinished(view, url);  
				// Turns automatic image loading on once a page finishes if it was off.
				if (!webcontrol1.getSettings().getLoadsImagesAutomatically()) {  
					webcontrol1.getSettings().setLoadsImagesAutomatically(true);  
				}  
				pbWebBase.setVisibility(View.GONE);
			}  

			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) {  
				pbWebBase.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				// Order detail, delivery and evaluation pages open in a new instance of this
				// activity, so each gets its own history and title stack.
				if (url.indexOf("checkOrderDetail.html") != -1 || 
						url.indexOf("DeliveryAcceptance.html")!= -1 || 
						url.indexOf("f_EvaluationParts.html")!= -1){
					Intent intent=new Intent(ProductActivity.this,ProductActivity.class);
					intent.putExtra("url", url);
					startActivity(intent); 
					return true;
				}
				// Same cart button rule as at the end of onCreate; it runs before the checks
				// below, so it applies even when the URL then closes the activity. Hiding the
				// button also hides the badge.
				if (url.indexOf("products") != -1 && !url.endsWith("Appointment.html") && !url.endsWith("search.html")){
					btnshopcart.setVisibility(View.VISIBLE);
				}
				else {
					btnshopcart.setVisibility(View.GONE);
					mNumTextView.setVisibility(View.GONE);
				}
				if (url.startsWith("mqqwpa:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity( intent );
					return true;
				} else if (url.endsWith("personalcenter.html")) {
					setResult(RESULT_OK, null);
					finish();
					return true;
				} else if (url.indexOf("index.html") != -1){
					setResult(RESULT_OK, null);
					finish();
					return true;
				}	else if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
					return true;
				}
				else
				{
					return true;
				}
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				Log.e("hello", "20:" + url);
				// Bundled static files served from assets; a name matches if it is any substring
				// of this joined string, not only a whole entry.
				String js = "jquery.min.js|" + 
						"jquery-1.8.3.min.js|" + 
						"light7.css|" + 
						"light7.js|" + 
						"light7.min.css|" + 
						"light7.min.js|" + 
						"light7-city-picker.js|" + 
						"light7-city-picker.min.js|" + 
						"light7-swipeout.css|" + 
						"light7-swipeout.js|" + 
						"light7-swiper.css|" + 
						"light7-swiper.js|" + 
						"light7-swiper.min.css|" + 
						"light7-swiper.min.js|" + 
						"video-js.css";
				// Text after the last '/', query included: ".../light7.min.js?v=2" gives
				// "light7.min.js?v=2", which is not in the list, so the request goes to the
				// network.
				String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
				// 本地assets中有的静态文件直接返回本地内容
				if (filename.length() > 0 && js.contains(filename)) {
					InputStream is = null;
					try {
						is = getApplicationContext().getAssets().open("static/" + filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
					String mime = "";
					// "css" is tested first, so "light7.css" gets text/css and "jquery.min.js"
					// gets text/javascript.
					if (filename.contains("css")) {
						mime = "text/css";
					} else if (filename.contains("js")) {
						mime = "text/javascript";
					}
					return new WebResourceResponse(mime, "utf-8", is);
				} else {
					return super.shouldInterceptRequest(view, url);
				}   
			}
				
			// Same lookup for the request-object overload; the two file lists must be kept
			// identical.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
	            Log.e("hello", "21:" + request.getUrl().toString());
	            String js = "jquery.min.js|" + 
						"jquery-1.8.3.min.js|" + 
						"light7.css|" + 
						"light7.js|" + 
						"light7.min.css|" + 
						"light7.min.js|" + 
						"light7-city-picker.js|" + 
						"light7-city-picker.min.js|" + 
						"light7-swipeout.css|" + 
						"light7-swipeout.js|" + 
						"light7-swiper.css|" + 
						"light7-swiper.js|" + 
						"light7-swiper.min.css|" + 
						"light7-swiper.min.js|" + 
						"video-js.css";
	            String encodedPath = request.getUrl().toString();
				String filename = encodedPath.substring(encodedPath.lastIndexOf('/') + 1, encodedPath.length());
	            if (filename.length() > 0 && js.contains(filename)) {
					InputStream is = null;
					try {
						is = getApplicationContext().getAssets().open("static/" + filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
					String mime = "";
					if (filename.contains("css")) {
						mime = "text/css";
					} else if (filename.contains("js")) {
						mime = "text/javascript";
					}
					return new WebResourceResponse(mime, "utf-8", is);
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			}
			
		});
		webcontrol1.setWebChromeClient(new com.tencent.smtt.sdk.WebChromeClient() {

			@Override
			public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				// Only one fullscreen view at a time; a second one is dismissed at once through
				// its own callback.
				if (nVideoView != null) {//如果不为空代表全屏了
	                callback.onCustomViewHidden();
	                return;
	            }
				//把当前的视图显示出来
				nVideoView = view;
				nVideoView.setVisibility(View.VISIBLE);
	            customViewCallback = callback;
	            mLayout.addView(nVideoView);//添加进去
	            mLayout.setVisibility(View.VISIBLE);
	            titleview.setVisibility(View.GONE);
	            mLayout.bringToFront();//放到前
	            //设置横屏
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            //设置全屏
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			@Override
			public void onHideCustomView() {
				// Reverses onShowCustomView: notifies the callback, detaches the view, clears the
				// state, restores the title bar, portrait orientation and the window flags.
				if (nVideoView == null) {//不是全屏播放状态
	                return;
	            }
	            try {
	            	customViewCallback.onCustomViewHidden();
				} catch (Exception e) {
					
				}
	            nVideoView.setVisibility(View.GONE);
	            mLayout.removeView(nVideoView);
	            nVideoView = null;
	            mLayout.setVisibility(View.GONE);
	            titleview.setVisibility(View.VISIBLE);
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			
			
			@Override
			public void onProgressChanged(WebView webView, int i) {
				// Progress runs 0 to 100, matching the bar maximum set in onCreate.
				pbWebBase.setProgress(i);
				super.onProgressChanged(webView, i);
				// Each time a page on the configured server reaches 100, it calls the page's
				// automaticLogin with the stored user and password, escaped for single-quoted
				// JavaScript; each is an empty string if nothing is stored.
				if (i == 100 && isServerPage(webView.getUrl())) {
					SharedPreferences preference = getSharedPreferences("userstorage", MODE_PRIVATE);	
					String user = preference.getString("user", "");
					String pwd = preference.getString("pwd", "");
					webcontrol1.loadUrl("javascript:automaticLogin('"+ escapeJs(user) +"','" + escapeJs(pwd) + "')");
				}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) 
			{
				super.onReceivedTitle(view, title);
				titles.add(title);
				mTitleTextView.setText(title);
				Log.e(TAG, title);
			}
		});
		
		// Initial cart button state for the starting URL, using the same rule as
		// shouldOverrideUrlLoading; the badge shows the stored count and stays hidden when it is
		// empty.
		if (url.indexOf("products") != -1 && !url.endsWith("Appointment.html") && !url.endsWith("search.html")){
			btnshopcart.setVisibility(View.VISIBLE);
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {  	        	
		             SharedPreferences preference = getSharedPreferences("userstorage", MODE_PRIVATE);							           
		             String shopcartcount = preference.getString("shopcartcount", "");
		             if (shopcartcount != null && shopcartcount.length() > 0) {
		            	 mNumTextView.setVisibility(View.VISIBLE);
		            	 mNumTextView.setText(shopcartcount);
		             }
		             else {
		            	 mNumTextView.setVisibility(View.GONE);
		             }
	             }
		      });
		}
		else {
			btnshopcart.setVisibility(View.GONE);
		}
		// Loads only after both clients are set, so the first page already goes through them.
		webcontrol1.loadUrl(url);		
		registerBroadcastReceiver();
	}
    

	private WebView webcontrol1;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves fullscreen video; otherwise it uses the same history rule as the
		// return button. If neither applies it blanks the page and finishes without setting a
		// result, unlike the return button.
		switch (keyCode) 
		{

		case KeyEvent.KEYCODE_BACK: 
			WebBackForwardList mWebBackForwardList = webcontrol1.copyBackForwardList();
			//退出全屏
			if (nVideoView !=null) {
				customViewCallback.onCustomViewHidden();
			}else
			if (webcontrol1.canGoBack() && titles.size() > 1 && mWebBackForwardList.getCurrentIndex() > 1)
			{
				webcontrol1.goBack();
				titles.remove(titles.size() - 1);
				mTitleTextView.setText(titles.get(titles.size() - 1));
			} else {
				webcontrol1.loadUrl("about:blank");
				finish();	
			}
			return true;	    	

		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.activity_in_from_left,R.anim.activity_out_to_right);
		super.onPause();
	}
		
	private class WebViewDownLoadListener implements DownloadListener {  
		@Override  
		public void onDownloadStart(String url, String userAgent,  
				String contentDisposition, String mimetype, long contentLength) {  
			// Downloads are handed to whatever app handles ACTION_VIEW for the URL.
			Uri uri = Uri.parse(url);  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(intent);  
		}  
	} 

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and releases the web view, then drops the local broadcast registration.
		webcontrol1.onPause();
		webcontrol1.freeMemory();
		webcontrol1.removeAllViews();
		webcontrol1.destroy();
		webcontrol1 = null;
		unregisterBroadcastReceiver();
	}
	
	@SuppressLint("NewApi")
	private void setTranslucentStatus() {
		// From KitKat on, the status bar is translucent and tinted; fitsSystemWindows keeps
		// content out from under it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemStatusManager tintManager = new SystemStatusManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.tab_main_colortop);
			this.getWindow().getDecorView().setFitsSystemWindows(true);
		}
	}
    
	/**
	 * Created on the main looper during construction, so messages run on the UI thread. msg.obj
	 * must be non-null for 100, 101 and 102 and a String for 103 and 104.
	 */
	public Handler _handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {                
			switch (msg.what) 
			{
			    // Refreshes the cart badge from the stored count.
			    case 50: {
			    	SharedPreferences preference = getSharedPreferences("userstorage", MODE_PRIVATE);	
					String shopcartcount = preference.getString("shopcartcount", "");
		            if (shopcartcount != null && shopcartcount.length() > 0) {
		            	mNumTextView.setVisibility(View.VISIBLE);
		            	mNumTextView.setText(shopcartcount);
		            }
		            else {
		            	mNumTextView.setVisibility(View.GONE);
		            }
			    	break;
			    }
			    // Opens the cart page with request code 1, same as the cart button.
			    case 51:
			    {		
					Intent intent = new Intent();
					intent.putExtra("url", NetUrlConfig.ServerUrl + "/order/ShopCart.html");
					intent.setClass(ProductActivity.this, ShopCartActivity.class);
					startActivityForResult(intent, 1);
			    	break;
			    }
		    	case 100: {
		    		// Opens msg.obj as a URL in a new instance with request code 0;
		    		// onActivityResult acts only on result code 2.
		    		Intent intent = new Intent();
			    	intent.putExtra("url", msg.obj.toString());
					intent.setClass(ProductActivity.this, ProductActivity.class);
					startActivityForResult(intent, 0);
		    		break;
		    	}
		    	case 101:
		    	{
					// Passes a picture URL into the page's loadpic function.
					webcontrol1.loadUrl( "javascript:loadpic('" + escapeJs(msg.obj.toString()) + "')");
		    		break;
		    	}
		    	case 105:
		    	{
					try {
						// Sends the app's versionName to the page's SetVersionShow function.
						String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						webcontrol1.loadUrl( "javascript:SetVersionShow('" + version + "')");
					} catch (PackageManager.NameNotFoundException e) {
					}
		    		break;
		    	}
		    	case 106:
		    	{
		    		// true also clears disk-cached files.
		    		webcontrol1.clearCache(true);
		    		break;
		    	}
		    	case 102:
		    	{
		    		Log.d("bktmkd", msg.obj.toString());
		    		// Passes scanned QR text into the page's loadqrcode function.
		    		webcontrol1.loadUrl( "javascript:loadqrcode('" + escapeJs(msg.obj.toString()) + "')");
		    		break;
		    	}
		    	case 103:
		    	{
		    		// Expects a JSON array whose first object has "ReusltPict" (picture URLs split
		    		// on ';', key spelled as sent) and "ResultIndex" (numeric string). E.g.
		    		// [{"ReusltPict":"a.jpg;b.jpg","ResultIndex":"1"}] opens the viewer on b.jpg;
		    		// a JSON error is logged and nothing opens.
		    		String jsonString = (String)msg.obj;
		    		Intent intent = new Intent(ProductActivity.this, ImageDetailActivity.class);
		    		List<String> urls = new ArrayList<String>();
	        		try {
	        			JSONArray jsonObjs = new JSONArray(jsonString);
	    				JSONObject jsonObj = jsonObjs.getJSONObject(0);
						String urlString = jsonObj.getString("ReusltPict");
						int index = Integer.parseInt(jsonObj.getString("ResultIndex"));
						if (urlString.contains(";")) {
							String[] urlStrings = urlString.split(";");
							for (int i = 0; i < urlStrings.length; i++) {
								urls.add(urlStrings[i]);
							}
						}
						else {
							urls.add(urlString);
						}
						intent.putExtra("pictures", (ArrayList<String>)urls);     		//图片链接地址集合
						intent.putExtra("index", index);                   //点击图片索引值	
						startActivity(intent);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		
		    		break;
		    	}
		    	case 104:
		    	{
		    		String jsonString = (String)msg.obj;
			    	Intent intent = new Intent();
			    	// msg.obj is a path appended to ServerUrl, e.g. "/order/x.html"; the activity
			    	// is started without a result.
			    	intent.putExtra("url", NetUrlConfig.ServerUrl + jsonString);
					intent.setClass(ProductActivity.this, ProductActivity.class);
					startActivity(intent);
					break;
		    	}
			}
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 2 from a child screen means the stored cart count may have changed.
		if (resultCode == 2) {
			SharedPreferences preference = getSharedPreferences("userstorage", MODE_PRIVATE);							           
            String shopcartcount = preference.getString("shopcartcount", "");
            if (shopcartcount != null && shopcartcount.length() > 0) {
            	mNumTextView.setVisibility(View.VISIBLE);
            	mNumTextView.setText(shopcartcount);
            }
            else {
            	mNumTextView.setVisibility(View.GONE);
            }
		}
		
	}
	
	void registerBroadcastReceiver() {
		// The null check keeps repeated calls from registering a second receiver; both actions go
		// to one receiver.
		if (mBroadcastReciver == null) {
			mBroadcastReciver = new PICBroadCastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(NetUrlConfig.BroadCastPicUploadFinish);
			filter.addAction(NetUrlConfig.BroadCastQRCodeScanFinish);
			this.localbroadcast = LocalBroadcastManager.getInstance(ProductActivity.this);
			localbroadcast.registerReceiver(mBroadcastReciver, filter);
		}
	}
	
	void unregisterBroadcastReceiver() {
		// Unregisters only if registration happened.
		if (this.localbroadcast != null) {
			if (this.mBroadcastReciver != null) {
			this.localbroadcast.unregisterReceiver(this.mBroadcastReciver);
			}
		}
	}

	private static boolean isServerPage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri server = Uri.parse(NetUrlConfig.ServerUrl);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(server.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(server.getHost())
				&& page.getPort() == server.getPort();
	}

	// 转义后可安全放入js单引号字符串参数中
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes go first so the escapes added after are not doubled; e.g. it's becomes
		// it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private class PICBroadCastReceiver  extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two filtered actions reach here. An upload finish becomes message 101 with
			// the image base prefixed; a QR scan becomes message 102 with the raw text.
			if (intent.getAction().equals(NetUrlConfig.BroadCastPicUploadFinish)) {
				String picData = intent.getStringExtra("data");
				Message msg = _handle.obtainMessage();
				msg.what = 101;
				msg.obj = NetUrlConfig.httpimgsrc + picData;
				_handle.sendMessage(msg);
			}
			else if (intent.getAction().equals(NetUrlConfig.BroadCastQRCodeScanFinish)) {
				String urlString = intent.getStringExtra("data");
				Message msg = _handle.obtainMessage();
				msg.what = 102;
				msg.obj = urlString;
				_handle.sendMessage(msg);
			}
		}

	}

}
