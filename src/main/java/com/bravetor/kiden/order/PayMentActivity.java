/*
 * Shows a payment page in an X5 WebView, with a progress bar and the page title in the header. The
 * address comes from the "mUrl" extra or, if that is absent, the "url" extra. When paytype is
 * "alipay", that extra holds HTML markup and is loaded as data instead. Alipay and WeChat pay
 * links go to external apps, and every other link reloads in place with a Referer header. Both
 * exit paths set RESULT_OK, and a child that returns RESULT_OK makes this page reload. The
 * JavaScript bridge can post message 100 to open a nested instance.
 */
package com.bravetor.kiden.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import com.tencent.smtt.export.external.interfaces.SslError;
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

import com.bravetor.kiden.R;
import com.bravetor.kiden.utils.SystemStatusManager;
import com.bravetor.kiden.utils.X5WebView;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class PayMentActivity extends Activity {
    private TextView mTitleTextView;
    private View titleview;
    private ImageButton btnreturn;
    private Button editbtn;
    ProgressBar pbWebBase;
    private WebView webcontrol1;

    private String payType="";
    private String urladdress="";

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so messages
     * the bridge posts are handled on the UI thread. Message 100 carries the address to open in
     * obj.
     */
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
                    intent.setClass(PayMentActivity.this,PayMentActivity.class);
                    // Request code 0. The child's exit paths set RESULT_OK, so onActivityResult
                    // reloads this page when it returns.
                    PayMentActivity.this.startActivityForResult(intent, 0);
                    break;
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the entry animation; onPause sets the reverse pair for leaving.
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
        super.onCreate(savedInstanceState);

        setTranslucentStatus();
        setContentView(R.layout.activity_single);

        // When both extras are present, "mUrl" wins over "url". If neither is present, urladdress
        // is null.
        urladdress=getIntent().hasExtra("mUrl") ? getIntent().getStringExtra("mUrl") : getIntent().getStringExtra("url");
        // This may be null; the "alipay".equals check further down handles that.
        payType=getIntent().getStringExtra("paytype");

        mTitleTextView = (TextView) findViewById(R.id.text_title);

        titleview = findViewById(R.id.layout_title);
        btnreturn=(ImageButton)titleview.findViewById(R.id.btn_return);
        pbWebBase = (ProgressBar) findViewById(R.id.pb_web_base);
        // Matches the 0 to 100 range that onProgressChanged reports.
        pbWebBase.setMax(100);
        btnreturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, null);
                PayMentActivity.this.finish();

            }
        });


        webcontrol1 = ( X5WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webcontrol1.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The bridge is registered before the first load, so pages can reach it from the start.
        // payBridge is protected and can be overridden.
        webcontrol1.addJavascriptInterface(payBridge(), "tykd201701");
        // Every load goes to the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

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
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                final Activity alicontext=PayMentActivity.this;
                // Alipay scheme links are handed to the system. If startActivity throws, for
                // example when no app handles the scheme, a dialog offers to open the Alipay
                // download page.
                if(url.startsWith("alipay") || url.startsWith("alipays:") ){
                    try {
                        alicontext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(PayMentActivity.this)
                                .setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        alicontext.startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    // Returns true in both outcomes, so the WebView never tries to load the alipay
                    // scheme itself.
                    return true;

                }
                // WeChat pay links go to the system as a VIEW intent.
                if(url.startsWith("weixin://wap/pay?")){
                    Intent intent =new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;

                }

                // Any other link is loaded by this same WebView with a fixed Referer header.
                // Returning true stops the default load from also running.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://www.shop.example");
                webView.loadUrl(url, extraHeaders);

                return true;


            }

            // 证书校验失败时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }


        });





        webcontrol1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Drives the bar set to a maximum of 100 in onCreate; onPageFinished hides it.
                pbWebBase.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitleTextView.setText(title);
            }
        });

        //支付宝：url 是自动提交的表单
        if ("alipay".equals(payType)) webcontrol1.loadDataWithBaseURL(null, urladdress, "text/html", "utf-8", null);
        else webcontrol1.loadUrl(urladdress);
    }

    //本界面注册的支付接口；com.bravetor.kiden.PayMentActivity 注册社交版的
    protected Object payBridge() {
        // The bridge gets this activity, the handler for message 100 and the intent that started
        // the activity.
        return new PayMentWebAppInterface(this,_handle,this.getIntent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press finishes with RESULT_OK; repeats fall through to
        // super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_OK,null);
            PayMentActivity.this.finish();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent DATA)
    {
        super.onActivityResult(requestCode, resultCode, DATA);
        // For example, when a nested payment page closes with RESULT_OK, this page reloads to show
        // the new state.
        if(resultCode==RESULT_OK){
            webcontrol1.reload();
        }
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

            // Keeps content from being drawn under the translucent status bar.
            getWindow().getDecorView().setFitsSystemWindows(true);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Pauses, frees, detaches and destroys the WebView, then drops the reference; nothing may
        // use webcontrol1 after this.
        webcontrol1.onPause();
        webcontrol1.freeMemory();
        webcontrol1.removeAllViews();
        webcontrol1.destroy();
        webcontrol1=null;

    }
}
