/*
 * Runs the app end to end under Robolectric against a local backend. Each test launches through
 * Welcome into MainActivity with start(). It then drives tabs, the WebView clients, the page's
 * JavaScript bridge or raw chat sockets, and checks preferences, SQLite tables, toasts, dialogs
 * and started intents. Static fields of SocketService, Welcome and UserBean live across tests, so
 * reset() puts them back by reflection before every test, and start() nulls the UserBean singleton
 * so each launch reads preferences afresh. The server base URL comes from the kiden.SERVER_ADDRESS
 * property and the chat port from kiden.SOCKET_PORT.
 */
package com.bravetor.kiden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.chat.SocketThread;
import com.bravetor.kiden.fragment.WebViewFragment;
import com.bravetor.kiden.stubs.Backend;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.view.BottomMenuView;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channels;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** The start and the main screen (issue 4): Welcome, MainActivity's tabs, version check, web login/logout, red point. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Base URL read once when the class loads. Every http() call and every expected page URL
     * appends a path to it, so the property must be set before the tests run.
     */
    static final String HTTP = System.getProperty("kiden.SERVER_ADDRESS");
    Application app;

    /**
     * Runs before every test. A socketThread left over from an earlier test is static and would
     * carry a live connection into the next one, so it is closed and nulled. isFirstConnect and
     * theNewWebUpdate go back to their starting values so later assertions on them see only this
     * launch's effects.
     */
    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
        Object t = get(SocketService.class, "socketThread");
        // close is looked up and invoked by reflection on whatever object the field holds, so this
        // step does not depend on the field's declared type.
        if (t != null) t.getClass().getMethod("close").invoke(t);
        set(SocketService.class, "socketThread", null);
        SocketService.isFirstConnect = true;
        Welcome.theNewWebUpdate = "";
    }

    /**
     * Reads a static field by name past private access. Passing null as the instance works only
     * for static fields; for an instance field, Field.get throws NullPointerException.
     */
    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static field by name past private access, with the same static-only rule as get().
     */
    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * Reads the whole body of HTTP+path as UTF-8. try-with-resources closes the stream even when
     * reading fails, and an HTTP error status surfaces as an IOException from openStream.
     */
    static String http(String path) throws Exception {
        try (InputStream in = new URL(HTTP + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** From the LAUNCHER to the main screen, as the user starts the app. */
    MainActivity start() throws Exception {
        set(UserBean.class, "uniqueInstance", null);
        // runUntil waits up to 5000 ms for Welcome to start another activity. The started activity
        // is then cast to MainActivity, so a hand-off to any other screen fails here.
        Activity welcome = AppRun.launch();
        assertTrue(AppRun.runUntil(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
        assertTrue(welcome instanceof Welcome && welcome.isFinishing()); // the LAUNCHER is Welcome, which opens MainActivity
        return (MainActivity) AppRun.next();
    }

    /**
     * Searches the fragments the activity's manager holds for a WebViewFragment whose current URL
     * equals url. It returns null when none matches, so a caller that dereferences the result
     * fails with NullPointerException rather than an assertion.
     */
    static WebViewFragment page(MainActivity main, String url) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment && url.equals(((WebViewFragment) f).getUrl())) return (WebViewFragment) f;
        return null;
    }

    /**
     * Stored credentials make the start log in on its own. The test then checks three things: the
     * version file's web_update is copied into Welcome, the server's profile (head image, name) is
     * applied, and SocketService is the first service started.
     */
    @Test
    public void startLogsInTheStoredUserAndOpensTheMainScreen() throws Exception {
        SpUtils.set(app, "userinfo", "usercode", "10001");
        SpUtils.set(app, "userinfo", "password", "123456");
        start();
        assertEquals(new JSONObject(http("/version.txt")).getString("web_update"), Welcome.theNewWebUpdate);
        UserBean ub = UserBean.getUser(app);
        // Login finishes asynchronously, hence the polling. A head image ending in the user code
        // shows the server's profile reached UserBean.
        assertTrue(AppRun.runUntil(5000, () -> ub.isLogin() && ub.getHeadImg().endsWith("10001.png")));
        assertEquals("Tom", SpUtils.get(app, "userinfo", "username"));
        assertTrue(AppRun.services().get(0) instanceof SocketService);
    }

    /**
     * Unwraps the system WebView inside the X5 WebView and returns the client Robolectric recorded
     * for it. Tests can then call shouldOverrideUrlLoading and the onPage callbacks directly, as
     * if the page navigated.
     */
    static android.webkit.WebViewClient client(View x5) {
        return shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView()).getWebViewClient();
    }

    @Test
    public void eachTabOpensItsPage() throws Exception {
        MainActivity main = start();
        View home = main.findViewById(R.id.webView1), bar = main.findViewById(R.id.view_tab);
        assertEquals(HTTP + "/shop/index.html", ((com.tencent.smtt.sdk.WebView) home).getUrl());
        // A product link on the home page must be intercepted and start ProductActivity instead of
        // loading in place.
        client(home).shouldOverrideUrlLoading(null, HTTP + "/shop/product.html?id=7");
        assertEquals(ProductActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_renter_car).performClick();
        // A condition that never holds just lets the main looper run for 500 ms, so pending
        // fragment transactions commit before the checks.
        AppRun.runUntil(500, () -> false);
        assertEquals(View.GONE, home.getVisibility());
        WebViewFragment car = page(main, IServerAddress.MAIN_RENTER_CAR);
        assertEquals(IServerAddress.MAIN_RENTER_CAR, car.getWebView().getUrl());
        assertFalse(car.getView().findViewById(R.id.turn_back_assembly).isShown()); // no page asked for the comment bar
        // A detail page hides the bottom bar, and returning to the tab's own URL shows it again.
        client(car.getWebView()).onPageStarted(null, HTTP + "/shcar/motordetail.html", null);
        assertEquals(View.GONE, bar.getVisibility());
        client(car.getWebView()).onPageStarted(null, IServerAddress.MAIN_RENTER_CAR, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client(car.getWebView()).shouldOverrideUrlLoading(null, HTTP + "/shcar/index.html"); // the page's way to tab 3
        AppRun.runUntil(500, () -> false);
        WebViewFragment me = page(main, IServerAddress.MAIN_MYSELF);
        assertEquals(IServerAddress.MAIN_MYSELF, me.getWebView().getUrl());
        assertTrue(main.findViewById(R.id.btn_myself).isSelected() && car.isHidden());
        main.findViewById(R.id.btn_make_friends).performClick();
        AppRun.runUntil(500, () -> false);
        assertTrue(me.isHidden() && main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.bravetor.kiden.fragment.MakeFriendsFragment && f.isVisible()));
        main.findViewById(R.id.main_home).performClick();
        AppRun.runUntil(500, () -> false);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertTrue(me.isHidden());
    }

    @Test
    public void foreignLinksOpenOutsideAndForeignPagesGetNoLogin() throws Exception {
        MainActivity main = start();
        com.tencent.smtt.sdk.WebView home = main.findViewById(R.id.webView1);
        String foreign = "https://www.example.com/productscategory.html";
        // true means the WebView does not load the link itself. It leaves as an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(client(home).shouldOverrideUrlLoading(null, foreign));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(foreign, out.getDataString());
        assertEquals(HTTP + "/shop/index.html", home.getUrl()); // not in the screen that carries the bridge
        // Credentials are written to userstorage so that a login handed to the foreign page would
        // have a value to carry. The checks below show none is applied.
        main.getSharedPreferences("userstorage", 0).edit().putString("user", "10002").putString("pwd", "123456").commit();
        home.loadUrl(foreign); // a page from elsewhere finishes loading: no login is handed to it
        android.webkit.WebView w = (android.webkit.WebView) home.getView();
        // Progress 100 is how the chrome client learns the page finished loading.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(foreign, home.getUrl());
        shadowOf(app).checkActivities(true); // no QQ on this device: its link does nothing
        // With checkActivities(true), starting an activity nothing resolves throws. So getting
        // true back without an exception shows the link was consumed without a failed start
        // escaping.
        assertTrue(client(home).shouldOverrideUrlLoading(null, "mqqwpa://im/chat?uin=10086"));
    }

    @Test
    public void recreatedScreensKeepTheirPages() throws Exception {
        // setup() runs create, start and resume. recreate() destroys and rebuilds the activity as
        // on a configuration change, and the rental tab's fragment must come back from saved
        // state.
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.btn_renter_car).performClick();
        AppRun.runUntil(500, () -> false);
        c.recreate();
        assertNotNull(page(c.get(), IServerAddress.MAIN_RENTER_CAR));
        org.robolectric.android.controller.ActivityController<com.bravetor.kiden.chat.RemindChatActivity> r =
                org.robolectric.Robolectric.buildActivity(com.bravetor.kiden.chat.RemindChatActivity.class).setup();
        r.get().findViewById(R.id.remind_tab_message).performClick();
        AppRun.runUntil(500, () -> false);
        // The old fragment's view is kept before recreate so that its WebView can report a late
        // page finish after its screen is gone.
        View old = r.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.bravetor.kiden.fragment.RemindWebviewFragment).findFirst().get().getView();
        r.recreate();
        com.tencent.smtt.sdk.WebView was = old.findViewById(R.id.frg_webview); // its page finishes loading after the screen went
        // The late callback must not break the new screen, which still holds a
        // RemindWebviewFragment showing MESSAGE_DYNAMIC.
        client(was).onPageFinished((android.webkit.WebView) was.getView(), IServerAddress.MESSAGE_DYNAMIC);
        assertTrue(r.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.bravetor.kiden.fragment.RemindWebviewFragment
                && IServerAddress.MESSAGE_DYNAMIC.equals(((com.bravetor.kiden.fragment.RemindWebviewFragment) f).getWebView().getUrl())));
    }

    @Test
    public void newVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // target/backend-files holds the files the backend serves. version.txt gets a higher
        // version_code and an app_path to v2.apk, and its original bytes are written back in
        // finally so the other tests see the old version.
        File txt = new File("target/backend-files/version.txt"), apk = new File("target/backend-files/update/v2.apk");
        byte[] old = Files.readAllBytes(txt.toPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "APK v2".getBytes());
        Files.write(txt.toPath(), new JSONObject().put("version_name", "2.0").put("version_code", 2).put("web_update", "2030-01-01")
                .put("app_path", HTTP + "/tayoimg/update/v2.apk").toString().getBytes());
        try {
            MainActivity main = start();
            // The update offer is an AlertDialog. Before any button is pressed, the new web_update
            // value must already be saved under WebUpdateTime.
            assertTrue(AppRun.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals("2030-01-01", main.getSharedPreferences("userstorage", 0).getString("WebUpdateTime", ""));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(AppRun.runUntil(5000, main::isFinishing)); // restarts (99) after handing the APK on
            // Started intents are taken in order: first the MainActivity restart, then the
            // installer intent. The installer intent points at update.apk through the file
            // provider, and that file's bytes must equal the served APK.
            Intent restart = shadowOf(app).getNextStartedActivity(), install = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.bravetor.kiden.provider/files/update.apk", install.getData().toString());
            assertEquals("APK v2", new String(Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath())));
        } finally {
            Files.write(txt.toPath(), old);
        }
    }

    /** The page's bridge object on a tab's WebView (the page calls it as tykd201701). */
    static Object bridge(WebViewFragment page) {
        View v = page.getWebView().getView();
        return shadowOf((android.webkit.WebView) v).getJavascriptInterface(IServerAddress.JS_CALL_NATIVE);
    }

    /**
     * Invokes the first public method that matches both name and argument count. Overloads with
     * the same arity are not told apart, and exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    static Object call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed when the bridge's class itself is not public, where reflection refuses to
                // invoke even its public methods.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(method);
    }

    /**
     * Counts the rows of a table in the app's database and closes the database after every count.
     * The table name is concatenated into the SQL text, so it must be a plain table name.
     */
    static long rows(String table) {
        SQLiteDatabase db = SqliteOpen.openDatabase(RuntimeEnvironment.getApplication());
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    /**
     * Opens a raw TCP connection to the chat server and sends a code-100 frame whose body is the
     * user code. Integer.getInteger returns null when kiden.SOCKET_PORT is unset, and unboxing
     * that throws NullPointerException.
     */
    static Socket chat(String user) throws Exception {
        Socket s = new Socket("127.0.0.1", Integer.getInteger("kiden.SOCKET_PORT"));
        frame(s, 100, user);
        return s;
    }

    /**
     * Frame layout is a 4-byte big-endian body length, a 4-byte code, then the UTF-8 body. For
     * example, body "10004" with code 100 gives 00 00 00 05, 00 00 00 64, then five bytes. The
     * forced-logout test builds the same layout by hand with an empty body.
     */
    static void frame(Socket s, int code, String body) throws Exception {
        byte[] b = body.getBytes("UTF-8");
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeInt(b.length);
        o.writeInt(code);
        o.write(b);
    }

    /**
     * Builds the XML private message that frames with code 103 carry. The fixed date keeps stored
     * rows the same on every run, and the text goes in unescaped.
     */
    static String msg(String from, String to, String text) {
        return "<PrivateMsg><FromCode>" + from + "</FromCode><ToCode>" + to + "</ToCode><Txt>" + text + "</Txt><Date>2024-05-01 10:00:00</Date></PrivateMsg>";
    }

    /**
     * Starts the app, switches to the myself tab and lets the fragment transaction run for 500 ms.
     */
    MainActivity myself() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_myself).performClick();
        AppRun.runUntil(500, () -> false);
        return main;
    }

    @Test
    public void pageLogsInThenOutLeavingNoCredentialsAndNoChat() throws Exception {
        // 10004 leaves a message for 10002 before 10002 logs in, so the page login below has chat
        // data to pull into gx_message and gx_personal.
        try (Socket s = chat("10004")) {
            frame(s, 103, msg("10004", "10002", "login-logout test"));
            Thread.sleep(300);
        }
        MainActivity main = myself();
        WebViewFragment me = page(main, IServerAddress.MAIN_MYSELF);
        Object js = bridge(me);
        // The page's login call must store the user code, set the login flag and start
        // SocketService with a live socketThread.
        call(js, "login", "10002", "123456");
        UserBean ub = UserBean.getUser(app);
        assertEquals("10002", SpUtils.get(app, "userinfo", "usercode"));
        assertTrue(ub.isLogin());
        assertTrue(AppRun.runUntil(5000, () -> rows("gx_message") > 0 && rows("gx_personal") > 0));
        assertTrue(AppRun.services().get(0) instanceof SocketService);
        assertNotNull(get(SocketService.class, "socketThread"));
        call(js, "saveToken", "tk-10002");
        assertEquals("tk-10002", call(js, "getToken"));
        me.getWebView().loadUrl(IServerAddress.MAIN_MYSELF); // the asking page, as a device's getUrl gives it (Robolectric's keeps the last javascript: call)
        call(js, "IOSLoginNew");
        AppRun.runUntil(200, () -> false);
        // IOSLoginNew answers by loading a javascript: URL that calls IosLogin with the stored
        // code and password.
        assertEquals("javascript:IosLogin('10002','123456')", me.getWebView().getUrl());
        // logout must clear both stored credentials, the login flag and all three chat tables. The
        // static socketThread is checked only after AppRun.services() has run.
        call(js, "logout");
        assertNull(SpUtils.get(app, "userinfo", "usercode"));
        assertNull(SpUtils.get(app, "userinfo", "password"));
        assertFalse(ub.isLogin());
        assertEquals(0, rows("gx_message") + rows("gx_tempMessage") + rows("gx_personal"));
        AppRun.services();
        assertNull(get(SocketService.class, "socketThread"));
    }

    /** Started with the credentials that an earlier page login stored, socket service running, on the myself tab. */
    MainActivity loggedIn(String user) throws Exception {
        // Both the plain and the Again copies of the code and password are written, as an earlier
        // page login leaves them.
        for (String k : new String[]{"usercode", "usercodeAgain"}) SpUtils.set(app, "userinfo", k, user);
        for (String k : new String[]{"password", "passwordAgain"}) SpUtils.set(app, "userinfo", k, "123456");
        MainActivity main = myself();
        AppRun.runUntil(5000, () -> UserBean.getUser(app).isLogin());
        AppRun.services();
        // Waits until the static socketThread exists and its Netty channel is open. The
        // forced-logout test injects its frame into that channel.
        assertTrue(AppRun.runUntil(5000, () -> get(SocketService.class, "socketThread") != null
                && ((SocketThread) get(SocketService.class, "socketThread")).getChannel() != null));
        AppRun.runUntil(500, () -> false);
        return main;
    }

    @Test
    public void loginElsewhereAndForcedLogoutReachTheUser() throws Exception {
        loggedIn("10003");
        // A second connection as the same user, opened from outside the app, must make the app
        // show a toast.
        try (Socket s = chat("10003")) {
            assertTrue(AppRun.runUntil(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("其他客户端登录")));
        }
        // A forced logout is the server operator's act (nothing the app sends asks for it): the 991 frame enters the
        // app's socket pipeline as it would arrive from the wire.
        byte[] b = ByteBuffer.allocate(8).putInt(0).putInt(991).array();
        // The 8 bytes are length 0 and code 991, with no body.
        Channels.fireMessageReceived(((SocketThread) get(SocketService.class, "socketThread")).getChannel(), ChannelBuffers.wrappedBuffer(b));
        assertTrue(AppRun.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The stored code is cleared as soon as the dialog appears, before the user answers it.
        assertNull(SpUtils.get(app, "userinfo", "usercode"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("另一台手机登录"));
        // The negative button must bring the user code back and log in again, refilling
        // gx_personal.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.runUntil(2000, () -> "10003".equals(SpUtils.get(app, "userinfo", "usercode"))));
        assertTrue(AppRun.runUntil(5000, () -> UserBean.getUser(app).isLogin() && rows("gx_personal") > 0));
    }

    @Test
    public void newMessageAndCommentShowTheRedPointAndNumber() throws Exception {
        for (String c : new String[]{"10002", "10003", "10004", "10005", "10006", "200001", "200002"}) // no older messages: the start loads none
            http("/ashx/makefriends/userinfo.ashx?method=delChat&usercode=10001&friendCode=" + c);
        MainActivity main = loggedIn("10001");
        BottomMenuView bar = main.findViewById(R.id.view_tab);
        WebViewFragment me = page(main, IServerAddress.MAIN_MYSELF);
        assertFalse(bar.getRedPoint());
        try (Socket s = chat("10002")) {
            frame(s, 103, msg("10002", "10001", "red point test"));
            // A message from 10002 to 10001, relayed by the chat server, must turn the red point
            // on.
            assertTrue(AppRun.runUntil(5000, bar::getRedPoint));
        }
        main.findViewById(R.id.btn_make_friends).performClick(); // where the messages are read
        assertFalse(bar.getRedPoint());
        main.findViewById(R.id.btn_myself).performClick();
        // selectNum for 10001 must give 1 for the single message.
        assertEquals(1, SqliteOpen.selectNum(app, "10001"));
        // about:blank replaces the last URL, so a showNum call seen afterwards can only come from
        // the comment below.
        me.getWebView().loadUrl("about:blank");
        // 10002 posts a comment on 10001's post straight to the backend, which must reach the page
        // as showNum(1).
        new URL(HTTP + "/rbook/dongtai.ashx?method=comment&usercode=10002&Uid=0&byUsercode=10001&content=red").openStream().close();
        assertTrue(AppRun.runUntil(5000, () -> "javascript:showNum(1)".equals(me.getWebView().getUrl())));
    }
}
