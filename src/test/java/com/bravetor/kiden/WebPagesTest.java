/*
 * Robolectric tests that drive the app's server pages through the JavaScript bridge methods and
 * WebViewClient hooks of the full-page screens, the tab fragment and the notice fragment, then
 * check the intents, views, preferences and database rows that result. Every test shares static
 * state: the UserBean singleton, SocketService's socket thread and its connect flag, and the
 * stored login. The @Before method resets these and stores the credentials 10001/123456, and the
 * @After method closes any socket left open. Helpers open a screen (tab, page), finish a page load
 * (load), reach its client (client) and pop the next started activity (started).
 */
package com.bravetor.kiden;

import static com.bravetor.kiden.NaviTest.field;
import static com.bravetor.kiden.NaviTest.js;
import static com.bravetor.kiden.NaviTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.RemindChatActivity;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.chat.SocketThread;
import com.bravetor.kiden.fragment.RemindWebviewFragment;
import com.bravetor.kiden.fragment.WebViewFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Server pages in WebViewActivity / EnglishWebViewActivity / the tabs' WebViewFragment, played through their bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Base address of the server's page folder; paths outside it, such as the english or pay
     * pages, are built from SERVER_ADDRESS directly.
     */
    static final String PAGES = IServerAddress.SERVER_ADDRESS + "/Friends/";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clearing the singleton makes the next UserBean.getUser read the stored credentials again.
     * stopSocket runs first too, so a socket from an earlier test cannot carry into this one.
     */
    @Before
    public void login() throws Exception {
        static_(UserBean.class, "uniqueInstance").set(null, null);
        stopSocket();
        // These values come back in the FAutoLogin call checked in the english page test.
        SpUtils.set(app, "userinfo", "usercode", "10001");
        SpUtils.set(app, "userinfo", "password", "123456");
    }

    @After
    public void stopSocket() throws Exception {
        // The thread is closed before the field is cleared; clearing alone would leave the old
        // connection running.
        SocketThread t = (SocketThread) static_(SocketService.class, "socketThread").get(null);
        if (t != null) t.close();
        static_(SocketService.class, "socketThread").set(null, null);
        // Set back to true so each test starts with the same flag value.
        SocketService.isFirstConnect = true;
    }

    /**
     * Returns an accessible Field rather than a value. Despite its name it also serves an instance
     * field (webcontrol1 read with get(payment)); get(null) and set(null, …) work only on static
     * fields.
     */
    static Field static_(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The app started and logged in; the renter-car tab's page (WebViewFragment) shows. */
    WebViewFragment tab() throws Exception {
        // The launched first screen finishes on its own; the next started activity is taken as
        // MainActivity.
        assertTrue(AppRun.runUntil(5000, AppRun.launch()::isFinishing));
        MainActivity main = (MainActivity) AppRun.next();
        assertTrue(AppRun.runUntil(5000, () -> UserBean.getUser(app).isLogin()));
        // Clicking the tab button lets the fragment in tabs[1] come up; the wait lasts until both
        // it and its mWebView exist.
        main.findViewById(R.id.btn_renter_car).performClick();
        Object[] tabs = (Object[]) field(main, "tabs");
        assertTrue(AppRun.runUntil(2000, () -> tabs[1] != null && field(tabs[1], "mWebView") != null));
        // Drops the intents of the start so started() in a test sees only what the test itself
        // causes.
        shadowOf(app).clearNextStartedActivities();
        return (WebViewFragment) tabs[1];
    }

    WebViewActivity page(String url) throws Exception {
        return AppRun.open(new Intent(app, WebViewActivity.class).putExtra("url", url));
    }

    /** Loads a page there and plays its load to the end (progress 100), which Robolectric's WebView does not. */
    static void load(Object host, String url) throws Exception {
        // The provider is swapped for a proxy whose getProgress always answers 100; every other
        // call is forwarded to the real provider. The proxy only implements the provider's
        // interfaces, so it must go in before the callbacks are played and the URL is loaded.
        android.webkit.WebView v = web(host);
        Field f = android.webkit.WebView.class.getDeclaredField("mProvider");
        f.setAccessible(true);
        Object p = f.get(v);
        f.set(v, Proxy.newProxyInstance(p.getClass().getClassLoader(), p.getClass().getInterfaces(),
                (o, m, a) -> m.getName().equals("getProgress") ? (Object) 100 : m.invoke(p, a)));
        // The load goes through the app's own WebView wrapper in mWebView, and the 300 ms run,
        // whose condition never holds, lets the queued callbacks finish.
        shadowOf(v).performSuccessfulPageLoadClientCallbacks();
        ((com.tencent.smtt.sdk.WebView) field(host, "mWebView")).loadUrl(url);
        AppRun.runUntil(300, () -> false);
    }

    /**
     * The client the host set on the underlying android WebView, so tests can call its hooks
     * without a real navigation.
     */
    static WebViewClient client(Object host) throws Exception {
        return shadowOf(web(host)).getWebViewClient();
    }

    /**
     * Each call consumes one intent, so assertions must follow the order in which the screens were
     * started.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aLinkedPageOpensInItsScreenAndBackFollowsThePageState() throws Exception {
        WebViewFragment tab = tab();
        // A list page stays in the tab (false), while a detail link is taken over (true) and opens
        // a WebViewActivity with that URL.
        assertFalse(client(tab).shouldOverrideUrlLoading(web(tab), PAGES + "dynamic.html")); // stays in the tab
        String detail = PAGES + "dongtaidetail.html?id=7";
        assertTrue(client(tab).shouldOverrideUrlLoading(web(tab), detail));
        WebViewActivity page = (WebViewActivity) AppRun.next();
        assertEquals(detail, web(page).getUrl());
        // QQ links go to QQ
        assertTrue(client(page).shouldOverrideUrlLoading(web(page), "mqqwpa://im/chat?uin=10086"));
        assertEquals("mqqwpa://im/chat?uin=10086", started().getDataString());
        // the comment bar, opened by the page, goes when the page turns to a user's page
        js(page, "senddata", "10002", "7", "", "comment", "");
        View bar = page.findViewById(R.id.turn_back_assembly);
        assertTrue(AppRun.runUntil(1000, () -> bar.getVisibility() == View.VISIBLE));
        assertFalse(client(page).shouldOverrideUrlLoading(web(page), PAGES + "userinfo.html?usercode=10002"));
        assertEquals(View.GONE, bar.getVisibility());
        // back key: the page's open layer closes first, then the screen
        js(page, "showCMdetail", "cmDetail");
        page.onBackPressed();
        assertEquals("javascript:closecmdetail()", web(page).getUrl());
        assertFalse(page.isFinishing());
        js(page, "showCMdetail", "");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // the page's own back and close buttons
        WebViewActivity other = page(detail);
        // Loading a second page leaves history behind the first, so the page's back turns into
        // history.go(-1).
        load(other, PAGES + "dongtaicmdetail.html?id=7&cid=2"); // a page further
        js(other, "back");
        assertTrue(AppRun.runUntil(300, () -> "javascript:history.go(-1)".equals(web(other).getUrl())));
        assertFalse(other.isFinishing());
        // With the screen's first page showing again, the page's back finishes the screen instead
        // of stepping history.
        load(other, detail); // back at the first page
        js(other, "back");
        assertTrue(other.isFinishing());
        WebViewActivity third = page(detail);
        js(third, "finshView");
        assertTrue(third.isFinishing());
    }

    @Test
    public void englishPageLogsInAndOpensTheScreensItAsksFor() throws Exception {
        WebViewFragment tab = tab();
        String url = IServerAddress.SERVER_ADDRESS + "/english/index.html";
        js(tab, "toEnglish", url);
        EnglishWebViewActivity en = (EnglishWebViewActivity) AppRun.next();
        assertEquals(url, web(en).getUrl());
        js(en, "iosLogin");
        // The page asks for a login and the screen answers by loading FAutoLogin with the
        // credentials stored in login().
        assertTrue(AppRun.runUntil(1000, () -> "javascript:FAutoLogin('10001','123456')".equals(web(en).getUrl())));
        // null means the request is not intercepted, so a folder address goes on to the server.
        assertNull(client(en).shouldInterceptRequest(web(en), IServerAddress.SERVER_ADDRESS + "/english/")); // a folder's address: the server answers
        js(en, "addDynamic");
        assertEquals(com.bravetor.kiden.dynamic.ReportNewsActivity.class.getName(), started().getComponent().getClassName());
        js(en, "chatTo", "10002", "Lily", "", "", 0, "", "");
        Intent chat = started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        js(en, "toVideo");
        assertEquals(com.bravetor.kiden.video.VideoMainActivity.class.getName(), started().getComponent().getClassName());
        js(en, "toUploadVideo");
        assertEquals(ShowFiveVideoActivity.class.getName(), started().getComponent().getClassName());
        // The comma-separated list becomes the "pictures" string list, and the index string "1"
        // becomes the int extra 1.
        js(en, "gotoImage", "http://a/1.png,http://a/2.png", "1");
        Intent img = started();
        assertEquals(Arrays.asList("http://a/1.png", "http://a/2.png"), img.getStringArrayListExtra("pictures"));
        assertEquals(1, img.getIntExtra("index", 0));
        String pay = IServerAddress.SERVER_ADDRESS + "/pay/order.html?no=13";
        js(en, "paymoney", pay);
        PayMentActivity payment = (PayMentActivity) AppRun.next();
        // webcontrol1 is read from the payment screen's instance through static_, which only makes
        // it accessible.
        assertEquals(pay, ((com.tencent.smtt.sdk.WebView) static_(com.bravetor.kiden.order.PayMentActivity.class, "webcontrol1").get(payment)).getUrl());
        // Waits until the start has stored the user in gx_personal, so logout below must also
        // remove that row for the user code to end up empty.
        assertTrue(AppRun.runUntil(5000, () -> MainScreenTest.rows("gx_personal") > 0)); // the start keeps the user there
        js(en, "logout");
        assertFalse(UserBean.getUser(app).isLogin());
        assertEquals("", UserBean.getUser(app).getUserCode()); // neither stored nor in gx_personal: the next start stays out
        assertEquals("0", SpUtils.get(app, "userinfo", "maxid"));
        // The stopped service's action names SocketService, which shows logout also ends the chat
        // socket.
        assertEquals("com.bravetor.kiden.chat.SocketService", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void foreignLinksLeaveTheBridgeScreensAndForeignPagesGetNoLogin() throws Exception {
        String foreign = "https://www.example.com/Friends/userinfo.html?usercode=10002";
        WebViewFragment tab = tab();
        WebViewActivity page = page(PAGES + "dongtaidetail.html?id=7");
        EnglishWebViewActivity en = AppRun.open(new Intent(app, EnglishWebViewActivity.class)
                .putExtra("url", IServerAddress.SERVER_ADDRESS + "/english/index.html"));
        RemindChatActivity remind = AppRun.open(new Intent(app, RemindChatActivity.class));
        remind.findViewById(R.id.remind_tab_message).performClick();
        AppRun.runUntil(300, () -> false);
        // The message tab puts a RemindWebviewFragment into the manager; the 300 ms run lets that
        // transaction finish first.
        Object notices = remind.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RemindWebviewFragment).findFirst().get();
        shadowOf(app).clearNextStartedActivities();
        // The same foreign link goes through all four hosts; each must hand it to an ACTION_VIEW
        // intent rather than load it.
        for (Object host : new Object[] {tab, page, en, notices}) {
            assertTrue(client(host).shouldOverrideUrlLoading(web(host), foreign)); // the system's browser opens it
            Intent out = started();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(foreign, out.getDataString());
        }
        // The tab and page screens use IOSLoginNew while the english screen uses iosLogin; after
        // each ask, an unchanged URL shows that no login script was loaded.
        for (Object[] ask : new Object[][] {{tab, "IOSLoginNew"}, {page, "IOSLoginNew"}, {en, "iosLogin"}}) {
            ((com.tencent.smtt.sdk.WebView) field(ask[0], "mWebView")).loadUrl(foreign); // a page from elsewhere asks
            js(ask[0], (String) ask[1]);
            AppRun.runUntil(300, () -> false);
            assertEquals(foreign, web(ask[0]).getUrl()); // and gets no login
        }
        // nor does an https page load http scripts
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(tab).getSettings().getMixedContentMode());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(page).getSettings().getMixedContentMode());
    }

    @Test
    public void replyDraftStaysWithItsCommentAndAStickerPackWithNoCountLoads() throws Exception {
        WebViewActivity page = page(PAGES + "dongtaidetail.html?id=7");
        EditText et = page.findViewById(R.id.discuss_tieba);
        // The third argument is the comment id; a draft is kept per id, so id 1 gets its text back
        // and id 2 opens empty.
        js(page, "senddata", "10002", "7", "1", "cmcomment", "");
        assertTrue(AppRun.runUntil(1000, et::hasFocus));
        et.setText("see you at 13");
        page.onBackPressed(); // leaves the box: the draft is kept
        js(page, "senddata", "10002", "7", "1", "cmcomment", "");
        assertTrue(AppRun.runUntil(1000, () -> "see you at 13".equals(et.getText().toString())));
        page.onBackPressed();
        js(page, "senddata", "10002", "7", "2", "cmcomment", ""); // another comment, which has none
        assertTrue(AppRun.runUntil(1000, et::hasFocus));
        assertEquals("", et.getText().toString());
        page.onBackPressed();
        // the user's sticker packs, as the server lists them: one with no count yet
        ((android.os.Handler) field(page, "_handler")).obtainMessage(1005, "[{\"ID\":\"13\",\"Name\":\"pack13\",\"cMemo\":\"\"}]").sendToTarget();
        AppRun.runUntil(300, () -> false);
        assertNotNull(((android.support.v4.view.ViewPager) page.findViewById(R.id.emojiPager)).getAdapter());
    }

    @Test
    public void pageUtilitiesCopyDialKeepTheTokenCountAndMute() throws Exception {
        WebViewFragment tab = tab();
        js(tab, "copyLink", "http://share/13");
        assertEquals("http://share/13", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功~", ShadowToast.getTextOfLatestToast());
        js(tab, "call", "10086");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // The token is saved in the tab and read from a separately opened page screen, so it is
        // stored outside any one WebView.
        js(tab, "saveToken", "tk-13");
        assertEquals("tk-13", js(page(PAGES + "road.html"), "getToken"));
        assertEquals("1.0", js(tab, "getVersion"));
        // one more unread message, from 10003, as the chat fetch stores it
        long before = (Long) js(tab, "getNum");
        SQLiteDatabase db = new SqliteOpen().openDatabase(app);
        // Row id 913 is fixed so concerned() can read it back; updateTemp then flips isConcerned
        // for user 10003 from either screen.
        db.execSQL("insert into gx_message(id,fromUser,toUser,isRead,msgtype,isConcerned) values(913,'10003','10001','1','Private','false')");
        db.close();
        assertEquals(before + 1, js(tab, "getNum"));
        js(tab, "updateTemp", "10003", "unnotice");
        assertEquals("true", concerned());
        js(page(PAGES + "userinfo.html?usercode=10003"), "updateTemp", "10003", "notice");
        assertEquals("false", concerned());
    }

    String concerned() {
        SQLiteDatabase db = new SqliteOpen().openDatabase(app);
        // Assumes row 913 exists; moveToFirst's result is not checked. The cursor closes with the
        // try block, before the finally closes the database.
        try (Cursor c = db.rawQuery("select isConcerned from gx_message where id=913", null)) {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    /** The app's open connections to the FTP server (port 21), from the system's socket table. */
    static long ftpSessions() throws Exception {
        long n = 0;
        // Both the IPv4 and IPv6 tables are read; column 2 is the remote address, hex 0015 is port
        // 21, and state 01 is an established connection. The header line fails the port test and
        // is not counted.
        for (String f : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(f)))
                if (l.trim().split("\\s+")[2].endsWith(":0015") && l.trim().split("\\s+")[3].equals("01")) n++;
        return n;
    }

    @Test
    public void cacheClearAndVideoDeleteReachTheirStores() throws Exception {
        File video = new File("target/backend-files/KD/CardVideo/card13.mp4");
        // A three-byte file is written where ftpDelete is expected to remove it.
        java.nio.file.Files.write(video.toPath(), new byte[] {1, 2, 3});
        WebViewFragment tab = tab();
        // Baseline count of FTP connections; the wait below passes only once the delete's own
        // connection has gone.
        long sessions = ftpSessions();
        js(tab, "ftpDelete", "card13.mp4");
        assertFalse(video.exists());
        assertTrue(AppRun.runUntil(2000, () -> ftpSessions() == sessions)); // it logs out of the FTP server
        File cached = new File(app.getCacheDir(), "page13.css");
        java.nio.file.Files.write(cached.toPath(), new byte[] {1});
        // deletecache only marks the clear; the next page load performs it, which clears the
        // WebView cache and removes the file from the cache folder.
        js(tab, "deletecache");
        load(tab, IServerAddress.SERVER_ADDRESS + "/shcar/shcar-index.html");
        assertTrue(shadowOf(web(tab)).wasClearCacheCalled());
        assertFalse(cached.exists());
        // the next page loaded in a page screen clears its local storage, then loads again
        String comments = PAGES + "comment.html?usercode=10001";
        // The first load in a page screen clears local storage and resets isDeleteLocalStorage to
        // false.
        load(page(comments), comments);
        assertFalse(IServerAddress.isDeleteLocalStorage);
    }

    @Test
    public void sharedContactsAndPostsArriveAsChatCards() throws Exception {
        tab();
        assertTrue(AppRun.runUntil(5000, () -> shadowOf(app).peekNextStartedService() != null));
        Intent si = shadowOf(app).getNextStartedService();
        // The service is built from the intent the app started, and its binder is registered for
        // bindService so chat screens bind to this instance.
        SocketService service = Robolectric.buildService(SocketService.class, si).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class), service.onBind(si));
        SocketThread[] t = new SocketThread[1];
        // t is a one-element array so the lambda can store the thread it finds; the wait ends when
        // the thread exists and is still open.
        assertTrue(AppRun.runUntil(5000, () -> (t[0] = (SocketThread) static_(SocketService.class, "socketThread").get(null)) != null && !t[0].isClose()));
        WebViewActivity page = page(PAGES + "userinfo.html?usercode=10003");
        js(page, "shareTo", "10002", "Lily", "", "Jim", "riding since 2010", "http://127.0.0.1:18080/tayoimg/Tayoimg/jim.png",
                PAGES + "userinfo.html?usercode=10003");
        ListView contacts = ((ChatActivity) AppRun.next()).findViewById(R.id.chat_listview);
        assertTrue(AppRun.runUntil(5000, () -> contacts.getAdapter() != null && contacts.getCount() > 0));
        // populateItems lays out the rows so getChildAt can return the newest card, the last
        // child.
        shadowOf(contacts).populateItems();
        View c = contacts.getChildAt(contacts.getChildCount() - 1);
        assertEquals("Jim", ((TextView) c.findViewById(R.id.contacts_right_name)).getText().toString());
        assertEquals("riding since 2010", ((TextView) c.findViewById(R.id.contacts_sight_right)).getText().toString());
        page = page(PAGES + "dongtaidetail.html?id=7");
        js(page, "shareBlogTo", "10002", "ride to the sea 13", "Tom", "http://127.0.0.1:18080/tayoimg/KD/Friend/p1.png",
                PAGES + "dongtaidetail.html?id=7", "p1.png;p2.png", "10002", "Lily", "");
        ChatActivity chat = (ChatActivity) AppRun.next();
        ListView list = chat.findViewById(R.id.chat_listview);
        assertTrue(AppRun.runUntil(5000, () -> list.getAdapter() != null && list.getCount() > 0));
        shadowOf(list).populateItems();
        View card = list.getChildAt(list.getChildCount() - 1);
        // The post card's title is the author's name followed by a fixed suffix.
        assertEquals("Tom 的帖子", ((TextView) card.findViewById(R.id.the_showcard_name_right)).getText().toString());
        assertEquals("ride to the sea 13", ((TextView) card.findViewById(R.id.showcard_sight_right)).getText().toString());
        // Clicking the card opens a page screen whose url extra is the shared post's address.
        card.findViewById(R.id.showcard_right).performClick();
        assertEquals(PAGES + "dongtaidetail.html?id=7", started().getStringExtra("url"));
    }

    @Test
    public void alarmWakesTheScreenShowsItsMessageAndClosingItFinishes() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off, the alarm screen is expected to take a wake lock; the check below
        // requires it to be released again.
        shadowOf(pm).turnScreenOn(false);
        AlarmHandlerActivity alarm = AppRun.open(new Intent(app, AlarmHandlerActivity.class));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && !lock.isHeld());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("消息提示", shadowOf(dialog).getMessage().toString());
        // Both the negative button here and the positive button below finish the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.runUntil(500, alarm::isFinishing));
        AlarmHandlerActivity again = AppRun.open(new Intent(app, AlarmHandlerActivity.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(500, again::isFinishing));
    }
}
