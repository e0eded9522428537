/*
 * Shows a web page inside a fragment and links that page to native screens. The address goes into
 * the arguments bundle in the constructor, and onCreateView reads it back, sets up the web view
 * with a JavaScript bridge and loads the page. Page scripts call bridge methods that read or
 * change the shared user object or open activities. When a page finishes loading, the host's
 * bottom bar is shown or hidden. Two local broadcast actions become handler messages, which push
 * data into the page and refresh the host's message view; the receiver is registered in
 * onCreateView and removed in onDestroy.
 */
package com.bravetor.kiden.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravetor.imageselect.imageselector.ImageSelectorActivity;
import com.bravetor.kiden.ImageDetailActivity;
import com.bravetor.kiden.NaviActivity;
import com.bravetor.kiden.PayMentActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.RemindChatActivity;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.utils.IServerAddress;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class RemindWebviewFragment extends Fragment {
	private WebView mWebView;
	private UserBean ub = null;
	private ProgressBar mProgressBar;
	private localBroadCastReceiver mBroadcastReciver;
	private LocalBroadcastManager localbroadcast;
	/**
	 * Static, so every instance shares it. getNum wraps it: a value of 3 gives "$3%", and null
	 * gives "$null%".
	 */
	public static String buyNum;
	/**
	 * Set by the constructor, then replaced in onCreateView by the copy kept in the arguments.
	 */
	private String url;

	public RemindWebviewFragment(String url) {
		super();
		this.url = url;
		// 地址存入参数，界面重建时由系统恢复
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view's layout params from the XML are not
		// applied.
		View convertView = inflater.inflate(R.layout.fragment_webview, null);
		// The arguments survive when the system recreates the fragment, so they take priority over
		// the field.
		url = getArguments().getString("url");
		ub = UserBean.getUser(getContext());
		mWebView = (WebView) convertView.findViewById(R.id.frg_webview);
		// The bridge is attached before initWebView loads the page, so scripts can reach it as
		// soon as the page runs.
		mWebView.addJavascriptInterface(new JsCallNativeMethod(), IServerAddress.JS_CALL_NATIVE);
		mProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_webview);
		// The null check guards contains. Only addresses containing "/shcar/" get 80 pixels of top
		// padding on the container.
		if (url != null && url.contains("/shcar/")) {
			RelativeLayout l = (RelativeLayout) convertView.findViewById(R.id.rl_fragment_webview);
			l.setPadding(0, 80, 0, 0);
		}
		initWebView();
		registerBroadcastReceiver();
		return convertView;
	}


	private void initWebView() {

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// 设置自适应屏幕，两者合用
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// GBK is used only when a page does not declare its own encoding.
		webSettings.setDefaultTextEncodingName("GBK");
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		// Every load goes to the network, so repeated visits always fetch fresh content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// getActivity returns null after the fragment is detached, and skipping this
				// branch avoids a null dereference.
				if (getActivity() == null) {
					// 已脱离界面
				} else if (url.contains("/Friends/sysnotice.html") || url.contains("/Friends/message.html")) {
					((RemindChatActivity) getActivity()).showBottom();
				} else {
					((RemindChatActivity) getActivity()).hideBottom();
				}
				super.onPageFinished(view, url);
			}

			// Load errors are swallowed here, and the base handling is not called.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The lowercased copy is used only for the scheme checks.
				String lowerUrl = url.toLowerCase();
				// QQ链接和外站网页交给系统打开，外站网页不在带JS接口的WebView中加载
				if (lowerUrl.startsWith("mqqwpa:") || (lowerUrl.startsWith("http") && !IServerAddress.isServerPage(url))) {
					// mqqwpa links are passed lowercased, while web links keep their original
					// case.
					Intent qqClient = new Intent(Intent.ACTION_VIEW,
							Uri.parse(lowerUrl.startsWith("mqqwpa:") ? lowerUrl : url));
					try {
						startActivity(qqClient);
					} catch (ActivityNotFoundException e) {
						Log.e("exception", "RemindWebviewFragment.shouldOverrideUrlLoading" + e.toString());
					}
					return true;
				} else {
					// Server pages and any non-http scheme other than mqqwpa go to the default
					// handling, which receives the lowercased address.
					return super.shouldOverrideUrlLoading(view, lowerUrl);
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// A progress of 50 shows a hidden bar. Because the second test is 99 or more, a
				// progress of 99 already hides it.
				if (newProgress < 100 && mProgressBar.getVisibility() == View.GONE) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else if (newProgress >= 99) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		mWebView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
			                            String contentDisposition, String mimetype,
			                            long contentLength) {
				// Each download is handed to the system as a view intent instead of being saved
				// here.
				Uri uri  = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		});
		// The clients are set before this call, so the first page also triggers the callbacks
		// above.
		mWebView.loadUrl(url);
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * This runs the page's renovate() function and needs onCreateView to have set mWebView first.
	 */
	public void msgNotify() {
		mWebView.loadUrl("javascript:renovate()");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/* 定义一个与JS对象映射关系的Java对象类 */
	class JsCallNativeMethod {
		public JsCallNativeMethod() {
		}

		// 供页面请求设置当前城市
		@JavascriptInterface
		public void initCurrentCity(final String jsMethod) {
			// Bridge calls do not arrive on the UI thread, so the loadUrl call is posted to the
			// view. With jsMethod "f", city "A" and code "01", the page runs f('A','01').
			final String currentCity = ub.getCurrentCity();
			final String currentCityCode = ub.getCurrentCityCode();
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + jsMethod + "('"
							+ currentCity + "','" + currentCityCode + "')");
				}
			});
		}

		// 跳转到导航页
		@JavascriptInterface
		public void turnToNavi() {
			Intent intent = new Intent(getActivity(), NaviActivity.class);
			getActivity().startActivity(intent);
		}

		// 在用户处登录后所做的初始化操作
		@JavascriptInterface
		public void login(final String fname, final String pass) {
			// The credentials are stored on the shared user before login. Loading the friend list
			// runs on its own thread, so the bridge call returns without waiting for it.
			ub.setUsercode(fname);
			ub.setPassword(pass);
			ub.login();
			new Thread() {
				public void run() {
					ub.initFriendList(fname, pass);
				}
			}.start();
		}

		// 用户退出所做的操作
		@JavascriptInterface
		public void logout() {
			// The credentials are cleared, and then the host activity is closed.
			ub.setUsercode(null);
			ub.setPassword(null);
			ub.logout();
			getActivity().finish();
		}

		@JavascriptInterface
		public void addDynamic() {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ReportNewsActivity.class);
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public void gotoImage(String urls, String index) {
			// Pictures are split on commas, so "a.jpg,b.jpg" with index "1" opens the second
			// picture of two. A non-numeric index makes parseInt throw.
			String[] image = urls.split(",");
			Intent intent = new Intent();
			intent.setClass(getActivity(), ImageDetailActivity.class);
			List<String> pis = new ArrayList<String>();
			for (int i = 0; i < image.length; i++) {
				pis.add(image[i]);
			}
			intent.putExtra("pictures", (ArrayList<String>) pis);
			intent.putExtra("index", Integer.parseInt(index));
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public void toRemindChat() {
			Intent intent = new Intent();
			intent.setClass(getActivity(), RemindChatActivity.class);
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public void chooseImage(int index) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ImageSelectorActivity.class);
			// The literal "undefined" is passed as resetPath, while pictips passes the value it
			// gets from the page.
			intent.putExtra("resetPath", "undefined");
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public void paymoney(String url) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), PayMentActivity.class);
			intent.putExtra("url", url);
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public String getNum() {
			return "$" + buyNum + "%";
		}

		@JavascriptInterface
		public void pictips(String resetPath) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ImageSelectorActivity.class);
			intent.putExtra("resetPath", resetPath);
			getActivity().startActivity(intent);
		}

		@JavascriptInterface
		public void call(String no) {
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + no));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@JavascriptInterface
		public String getUserCode() {
			// This reads a fresh user from the context instead of using the ub field.
			return UserBean.getUser(getContext()).getUserCode();
		}

	}

	public void onDestroy() {
		super.onDestroy();
		// This undoes the registration made in onCreateView.
		unregisterBroadcastReceiver();
	}

	void registerBroadcastReceiver() {

		// The null check keeps a single receiver registered even if the view is created again.
		if (mBroadcastReciver == null) {
			mBroadcastReciver = new localBroadCastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("picture_upload_finish");
			intentFilter.addAction("com.bravetor.action.commend.listen");
			localbroadcast = LocalBroadcastManager.getInstance(getActivity());
			localbroadcast.registerReceiver(mBroadcastReciver, intentFilter);
		}
	}

	void unregisterBroadcastReceiver() {
		// Both checks skip unregistering when registration never ran.
		if (localbroadcast != null && mBroadcastReciver != null) {
			localbroadcast.unregisterReceiver(mBroadcastReciver);
		}
	}

	/**
	 * The system uses this no-argument constructor when it recreates the fragment, and it
	 * delegates with the default address.
	 */
	public RemindWebviewFragment() {
		this(IServerAddress.MAIN_BUY_CAR);
	}

	private class localBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action forwards its "data" extra to the handler, using message code 101 or 106.
			if (intent.getAction().equals("picture_upload_finish")) {
				String data = intent.getStringExtra("data");
				Message message = mHandler.obtainMessage();
				message.what = 101;
				message.obj = data;
				mHandler.sendMessage(message);
			} else if (intent.getAction()
					.equals("com.bravetor.action.commend.listen")) {
				String data = intent.getStringExtra("data");
				Message message = mHandler.obtainMessage();
				message.what = 106;
				message.obj = data;
				mHandler.sendMessage(message);
			}

		}

	}

	/**
	 * The handler binds to the looper of the thread that creates the fragment, so handleMessage
	 * runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 101:
					// With data "p.jpg" the page runs loadpic('p.jpg'). The code then continues
					// into case 106, so the message view is also refreshed.
					mWebView.loadUrl("javascript:loadpic('" + msg.obj.toString()
							+ "')");
					// falls through to refresh the message UI as well
				case 106:
					if (getActivity() != null) {
						((RemindChatActivity) getActivity()).refreshMsgUI();
					}
					break;
			}
		}
	};

}
