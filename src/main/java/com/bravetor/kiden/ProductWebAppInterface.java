/*
 * Extends the main page bridge for the product page. Most added JavaScript calls only post a
 * message code, with an optional string, to the handler given at construction, so the activity
 * owning that handler does the work on the handler's thread. loadurl is overridden to take the
 * same route, while pictips starts the image selector directly.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravetor.kiden.imageselector.ImageSelectorActivity;

/**
 * 商品页(ProductActivity)的JS接口：用户、Cookie、购物车等同 MainWebAppInterface，
 * 其余请求交给 ProductActivity._handle 处理。
 */
public class ProductWebAppInterface extends MainWebAppInterface {
    /**
     * Kept apart from the superclass so that pictips can start an activity; the context must be an
     * Activity, or the cast there fails.
     */
    private Context mContext;
    private Handler _handler;

    ProductWebAppInterface(Context c, Handler _handler, Intent intent) {
        super(c, _handler, intent);
        this.mContext = c;
        this._handler = _handler;
    }

    /**
     * obtainMessage fills what and obj; the codes 50 and 100 to 106 are interpreted by the
     * handler's owner, not here.
     */
    private void post(int what, Object obj) {
        _handler.sendMessage(_handler.obtainMessage(what, obj));
    }

    //刷新购物车数量（shopcartcount）
    @JavascriptInterface
    public void refreshshopcart() {
        post(50, null);
    }

    //新页面打开
    @Override
    @JavascriptInterface
    public void loadurl(String url) {
        post(100, url);
    }

    //相对 ServerUrl 的地址
    @JavascriptInterface
    public void loadpage(String path) {
        post(104, path);
    }

    //查看图片 [{"ReusltPict":"a;b","ResultIndex":"0"}]
    @JavascriptInterface
    public void showpicture(String json) {
        post(103, json);
    }

    //版本号回传 SetVersionShow
    @JavascriptInterface
    public void showversion() {
        post(105, null);
    }

    @JavascriptInterface
    public void clearcache() {
        post(106, null);
    }

    //选图上传，完成后广播回 loadpic
    @JavascriptInterface
    public void pictips() {
        ((Activity) mContext).startActivity(new Intent(mContext, ImageSelectorActivity.class));
    }
}
