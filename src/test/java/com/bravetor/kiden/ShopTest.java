/*
 * Robolectric tests that start the app, reach its shop pages and play the part of each page. They
 * find the system WebView inside a screen's X5 WebView, call the JavaScript bridge registered
 * there as "tykd201701" through reflection, and feed links to the page's WebViewClient, as a user
 * or a script would. After each bridge call the main looper is idled, so anything the call posted
 * has run before the test asserts. UserBean's instance and WXEntryActivity.urlID are static, so
 * both are cleared before every test.
 */
package com.bravetor.kiden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bravetor.imageselect.imageselector.PictureUploadActivity;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.config.NetUrlConfig;
import com.bravetor.kiden.config.PayConfig;
import com.bravetor.kiden.order.ShopCartActivity;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Shop and payment, from the main screen's home page: product pages, cart, pay pages, paymoney, WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void reset() throws Exception {
        // The user singleton lives in the static uniqueInstance, so it is set to null here;
        // otherwise a user added in one test would still be there in the next test in the same
        // JVM.
        Field f = UserBean.class.getDeclaredField("uniqueInstance");
        f.setAccessible(true);
        f.set(null, null);
        WXEntryActivity.urlID = null;
    }

    /**
     * When o is a Class, a static field is read (get(null)); otherwise an instance field is read.
     * getDeclaredField sees only one class's own fields, so the loop climbs the superclasses. For
     * example, field(MainActivity.class, "webcontrol1") reads MainActivity's static WebView.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // The field is missing only once the search reaches a class without a superclass;
                // only then is the NoSuchFieldException passed on.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The system WebView behind a screen's X5 WebView (field name), and its record. */
    static android.webkit.WebView web(Object host, String name) throws Exception {
        // getView() gives the android.webkit.WebView that Robolectric shadows, which records
        // loaded URLs, clients and bridge objects.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) field(host, name)).getView();
    }

    static ShadowWebView shadow(Object host) throws Exception {
        return shadowOf(web(host, "webcontrol1"));
    }

    /** The page calls its bridge (tykd201701). */
    static Object js(android.webkit.WebView w, String method, Object... args) throws Exception {
        // Methods are matched by name and argument count alone, and the first public match wins.
        // Arguments go in as given, so their boxed types must fit the Java parameters
        // (shareToWeChat gets an int 0). The result is the method's return value, or null for void
        // methods.
        Object js = shadowOf(w).getJavascriptInterface("tykd201701");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(js, args);
                // Idling here runs whatever the bridge method posted to the main thread, such as
                // loadUrl or a started screen, before the caller checks it.
                idle();
                return r;
            }
        }
        // Reached when no public method has both that name and that number of parameters.
        throw new NoSuchMethodException(method);
    }

    static Object js(Object host, String method, Object... args) throws Exception {
        return js(web(host, "webcontrol1"), method, args);
    }

    /** The user follows a link on the page: the page's client decides where it goes. */
    static boolean click(Object host, String url) throws Exception {
        android.webkit.WebView w = web(host, "webcontrol1");
        // This returns true when the client handles the URL itself, for example by opening another
        // screen, and false when it lets the WebView load the URL.
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
    }

    /** The app's start: Welcome opens MainActivity, whose first tab is the shop's home page. */
    static MainActivity home() throws Exception {
        AppRun.launch();
        // The loop waits up to 10000 ms for the welcome screen to queue its next activity. peek
        // leaves that intent in place for AppRun.next().
        AppRun.runUntil(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (MainActivity) AppRun.next();
    }

    static void idle() {
        // Runs every task that is due now on the main looper; delayed tasks wait for
        // AppRun.runUntil.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Intent started() {
        // Removes the intent it returns from Robolectric's queue, so each call yields the next
        // started activity, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shopBridgeKeepsLoginAndCookies() throws Exception {
        MainActivity home = home();
        Class<?> m = MainActivity.class;
        // webcontrol1 is static on MainActivity, which is why the Class is passed instead of the
        // instance.
        assertEquals(NetUrlConfig.ServerUrl + "index.html", shadow(m).getLastLoadedUrl());
        assertEquals(NetUrlConfig.ServerUrl, js(m, "getserverurl"));
        js(m, "adduser", "10002", "123456");
        assertEquals("10002", js(m, "getcurrentuser"));
        android.webkit.WebView w = web(m, "webcontrol1");
        // When the page reports 100% progress, the stored user and password go into the page
        // through the automaticLogin script.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals("javascript:automaticLogin(\"10002\",\"123456\")", shadow(m).getLastLoadedUrl());
        // addCookie keeps the items joined by '@' and skips an item it already holds: adding g1,
        // g2, g1 leaves "g1@g2" with a count of "2".
        js(m, "addCookie", "shopcartcount", "g1");
        js(m, "addCookie", "shopcartcount", "g2");
        js(m, "addCookie", "shopcartcount", "g1");
        assertEquals("g1@g2", js(m, "getCookie", "shopcartcount"));
        assertEquals("2", js(m, "getCookieCount", "shopcartcount"));
        // ChangeCookie replaces the whole value, so the count drops to "1".
        js(m, "ChangeCookie", "shopcartcount", "g3");
        assertEquals("1", js(m, "getCookieCount", "shopcartcount"));
        js(m, "addCookie", "shopcartcount", "g"); // part of g3, yet an item of its own
        assertEquals("g3@g", js(m, "getCookie", "shopcartcount"));
        assertEquals("", js(m, "getCookie", "pwd")); // the page logs in by automaticLogin: no script reads the password
        js(m, "removeuser");
        assertEquals("", js(m, "getcurrentuser"));
        js(m, "adduser", "10002", "123456");
        js(m, "exit", "");
        // exit only asks first; the user is removed and the main screen finishes only after the
        // dialog's positive button is pressed and the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", js(m, "getcurrentuser"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void productPageFromHome() throws Exception {
        home();
        String url = NetUrlConfig.ServerUrl + "products/detail.html?id=7";
        // The home page's client handles a product URL itself by opening ProductActivity, so it
        // returns true.
        assertTrue(click(MainActivity.class, url));
        ProductActivity p = (ProductActivity) AppRun.next();
        assertEquals(url, shadow(p).getLastLoadedUrl());
        js(p, "addCookie", "shopcartcount", "3");
        js(p, "refreshshopcart");
        // The condition is never true, so this just runs the looper for 1000 ms to let the badge
        // update.
        AppRun.runUntil(1000, () -> false);
        TextView badge = p.findViewById(R.id.textNum);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // ReusltPict is a ';'-separated list, so "a.jpg;b.jpg" gives 2 pictures, and ResultIndex
        // "1" becomes the int extra index 1.
        js(p, "showpicture", "[{\"ReusltPict\":\"a.jpg;b.jpg\",\"ResultIndex\":\"1\"}]");
        Intent gallery = started();
        assertEquals(2, gallery.getStringArrayListExtra("pictures").size());
        assertEquals(1, gallery.getIntExtra("index", 0));
        AppRun.open(gallery);
        // loadpage puts ServerUrl in front of a relative path; loadurl below passes its absolute
        // URL on unchanged.
        js(p, "loadpage", "products/list.html");
        assertEquals(NetUrlConfig.ServerUrl + "products/list.html", started().getStringExtra("url"));
        js(p, "loadurl", url + "&tab=2");
        assertEquals(url + "&tab=2", started().getStringExtra("url"));
        js(p, "showversion");
        assertEquals("javascript:SetVersionShow('1.0')", shadow(p).getLastLoadedUrl());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(p);
        // The results of a picture upload and a QR scan arrive as local broadcasts. Each is handed
        // to the page as a javascript: call with the data in single quotes.
        lbm.sendBroadcast(new Intent(PictureUploadActivity.BroadCastPicUploadFinish).putExtra("data", "KD/p.jpg"));
        idle();
        assertEquals("javascript:loadpic('KD/p.jpg')", shadow(p).getLastLoadedUrl());
        lbm.sendBroadcast(new Intent(NetUrlConfig.BroadCastQRCodeScanFinish).putExtra("data", "QR1"));
        idle();
        assertEquals("javascript:loadqrcode('QR1')", shadow(p).getLastLoadedUrl());
        js(p, "clearcache");
        assertTrue(shadow(p).wasClearCacheCalled());
    }

    @Test
    public void productPageShowsStoredCountAndFullscreenVideo() throws Exception {
        home();
        // The count is stored in the "userstorage" preferences before the product page opens; the
        // badge must show it without any bridge call.
        RuntimeEnvironment.getApplication().getSharedPreferences("userstorage", 0).edit().putString("shopcartcount", "5").commit();
        click(MainActivity.class, NetUrlConfig.ServerUrl + "products/detail.html?id=9");
        ProductActivity p;
        synchronized (Class.forName("android.app.ContextImpl")) { // the count is read after the screen is shown
            p = (ProductActivity) AppRun.next();
        }
        TextView badge = p.findViewById(R.id.textNum);
        // runUntil returns true when the condition holds within 1000 ms.
        assertTrue(AppRun.runUntil(1000, () -> "5".equals(badge.getText().toString())));
        android.webkit.WebView w = web(p, "webcontrol1");
        View video = new View(p);
        // The no-op callback stands for the player's hide request; the screen must put the view
        // into fl_video and make that container visible.
        shadowOf(w).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.VISIBLE, p.findViewById(R.id.fl_video).getVisibility());
        assertEquals(video, ((android.view.ViewGroup) p.findViewById(R.id.fl_video)).getChildAt(0));
    }

    /** Each shop bridge stores an id that is part of one it holds, and hands no page the password. */
    static void addsPartOfAnId(Object host) throws Exception {
        // "2" is part of "12" but is stored as an item of its own, giving "12@2". Running this on
        // the cart and the payment screens checks that each screen's bridge does the same.
        js(host, "ChangeCookie", "shopcartcount", "12");
        js(host, "addCookie", "shopcartcount", "2");
        assertEquals("12@2", js(host, "getCookie", "shopcartcount"));
        js(host, "adduser", "10002", "123456");
        assertEquals("", js(host, "getCookie", "pwd")); // the password goes to no page's script
    }

    @Test
    public void cartReturnRefreshesBadge() throws Exception {
        home();
        click(MainActivity.class, NetUrlConfig.ServerUrl + "products/detail.html?id=8");
        ProductActivity p = (ProductActivity) AppRun.next();
        // The cart button on a product page starts ShopCartActivity; the same intent is later used
        // to deliver the result.
        p.findViewById(R.id.btn_shopcart).performClick();
        Intent toCart = started();
        ShopCartActivity cart = AppRun.open(toCart);
        js(cart, "ChangeCookie", "shopcartcount", "4");
        cart.findViewById(R.id.btn_return).performClick();
        assertTrue(cart.isFinishing());
        // Robolectric does not return results by itself, so the cart's result code is handed to
        // the product page, whose result handling must re-read the count "4".
        shadowOf(p).receiveResult(toCart, shadowOf(cart).getResultCode(), null);
        assertEquals("4", ((TextView) p.findViewById(R.id.textNum)).getText().toString());
    }

    @Test
    public void cartStartsPayment() throws Exception {
        home();
        js(MainActivity.class, "openshopcart");
        ShopCartActivity cart = (ShopCartActivity) AppRun.next();
        assertEquals(NetUrlConfig.ServerUrl + "/order/ShopCart.html", shadow(cart).getLastLoadedUrl());
        // A hidden button is not shown, so this checks that the cart screen hides the product
        // pages' cart button.
        assertFalse(cart.findViewById(R.id.btn_shopcart).isShown()); // product pages alone show it
        addsPartOfAnId(cart);
        // A pay.html link from the cart opens a new screen whose "url" extra is the clicked
        // address.
        assertTrue(click(cart, NetUrlConfig.ServerUrl + "order/pay.html"));
        assertEquals(NetUrlConfig.ServerUrl + "order/pay.html", started().getStringExtra("url"));
        js(cart, "WetChatpay", "D100");
        com.bravetor.kiden.order.PayMentActivity pay = (com.bravetor.kiden.order.PayMentActivity) AppRun.next();
        assertEquals(PayConfig.WetChatPayUrl + "?docno=D100", shadow(pay).getLastLoadedUrl());
        addsPartOfAnId(pay);
        assertTrue(click(pay, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", started().getDataString());
        js(pay, "CBCpay", "D101", "g", "1", "10002");
        pay = (com.bravetor.kiden.order.PayMentActivity) AppRun.next();
        // startsWith is used because more parameters follow the docno.
        assertTrue(shadow(pay).getLastLoadedUrl().startsWith(PayConfig.CBCPayUrl + "?docno=D101"));
    }

    /** The social page of the main screen's second tab (WebViewFragment), its X5 WebView's system view. */
    static android.webkit.WebView socialPage() throws Exception {
        MainActivity home = home();
        // toNewtab(1) switches to the second tab, and idling lets its fragment build its views
        // before tabs[1]'s mWebView is read.
        home.toNewtab(1);
        idle();
        return web(((Object[]) field(home, "tabs"))[1], "mWebView");
    }

    @Test
    public void paymoneyOpensPaymentScreen() throws Exception {
        android.webkit.WebView w = socialPage();
        String url = IServerAddress.SERVER_ADDRESS + "/pay/order.html?docno=S1";
        // paymoney opens com.bravetor.kiden.PayMentActivity, which is not the order package's
        // PayMentActivity used in cartStartsPayment.
        js(w, "paymoney", url);
        PayMentActivity pay = (PayMentActivity) AppRun.next();
        assertEquals(url, shadow(pay).getLastLoadedUrl());
        addsPartOfAnId(pay);
        js(pay, "Alipay", "S1", "goods", "0.01");
        PayMentActivity ali = (PayMentActivity) AppRun.next();
        // The Alipay screen loads its page through loadDataWithBaseURL, with a form carrying the
        // order number, and answers "alipay" for paytype.
        assertEquals("alipay", js(ali, "GetServerData", "paytype"));
        assertTrue(shadow(ali).getLastLoadDataWithBaseURL().data.contains("name='out_trade_no' value='S1'"));
    }

    @Test
    public void shareToWeChatAndItsAnswer() throws Exception {
        // The share must take the id query parameter of the shared URL, "88", into
        // WXEntryActivity.urlID.
        js(socialPage(), "shareToWeChat", IServerAddress.SERVER_ADDRESS + "/share.html?id=88", "t", "d", 0);
        assertEquals("88", WXEntryActivity.urlID);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        Bundle b = new Bundle();
        resp.toBundle(b);
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        a.content = "weixin://sendresp";
        a.bundle = b;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), a);
        // The started intent gets a wx_token_key extra and is opened. The screen must show the
        // success toast and finish.
        Activity wx = AppRun.open(started().putExtra("wx_token_key", "com.tencent.mm.openapi.token"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
    }
}
