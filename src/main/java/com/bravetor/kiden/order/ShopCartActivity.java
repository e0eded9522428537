/*
 * Hosts the shopping cart web pages in an X5 WebView, with a header that tracks a stack of page
 * titles and an edit button that calls the page's clickedit(). Links to the personal center and
 * index pages close the activity with RESULT_OK, pay.html opens PayMentActivity, and other links
 * load in place. When a page from the ServerUrl site reaches 100 percent progress, the stored user
 * name and password are passed to its automaticLogin script. A local broadcast receiver turns a
 * finished upload into a loadpic() call through _handle. The JavaScript bridge uses the same
 * handler to open nested cart activities.
 */
package com.bravetor.kiden.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.bravetor.kiden.R;
import com.bravetor.kiden.config.NetUrlConfig;
import com.bravetor.kiden.utils.SystemStatusManager;
import com.bravetor.kiden.utils.X5WebView;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class ShopCartActivity extends Activity {
    private TextView mTitleTextView,editShopCartTextView;
    private View titleview;
    private ImageButton btnreturn;
    private Button editbtn;
    ProgressBar pbWebBase;
    private WebView webcontrol1;
    /**
     * The return button sets this result code. It differs from RESULT_OK (-1), so a parent
     * ShopCartActivity, which reloads only on RESULT_OK, keeps its page as it is.
     */
    private int resultok=2;
    private PICBroadCastReceiver mBroadcastReciver;
    private LocalBroadcastManager localbroadcast;

    /**
     * onReceivedTitle pushes onto this stack of titles, and the return button pops from it when it
     * goes back.
     */
    List<String> titles=new ArrayList<String>();

    public Handler _handle=new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                //当需要打开一个新页面的时候；
                case 100:

                    Intent intent =new Intent();
                    intent.putExtra("url",msg.obj.toString());
                    intent.setClass(ShopCartActivity.this,ShopCartActivity.class);
                    ShopCartActivity.this.startActivityForResult(intent, 0);
                    break;
                case 101:
                    // obj is the uploaded image URL. Escaping it keeps a quote or backslash from
                    // ending the JavaScript string literal.
                    webcontrol1.loadUrl("javascript:loadpic('"+ jsEscape(msg.obj.toString()) +"')");
                    break;
            }
        }
    };

    // 转义后放入 JS 单引号字符串
    private static String jsEscape(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a\b'c becomes a\\b\'c.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    // 页面是否来自 ServerUrl 所在的站点（协议、主机、端口一致）
    private static boolean isServerPage(String url) {
        // A null url counts as not from the server, so no credentials are sent.
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(NetUrlConfig.ServerUrl);
        // Scheme and host are compared case-insensitively, and ports must be equal. Uri.getPort
        // gives -1 when no port is written, so a URL without a port and the same URL with an
        // explicit 443 don't match.
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getPort() == page.getPort();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
        super.onCreate(savedInstanceState);

        setTranslucentStatus();
        setContentView(R.layout.activity_single);

        pbWebBase = (ProgressBar) findViewById(R.id.pb_web_base);
        pbWebBase.setMax(100);

        mTitleTextView = (TextView) findViewById(R.id.text_title);
        editShopCartTextView=(TextView) findViewById(R.id.editShopCart);
        // The edit button starts out visible. shouldOverrideUrlLoading hides it, and nothing in
        // this activity shows it again.
        editShopCartTextView.setVisibility(View.VISIBLE);
        editShopCartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webcontrol1.loadUrl("javascript:clickedit();");
            }
        });

        titleview = findViewById(R.id.layout_title);
        btnreturn=(ImageButton)titleview.findViewById(R.id.btn_return);
        btnreturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加点击事件，返回上一级界面
                WebBackForwardList webhis=webcontrol1.copyBackForwardList();
                String currentUrl=webcontrol1.getUrl();
                // A current URL containing pay.html after its first character finishes with
                // resultok.
                if(currentUrl.indexOf("pay.html")>0){
                    ShopCartActivity.this.setResult(resultok,null);
                    ShopCartActivity.this.finish();
                }
                // Goes back only when the WebView can go back, more than one title is recorded and
                // the history index is above 1. For example, at index 2 with titles [A, B, C] it
                // goes back, drops C and shows B. Otherwise it finishes with resultok.
                if (webcontrol1.canGoBack() && titles.size() >1 && webhis.getCurrentIndex()>1){
                    webcontrol1.goBack();
                    titles.remove((titles.size()-1));
                    mTitleTextView.setText(titles.get(titles.size()-1));}
                else
                {
                    ShopCartActivity.this.setResult(resultok,null);
                    ShopCartActivity.this.finish();}
            }
        });

        webcontrol1 = (X5WebView) findViewById(R.id.webView1);

        WebSettings webSettings = webcontrol1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webcontrol1.loadUrl("");

        // The bridge shares _handle, so what it posts runs on the UI thread.
        webcontrol1.addJavascriptInterface(new ShopCartWebAppInterface(this,_handle,this.getIntent()), "tykd201701");

        webcontrol1.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(!webcontrol1.getSettings().getLoadsImagesAutomatically()) {
                    webcontrol1.getSettings().setLoadsImagesAutomatically(true);
                }

                pbWebBase.setVisibility(View.GONE);
            }

            // 页面开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbWebBase.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The edit button is hidden whenever navigation targets a URL not ending in
                // ShopCart.html.
                if (!url.endsWith("ShopCart.html")) {
                    editShopCartTextView.setVisibility(View.GONE);
                }
                // URLs are matched by suffix: a link ending in personalcenter.html or index.html
                // closes this activity with RESULT_OK, so a parent ShopCartActivity reloads.
                if(url.endsWith("personalcenter.html")){
                    ShopCartActivity.this.setResult(RESULT_OK,null);
                    ShopCartActivity.this.finish();
                    return true;
                }
                if(url.endsWith("index.html")){
                    ShopCartActivity.this.setResult(RESULT_OK,null);
                    ShopCartActivity.this.finish();
                    return true;
                }
                // paytype "payment" is not "alipay", so PayMentActivity loads url as an address.
                // It returns RESULT_OK, so this page reloads afterwards.
                if(url.endsWith("pay.html")){
                    Intent intent =new Intent();
                    intent.putExtra("paytype","payment");
                    intent.putExtra("url",url);
                    intent.setClass(ShopCartActivity.this,PayMentActivity.class);
                    ShopCartActivity.this.startActivityForResult(intent, 0);
                    return true;
                }
                // Any other link loads in this same view instead of the default handling.
                view.loadUrl(url);
                return true;
            }
        });

        webcontrol1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pbWebBase.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
                // When progress reaches 100 on a page whose scheme, host and port match ServerUrl,
                // this reads "user" and "pwd" from the private userstorage preferences, which give
                // empty strings if absent. Both values are escaped before being passed to
                // automaticLogin.
                if (newProgress == 100 && isServerPage(view.getUrl())) {
                    SharedPreferences sharedata= getSharedPreferences("userstorage", MODE_PRIVATE);
                    String username=sharedata.getString("user", "");
                    String password=sharedata.getString("pwd","");
                    webcontrol1 .loadUrl("javascript:automaticLogin('"+ jsEscape(username) + "','" + jsEscape(password) + "')");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Every title event pushes an entry; the return button's check on titles.size()
                // relies on this count.
                titles.add(title);
                mTitleTextView.setText(title);
            }
        });

        // The first page comes from the "url" extra; the receiver is registered right after this
        // call.
        webcontrol1.loadUrl(getIntent().getStringExtra("url"));
        registerBroadcastReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key finishes with RESULT_OK, unlike the return button's resultok, so
        // only the back key makes a parent ShopCartActivity reload.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_OK,null);
            ShopCartActivity.this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onPause() {
        // Sets the leaving animation, the reverse of the pair set in onCreate.
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
        super.onPause();
    }

    /**
     * 设置顶部的透明
     */
    private void setTranslucentStatus() {
        // On API levels below KITKAT (19), the status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemStatusManager tintManager = new SystemStatusManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.tab_main_colortop);

            getWindow().getDecorView().setFitsSystemWindows(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent DATA)
    {
        super.onActivityResult(requestCode, resultCode, DATA);
        // For example, after PayMentActivity returns RESULT_OK, the cart page reloads to show the
        // new state.
        if(resultCode==RESULT_OK){
            webcontrol1.reload();
        }
    }

    void registerBroadcastReceiver() {
        // The null check limits registration to one receiver per activity instance.
        if (mBroadcastReciver == null) { // register receiver
            mBroadcastReciver = new PICBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(NetUrlConfig.BroadCastPicUploadFinish);
            filter.addAction(NetUrlConfig.BroadCastQRCodeScanFinish);
            localbroadcast = LocalBroadcastManager.getInstance(this);
            localbroadcast.registerReceiver(mBroadcastReciver, filter);
        }
    }

    void unregisterBroadcastReceiver() {
        // Unregisters only if registration happened; the fields keep their references afterwards.
        if (localbroadcast != null && mBroadcastReciver != null) {
            localbroadcast.unregisterReceiver(mBroadcastReciver);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pauses, frees, detaches and destroys the WebView before dropping the reference, then
        // unregisters the receiver.
        webcontrol1.onPause();
        webcontrol1.freeMemory();
        webcontrol1.removeAllViews();
        webcontrol1.destroy();
        webcontrol1=null;

        unregisterBroadcastReceiver();

    }

    //图片上传与二维码扫描完成的广播接收类
    private class PICBroadCastReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only these two actions, which are compared by exact string match.
            if (intent.getAction().equals(NetUrlConfig.BroadCastPicUploadFinish))
            {

                String imgpath= intent.getStringExtra("data");

                Message imsg = _handle.obtainMessage();
                imsg.what = 101;
                // The image URL is httpimgsrc followed by the path from the "data" extra. For
                // example, a prefix ending in a slash and data a.jpg give the prefix followed by
                // a.jpg. Handler case 101 passes it to loadpic.
                imsg.obj = NetUrlConfig.httpimgsrc+imgpath;
                _handle.sendMessage(imsg);

            }else if (intent.getAction().equals(NetUrlConfig.BroadCastQRCodeScanFinish))
            {

                String qrcodestr= intent.getStringExtra("data");

                Message imsg = _handle.obtainMessage();
                // The scanned text travels in obj, the same way as the upload path, under message
                // code 102.
                imsg.what = 102;
                imsg.obj=qrcodestr;
                _handle.sendMessage(imsg);

            }
        }
    }
}
