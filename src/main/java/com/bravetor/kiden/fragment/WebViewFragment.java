/*
 * Hosts one of the app's web pages in an X5 WebView and links that page with the native side of
 * the app. initWebView sets up the view, routes links (external sites to the system, some site
 * sections to MainActivity tabs or a separate WebViewActivity) and serves a few images from
 * assets. Pages call native code through the JsCallNativeMethod bridge, and native events come
 * back to the page as "javascript:" URLs. Local broadcasts and bridge calls are turned into codes
 * on mHandler, whose switch runs the page call or native action for each code. The receiver is
 * registered in onCreateView and unregistered in onDestroy, and cookies are wiped on destroy.
 */
package com.bravetor.kiden.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bravetor.imageselect.imageselector.ImageSelectorActivity;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.EnglishWebViewActivity;
import com.bravetor.kiden.ImageDetailActivity;
import com.bravetor.kiden.MainActivity;
import com.bravetor.kiden.NaviActivity;
import com.bravetor.kiden.PayMentActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.ShowFiveVideoActivity;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.Welcome;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.RemindChatActivity;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.utils.FTPOperator;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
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
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Also listens to touches on the WebView, so a quick rightward swipe acts as a back step inside
 * the page history.
 */
public class WebViewFragment extends Fragment implements View.OnTouchListener {
    /**
     * Public request code; within this class it is only declared.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;
    //缓存
    private static final String APP_CACAHE_DIRNAME = "/webcache";
    /**
     * Used by shareToWeChat both to create the API object and to register the app before a share
     * request is sent.
     */
    public final static String APP_ID = IServerAddress.WX_App_ID;  // 微信开放平台注册app的唯一标识
    /**
     * shareToWeChat compares its scene argument with this constant and with WX_SCENE_TIMELINE to
     * choose the share target.
     */
    public final static int WX_SCENE_SESSION = 0;                             //分享会话
    public final static int WX_SCENE_TIMELINE = 1;                           //分享朋友圈
    public static String buyNum;
    private WebView mWebView;
    private LocalBroadcastManager localbroadcast;
    private localBroadCastReceiver mBroadcastReciver;
    private ProgressBar mProgressBar;
    private FrameLayout mLayout; // 全屏时视频加载view的布局文件
    private View nVideoView = null; // 全屏时加载的视频view
    private TextView erroePage;
    private View mView;
    private Button mButton;
    /**
     * Set when the web update marker changes or when the page calls deletecache; onPageFinished
     * clears the caches once and then resets it, so the clean happens on the next fully loaded
     * page only.
     */
    private boolean canCleanCache = false;//是否需要清理缓存;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * bridge calls and broadcasts are handed off here and their WebView work runs on that thread.
     * Each case number is set by localBroadCastReceiver or by a JsCallNativeMethod method.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 1001 comes from IOSLoginNew; the user code and password go into the page
                // only when isServerPage accepts the page currently shown.
                case 1001:// 登录信息只交给本应用服务器的页面
                    if (IServerAddress.isServerPage(mWebView.getUrl())) {
                        mWebView.loadUrl("javascript:IosLogin('" + ub.getUserCode() + "','"
                                + ub.getPassword() + "')");
                    }
                    break;
                // Code 1002 comes from IOSLoginNewChat and adds the unread count from
                // SqliteOpen.selectNum as a third argument to IosLoginChat.
                case 1002:
                    if (IServerAddress.isServerPage(mWebView.getUrl())) {
                        mWebView.loadUrl("javascript:IosLoginChat('" + ub.getUserCode() + "','"
                                + ub.getPassword() + "','"
                                + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + "')");
                    }
                    break;
                // Code 101 comes from the "picture_upload_finish" broadcast; every ';' is stripped
                // from the data before it is put inside the quoted JS argument.
                case 101:
                    mWebView.loadUrl("javascript:loadpic('" + msg.obj.toString().replace(";", "") + "')");
                    break;
                // Code 103 comes from "com.bravetor.action.message.loaded": it shows the red point
                // in MainActivity, pushes the unread count, and for a server page also refreshes
                // the page with the saved token and the count.
                case 103:
                    ((MainActivity) getActivity()).showRedPoint();
                    mWebView.loadUrl("javascript:showNum(" + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + ")");
                    JsCallNativeMethod jsCallNativeMethod = new JsCallNativeMethod();
                    if (IServerAddress.isServerPage(mWebView.getUrl())) { // token只交给本应用服务器的页面
                        mWebView.loadUrl("javascript:RefreshData('" + jsCallNativeMethod.getToken() + "'," + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + ")");
                    }
                    break;
                // Code 104 comes from the "thisbackvideopath" broadcast and passes the video path
                // straight to the page.
                case 104:
                    mWebView.loadUrl("javascript:setVideoPath('" + msg.obj.toString() + "')");
                    break;
                // Code 106 comes from "com.bravetor.action.commend.listen"; unlike 103 it updates
                // only the red point and count, not the token data.
                case 106:
                    Log.e("getatsome", UserBean.getUser(getContext()).getUserCode());
                    ((MainActivity) getActivity()).showRedPoint();
                    mWebView.loadUrl("javascript:showNum(" + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + ")");
                    break;
                case 111:
                    mWebView.loadUrl("javascript:loadmessage()");
                    break;
                // Code 777 comes from savePic, so the Glide load in downPic starts on the
                // handler's thread.
                case 777:
                    downPic(msg.obj.toString());
                    break;
                // Code 991 comes from the logout broadcast; 992 from the login broadcast only
                // shows a toast.
                case 991:
                    logoutThis();
                    break;
                case 992:
                    Toast.makeText(getActivity(), "有人在其他客户端登录您的账号，如果不是您本人操作，请及时更改密码~~", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    /**
     * mUploadCallbackAboveL, mUploadMessage and uploadMessage are declared here; within this class
     * none of them is given a value.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    private FrameLayout mlayout;
    /**
     * Paired with nVideoView: both are set in onShowCustomView and released in onHideCustomView.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    private String pathurl;
    private UserBean ub = null;
    /**
     * Coordinates of the last ACTION_DOWN and ACTION_MOVE, compared in onTouch to detect the
     * swipe.
     */
    private float xStart, xEnd, yStart, yEnd;     //定义手指开始触屏初始位置
    /**
     * Set on each ACTION_MOVE and read on ACTION_UP, so only the last move before lifting the
     * finger decides whether back() runs.
     */
    private boolean isRightMove = false;
    /**
     * Uptime in milliseconds of the last ACTION_DOWN, used to require that the swipe be fast.
     */
    private long singleclick;
    /**
     * True while the WebView shows the starting URL; back() does nothing then, so the swipe cannot
     * leave the first page.
     */
    private boolean isIndex = true;

    /**
     * Reads the URL from the arguments rather than the field, so a fragment rebuilt by the system
     * loads the URL it was first given. The receiver is registered before the WebView starts
     * loading, so broadcasts sent during the first load reach the handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, null);
        pathurl = getArguments().getString("pathurl");
        mView = view;
        registerBroadcastReceiver();
        initWebView(view);
        // The X5 init callback only logs whether the X5 core loaded; the WebView is already set up
        // and loading before initX5Environment is called.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，参数表示x5内核是否加载成功
                Log.e("myApplication", " x5内核加载成功？" + arg0);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(getContext(), cb);
        return view;
    }

    /**
     * The URL is written to both the field and the arguments; onCreateView reads the arguments,
     * which the framework hands back when it rebuilds the fragment.
     */
    public WebViewFragment(String pathurl) {
        this.pathurl = pathurl;
        // 地址存入参数，界面重建时由系统恢复
        Bundle args = new Bundle();
        args.putString("pathurl", pathurl);
        setArguments(args);
    }

    /**
     * 加载WebView
     *
     * @param view
     */
    private void initWebView(View view) {
        erroePage = view.findViewById(R.id.errortext0);
        mButton = view.findViewById(R.id.reloaderbtn0);
        ub = UserBean.getUser(getContext());
        mWebView = view.findViewById(R.id.frg_webview);
        mWebView.setOnTouchListener(this);
        // The web update check runs only for the MAIN_RENTER_CAR page. If no marker is stored yet,
        // the new one is just saved; if a different marker is stored, the cache is flagged for
        // cleaning and the new marker saved. For example, stored "3" and new "4" sets
        // canCleanCache, while stored "4" and new "4" changes nothing.
        if (IServerAddress.MAIN_RENTER_CAR.equals(pathurl)) {
            if (Welcome.theNewWebUpdate.length() > 0) {
                String webUpdate = ub.getWebUpdate();
                if ((webUpdate == "" || webUpdate == null)) {
                    ub.setWebUpdate(Welcome.theNewWebUpdate);

                } else if (!Welcome.theNewWebUpdate.equals(webUpdate)) {
                    canCleanCache = true;
                    ub.setWebUpdate(Welcome.theNewWebUpdate);
                }
            }
        }
        //添加js交互接口类
        mWebView.addJavascriptInterface(new JsCallNativeMethod(), IServerAddress.JS_CALL_NATIVE);
        mProgressBar = view.findViewById(R.id.pb_webview);
        // The spinner is shown only for these three main pages; onProgressChanged hides it again
        // on the first progress report.
        if (pathurl.contains("/Friends/dynamic.html") || pathurl.contains("Index/Index.html") || pathurl.contains("/usercenter/personalcenter.html")) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mLayout = view.findViewById(R.id.fl_video);

        WebSettings mWebSettings = mWebView.getSettings();
        //支持js
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setDefaultTextEncodingName("GBK");
        mWebSettings.setLoadsImagesAutomatically(true);

        mWebSettings.setJavaScriptEnabled(true); //支持js脚本
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // HTTPS pages will not load HTTP sub-resources; the same mode is set again below for
        // Lollipop and later.
        mWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW); //https页面不加载http内容
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //支持通过JS打开新窗口
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setAllowFileAccess(true); //设置可以访问文件
        mWebSettings.setUserAgentString(null);

        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        // With LOAD_CACHE_ELSE_NETWORK a cached copy is used whenever one exists, even if it is
        // old, so the cache clean driven by canCleanCache is what lets changed pages load from the
        // network again.
        mWebSettings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAppCacheEnabled(true);
        /** 使用localStorage则必须打开 */
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Routing order matters: QQ links and any http(s) URL that isServerPage rejects go to the
        // system first, so the tab and detail rules below only ever apply to the app's own server
        // pages or to schemes other than http.
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，则
             返回true ， 不接管则返回false
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // QQ链接和外站网页交给系统打开，外站网页不在带JS接口的WebView中加载
                if (s.startsWith("mqqwpa:") || (s.startsWith("http") && !IServerAddress.isServerPage(s))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("exception", "WebViewFragment.shouldOverrideUrlLoading" + e.toString());
                    }
                    return true;
                } else {
                    // Tab switches: "/shcar/index.html" and "/shopmall/index.html" are consumed
                    // here, while "shcar/shcar-index.html" switches to tab 3 but falls through and
                    // is still loaded in this WebView by the default handling.
                    if (s.contains("/shcar/index.html")) {
                        ((MainActivity) getActivity()).toNewtab(3);
                        return true;
                    } else if (s.contains("shcar/shcar-index.html")) {
                        ((MainActivity) getActivity()).toNewtab(3);
                    } else if (s.contains("/shopmall/index.html")) {
                        ((MainActivity) getActivity()).toNewtab(2);
                        return true;
                    }
                    // Detail pages open in a separate WebViewActivity. For example
                    // "/Friends/detail.html" opens there, while "/Friends/dynamic.html" and
                    // "/Friends/searcher.html" stay here, and every "/shopmall/" page except the
                    // index opens separately.
                    if ((s.contains("/Friends/") && !s.contains("dynamic.html") && !s.contains("searcher.html"))
                            || (s.contains("/shopmall/") && !s.contains("/shopmall/index.html"))
                            || s.contains("/shcar/motordetail.html")
                            || s.contains("/shcar/buycar.html")
                            || s.contains("/shcar/sellcar.html")
                            ) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", s);
                        getActivity().startActivity(intent);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(webView, s);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String substring = url.substring(url.lastIndexOf('/') + 1, url.length());
                String staticList = "|Man07.jpg|notification.png|search.png"
                        + "|zontes_loading.png|zontesbar.jpg|icon_comment.png|icon_like.png|icon_share.png|icon_unlike.png|loadpicture.png|qiandao.png";
                // This is a substring test on the joined list, so any name found inside it
                // matches. A name with a query string, such as "search.png?v=2", is not found and
                // goes to the network.
                if (!staticList.contains(substring)) {
                    return super.shouldInterceptRequest(view, url);
                }
                // A URL ending in '/' gives an empty name; contains("") is true for every string,
                // so this second check is what sends such URLs to the network.
                if (substring.length() <= 0) {
                    return super.shouldInterceptRequest(view, url);
                }
                InputStream localCopy = null;
                try {
                    // Names holding "png" or "jpg" are read from "img/", anything else from
                    // "static/". If the asset cannot be opened, the exception is only logged and
                    // the response is still built.
                    if (substring.contains("png") || substring.contains("jpg")) {
                        localCopy = getContext().getAssets().open("img/" + substring);
                    } else {
                        localCopy = getContext().getAssets().open("static/" + substring);
                    }
                } catch (IOException e) {
                    Log.e("exception", "WebViewFragment.shouldInterceptRequest"+e.toString());
                }
                // Only names holding "css" or "js" get a MIME type; the listed images keep an
                // empty type.
                String fileType = "";
                if (substring.contains("css")) {
                    fileType = "text/css";
                } else if (substring.contains("js")) {
                    fileType = "text/javascript";
                }
                return new WebResourceResponse(fileType, "utf-8", localCopy);
            }

