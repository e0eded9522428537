/*
 * Runs the main screen: a bottom tab bar over one shared web view for tab 0 and lazily created
 * fragments for tabs 1 to 3. On creation it reads the saved login from the "userstorage"
 * preferences, resets "PlaceTop", requests permissions, and fetches version.txt in the background
 * to offer an app update and clear the web cache when the server's markers change. The web view
 * gets a script bridge, a URL router that sends most links to other activities or the system, and
 * an auto-login script injected when a server page finishes loading. Bridge calls reach the
 * activity through mHandler, and any RESULT_OK activity result reloads the web view.
 */
package com.bravetor.kiden;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bravetor.kiden.config.NetUrlConfig;
import com.bravetor.kiden.order.ShopCartActivity;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.SystemStatusManager;
import com.bravetor.kiden.utils.UpdateManager;
import com.bravetor.kiden.utils.X5WebView;
import com.bravetor.kiden.fragment.MakeFriendsFragment;
import com.bravetor.kiden.fragment.WebViewFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.view.BottomMenuView;
import com.photopicker.bean.SelectModel;
import com.photopicker.intent.PhotoPickerIntent;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements BottomMenuView.OnTabChangeListener {
	private BottomMenuView mTabView;
	// 底部第1-3页：租车、交友、我的
	private Fragment[] tabs = new Fragment[4];
	/**
	 * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
	 * exits.
	 */
	private long exitTime = 0;

	/**
	 * Static, so this web view and the saved credentials below are shared by all instances of the
	 * activity; each onCreate overwrites them.
	 */
	private static WebView webcontrol1;
	private static String username1;
	private static String password1;

	/**
	 * The whole set is requested by checkPermission whenever storage write or camera is missing,
	 * not only the missing ones.
	 */
	private String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.CAMERA","android.permission.READ_PHONE_STATE","android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION","android.permission.RECORD_AUDIO" };
	private static final int REQUEST_EXTERNAL_STORAGE = 1;

	/**
	 * Receives messages from the script bridge and other helpers given this handler: 51 opens the
	 * cart page in ShopCartActivity under request code 1, 99 finishes this activity and starts a
	 * fresh one, and other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 51:
					Intent toshopcart = new Intent();
					toshopcart.putExtra("url",NetUrlConfig.ServerUrl+"/order/ShopCart.html");
					toshopcart.setClass(MainActivity.this,ShopCartActivity.class);
					startActivityForResult(toshopcart,1);
					break;
				case 99:
					finish();
					Intent mainactivity = new Intent(MainActivity.this,MainActivity.class);
					startActivity(mainactivity);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTranslucentStatus(R.color.tab_main_colortop);

		setContentView(R.layout.activity_main);

		SharedPreferences tpref = getSharedPreferences("userstorage",
				Activity.MODE_PRIVATE);
		String user = tpref.getString("user", "");
		String pwd = tpref.getString("pwd", "");
		username1 = user;
		password1 = pwd;

		//清空缓存的页面定位top值
		SharedPreferences.Editor preferences = tpref.edit();
		preferences.putString("PlaceTop", "0");
		preferences.commit();
		
		checkPermission();

        //版本检查
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The request runs off the main thread; onPostExecute hands the raw response to RecvStream
        // on the main thread, where the web view and dialogs may be touched.
        new AsyncTask<List<BasicNameValuePair>, Integer, String>(){
            @Override
            protected String doInBackground(List<BasicNameValuePair>... arg0) {
                return HttpConnectHelper.postQuest(NetUrlConfig.ServerUrl+"version.txt", null);

            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

				try {
                    // JSON errors are already caught inside RecvStream; this catch only satisfies
                    // its throws clause.
                    RecvStream(result);
                } catch (JSONException e) {

                }

            }
        }.execute(params);

		//tab页
		mTabView = (BottomMenuView) findViewById(R.id.view_tab);
		webcontrol1 = (X5WebView) findViewById(R.id.webView1);

		mTabView.setOnTabChangeListener(this);// Activity 处理tab页切换事件
		mTabView.setCurrentTab(0);// 设置默认的显示tab
		
		initDetailsH5();
	}

	/**
	 * Any difference between the server's version_name and the installed versionName shows the
	 * update prompt, whether the server's version is newer or older. Any difference between
	 * web_update and the stored "WebUpdateTime" clears the web cache and stores the new marker.
	 * All four keys are read before either check, so a missing key or an unparsable response skips
	 * both. Example: stored "" and web_update "5" clears the cache once, then stores "5".
	 */
	public void RecvStream(String result) throws JSONException {
		SharedPreferences tpref = getSharedPreferences("userstorage",
				Activity.MODE_PRIVATE);

		String userwebupdate = tpref.getString("WebUpdateTime", "");

		String localversionName = getVersionName();
		int localversionCode = getVersionCode();

		JSONObject jo;
		try {
			jo = new JSONObject(result);

			String versionName = jo.getString("version_name");
			int versionCode = jo.getInt("version_code");
			String webUpdate = jo.getString("web_update");
			String updatePath = jo.getString("app_path");

			//检查是否需要更新
			if (!localversionName.equals(versionName)) {
				UpdateManager updateManager = new UpdateManager(this);
				updateManager.checkUpdateInfo("示例商城有新版本更新啦！！",
						versionName, updatePath, mHandler, true);
			}

			//检查是否需要刷新web
			if (!userwebupdate.equals(webUpdate)) {
				webcontrol1.clearCache(true);
				//保存到本地
				SharedPreferences.Editor preferences = tpref.edit();
				preferences
						.putString("WebUpdateTime", webUpdate);
				preferences.commit();
			}

		} catch (JSONException e) {
		}
	}

	//设置顶部状态栏颜色
	private void setTranslucentStatus(int res)
	{
		// Only from KitKat on: sets the translucent status flag, hands the color resource to
		// SystemStatusManager as the bar tint, and fits the decor view to system windows so
		// content keeps clear of the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//透明状态栏
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemStatusManager tintManager = new SystemStatusManager(this);
			// 激活状态栏色彩着色
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(res);

			getWindow().getDecorView().setFitsSystemWindows(true);
		}
	}

	/**
	 * From Lollipop on, clears the translucent flags and lays content out under a transparent
	 * status bar; the KitKat branch then also runs on those versions and sets the translucent
	 * status flag again.
	 */
	public void enableTranslucentStatusbar(Activity activity) {
		// 设置状态栏透明
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// Translucent status bar
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		}
	}

	/**
	 * Reloads the web view on RESULT_OK whatever the request code: cart (1), ProductActivity pages
	 * (0) or the video picker (11).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			webcontrol1.reload();
		}
	}

	/**
	 * Hides every created fragment, then shows the web view only for tab 0, reloading index.html
	 * on each visit. Tabs 1 to 3 reuse their fragment or create it on the first visit, so slot 0
	 * of tabs stays empty. commitAllowingStateLoss lets the switch go through even after the state
	 * is saved. Example: going from tab 1 to tab 2 for the first time hides tab 1's fragment and
	 * the web view, clears the red point and adds a new MakeFriendsFragment.
	 */
	@Override
	public void onTabChange(int position) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment tab : tabs) {
			if (tab != null) {
				ft.hide(tab);
			}
		}
		webcontrol1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		if (position == 2) {
			mTabView.hideRedPoint(); // the make-friends tab holds the messages
		}
		if (position == 0) {
			webcontrol1.loadUrl(NetUrlConfig.ServerUrl+"index.html");
		} else if (tabs[position] != null) {
			ft.show(tabs[position]);
		} else {
			tabs[position] = position == 1 ? new WebViewFragment(IServerAddress.MAIN_RENTER_CAR)
					: position == 2 ? new MakeFriendsFragment() : new WebViewFragment(IServerAddress.MAIN_MYSELF);
			ft.add(R.id.fl_main, tabs[position]);
		}
		ft.commitAllowingStateLoss();
		// Tab 3 gets its own status bar color; every other tab restores the default.
		setTranslucentStatus(position == 3 ? R.color.tab_main_coloruserinfo : R.color.tab_main_colortop);
	}

	public void toNewtab(int position) {
		mTabView.setCurrentTab(position);
	}

	public void showRedPoint() {
		mTabView.showRedPoint();
	}

	public void showBottom() {
		mTabView.setVisibility(View.VISIBLE);
	}

	public void hideBottom() {
		mTabView.setVisibility(View.GONE);
	}

	/**
	 * 登录状态改变后丢弃隐藏的页面，再次打开时重新加载
	 */
	public void clear() {
		// Only hidden fragments are dropped, so the one on screen stays; nulling the slot makes
		// onTabChange build a new fragment on the next visit.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != null && tabs[i].isHidden()) {
				ft.remove(tabs[i]);
				tabs[i] = null;
			}
		}
		ft.commitAllowingStateLoss();
	}

	// 选择视频
	public void toSelectVideo() {
		// Opens the picker for one video, with the camera option, under request code 11; if
		// building or starting it throws, a toast is shown instead.
		try {
			PhotoPickerIntent intent = new PhotoPickerIntent(getApplicationContext());
			intent.setSelectModel(SelectModel.SINGLE);
			intent.setSelectVideo(true);
			intent.setShowCarema(true); // 是否显示拍照
			intent.setMaxTotal(1); // 最多选择数量
			startActivityForResult(intent, 11);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "选择视频出错，请稍后再试", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Example: back presses at 0 ms and 1500 ms finish the activity and end the process, while
	 * presses at 0 ms and 2500 ms just show the hint again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
				return true;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Installed versionName, or null if the package lookup fails.
	 */
	private String getVersionName() {

		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			return pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Installed versionCode, or 0 if the lookup fails.
	 */
	private int getVersionCode() {
		PackageInfo pInfo;
		int versionCode = 0;

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionCode;
	}

	/**
	 * Turns on JavaScript and exposes MainWebAppInterface under the given name, sharing mHandler
	 * so bridge calls can start activity actions.
	 */
	private void initDetailsH5() {
		webcontrol1.getSettings().setJavaScriptEnabled(true);
		webcontrol1.addJavascriptInterface(new MainWebAppInterface(MainActivity.this,mHandler,getIntent()), "tykd201701");

		//自定义WebViewClient的原因是重载里的shouldOverrideUrlLoading
		webcontrol1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Re-enables automatic image loading after each page if it was turned off.
				if (!webcontrol1.getSettings().getLoadsImagesAutomatically()) {
					webcontrol1.getSettings().setLoadsImagesAutomatically(true);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Checks run in order and the first match wins: three server pages load in place,
				// mqqwpa links and non-server http pages go to the system, four named pages open
				// ProductActivity for a result, index.html loads in place, and the rest open
				// ProductActivity without one. Every branch returns true. Example: a server URL
				// ending in ShopCart.html opens ProductActivity under request code 0.
				if (IServerAddress.isServerPage(url) && (url.indexOf("productscategory.html") != -1
						|| url.indexOf("feedback.html") != -1
						|| url.indexOf("personalcenter.html") != -1)) {
					view.loadUrl(url);
					return true;
				}else if (url.startsWith("mqqwpa:") || (url.startsWith("http") && !IServerAddress.isServerPage(url))) {
					// QQ链接和外站网页交给系统打开，外站网页不在带JS接口的WebView中加载
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						// If no app handles the link, the error is logged and the URL still counts
						// as consumed.
						MainActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("exception", "MainActivity.shouldOverrideUrlLoading" + e.toString());
					}
					return true;
				} else if (url.endsWith("login.html") || url.endsWith("centerSettingUp.html")
						|| url.endsWith("ShopCart.html") || url.endsWith("unpaidList.html")) {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.setClass(MainActivity.this, ProductActivity.class);
					startActivityForResult(intent,0);
					return true;
				}
				else if (url.indexOf("index.html") != -1){
					webcontrol1.loadUrl(url);

					return true;
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					intent.setClass(MainActivity.this, ProductActivity.class);
					startActivity(intent);
					return true;
				}
			}

		});
		webcontrol1.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// Rereads the saved login on each completed server page, so a login stored through
				// the bridge is used on the next page.
				if (newProgress == 100 && IServerAddress.isServerPage(view.getUrl())) { // 只交给本应用服务器的页面
					SharedPreferences tpref = getSharedPreferences("userstorage",
							Activity.MODE_PRIVATE);
					String user = tpref.getString("user", "");
					String pwd = tpref.getString("pwd", "");
					// 以JS字符串字面量传入，防止引号破坏脚本
					webcontrol1.loadUrl("javascript:automaticLogin(" + JSONObject.quote(user) + "," + JSONObject.quote(pwd) + ")");
				}
			}
		});
	}

    /**
     * From Android 6 on, checks only storage write and camera; if either is missing, requests
     * every entry in PERMISSIONS_STORAGE under code 100.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int storagePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);

            List<String> permissions = new ArrayList<String>();
            if ( storagePermission != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if ( cameraPermission != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.CAMERA);
            }

            if (permissions.size() > 0)
            {
				requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }
    }

	/**
	 * Declared after checkPermission but set as the instance is built, so it already holds 100
	 * there.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    /**
     * Only code 100 is matched; every result is passed on to the superclass.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				if (grantResults.length > 0) {
                    int callpermission = grantResults[0];
				}
				break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
