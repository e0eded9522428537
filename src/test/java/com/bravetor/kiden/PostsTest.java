/*
 * Drives the app end to end under Robolectric: the post composer, the post page's bridge, the full
 * comment editor, the comment notification list and the chat picture viewer, all against a backend
 * that runs in the same process and is reached over HTTP and a chat socket. start() resets static
 * state and stored preferences, logs in as ME and launches the app until MainActivity opens. Each
 * test then clicks or touches views, advances the main looper with idle or AppRun.runUntil, and
 * checks what the backend stored by reading its static maps through reflection. Other users act
 * through send, id and lily, which talk to the backend directly and never through the app's
 * screens.
 */
package com.bravetor.kiden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.chat.SocketThread;
import com.bravetor.kiden.dynamic.CommentDetailActivity;
import com.bravetor.kiden.dynamic.DelChatMsgPopupWindow;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.LocationListActivity;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.dynamic.ShowChatPictureActivity;
import com.bravetor.kiden.fragment.WebViewFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.view.BottomMenuView;
import com.bravetor.kiden.view.CommentActivity;
import com.bravetor.photopicker.PhotoPickerActivity;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Posts and comments, logged in as seed user 10001 (Tom: voice allowed, owns the Cats stickers, follows Lily 10002 and Jack). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostsTest {
    /**
     * Usercodes of the logged-in user and of the second user. LILY's length, 5, goes into the
     * socket login header built by lily().
     */
    static final String ME = "10001", LILY = "10002";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() to the activity the launcher hands over to; page() and composer() look up
     * fragments and tabs through it.
     */
    MainActivity main;

    @Before
    public void start() throws Exception {
        // Clears the UserBean singleton through reflection, so a user bean built in an earlier
        // test is not reused.
        field(UserBean.class, "uniqueInstance").set(null, null);
        // Closes the previous test's socket thread so its connection does not stay open, then
        // clears the static field so the service can start a new one.
        SocketThread old = (SocketThread) field(SocketService.class, "socketThread").get(null);
        if (old != null) old.close();
        field(SocketService.class, "socketThread").set(null, null);
        // The picker's results list and the attention flag are static and shared between
        // activities; they are reset so that picks from another test do not leak in.
        PhotoPickerActivity.resultList.clear();
        AttentionListActivity.isFromAttention = false;
        // The credentials go into the "userinfo" preferences under which the app reads the current
        // user, so the launch proceeds as ME.
        SpUtils.set(app, "userinfo", "usercode", ME);
        SpUtils.set(app, "userinfo", "password", "123456");
        // what loadsignstate stores once the page has logged in (its session cookie comes from the page)
        SpUtils.set(app, "userinfo", "iLevel", "{\"iLevel\":\"3\",\"Isvoice\":\"True\"}");
        // Granted in advance so that recording and reading or writing pictures go ahead without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on a device, the app's external files lie in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        // Waits up to 10 s for the launcher to start its next activity, then takes that activity
        // as the main screen.
        AppRun.launch();
        assertTrue(AppRun.runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null));
        main = (MainActivity) AppRun.next();
    }

    /**
     * Looks up a field declared on exactly this class, not on its superclasses, and makes it
     * accessible; static fields are then read with a null target.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Resolves the field on the runtime class of o, so a field inherited from a superclass throws
     * NoSuchFieldException.
     */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    /** A static field of the running backend replacement (the copy whose class loader started HTTP). */
    static Object backend(String name) throws Exception {
        // Loads Backend through the context class loader of the thread named HTTP-Dispatcher,
        // because a copy loaded by the test's own loader would have its own, empty statics.
        // Returns null when no thread has that name.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("HTTP-Dispatcher"))
                return field(t.getContextClassLoader().loadClass("com.bravetor.kiden.stubs.Backend"), name).get(null);
        return null;
    }

    /** The stored post or comment with these words. */
    static Object stored(String table, String words) throws Exception {
        // Scans the table's values in map order and returns the first whose content contains the
        // words, so each test writes words that no other stored item has.
        for (Object o : ((Map<?, ?>) backend(table)).values())
            if (((String) get(o, "content")).contains(words)) return o;
        throw new AssertionError(words + " not stored");
    }

    static File served(String path) throws Exception {
        // Resolves a path under the backend's ROOT directory, so tests can check that uploaded
        // files really landed on disk.
        return new File((File) backend("ROOT"), path);
    }

    /** Calls the page bridge (inner class of the host) as the page does. */
    static void call(Object host, String inner, String method, Object... args) throws Exception {
        // The bridge is a non-static inner class, so its constructor takes the host as its hidden
        // first parameter; the class name is built as Host$Inner.
        Class<?> c = Class.forName(host.getClass().getName() + "$" + inner);
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(host.getClass());
        k.setAccessible(true);
        // Picks the first declared method with the right name and argument count, without checking
        // types, and calls it on a new bridge instance each time.
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(k.newInstance(host), args);
                return;
            }
        throw new NoSuchMethodException(method);
    }

    /** The last URL (or javascript: call) given to the host's page. */
    static String url(Object host) throws Exception {
        // Reads the private mWebView field of the host's own class; getUrl reports the last loaded
        // URL, including javascript: calls, which shows which page function the app invoked.
        return ((com.tencent.smtt.sdk.WebView) get(host, "mWebView")).getUrl();
    }

    WebViewFragment page(String url) {
        // Matches the fragment's URL exactly; when none matches, the failure message carries the
        // wanted URL.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment && url.equals(((WebViewFragment) f).getUrl())) return (WebViewFragment) f;
        throw new AssertionError(url);
    }

    /** Forms as another user's phone posts them. */
    static String send(String url, String... kv) {
        List<BasicNameValuePair> p = new ArrayList<>();
        // Pairs arguments as name then value; for example send(url, "method", "comment",
        // "usercode", "10002") posts two pairs, and an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return HttpConnectHelper.postQuest(url, p);
    }

    static String id(String... kv) throws Exception {
        // Posts to the posts endpoint and returns the "ID" string of the JSON reply; tests use it
        // to create posts and comments as other users.
        return new JSONObject(send(IServerAddress.DONGTAI_PATH, kv)).getString("ID");
    }

    /** Lily's phone on the chat socket. */
    static Socket lily() throws Exception {
        // Connects to the chat port on loopback. The 10 s read timeout makes a frame() wait fail
        // with a timeout instead of hanging.
        Socket s = new Socket("127.0.0.1", IServerAddress.SOCKET_PORT);
        s.setSoTimeout(10000);
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        // One big-endian long writes the header as two ints: the body length in the high half and
        // the code in the low half. For LILY that is int 5, then int 100, then the 5 ASCII bytes;
        // frame() reads the same layout.
        o.writeLong(((long) LILY.length() << 32) + 100);
        o.writeBytes(LILY);
        // The server acknowledges the login with a code-100 frame whose body is "success".
        assertEquals("success", frame(s, 100));
        return s;
    }

    /** The body of the next frame with the given code that the socket receives. */
    static String frame(Socket s, int code) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            // Reads the length, then the code, then exactly that many body bytes. Frames with
            // other codes are read and dropped, so the loop ends only on a match or on the socket
            // timeout.
            byte[] b = new byte[in.readInt()];
            int c = in.readInt();
            in.readFully(b);
            if (c == code) return new String(b, "UTF-8");
        }
    }

    /** Runs the services the app started, as the system would, and answers binds with their binders. */
    void services() throws Exception {
        // Waits until the app has started at least one service. The loop then drains the queue
        // until getNextStartedService returns null.
        assertTrue(AppRun.runUntil(10000, () -> shadowOf(app).peekNextStartedService() != null));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Resolves each intent to its service class through the package manager, runs onCreate
            // and onStartCommand, and registers the binder from onBind so the app's later
            // bindService calls receive it.
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(app.getPackageManager().resolveService(i, 0).serviceInfo.name);
            Service sv = Robolectric.buildService(c, i).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c), sv.onBind(i));
        }
    }

    /** A photo taken with the device's camera. */
    File picture(String name, int color) throws Exception {
        // Writes a 40×30 solid-colour PNG into the app's external DCIM files directory, which lies
        // under the external storage set in start(), so FileProvider can share it.
        File f = new File(app.getExternalFilesDir("DCIM"), name);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    /** The device's image store, as the picker queries it. */
    static void mediaStore(File... pictures) {
        // Registers a provider under the "media" authority. Every query returns one _data row per
        // given file, whatever the URI, projection, selection or sort order; the write methods do
        // nothing.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
                MatrixCursor m = new MatrixCursor(new String[]{"_data"});
                for (File f : pictures) m.addRow(new Object[]{f.getPath()});
                return m;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Opens the activity started for a result. */
    static <T extends Activity> T openFor(Activity from, Class<T> type) throws Exception {
        // Peeks at the latest start-for-result without removing it, checks its component, and
        // builds the activity from that intent through create, start and resume.
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Hands the finished activity's result back. */
    static void result(Activity from, Activity done) {
        // Removes the start-for-result entry that openFor peeked at, so openFor must come before
        // result for the same launch. Then delivers the finished activity's result code and data
        // to from.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Picks grid cells in the photo picker (cell 0 is the camera) and confirms. */
    static void pick(Activity from, int... cells) throws Exception {
        PhotoPickerActivity picker = openFor(from, PhotoPickerActivity.class);
        // Gives the grid time to fill from the media provider. Because cell 0 is the camera,
        // pick(a, 1, 2) selects the first two registered pictures.
        idle(100);
        for (int c : cells) shadowOf((GridView) picker.findViewById(R.id.photo_picker_grid)).performItemClick(c);
        picker.findViewById(R.id.photo_picker_done).performClick();
        result(from, picker);
    }

    /** The user comes back to the activity from the one it opened. */
    static void back(Activity a) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pauses and resumes the same activity, so whatever it does in onResume runs as on
        // returning from another screen.
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
    }

    static void idle(long ms) {
        // Advances the main looper's clock, running every task posted to run within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action) {
        // Sends the event straight to the view at (50, 50) with downTime 0, without passing
        // through the window.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, 50, 0));
    }

    /** Holds the record button while the microphone records (its bytes written here). */
    static void record(Activity a) throws Exception {
        // Presses the record button, writes bytes to the file path held by the activity's
        // recorder, and releases the button after 1.5 s.
        View mic = a.findViewById(R.id.voice_image_view);
        touch(mic, MotionEvent.ACTION_DOWN);
        try (FileOutputStream o = new FileOutputStream((String) get(get(a, "mAudioRecoder"), "filePath"))) {
            // nanoTime makes each recording's bytes differ; tests later check that an uploaded
            // voice starts with "voice ".
            o.write(("voice " + System.nanoTime()).getBytes());
        }
        idle(1500);
        touch(mic, MotionEvent.ACTION_UP);
    }

    /** A cell of the emoji pager: pages 0-4 emoticons, 5 the add cell, 6.. stickers. */
    static View emoji(Activity a, int page, int cell) throws Exception {
        View[] v = new View[1]; // the pager's pages are made anew while packs arrive: take the one laid out
        // The lookup runs again on every poll because pages are rebuilt; the array lets the lambda
        // hand back the cell it found.
        assertTrue(AppRun.runUntil(15000, () -> (v[0] = ((GridView) ((List<View>) get(a, "viewList")).get(page)
                .findViewById(R.id.emojiGridView)).getChildAt(cell)) != null));
        return v[0].findViewById(R.id.iv_expre_item);
    }

    /** Picks followees by name in AttentionListActivity and confirms. */
    static void choose(int button, String name) throws Exception {
        // The list must hold exactly two entries, ME's two followees, before any row is read. The
        // row whose username matches is then ticked, and the given button confirms: save_success
        // for mentions, btn_success for sharing.
        AttentionListActivity at = (AttentionListActivity) AppRun.next();
        ListView l = at.findViewById(R.id.attention0);
        assertTrue(AppRun.runUntil(5000, () -> l.getAdapter() != null && l.getAdapter().getCount() == 2));
        idle(100);
        for (int i = 0; i < l.getChildCount(); i++)
            if (name.equals(((TextView) l.getChildAt(i).findViewById(R.id.username)).getText().toString()))
                l.getChildAt(i).findViewById(R.id.chat_relative).performClick();
        at.findViewById(button).performClick();
    }

    /** Tab 3's page opens the composer (the bridge of tab 2's posts page too). */
    ReportNewsActivity composer() throws Exception {
        // Switches to the btn_myself tab, lets its page fragment appear, and calls addDynamic on
        // that page's bridge.
        main.findViewById(R.id.btn_myself).performClick();
        idle(100);
        call(page(IServerAddress.MAIN_MYSELF), "JsCallNativeMethod", "addDynamic");
        return (ReportNewsActivity) AppRun.next();
    }

    /** A post's page, as the posts page opens it (WebViewFragment.shouldOverrideUrlLoading). */
    WebViewActivity detail(String post) throws Exception {
        // For post "1" the URL is SERVER_ADDRESS + "/Friends/dongtaidetail.html?id=1".
        return AppRun.open(new Intent(app, WebViewActivity.class).putExtra("url", IServerAddress.SERVER_ADDRESS + "/Friends/dongtaidetail.html?id=" + post));
    }

    /**
     * Markup the app stores for a mention of LILY. Asserts compare it character by character,
     * including the two spaces before onclick.
     */
    static final String MENTION = "<a href=javascript:void(0)  onclick=\"jump('10002')\">@Lily</a>";

    @Test
    public void publishPostWithEmoticonPicturesVoicePlaceMentionAndVisibility() throws Exception {
        ReportNewsActivity a = composer();
        ((EditText) a.findViewById(R.id.editnews)).append("Sunday ride ");
        // Opens the emoticon panel. Cell 1 of page 0 ends up stored as the f001.png image tag.
        a.findViewById(R.id.dynamic_eapression_view).performClick();
        idle(100);
        emoji(a, 0, 1).performClick();
        // two of the device's pictures, the second edited with a sticker
        mediaStore(picture("p1.png", 0xffff0000), picture("p2.png", 0xff00ff00));
        a.findViewById(R.id.select_picture_view).performClick();
        // Selects both registered pictures.
        pick(a, 1, 2);
        GridView chosen = a.findViewById(R.id.select_image);
        idle(100);
        assertEquals(3, chosen.getAdapter().getCount()); // two pictures and the add cell
        Object shown = ((ImageView) chosen.getChildAt(0).findViewById(R.id.add_image)).getDrawable();
        chosen.requestLayout(); // laid out again (as when the text above grows), the cells are not bound and decoded anew
        idle(100);
        // The same drawable object after relayout shows the cell was not bound again.
        assertSame(shown, ((ImageView) chosen.getChildAt(0).findViewById(R.id.add_image)).getDrawable());
        // The edit button of the second picture opens the picture editor; the first watermark is
        // applied to it.
        chosen.getChildAt(1).findViewById(R.id.edit_dynamic).performClick();
        ShowChatPictureActivity edit = openFor(a, ShowChatPictureActivity.class);
        idle(100);
        ((RecyclerView) edit.findViewById(R.id.id_recyclerview_horizontal)).getChildAt(0).findViewById(R.id.edit_water_mark1).performClick();
        idle(100);
        edit.findViewById(R.id.btn_success).performClick();
        result(a, edit);
        // The edited picture replaces entry 1 in the picker's shared result list with a file under
        // the thumbnail directory.
        String edited = PhotoPickerActivity.resultList.get(1);
        assertTrue(edited, edited.startsWith(Utils.VIDEOTHUMBPATH));
        a.findViewById(R.id.dynamic_voice_view).performClick();
        record(a);
        // After recording, the recorded-voice bar becomes visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_left).getVisibility());
        a.findViewById(R.id.choose_location_linear).performClick();
        LocationListActivity places = (LocationListActivity) AppRun.next();
        idle(100);
        ((ListView) places.findViewById(R.id.location_list)).getChildAt(1).findViewById(R.id.location_detail).performClick();
        back(a);
        // The place label is the first three characters of the chosen entry plus "...", so an
        // entry "Riverside" would show as "Riv...".
        assertEquals(LocationListActivity.locationData.get(1).substring(0, 3) + "...", ((TextView) a.findViewById(R.id.choose_location)).getText().toString());
        a.findViewById(R.id.dynamic_at_view).performClick();
        choose(R.id.save_success, "Lily");
        back(a);
        a.findViewById(R.id.show_dynamic_power).performClick(); // only me
        idle(31000); // the send button waits until the device has been up 30 s
        a.findViewById(R.id.send_btn).performClick();
        // The composer finishes only once the post has been accepted.
        assertTrue(AppRun.runUntil(20000, a::isFinishing));
        Object post = stored("posts", "Sunday ride");
        // Stored content is the text, the emoticon tag, the mention markup and a trailing space;
        // "3" below is the visibility stored for the only-me choice.
        assertEquals("Sunday ride <img src=f001.png class= emoticon>" + MENTION + " ", get(post, "content"));
        assertEquals(LILY, get(post, "at"));
        assertEquals("3", get(post, "view"));
        // Picture names are joined by ';'. Each of the two must be a non-empty file under
        // KD/Friend, and the voice file keeps the recorded bytes.
        String[] pics = ((String) get(post, "pics")).split(";");
        assertEquals(2, pics.length);
        for (String p : pics) assertTrue(p, served("KD/Friend/" + p).length() > 0);
        assertTrue(Files.readString(served("KD/Friend/" + get(post, "voice")).toPath()).startsWith("voice "));
    }

    @Test
    public void aFailedUploadCanBeSentAgainAndADeletedVoiceIsNotSent() throws Exception {
        ReportNewsActivity a = composer();
        ((EditText) a.findViewById(R.id.editnews)).append("Lake at dawn");
        a.findViewById(R.id.dynamic_voice_view).performClick();
        record(a);
        // The recording is deleted before sending, so no voice may be uploaded.
        a.findViewById(R.id.delete_voice).performClick();
        mediaStore(picture("lake.png", 0xff0000ff));
        a.findViewById(R.id.select_picture_view).performClick();
        pick(a, 1);
        idle(31000);
        String upload = IServerAddress.ON_LINE_USER;
        // Points uploads at the "/down" path so that the picture upload fails. The finally block
        // restores the address for the retry and for later tests.
        IServerAddress.ON_LINE_USER = IServerAddress.SERVER_ADDRESS + "/down"; // the upload does not get through
        try {
            a.findViewById(R.id.send_btn).performClick();
            assertTrue(AppRun.runUntil(10000, () -> "上传图片失败，请确定网络环境~!".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            IServerAddress.ON_LINE_USER = upload;
        }
        // After the failure the send button is clickable again, allowing an immediate retry.
        assertTrue(a.findViewById(R.id.send_btn).isClickable());
        a.findViewById(R.id.send_btn).performClick(); // at once, as the toast asks
        assertTrue(AppRun.runUntil(20000, a::isFinishing));
        Object post = stored("posts", "Lake at dawn");
        // An empty voice field shows the deleted recording was not sent.
        assertEquals("", get(post, "voice"));
        assertTrue(served("KD/Friend/" + get(post, "pics")).isFile());
    }

    @Test
    public void emptyPostAndEmptyCommentAreRefused() throws Exception {
        // Table sizes before the attempts; they must be unchanged at the end.
        int posts = ((Map<?, ?>) backend("posts")).size(), comments = ((Map<?, ?>) backend("comments")).size();
        ReportNewsActivity a = composer();
        idle(31000);
        // A composer with no text, picture or voice is refused with a toast.
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("请输入文字、图片、语音再进行发布共享！！", ShadowToast.getTextOfLatestToast());
        WebViewActivity w = detail("1");
        // Opens the comment bar of post 1 with no comment to reply to.
        call(w, "JsCallNativeMetho", "senddata", LILY, "1", "", "comment", "Lily");
        idle(31000);
        w.findViewById(R.id.send_button).performClick();
        assertEquals("请输入评论内容~", ShadowToast.getTextOfLatestToast());
        // The predicate never holds, so this only runs the app for 2 s, giving any request time to
        // reach the backend.
        AppRun.runUntil(2000, () -> false);
        assertFalse(a.isFinishing());
        assertEquals(posts, ((Map<?, ?>) backend("posts")).size());
        assertEquals(comments, ((Map<?, ?>) backend("comments")).size());
    }

    @Test
    public void commentFromTheBarAndReplyFromTheEditorNotifyTheOwner() throws Exception {
        // The second user posts and then comments on her own post; hers is the comment later
        // replied to.
        String post = id("method", "saveAndroidDt", "usercode", LILY, "iContent", "Lily at the lake");
        String hers = id("method", "comment", "usercode", LILY, "Uid", post, "Comment", "Join me next time");
        try (Socket lily = lily()) {
            WebViewActivity w = detail(post);
            // Opens the comment bar on her post as the page's bridge does.
            call(w, "JsCallNativeMetho", "senddata", LILY, post, "", "comment", "Lily");
            idle(100);
            ((EditText) w.findViewById(R.id.discuss_tieba)).append("Lovely ");
            w.findViewById(R.id.expression).performClick();
            ViewGroup packs = w.findViewById(R.id.the_parent_of_emoji);
            assertTrue(AppRun.runUntil(15000, () -> packs.getChildCount() > 0)); // Tom's sticker pack, fetched by FTP
            idle(100);
            // Emoticon cell 2 of page 0 is stored as f002. The first pack is then selected, and
            // cell 0 of page 6 is its first sticker.
            emoji(w, 0, 2).performClick();
            packs.getChildAt(0).performClick();
            idle(100);
            emoji(w, 6, 0).performClick();
            w.findViewById(R.id.at_somebody).performClick();
            choose(R.id.save_success, "Lily");
            back(w);
            idle(31000);
            w.findViewById(R.id.send_button).performClick();
            // A top-level comment asks the page to refresh with an empty second argument.
            assertTrue(AppRun.runUntil(10000, () -> ("javascript:refreshCM('" + post + "','')").equals(url(w))));
            Object mine = stored("comments", "Lovely");
            // Comments store emoticons as <img src='f002'/> and stickers as their full image URL,
            // unlike the post format.
            assertEquals("Lovely <img src='f002'/><img src='" + IServerAddress.IMAGEPATH + "GX/Expression/Cats/a001.jpg'/>" + MENTION + " ", get(mine, "content"));
            assertEquals(LILY, get(mine, "at"));
            // The post owner's socket receives a code-106 frame whose body is the new comment's
            // id.
            assertEquals("" + get(mine, "id"), frame(lily, 106));
            // reply to Lily's comment in the full-screen editor, with a picture and a voice note
            call(w, "JsCallNativeMetho", "replyComment", LILY, post, hers, "cmcomment", "Lily");
            CommentDetailActivity d = (CommentDetailActivity) AppRun.next();
            ((EditText) d.findViewById(R.id.editnews)).append("Count me in");
            mediaStore(picture("c1.png", 0xff0000ff));
            d.findViewById(R.id.pic_select_comment).performClick();
            pick(d, 1);
            d.findViewById(R.id.record_voice_comment).performClick();
            record(d);
            d.findViewById(R.id.send_btn).performClick();
            assertTrue(AppRun.runUntil(20000, d::isFinishing));
            back(w);
            // After a reply the refresh also names the replied comment.
            assertEquals("javascript:refreshCM('" + post + "','" + hers + "')", url(w));
            Object reply = stored("comments", "Count me in");
            assertEquals(Long.valueOf(hers), get(reply, "reply"));
            assertTrue(served("KD/Friend/" + get(reply, "pics")).isFile());
            assertTrue(served("KD/Friend/" + get(reply, "voice")).isFile());
            assertEquals("" + get(reply, "id"), frame(lily, 106));
            // The owner's notification query returns both the reply text and the text of the
            // comment it answers.
            String note = send(IServerAddress.DONGTAI_PATH, "method", "commentnotification", "code", LILY, "id", "0");
            assertTrue(note, note.contains("\"Comment\":\"Count me in\"") && note.contains("\"bycmComment\":\"Join me next time\""));
        }
    }

    @Test
    public void commentNotificationShowsTheRedPointAndTheListOpensPostAndReply() throws Exception {
        // Runs the app's services so that it connects to the chat socket and can receive
        // notifications.
        services();
        main.findViewById(R.id.btn_myself).performClick();
        AppRun.runUntil(3000, () -> false); // the app logs in on the chat socket
        BottomMenuView tabs = main.findViewById(R.id.view_tab);
        // No red point on the tab bar before the comment arrives.
        assertFalse(tabs.getRedPoint());
        String post = id("method", "saveAndroidDt", "usercode", ME, "iContent", "My new bike");
        // The second user comments on ME's post; f003 must be shown as an image span below.
        String c = id("method", "comment", "usercode", LILY, "Uid", post, "Comment", "Shiny <img src='f003'/>");
        assertTrue(AppRun.runUntil(10000, tabs::getRedPoint));
        // The page of the btn_myself tab is told the new count through showNum.
        assertTrue(url(page(IServerAddress.MAIN_MYSELF)).startsWith("javascript:showNum("));
        CommentActivity list = AppRun.open(new Intent(app, CommentActivity.class));
        ListView l = list.findViewById(R.id.id_list_comment);
        assertTrue(AppRun.runUntil(10000, () -> l.getAdapter().getCount() > 0));
        idle(100);
        View row = l.getChildAt(l.getAdapter().getCount() - 1); // the newest (older ones may be other tests')
        assertEquals("Lily", ((TextView) row.findViewById(R.id.the_name_of_yourself)).getText().toString());
        Spanned said = (Spanned) ((TextView) row.findViewById(R.id.the_reply_content)).getText();
        assertTrue(said.toString().startsWith("Shiny "));
        assertEquals(1, said.getSpans(0, said.length(), ImageSpan.class).length); // the emoticon as the editors send it
        // The quoted post shows the owner's name after @, then the post text on a new line.
        assertEquals("@Tom\nMy new bike", ((TextView) row.findViewById(R.id.the_forum_content)).getText().toString());
        row.findViewById(R.id.view2).performClick();
        // Opening the row leads to the post page positioned at the comment, with location set to
        // the comment id and type=1.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("url").endsWith("/Friends/dongtaidetail.html?id=" + post + "&location=" + c + "&type=1"));
        row.findViewById(R.id.send_btn).performClick();
        assertEquals(CommentDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The reply button records the reply target in WebViewActivity's static fields before
        // starting the editor.
        assertEquals(Arrays.asList(LILY, post, c, "cmcomment"), Arrays.asList(WebViewActivity.byUsercode, WebViewActivity.Uid, WebViewActivity.cmid, WebViewActivity.method));
        // a comment on a post whose video is a single name (no thumbnail;video;length list)
        String ride = id("method", "saveAndroidDt", "usercode", ME, "iContent", "My ride", "VideoPath", "ride.jpg");
        id("method", "comment", "usercode", LILY, "Uid", ride, "Comment", "Cool");
        // Rows before the new comment. In the reopened list its row sits at that index, and its
        // post picture must still be visible.
        int rows = l.getAdapter().getCount();
        ListView again = AppRun.<CommentActivity>open(new Intent(app, CommentActivity.class)).findViewById(R.id.id_list_comment);
        assertTrue(AppRun.runUntil(10000, () -> again.getAdapter().getCount() > rows));
        idle(100);
        assertEquals(View.VISIBLE, again.getChildAt(rows).findViewById(R.id.the_pic_forum).getVisibility());
    }

    /** Runs the editor that the app started; the controller ends it as the system does. */
    static ActivityController<CommentDetailActivity> editor() {
        // Takes and removes the latest started activity intent, sets the editor up with it, and
        // returns the controller so the test can end its lifecycle.
        return Robolectric.buildActivity(CommentDetailActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @Test
    public void aReplyLeftUnsentIsKeptWithItsPicturesAndVoiceUntilSent() throws Exception {
        String post = id("method", "saveAndroidDt", "usercode", LILY, "iContent", "Lily's garden");
        WebViewActivity w = detail(post);
        call(w, "JsCallNativeMetho", "senddata", LILY, post, "", "comment", "Lily");
        idle(100);
        // The comment bar's picture button starts the full editor.
        w.findViewById(R.id.pic_select).performClick();
        ActivityController<CommentDetailActivity> first = editor();
        CommentDetailActivity d = first.get();
        ((EditText) d.findViewById(R.id.editnews)).append("Roses");
        mediaStore(picture("r1.png", 0xffff0000), picture("r2.png", 0xff00ff00));
        pick(d, 1, 2);
        d.findViewById(R.id.record_voice_comment).performClick();
        record(d);
        // Leaving through the return button and destroying the activity keeps the text, pictures
        // and voice as a draft.
        d.findViewById(R.id.btn_return).performClick();
        first.pause().stop().destroy();
        // the post's comment bar, opened again, finds the draft and opens the editor with it
        call(detail(post), "JsCallNativeMetho", "senddata", LILY, post, "", "comment", "Lily");
        idle(100);
        ActivityController<CommentDetailActivity> second = editor();
        CommentDetailActivity e = second.get();
        EditText text = e.findViewById(R.id.editnews);
        // The reopened editor shows the draft text.
        assertEquals("Roses", text.getText().toString());
        text.clearFocus(); // and the input gains focus again
        text.requestFocus();
        // Both draft pictures are still files on disk.
        List<String> pics = (List<String>) get(e, "mImagePathList");
        assertEquals(2, pics.size());
        for (String p : pics) assertTrue(p, new File(p).isFile());
        e.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(20000, e::isFinishing));
        second.pause().stop().destroy();
        Object reply = stored("comments", "Roses");
        // The sent reply carries both pictures and the recorded voice.
        assertEquals(2, ((String) get(reply, "pics")).split(";").length);
        assertTrue(served("KD/Friend/" + get(reply, "voice")).isFile());
        // sent, it is no draft any more
        assertEquals("", ((EditText) AppRun.open(new Intent(app, CommentDetailActivity.class)).findViewById(R.id.editnews)).getText().toString());
    }

    @Test
    public void aReplyAfterAFailedVoiceReplyCarriesNoOldVoice() throws Exception {
        String post = id("method", "saveAndroidDt", "usercode", LILY, "iContent", "Lily's kite");
        // Opens the post's comment bar before the full editor is opened by hand.
        call(detail(post), "JsCallNativeMetho", "senddata", LILY, post, "", "comment", "Lily");
        // the full editor with the bar's text, which holds an emoticon this version lacks (typed in a newer one)
        CommentDetailActivity d = AppRun.open(new Intent(app, CommentDetailActivity.class).putExtra("picture", "评论回复")
                .putExtra("TextVal", "Kite <img src='f105'/>"));
        EditText text = d.findViewById(R.id.editnews);
        // The text arrives after setup, so the test waits for it; the f105 tag is kept as written.
        assertTrue(AppRun.runUntil(5000, () -> text.getText().toString().equals("Kite <img src='f105'/>")));
        d.findViewById(R.id.record_voice_comment).performClick();
        record(d);
        String upload = IServerAddress.ON_LINE_USER, dongtai = IServerAddress.DONGTAI_PATH;
        // The first attempt fails at the voice upload.
        IServerAddress.ON_LINE_USER = IServerAddress.SERVER_ADDRESS + "/down"; // the voice does not get through
        try {
            d.findViewById(R.id.send_btn).performClick();
            assertTrue(AppRun.runUntil(10000, () -> "回复失败，请稍后重试~".equals(ShadowToast.getTextOfLatestToast())));
            // Resetting the toast makes the second wait see a new toast, not the first one.
            ShadowToast.reset();
            IServerAddress.ON_LINE_USER = upload;
            // The second attempt uploads the voice but fails at posting the reply.
            IServerAddress.DONGTAI_PATH = IServerAddress.SERVER_ADDRESS + "/down"; // then the voice does, the reply not
            d.findViewById(R.id.send_btn).performClick();
            assertTrue(AppRun.runUntil(10000, () -> "回复失败，请稍后重试~".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            IServerAddress.ON_LINE_USER = upload;
            IServerAddress.DONGTAI_PATH = dongtai;
        }
        // With the voice deleted, the send succeeds and the stored reply has no voice from the
        // earlier attempts.
        d.findViewById(R.id.delete_voice).performClick();
        d.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(10000, d::isFinishing));
        assertEquals("", get(stored("comments", "Kite"), "voice"));
        // packContent splits "[f001] high" into emoticon number 1 and the text " high", keeping
        // its leading space.
        assertEquals("<NormalExpression>1</NormalExpression><Txt> high</Txt>", d.packContent("[f001] high"));
    }

    /** Long-presses the picture as a user does; the pager's popup opens. */
    static DelChatMsgPopupWindow press(ShowPhotoActivity s, View photo) throws Exception {
        // A one-second hold between down and up counts as a long press; the adapter's popup field
        // is returned.
        touch(photo, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(photo, MotionEvent.ACTION_UP);
        return (DelChatMsgPopupWindow) get(get(s, "mAdapter"), "popupwidow");
    }

    @Test
    public void chatPictureIsSharedAndForwarded() throws Exception {
        services();
        File f = picture("chat.png", 0xffff00ff);
        // Uploads the PNG as base64 into /KD/ChatMessage/ and keeps the file name the backend
        // returns.
        String name = new JSONObject(send(IServerAddress.ON_LINE_USER, "method", "publicUploadFileNew", "url", "/KD/ChatMessage/", "type", "png",
                "imgdata", Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.DEFAULT))).getString("fileName");
        // as the chat list opens a picture message
        ShowPhotoActivity s = AppRun.open(new Intent(app, ShowPhotoActivity.class).putExtra("position", 0)
                .putStringArrayListExtra("photolist", new ArrayList<>(Arrays.asList(IServerAddress.IMAGEPATH + "/KD/ChatMessage/" + name))));
        ImageView photo = (ImageView) ((ViewPager) s.findViewById(R.id.show_phtot_viewpager)).getChildAt(0);
        // Waits until the pager's first photo has loaded.
        assertTrue(AppRun.runUntil(10000, () -> photo.getDrawable() != null));
        // Without the messaging app's package installed, this share action only shows a toast.
        press(s, photo).getDelTextView().performClick();
        assertEquals("您需要安装微信客户端", ShadowToast.getTextOfLatestToast());
        // Registers that package, so the next share starts its timeline screen with a content URI
        // from the app's FileProvider authority.
        shadowOf(app.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = "com.tencent.mm"; }});
        press(s, photo).getmCopyView().performClick();
        Intent moment = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", moment.getComponent().getClassName());
        assertTrue(moment.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.bravetor.kiden.provider/"));
        try (Socket lily = lily()) {
            // Sharing to a followee opens the attention list. The followee then receives a
            // code-103 private message naming the uploaded file.
            press(s, photo).getShareCon().performClick();
            choose(R.id.btn_success, "Lily");
            String msg = frame(lily, 103);
            assertTrue(msg, msg.startsWith("<PrivateMsg><FromCode>10001</FromCode><ToCode>10002</ToCode><Img>" + name + "</Img>"));
        }
    }
}
