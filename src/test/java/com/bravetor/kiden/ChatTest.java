package com.bravetor.kiden;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.RemindChatActivity;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.chat.SocketThread;
import com.bravetor.kiden.fragment.ChatFragment;
import com.bravetor.kiden.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Chat between the app (user 10001) and a second user played by a raw socket + HTTP client of the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String ME = "10001", LILY = "10002";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Socket> sockets = new ArrayList<>();
    MainActivity main;

    @Before
    public void login() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stopSocket();
        field(UserBean.class, "uniqueInstance").set(null, null);
        ChatFragment.chatMap.clear();
        SpUtils.set(app, "userinfo", "usercode", ME);
        SpUtils.set(app, "userinfo", "password", "123456");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        long t0 = System.currentTimeMillis();
        AppRun.launch();
        System.out.println("LAUNCHED " + (System.currentTimeMillis() - t0));
        assertTrue(AppRun.runUntil(15000, () -> AppRun.services() > 0));
        assertTrue(AppRun.runUntil(5000, () -> (main = (MainActivity) AppRun.next()) != null));
        System.out.println("SERVICES " + (System.currentTimeMillis() - t0));
        assertTrue(AppRun.runUntil(5000, () -> thread() != null && !thread().isClose()));
        System.out.println("CONNECTED " + (System.currentTimeMillis() - t0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the user looks at the screen a moment
    }

    @After
    public void logout() throws Exception {
        stopSocket();
        for (Socket s : sockets) s.close();
    }

    static SocketThread thread() throws Exception {
        return (SocketThread) field(SocketService.class, "socketThread").get(null);
    }

    static void stopSocket() throws Exception {
        if (thread() != null) thread().close();
        field(SocketService.class, "socketThread").set(null, null);
        SocketService.isFirstConnect = true;
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // --- the second user: raw socket and HTTP ---

    Socket user(String code) throws IOException {
        Socket s = new Socket("127.0.0.1", 14528);
        sockets.add(s);
        s.setSoTimeout(200);
        send(s, 100, code);
        return s;
    }

    static void send(Socket s, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeInt(b.length);
        o.writeInt(code);
        o.write(b);
    }

    /** All frames read within the time, as "code body". */
    static List<String> frames(Socket s, long millis) throws Exception {
        List<String> l = new ArrayList<>();
        AppRun.runUntil(millis, () -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] b = new byte[in.readInt()];
                int code = in.readInt();
                in.readFully(b);
                l.add(code + " " + new String(b, UTF_8));
            } catch (SocketTimeoutException e) {
            }
            return false;
        });
        return l;
    }

    static String http(String... kv) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/ashx/makefriends/userinfo.ashx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    static String xml(String from, String to, String content) {
        return "<PrivateMsg><FromCode>" + from + "</FromCode><ToCode>" + to + "</ToCode>" + content + "<Date>"
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + "</Date></PrivateMsg>";
    }

    /** The texts a view tree shows (a list: all its rows), '|' after each. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) b.append(texts(l.getAdapter().getView(i, null, l)));
        } else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Lily's frames of a code, bodies only. */
    static List<String> got(Socket s, int code, long millis) throws Exception {
        List<String> l = new ArrayList<>();
        for (String f : frames(s, millis)) if (f.startsWith(code + " ")) l.add(f.substring(4));
        return l;
    }

    @Test
    public void privateChat() throws Exception {
        Socket lily = user(LILY);
        send(lily, 103, xml(LILY, ME, "<Txt>hi p1</Txt>"));
        RemindChatActivity remind = remindChat();
        ListView rows = remind.findViewById(R.id.chat_listview);
        assertTrue(AppRun.runUntil(8000, () -> texts(rows).contains("Lily|hi p1")));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ChatActivity chat = (ChatActivity) AppRun.next();
        ListView msgs = chat.findViewById(R.id.chat_listview);
        assertTrue(texts(msgs).contains("hi p1"));

        EditText input = chat.findViewById(R.id.inputEdit);
        input.setText("p1 from tom");
        chat.findViewById(R.id.sendbtn).performClick();
        chat.findViewById(R.id.emojibtn).performClick();
        assertTrue(AppRun.runUntil(3000, () -> chat.findViewById(R.id.emojiGridView) != null
                && ((GridView) chat.findViewById(R.id.emojiGridView)).getChildCount() > 2));
        ((GridView) chat.findViewById(R.id.emojiGridView)).getChildAt(2).findViewById(R.id.iv_expre_item).performClick();
        chat.findViewById(R.id.sendbtn).performClick();
        String lon = "p1 long ".repeat(75);
        input.setText(lon);
        chat.findViewById(R.id.sendbtn).performClick();
        List<String> sent = got(lily, 103, 3000);
        System.out.println("SENT " + sent);
        assertEquals(4, sent.size());
        assertTrue(sent.get(0).contains("<Txt>p1 from tom</Txt>"));
        assertTrue(sent.get(1).contains("<ToCode>10002</ToCode><NormalExpression>2</NormalExpression><Date>"));
        assertEquals(lon.trim(), (tag(sent.get(2), "Txt") + tag(sent.get(3), "Txt")));
        String stored = http("method", "getChatMessage", "usercode", LILY, "maxid", "0");
        for (String x : sent) assertTrue(stored.contains(x));
        boolean ok = AppRun.runUntil(5000, () -> texts(msgs).contains("p1 from tom|\uFFFC|p1 long"));
        System.out.println("MSGS0 " + texts(msgs));
        assertTrue(ok);

        send(lily, 103, xml(LILY, ME, "<Txt>p1 answer</Txt>"));
        assertTrue(AppRun.runUntil(8000, () -> texts(msgs).endsWith("p1 answer|")));
        System.out.println("MSGS " + texts(msgs));
    }

    @Test
    public void offlineMessagesLoadOnPullAndUnsentShowFailed() throws Exception {
        Socket lily = user(LILY);
        bridge(page(3), "chatTo", LILY, "Lily", "", "", 0, "", "");
        ChatActivity chat = (ChatActivity) AppRun.next();
        ListView msgs = chat.findViewById(R.id.chat_listview);
        thread().close(); // the connection drops
        send(lily, 103, xml(LILY, ME, "<Txt>p1 offline</Txt>"));
        AppRun.runUntil(1000, () -> false);
        assertFalse(texts(msgs).contains("p1 offline"));
        pull(chat.findViewById(R.id.rotate_header_list_view_frame));
        assertTrue(AppRun.runUntil(8000, () -> texts(msgs).endsWith("p1 offline|")));
        ((EditText) chat.findViewById(R.id.inputEdit)).setText("p1 lost");
        chat.findViewById(R.id.sendbtn).performClick();
        assertTrue(AppRun.runUntil(8000, () -> texts(msgs).endsWith("p1 lost|")));
        View row = msgs.getAdapter().getView(msgs.getAdapter().getCount() - 1, null, msgs);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_right_exclamation).getVisibility());
        assertFalse(http("method", "getChatMessage", "usercode", LILY, "maxid", "0").contains("p1 lost"));
    }

    /** A finger drags the view down and lets go; the main looper then runs 3 s with its clock moving (the pull header's scroller reposts itself). */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 700; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        for (long end = t + 3000; SystemClock.uptimeMillis() < end; ShadowSystemClock.advanceBy(Duration.ofMillis(1)))
            if (!l.getNextScheduledTaskTime().isZero() && l.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) l.runOneTask();
    }

    /** The page fragment of a main tab, once shown. */
    Fragment page(int tab) throws Exception {
        main.onTabChange(tab);
        AppRun.runUntil(300, () -> false);
        List<Fragment> l = main.getSupportFragmentManager().getFragments();
        return l.get(l.size() - 1);
    }

    /** The chat lists, as the personal center page opens them (bridge toRemindChat). */
    RemindChatActivity remindChat() throws Exception {
        bridge(page(3), "toRemindChat", "0");
        return (RemindChatActivity) AppRun.next();
    }

    /** Calls a method of the page bridge (JsCallNativeMethod) of a fragment or activity, as the page would. */
    static Object bridge(Object host, String method, Object... args) throws Exception {
        for (Class<?> c : host.getClass().getDeclaredClasses())
            if (c.getSimpleName().startsWith("JsCallNativeMetho")) {
                java.lang.reflect.Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                Object b = k.newInstance(host);
                for (java.lang.reflect.Method m : c.getDeclaredMethods())
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(b, args);
                    }
            }
        throw new NoSuchMethodException(method);
    }

    static String tag(String xml, String n) {
        return xml.substring(xml.indexOf("<" + n + ">") + n.length() + 2, xml.indexOf("</" + n + ">"));
    }
}