            // Same asset selection as the String overload, reading the URL from the request object
            // instead.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String substring = url.substring(url.lastIndexOf('/') + 1, url.length());
                String staticList = "|Man07.jpg|notification.png|search.png"
                        + "|zontes_loading.png|zontesbar.jpg|icon_comment.png|icon_like.png|icon_share.png|icon_unlike.png|loadpicture.png|qiandao.png";
                if (!staticList.contains(substring) || substring.length() <= 0) {
                    return super.shouldInterceptRequest(view, request);
                }
                InputStream localCopy = null;
                try {
                    if (substring.contains("png") || substring.contains("jpg")) {
                        localCopy = getContext().getAssets().open("img/" + substring);
                    } else {
                        localCopy = getContext().getAssets().open("static/" + substring);
                    }
                } catch (IOException e) {
                    Log.e("exception", "WebViewFragment.shouldInterceptRequest"+e.toString());
                }
                String fileType = "";
                if (substring.contains("css")) {
                    fileType = "text/css";
                } else if (substring.contains("js")) {
                    fileType = "text/javascript";
                }
                return new WebResourceResponse(fileType, "utf-8", localCopy);
            }

            // Any load error hides the WebView and shows the error text and reload button.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorPageInfo();

            }

            // All work waits until progress reaches 100, so callbacks for a partly loaded page do
            // nothing.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (view.getProgress() == 100) {
                    mProgressBar.setVisibility(View.GONE);
                    // Cleaning happens once per flag: the flag is reset first, then the WebView
                    // cache, form data and the files directly inside the app cache directory are
                    // removed.
                    if (canCleanCache) {
                        canCleanCache = false;
                        mWebView.clearCache(true);
                        mWebView.clearFormData();
                        deleteFilesByDirectory(getContext().getCacheDir());
                    }
                    if (url.contains("/usercenter/personalcenter.html")) {
                        updateMyUI();
                    }
                    // When the page's cookies hold an "ASP.NET_SessionId=" entry, the whole cookie
                    // string is copied to HttpConnectHelper.JSESSIONID for the app's own HTTP
                    // calls, and ub.setIlevel() runs.
                    String cookieString = CookieManager.getInstance().getCookie(url);
                    if (cookieString != null) {
                        if (cookieString.contains("ASP.NET_SessionId=")) {
                            HttpConnectHelper.JSESSIONID = cookieString;
                            ub.setIlevel();
                        }
                    }
                    // The page replaces the error view only when a network is available; with no
                    // network the error view is shown even after a finished load, for example one
                    // served from cache.
                    if (isNetworkAvailable(getContext())) {
                        mWebView.setVisibility(View.VISIBLE);
                        erroePage.setVisibility(View.GONE);
                        mButton.setVisibility(View.GONE);
                    } else {
                        showErrorPageInfo();
                    }
                    super.onPageFinished(view, url);
                }
            }

            // Lowercasing the URL lets "/Friends/dynamic.html" match "/friends/dynamic.html". The
            // bottom bar is shown for main pages and hidden for all others; "/index.html" matches
            // any path ending that way, "/shcar/index.html" included.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                url = url.toLowerCase();
                if (getActivity() != null) {
                    if (url.contains("/shopmall/index.html")
                            || url.contains("/index.html")
                            || url.contains("/shcar/index.html")
                            || url.contains("/usercenter/personalcenter.html")
                            || url.contains("/friends/dynamic.html")
                            || url.contains("shcar/shcar-index.html")
                            || url.contains("/shopmall/products/comingsoon.html")
                            ) {

                        ((MainActivity) getActivity()).showBottom();

                    } else {
                        ((MainActivity) getActivity()).hideBottom();
                    }
                }
                super.onPageStarted(view, url, bitmap);
            }
        });
        // Full-screen video: nVideoView non-null means a video view is already shown in mLayout.
        mWebView.setWebChromeClient(new WebChromeClient() {


            /*
             * 进入全屏
             */
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {

                super.onShowCustomView(view, callback);
                Toast.makeText(getContext(), "进入全屏！！", Toast.LENGTH_SHORT).show();
                // A second full-screen request while one is active is refused by telling its
                // callback the view is hidden; the toast above still appears.
                if (nVideoView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                nVideoView = view;
                nVideoView.setVisibility(View.VISIBLE);
                /** 将nVideoView添加到自定义的FrameLayout控件中 */
                customViewCallback = callback;
                // The video view is placed in mLayout on top of the page, and the activity is then
                // forced to landscape with the status bar hidden; onHideCustomView reverses each
                // step.
                mLayout.addView(nVideoView);
                mLayout.setVisibility(View.VISIBLE);
                mLayout.bringToFront();
                // 设置横屏显示
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // 隐藏status bar
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((MainActivity) getActivity()).hideBottom();
            }

            @Override
            public void onHideCustomView() {
                // Returns early when no custom view is shown, so a hide without a matching show
                // changes nothing.
                if (nVideoView == null) {
                    return;
                }
                try {
                    customViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                    Log.e("exception", "WebViewFragment.onHideCustomView"+e.toString());
                }
                nVideoView.setVisibility(View.GONE);
                mLayout.removeView(nVideoView);
                nVideoView = null;
                mLayout.setVisibility(View.GONE);

                // 设置竖屏显示
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // 显示 status bar
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                // Clearing FLAG_FULLSCREEN from the window attributes brings the status bar back,
                // undoing the setFlags call in onShowCustomView.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                ((MainActivity) getActivity()).showBottom();
            }

            // isIndex is recomputed on every progress event by comparing the current URL with the
            // starting URL; back() and the swipe gesture depend on it.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setVisibility(View.GONE);
                if (pathurl != null && pathurl.equals(view.getUrl())) {
                    isIndex = true;
                } else {
                    isIndex = false;
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        // Downloads are not handled in the app; the URL is handed to the system as an ACTION_VIEW
        // intent so another app can fetch it.
        mWebView.setDownloadListener(new DownloadListener() {
            /**
             接收到文件下载 Url 的时候则可以将这个 Url 在一个新的 Activity 打开,以启动其他应用来下载这个 Url
             */
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                Uri uri = Uri.parse(s);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        //加载url
        mWebView.loadUrl(pathurl);

    }

    /**
     * 判断是否有网络连接
     *
     * @param context
     * @return
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 网络异常时显示提示页面
     */
    public void showErrorPageInfo() {
        // Views are found again from the saved root view mView when any field is still null.
        if (erroePage == null || mWebView == null || mButton == null) {
            mWebView = mView.findViewById(R.id.frg_webview);
            erroePage = mView.findViewById(R.id.errortext0);
            mButton = mView.findViewById(R.id.reloaderbtn0);
        }
        mWebView.setVisibility(View.GONE);
        erroePage.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.VISIBLE);
        // The reload button reruns the whole initWebView setup on the saved root view rather than
        // just reloading the page.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initWebView(mView);
            }
        });
    }

    /**
     * 删除文件夹中的文件,但不删除文件夹
     *
     * @param root
     */
    private void deleteFilesByDirectory(File root) {
        if (null!=root&&root.exists()&&root.isDirectory()) {
            for (File file : root.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Gives callers the live WebView so they can run script in the page.
     */
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The framework uses this constructor when it rebuilds the fragment; MAIN_BUY_CAR is only the
     * default, and saved arguments set after construction replace it before onCreateView reads
     * them.
     */
    public WebViewFragment() {
        this(IServerAddress.MAIN_BUY_CAR);
    }

    /**
     * 更新小红点提示信息数量
     */
    public void updateUI() {
        mWebView.loadUrl("javascript:showNum(" + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + ")");
        IServerAddress.updateShowNum = false;
    }

    /**
     * 更新个人中心页面信息
     */
    public void updateMyUI() {
        JsCallNativeMethod jsCallNativeMethod = new JsCallNativeMethod();
        if (IServerAddress.isServerPage(mWebView.getUrl())) { // token只交给本应用服务器的页面
            mWebView.loadUrl("javascript:RefreshData('" + jsCallNativeMethod.getToken() + "'," + SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode()) + ")");
        }
    }

    /**
     * 更新社区
     */
    public void updateDynamic() {
        mWebView.loadUrl("javascript:renovate()");
    }

    /**
     * 更新服务详情
     */
    public void updateServiceUI() {
        mWebView.loadUrl("javascript:sigleBack()");
    }

    /**
     * CookieSyncManager.createInstance runs before getInstance, which the sync manager requires.
     * All cookies, the session cookie used by HttpConnectHelper included, are removed whenever
     * this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CookieSyncManager.createInstance(getActivity().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        unregisterBroadcastReceiver();
    }

    /**
     * 保存图片
     *
     * @param picPath
     */
    private void downPic(final String picPath) {
        Glide
                .with(getContext())
                .load(picPath)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        try {
                            File file = new File(Environment.getExternalStorageDirectory() + "/zontes/" + picPath.substring(picPath.lastIndexOf("/") + 1));
                            if (!file.exists()) {
                                // mkdirs creates the "zontes" folder on first use before the empty
                                // file is created.
                                file.getParentFile().mkdirs();
                                file.createNewFile();
                            }
                            FileOutputStream outputStream = new FileOutputStream(file);
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            //保存图片后发送广播通知媒体库扫描
                            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
                            Toast.makeText(getContext(), "保存路径：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Toast.makeText(getContext(), "保存失败~", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 账号在别处登录时注销，并提示退出或重新登录
     */
    protected void logoutThis() {
        final JsCallNativeMethod jsCallNativeMethod = new JsCallNativeMethod();
        jsCallNativeMethod.logout();
        mWebView.loadUrl("javascript:clearLocalData()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.logo);
        builder.setMessage("你的账号在另一台手机登录了，如非本人操作，则密码可能已经泄露，请重新修改密码 ~_~");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWebView.loadUrl("javascript:ClearSession()");
                jsCallNativeMethod.logout();
                ((MainActivity) getActivity()).clear();
            }
        });
        builder.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                jsCallNativeMethod.login(SpUtils.get(getContext(), "userinfo", "usercodeAgain"), SpUtils.get(getContext(), "userinfo", "passwordAgain"));
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mWebView.loadUrl("javascript:ClearSession()");
                jsCallNativeMethod.logout();
                ((MainActivity) getActivity()).clear();
            }
        });
        builder.show();
    }

    /**
     * 注册广播通知小红点
     */
    public void registerBroadcastReceiver() {
        if (mBroadcastReciver == null) {
            mBroadcastReciver = new localBroadCastReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("picture_upload_finish");
            filter.addAction("com.bravetor.action.commend.listen");
            filter.addAction("com.bravetor.action.message.loaded");
            filter.addAction("com.bravetor.action.notify.listen");
            filter.addAction("com.bravetor.action.logout.listen");
            filter.addAction("com.bravetor.action.login.listen");
            filter.addAction("action_commend_unchating_reback");
            filter.addAction("thisbackvideopath");
            localbroadcast = LocalBroadcastManager.getInstance(getContext());
            localbroadcast.registerReceiver(mBroadcastReciver, filter);
        }
    }

    /**
     * Returns the URL the fragment was created with, not the page the WebView currently shows.
     */
    public String getUrl() {
        return pathurl;
    }

    /**
     * 注销广播
     */
    public void unregisterBroadcastReceiver() {
        if (localbroadcast != null) {
            if (mBroadcastReciver != null) {
                localbroadcast.unregisterReceiver(mBroadcastReciver);
                mBroadcastReciver = null;
            }
        }
    }

    /**
     * Turns each local broadcast into a handler code: picture upload 101, commend 106, notify 111,
     * message loaded 103, video path 104, logout 991, login 992. The recall action is handled here
     * directly without a message.
     */
    public class localBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dataString = intent.getStringExtra("data");
            // One message is obtained per broadcast, but only the mapped cases send it.
            final Message mMessage = mHandler.obtainMessage();
            switch (action) {

                case "picture_upload_finish":
                    mMessage.what = 101;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;

                case "com.bravetor.action.commend.listen":
                    mMessage.what = 106;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                case "com.bravetor.action.notify.listen":
                    mMessage.what = 111;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                case "com.bravetor.action.message.loaded":
                    mMessage.what = 103;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                case "thisbackvideopath":
                    mMessage.what = 104;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                case "com.bravetor.action.logout.listen":
                    mMessage.what = 991;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                case "com.bravetor.action.login.listen":
                    mMessage.what = 992;
                    mMessage.obj = dataString;
                    mHandler.sendMessage(mMessage);
                    break;
                // Handles a recalled chat message. The data must hold "<MsgID>...</MsgID>"; the +7
                // and +10 offsets skip the lengths of "<MsgID>" and "<SendCode>". For example
                // "<MsgID>42</MsgID><SendCode>u1</SendCode>" gives id "42" and fromUser "u1".
                case "action_commend_unchating_reback":
                    String data = intent.getStringExtra("data");
                    if (data.contains("<MsgID>") && data.contains("</MsgID>")) {
                        String id = data.substring(data.indexOf("<MsgID>") + 7, data.indexOf("</MsgID>"));
                        String fromUser = data.substring(data.indexOf("<SendCode>") + 10, data.indexOf("</SendCode>"));
                        SqliteOpen sqliteOpen = new SqliteOpen();
                        SQLiteDatabase sqLiteDatabase = sqliteOpen.openDatabase(getContext());
                        String sqlDel = "delete from gx_message where id=?";
                        String sqlUpdate = "update gx_tempMessage set message='对方撤回了一条聊天记录' where friendCode=?";
                        //更改本地数据库情况，删除本条消息
                        try {
                            // The message row is deleted and that friend's preview text in
                            // gx_tempMessage is replaced with the recall notice; the database is
                            // closed and notification id 1000 cancelled whether or not the SQL
                            // succeeds.
                            sqLiteDatabase.execSQL(sqlDel, new Object[]{id});
                            sqLiteDatabase.execSQL(sqlUpdate, new Object[]{fromUser});
                        } catch (Exception e) {
                            Log.e("exception", "MyChatListAdapter.deleteMessage: "+e.toString());
                        } finally {
                            if (sqLiteDatabase != null) {
                                sqLiteDatabase.close();
                            }
                            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(1000);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Detects a fast rightward swipe. With a 1080-pixel-wide window the finger must move more than
     * 540 px right, move less than 360 px up or down, and do so within 500 ms of touching down.
     * Lifting the finger after such a move calls back(). Returns false so the WebView still gets
     * every touch for scrolling and clicks.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int windowWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth(); //获取屏幕的宽度
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                singleclick = SystemClock.uptimeMillis();
                //手指按下时记录起始坐标
                xStart = event.getX();
                yStart = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                xEnd = event.getX();
                yEnd = event.getY();
                long currentClick = SystemClock.uptimeMillis();
                if ((xEnd - xStart) > (windowWidth / 2) && (yEnd - yStart) < windowWidth / 3 && (yStart - yEnd) < windowWidth / 3) {//开始滑动屏幕大于屏幕一半且高度变化小于屏幕三分之一时才执行。
                    if ((currentClick - singleclick) < 500) {
                        isRightMove = true;
                        break;
                    } else {
                        isRightMove = false;
                        break;
                    }
                } else {
                    isRightMove = false;
                    break;
                }
            // isRightMove keeps the value from the last ACTION_MOVE, so a tap with no move uses
            // whatever the previous gesture left.
            case MotionEvent.ACTION_UP:
                if (isRightMove) {
                    new JsCallNativeMethod().back();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * js调用native公用方法
     */

    class JsCallNativeMethod {
        @JavascriptInterface
        public void initCurrentCity(final String jsMethod) {
            final String city = ub.getCurrentCity();
            final String cityCode = ub.getCurrentCityCode();
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + jsMethod + "('" + city + "','" + cityCode + "')");
                }
            });
        }

        @JavascriptInterface
        public void turnToNavi() {
            getActivity().startActivity(new Intent(getActivity(), NaviActivity.class));
        }

        /**
         * 调电话函数
         */
        @JavascriptInterface
        public void call(String phone) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * 登录
         *
         * @param fname
         * @param pass
         */
        @JavascriptInterface
        public void login(final String fname, final String pass) {
            ub.setUsercode(fname);
            ub.setPassword(pass);
            ub.login();
            new Thread() {
                @Override
                public void run() {
                    ub.isFrist = true;
                    ub.initFriendList(fname, pass);
                }
            }.start();
            ((MainActivity) getActivity()).clear();
        }

        @JavascriptInterface
        public void toVideo() {
            ((MainActivity) getActivity()).toSelectVideo();
        }

        @JavascriptInterface
        public void ftpDelete(String path) {
            FTPOperator.getInstance(getContext()).deleteFTP(path);
        }

        /**
         * Goes through code 1001 so the credential injection runs on the handler's thread and is
         * still limited to server pages.
         */
        @JavascriptInterface
        public void IOSLoginNew() {
            Message msgIOS = new Message();
            msgIOS.what = 1001;
            mHandler.sendMessage(msgIOS);
        }

        @JavascriptInterface
        public void IOSLoginNewChat() {
            Message msgIOS = new Message();
            msgIOS.what = 1002;
            mHandler.sendMessage(msgIOS);
        }

        @JavascriptInterface
        public void toUploadVideo() {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ShowFiveVideoActivity.class);
            getActivity().startActivity(intent);
        }

        /**
         * 注销
         */
        @JavascriptInterface
        public void logout() {
            ub.setUsercode(null);
            ub.setPassword(null);
            ub.logout();
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.bravetor.kiden.chat.SocketService");
            serviceIntent.setPackage("com.bravetor.kiden");
            getActivity().getApplicationContext().stopService(serviceIntent);
            IServerAddress.isDeleteLocalStorage = true;
            SqliteOpen sqliteOpen = new SqliteOpen();
            SQLiteDatabase sqLiteDatabase = sqliteOpen.openDatabase(getContext());
            try {
                sqLiteDatabase.execSQL("delete from gx_tempMessage");
                sqLiteDatabase.execSQL("delete from gx_message");
                sqLiteDatabase.execSQL("delete from gx_personal");
                sqLiteDatabase.execSQL("delete from gx_comment_reply");
                SpUtils.set(getActivity().getApplicationContext(), "userinfo", "maxid", "0");
                SpUtils.set(getActivity().getApplicationContext(), "userinfo", "groupmaxid", "0");
            } catch (Exception e) {
                Log.e("exception", "WebViewFragment.logout"+e.toString());
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            }
            ((MainActivity) getActivity()).clear();

        }

        /**
         * 发布动态
         */
        @JavascriptInterface
        public void addDynamic() {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ReportNewsActivity.class);
            getActivity().startActivity(intent);
        }

        /**
         * 返回
         */
        @JavascriptInterface
        public void back() {
            if (!isIndex) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:history.go(-1)");
                    }
                });
            }
        }

        /**
         * 浏览大图地址
         */
        @JavascriptInterface
        public void gotoImage(String urls, String index) {
            String[] pictures = urls.split(",");
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageDetailActivity.class);
            List<String> urlList = new ArrayList<>();
            for (int i = 0; i < pictures.length; i++) {
                urlList.add(pictures[i]);
            }
            intent.putExtra("pictures", (ArrayList<String>) urlList);
            intent.putExtra("index", Integer.parseInt(index));
            getActivity().startActivity(intent);
        }

        /**
         * 去魔约页面
         */
        @JavascriptInterface
        public void toRemindChat(String mUnReadMsg) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), RemindChatActivity.class);
            intent.putExtra("unReadMsg", "".equals(mUnReadMsg) ? "0" : mUnReadMsg);
            getActivity().startActivity(intent);
        }

        /**
         * 去聊天界面
         *
         * @param con   聊天类型
         * @param bName 商品或订单链接
         * @param bLogo 商品或订单图片
         */
        @JavascriptInterface
        public void chatTo(String jid, String nickName, String headImage, String witch, int con, String bName, String bLogo) {
            FriendBean friendBean = new FriendBean(getContext(), jid, nickName, headImage, witch);
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("friend", friendBean);
            intent.putExtras(b);
            intent.putExtra("chatType", con);
            intent.putExtra("goodOrOrderUrl", bName);
            intent.putExtra("goodOrOrderPic", bLogo);
            startActivity(intent);
        }

        /**
         * 选择图片，回显到js页面
         *
         * @param targetLink
         */
        @JavascriptInterface
        public void chooseImage(String targetLink) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageSelectorActivity.class);
            intent.putExtra("resetPath", targetLink);
            getActivity().startActivity(intent);
        }

        /**
         * 保存token
         *
         * @param token
         */
        @JavascriptInterface
        public void saveToken(String token) {
            SpUtils.set(getContext(), "userinfo", "token", token);
        }

        /**
         * 获取保存的token
         *
         * @return
         */
        @JavascriptInterface
        public String getToken() {
            String tk = "";
            try {
                tk = SpUtils.get(getContext(), "userinfo", "token");
            } catch (Exception e) {
                tk = "";
            }
            return tk;
        }

        @JavascriptInterface
        public void chooseImage232(String resetPath) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ImageSelectorActivity.class);
            intent.putExtra("resetPath", resetPath);
            intent.putExtra("type", "232");
            getActivity().startActivity(intent);
        }

        /**
         * 更新陌聊设置
         *
         * @param friendCode
         * @param style
         */
        @JavascriptInterface
        public void updateTemp(String friendCode, String style) {
            String value = "false";
            if ("unnotice".equals(style)) {
                value = "true";
            }
            SqliteOpen sqliteOpen = new SqliteOpen();
            SQLiteDatabase sqLiteDatabase = sqliteOpen.openDatabase(getContext());
            try {
                sqLiteDatabase.execSQL("update gx_tempMessage set  isConcerned = ? where friendCode = ?", new Object[]{value, friendCode});
                sqLiteDatabase.execSQL("update gx_message set  isConcerned = ? where fromUser = ?", new Object[]{value, friendCode});
            } catch (Exception e) {
                // 更新失败时忽略
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            }

        }

        /**
         * 支付跳转
         *
         * @param url
         */
        @JavascriptInterface
        public void paymoney(String url) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PayMentActivity.class);
            intent.putExtra("mUrl", url);
            getActivity().startActivity(intent);
        }

        /**
         * 获取未读消息个数。
         *
         * @return
         */
        @JavascriptInterface
        public long getNum() {
            return SqliteOpen.selectNum(getContext(), UserBean.getUser(getContext()).getUserCode());
        }

        /**
         * 获取版本号
         *
         * @return 版本名，获取失败时为null
         */
        @JavascriptInterface
        public String getVersion() {
            String mVersion = null;
            try {
                mVersion = getContext().getPackageManager().
                        getPackageInfo(getContext().getPackageName(), 0).versionName;
                return mVersion;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("exception", "WebViewFragment.getVersion" + e.toString());
            }
            return mVersion;
        }

        /**
         * @param picPath 保存当前路径
         */
        @JavascriptInterface
        public void savePic(String picPath) {
            Message message = mHandler.obtainMessage();
            message.what = 777;
            message.obj = picPath;
            mHandler.sendMessage(message);
        }

        /**
         * @param picUrl 上传图片路径
         */
        @JavascriptInterface
        public void pictips(String picUrl) {
            Intent in = new Intent();
            in.setClass(getActivity(), ImageSelectorActivity.class);
            in.putExtra("resetPath", picUrl);
            getActivity().startActivity(in);
        }

        /**
         * 美英页面
         *
         * @param url
         */
        @JavascriptInterface
        public void toEnglish(String url) {
            Intent in = new Intent();
            in.setClass(getActivity(), EnglishWebViewActivity.class);
            in.putExtra("url", url);
            getActivity().startActivity(in);
        }

        /**
         * 播放视频
         *
         * @param url
         */
        @JavascriptInterface
        public void toShowVideo(String url) {
            Intent it = new Intent(getActivity(), VideoPlayerActivity.class);
            it.putExtra("path", url);
            startActivity(it);
        }

        /**
         * 检查手机上是否安装了新浪
         */
        @JavascriptInterface
        public boolean isInstalledSina() {
            try {
                getContext().getPackageManager().getApplicationInfo("com.sina.weibo", PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("exception", "WebViewFragment.isInstalledSina"+e.toString());
                return false;
            }
        }

        /**
         * 判断是否是轮播
         *
         * @param nodeType
         */
        @JavascriptInterface
        public void showCMdetail(String nodeType) {
            if ("video".equals(nodeType)) {
                IServerAddress.isVideoRunning = true;
            } else {
                IServerAddress.isVideoRunning = false;
            }
        }

        /**
         * 直接跳到新浪微博的账号页面
         */
        @JavascriptInterface
        public void toSina() {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.page.ProfileInfoActivity"));
            intent.putExtra("uid", "1234567890");
            startActivity(intent);
        }

        /**
         * 微信分享
         *
         * @param url         分享的链接
         * @param title       分享的标题
         * @param description 分享的描述
         * @param scenc       分享场景
         */
        @JavascriptInterface
        public void shareToWeChat(String url, String title, String description, int scenc) {
            WXEntryActivity.urlID = url.substring((url.indexOf("=") + 1), url.length());
            //注册appid
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), APP_ID, false);
            api.registerApp(APP_ID);
            // 初始化一个WXWebpageObject对象
            WXWebpageObject webpage = new WXWebpageObject();
            // 填写网页URL
            webpage.webpageUrl = url;
            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            // 给微信平台发送webpage对象，需将webpage装入WXMediaMessage中去
            Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.logo_launcher);
            msg.setThumbImage(thumb);
            //构造一个Req对象
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识该请求
            req.message = msg;
            // Scene 0 shares to a chat and 1 to the timeline; any other value leaves req.scene at
            // the Req default.
            if (scenc == WX_SCENE_SESSION) {
                req.scene = SendMessageToWX.Req.WXSceneSession;   //表示支持会话分享
            } else if (scenc == WX_SCENE_TIMELINE) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;//表示支持朋友圈分享
            }

            api.sendReq(req);

        }

        /**
         * 清理缓存
         */
        @JavascriptInterface
        public void deletecache() {
            canCleanCache = true;
            IServerAddress.isDeleteLocalStorage = true;
        }

        @JavascriptInterface
        public void copyLink(String s) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(s);
            Toast.makeText(getContext(), "复制成功~", Toast.LENGTH_SHORT).show();
        }

    }
}
