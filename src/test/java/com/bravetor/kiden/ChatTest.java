/*
 * Drives the app's chat features end to end under Robolectric, with the app logged in as ME and
 * every other user played by a raw TCP client on the local backend (port 14528) plus form posts to
 * its HTTP handler (port 18080). Screens are reached as the app's web pages reach them, by
 * invoking the page bridge classes reflectively, and AppRun.next opens each activity the app asked
 * to start. Checks compare three views of one message: the frames the other user's socket reads
 * (got), what the server stored (history, http) and the text the lists show (texts, rows). The
 * app's statics live on across tests in one JVM, so each test first closes the socket thread and
 * resets the user singleton and chat map.
 */
package com.bravetor.kiden;

import static android.media.MediaMetadataRetriever.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static com.bravetor.kiden.AppRun.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.*;
import com.bravetor.kiden.fragment.ChatFragment;
import com.bravetor.kiden.utils.*;
import com.bravetor.kiden.utils.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** Chat jobs of the app (Tom, 10001) with other users played by socket + HTTP clients; the test plays mic, camera, codecs. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Seed user codes and one group code, all known to the backend; ME is the app's own login, and
     * the other three are played by sockets opened with user().
     */
    static final String ME = "10001", LILY = "10002", JACK = "10003", HELPER = "10004", GROUP = "200002";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this list holds only the current test's sockets, and
     * logout closes each of them.
     */
    final List<Socket> sockets = new ArrayList<>();
    /**
     * Assigned in login from the first activity the app starts after its launch; page() switches
     * its tabs to reach the personal center.
     */
    MainActivity main;

    @Before
    public void login() throws Exception {
        // A socket thread left from an earlier test would still be connected as ME, so it is
        // closed and the static is cleared before the app starts again.
        stopSocket();
        // The user singleton is rebuilt from the stored credentials only when it is null, as in a
        // new process.
        field(UserBean.class, "uniqueInstance").set(null, null);
        ChatFragment.chatMap.clear();
        SpUtils.set(app, "userinfo", "usercode", ME);
        SpUtils.set(app, "userinfo", "password", "123456");
        // Granted before launch so the recorder and the storage writes in later steps do not stop
        // at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        // services() starts each service the app has asked for, so polling it until it returns one
        // also runs the socket service.
        until(15000, () -> !services().isEmpty());
        // The cast assumes the first activity started after the launch screen is MainActivity.
        until(5000, () -> (main = (MainActivity) next()) != null);
        // Waits for a live connection; messages sent by the other users before this point could
        // not reach the app.
        until(5000, () -> thread() != null && !thread().isClose());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a moment on the home screen
    }

    @After
    public void logout() throws Exception {
        // Closes the app's side before the test sockets, so the backend sees ME leave first.
        stopSocket();
        for (Socket s : sockets) s.close();
    }

    @Test
    public void privateChat() throws Exception {
        Socket lily = user(LILY);
        send(lily, 103, xml(LILY, ME, "<Txt>hi p1</Txt>"));
        ListView rows = remindChat().findViewById(R.id.chat_listview);
        // The row's text reads sender name, then the last message, each followed by '|'.
        until(8000, () -> texts(rows).contains("Lily|hi p1|"));
        // row() returns the laid-out child that holds the text, so the click goes to that
        // conversation.
        rows.performItemClick(row(rows, "hi p1"), 1, 1);
        ChatActivity chat = (ChatActivity) next();
        ListView msgs = chat.findViewById(R.id.chat_listview);
        assertTrue(rows(msgs).endsWith("|hi p1|")); // the history is there
        type(chat, "p1 from tom");
        chat.findViewById(R.id.emojibtn).performClick();
        assertTrue(runUntil(3000, () -> chat.findViewById(R.id.emojiGridView) != null
                && ((GridView) chat.findViewById(R.id.emojiGridView)).getChildCount() > 2));
        ((GridView) chat.findViewById(R.id.emojiGridView)).getChildAt(2).findViewById(R.id.iv_expre_item).performClick();
        chat.findViewById(R.id.sendbtn).performClick();
        // 7 characters times 80 gives 560, a length that the next check expects to arrive as
        // exactly two frames.
        String lon = "p1 long".repeat(80);
        type(chat, lon);
        List<String> sent = got(lily, 103, 3000);
        // Four frames: the typed text, the expression, and the two parts of the long text.
        assertEquals(4, sent.size());
        assertTrue(sent.get(0).contains("<ToCode>10002</ToCode><Txt>p1 from tom</Txt><Date>"));
        assertTrue(sent.get(1).contains("<ToCode>10002</ToCode><NormalExpression>2</NormalExpression><Date>"));
        // tag() takes the raw text between the first <Txt> and </Txt>, so joining the two parts
        // must give the typed text back unchanged.
        assertEquals(lon, tag(sent.get(2), "Txt") + tag(sent.get(3), "Txt")); // long text goes in parts
        String stored = history(LILY);
        for (String x : sent) assertTrue(stored.contains(x));
        until(5000, () -> rows(msgs).endsWith("|hi p1|p1 from tom|\uFFFC|" + tag(sent.get(2), "Txt") + "|" + tag(sent.get(3), "Txt") + "|"));
        send(lily, 103, xml(LILY, ME, "<Txt>p1 answer</Txt>"));
        until(8000, () -> rows(msgs).endsWith("|p1 answer|"));
        // tag() stops at the first "</Txt>", so this check holds only if each part carries & and <
        // as typed.
        String amp = "p1 &<b>".repeat(80); // long text with & and < goes in parts too
        type(chat, amp);
        List<String> parts = got(lily, 103, 3000);
        // Only the first two frames are compared; their Txt values joined must equal the
        // 560-character text.
        assertEquals(amp, tag(parts.get(0), "Txt") + tag(parts.get(1), "Txt"));
    }

    @Test
    public void offlineMessagesLoadOnPullAndUnsentShowFailed() throws Exception {
        Socket lily = user(LILY);
        ChatActivity chat = chat(LILY, 0, "");
        ListView msgs = chat.findViewById(R.id.chat_listview);
        // With the socket thread closed, the backend holds the next message for ME instead of
        // delivering it.
        thread().close(); // the connection drops
        send(lily, 103, xml(LILY, ME, "<Txt>p1 offline</Txt>"));
        // runUntil with a condition that never holds just lets the app run for the whole second.
        runUntil(1000, () -> false);
        assertFalse(rows(msgs).contains("p1 offline"));
        // The list must sit at its top for the header's pull to start a refresh.
        msgs.setSelection(0); // to the top, and pull
        runUntil(300, () -> false);
        pull(chat.findViewById(R.id.rotate_header_list_view_frame));
        // The held message appears only after the pull, so it was fetched from the server rather
        // than pushed over the socket.
        until(8000, () -> rows(msgs).endsWith("|p1 offline|"));
        type(chat, "p1 lost");
        until(8000, () -> rows(msgs).endsWith("|p1 lost|"));
        // The adapter builds a fresh view for the last item, so its exclamation mark reflects the
        // message's failed state.
        View row = msgs.getAdapter().getView(msgs.getCount() - 1, null, msgs);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_right_exclamation).getVisibility());
        assertFalse(history(LILY).contains("p1 lost"));
    }

    @Test
    public void groupChatMembersAndAdminAddsOne() throws Exception {
        Socket lily = user(LILY);
        ChatActivity chat = chat(GROUP, 0, "");
        ListView msgs = chat.findViewById(R.id.chat_listview);
        type(chat, "p2 to group");
        List<String> sent = got(lily, 104, 2000);
        // The group frame uses code 104 and the PublicMsg root, with the group code as ToCode.
        assertTrue(sent.get(0).matches("<PublicMsg><FromCode>10001</FromCode><ToCode>200002</ToCode><Txt>p2 to group</Txt><Date>.*"));
        assertTrue(http("method", "getGroupMessage", "usercode", LILY, "maxid", "0").contains(sent.get(0)));
        // Replacing "PrivateMsg>" changes both the opening and the closing tag, turning a private
        // frame into a group one.
        send(lily, 104, xml(LILY, GROUP, "<Txt>p2 from lily</Txt>").replace("PrivateMsg>", "PublicMsg>"));
        until(8000, () -> rows(msgs).endsWith("|p2 to group|Lily|p2 from lily|"));
        type(chat, "p2 last");
        until(8000, () -> rows(msgs).endsWith("|Lily|p2 from lily|p2 last|"));
        // Position count-2 is the other member's row, since ME's last message is below it; the tag
        // object's model field holds the avatar address.
        Object face = msgs.getAdapter().getView(msgs.getCount() - 2, null, msgs).findViewById(R.id.text_left_img).getTag();
        assertTrue(field(face.getClass(), "model").get(face).toString().endsWith("/10002.png")); // Lily's row shows Lily

        chat.findViewById(R.id.group_member).performClick();
        Activity members = next();
        View add = members.findViewById(R.id.add_group_member);
        until(5000, () -> add.getVisibility() == View.VISIBLE); // Tom is the admin
        // The member list shows each member's name followed by '|', in the order the screen lists
        // them.
        assertEquals("Tom|Lily|", texts(members.findViewById(R.id.group_member_list)));
        add.performClick();
        Activity pick = next();
        ListView follows = pick.findViewById(R.id.attention0);
        until(5000, () -> follows.getAdapter() != null);
        pick.findViewById(R.id.btn_success).performClick(); // nobody picked: told so, and 完成 still works
        assertEquals("至少选择一人~_~", ShadowToast.getTextOfLatestToast());
        assertTrue(pick.findViewById(R.id.btn_success).isClickable());
        // JACK is the only followed user not in the group; the row's second '|' comes from a
        // visible TextView with empty text.
        assertEquals("Jack||", texts(follows)); // followed and not yet a member
        follows.getAdapter().getView(0, null, follows).performClick();
        pick.findViewById(R.id.btn_success).performClick();
        until(5000, pick::isFinishing);
        // The server's member list for the group now holds JACK's code, so the add reached the
        // backend.
        assertTrue(http("method", "GroupMember", "groupcode", GROUP).contains("\"UserCode\":\"10003\""));
    }

    @Test
    public void failedMemberAddsAndSharesAreTold() throws Exception {
        Socket lily = user(LILY);
        // Group 200009 does not exist on the backend, so the add request fails and the picker must
        // stay open.
        Activity add = picker(new Intent().putExtra("type", "group").putExtra("groupNum", "200009")); // a group gone meanwhile
        add.findViewById(R.id.btn_success).performClick();
        until(5000, () -> ShadowToast.showedToast("添加失败，请重试~_~"));
        assertTrue(add.findViewById(R.id.btn_success).isClickable() && !add.isFinishing());
        picker(new Intent().putExtra("type", "dynamicShare").putExtra("picname", "p6gone.png")) // the post's picture is gone
                .findViewById(R.id.btn_success).performClick();
        // The share of a missing picture must send nothing to the picked user and leave no file on
        // the server.
        assertFalse(String.join("", got(lily, 103, 3000)).contains("p6gone"));
        assertFalse(new File("target/backend-files/KD/ChatMessage/p6gone.png").exists());
        Activity share = picker(new Intent().putExtra("type", "share").putExtra("picname", "p6.png"));
        thread().close(); // the connection drops
        share.findViewById(R.id.btn_success).performClick();
        until(5000, () -> ShadowToast.showedToast("发送失败，请重试~_~"));
        assertTrue(share.findViewById(R.id.btn_success).isClickable() && !share.isFinishing());
    }

    @Test
    public void sendsVoicePictureFileAndVideo() throws Exception {
        // JACK's chat is opened first so LILY's lies above it; both sockets read frames to check
        // where each message goes.
        Socket lily = user(LILY), jack = user(JACK);
        chat(JACK, 0, ""); // a chat left open under Lily's
        ChatActivity chat = chat(LILY, 0, "");
        View rec = chat.findViewById(R.id.recoedBtn); // hold to talk; the microphone fills the file
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The recorder is private inside the activity's audio helper, so the test reaches it by
        // reflection to fill its output file as a microphone would.
        Object mic = field(AudioRecoder.class, "mMediaRecorder").get(field(ChatActivity.class, "mAudioRecoder").get(chat));
        Files.write(Paths.get(shadowOf((MediaRecorder) mic).getOutputPath()), "p3 voice".getBytes());
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        chat.findViewById(R.id.photoBtn).performClick(); // the camera app writes the photo
        // The app later reads this fixed path as the camera's output; RESULT_OK is then delivered
        // for the camera intent it started.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(Utils.AUDIOPATH + "tayo_output_image.jpg"));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        File doc = new File(app.getCacheDir(), "p3.txt"), refused = new File(app.getCacheDir(), "p3no.txt");
        Files.write(doc.toPath(), "p3 file".getBytes());
        Files.write(refused.toPath(), "p3 no".getBytes());
        // A directory already at that storage path keeps the server from writing a file of the
        // same name, so this upload fails.
        Files.createDirectories(Paths.get("target/backend-files/KD/ChatMessage/p3no.txt")); // the server can't store this one
        for (Uri u : new Uri[]{Uri.fromFile(doc), Uri.fromFile(refused), Uri.parse("content://media/external/file/7")}) {
            chat.findViewById(R.id.filesend).performClick(); // the file picker answers a file (the last one without a path)
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
        }
        chat.findViewById(R.id.videoRecorde).performClick(); // the recorder opens from Lily's chat
        for (String v : new String[]{"p3", "p3b"}) { // as VideoActivity leaves them once recorded; p3b's select tapped twice
            File video = new File(Utils.AUDIOPATH, v + ".mp4");
            Files.write(video.toPath(), (v + " video").getBytes());
            // The player screen reads size and rotation through MediaMetadataRetriever; 480 by 480
            // with rotation 0 is registered for each recorded file.
            for (int k : new int[]{METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_ROTATION})
                ShadowMediaMetadataRetriever.addMetadata(video.getPath(), k, k == METADATA_KEY_VIDEO_ROTATION ? "0" : "480");
            View select = open(new Intent(app, PlayVideoActivity.class).putExtra("recordtype", "RecorderPlay")
                    .putExtra("videopath", video.getPath())).findViewById(R.id.selectView);
            select.performClick();
            if (v.equals("p3b")) select.performClick();
        }
        // One 10-second read collects every private frame LILY gets, from all the sends above.
        String sent = String.join("", got(lily, 103, 10000));
        // f.split(">")[1] is the stored name; for example "Audio>" + md5("p3 voice") + ".mp3" must
        // appear as a whole tag and as a non-empty file in the server's ChatMessage folder.
        for (String f : new String[]{"Audio>" + md5("p3 voice") + ".mp3", "File>p3.txt", "Video>" + md5("p3 video") + ".mp4", "Img>" + tag(sent, "Img")})
            assertTrue(f, sent.contains("<" + f + "<") && new File("target/backend-files/KD/ChatMessage/" + f.split(">")[1]).length() > 0);
        assertTrue(tag(sent, "Img").endsWith(".png"));
        // split with limit -1 gives one more piece than there are matches, so length - 1 counts
        // the <File> tags: only p3.txt went out.
        assertEquals(1, sent.split("<File>", -1).length - 1); // nothing sent for the refused file and the one without a path
        assertTrue(ShadowToast.showedToast("文件发送失败"));
        // Two pieces mean exactly one video frame with that name.
        assertEquals(2, sent.split("<Video>" + md5("p3 video"), -1).length);
        assertEquals(2, sent.split("<Video>" + md5("p3b video"), -1).length); // p3b's second tap sends no more
        assertFalse(String.join("", got(jack, 103, 1000)).contains("<Video>")); // nor does the chat under it
    }

    @Test
    public void receivesMediaAndCards() throws Exception {
        Socket lily = user(LILY);
        // The link carries &amp; entities; the card must show the description and price taken from
        // it.
        String good = "http://h/g.html?id=5&amp;descript=p3 helmet&amp;price=￥99.50";
        ChatActivity chat = chat(LILY, 1, good);
        ListView msgs = chat.findViewById(R.id.chat_listview);
        chat.findViewById(R.id.saveInfo).performClick(); // the good card offered on top
        assertTrue(got(lily, 103, 2000).get(0).contains("<Good>" + good + "</Good><OrderPic>p.png</OrderPic>"));
        until(5000, () -> texts(msgs).endsWith("|p3 helmet|￥99.50|"));
        last(msgs).findViewById(R.id.good_right).performClick(); // a card's page from elsewhere opens outside the bridge's screen
        // The page opened from the card's own activity finishes at once, while an ACTION_VIEW
        // intent goes to another app.
        assertTrue(AppRun.next().isFinishing());
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        arrives(lily, msgs, "<Audio>" + upload("mp3") + "</Audio>");
        // AppRun.open makes every media source report 3000 ms, so the voice row shows 3 seconds
        // once the file is downloaded.
        until(5000, () -> texts(last(msgs)).contains("3'")); // fetched by FTP, 3 s long
        last(msgs).findViewById(R.id.audio_left_audio).performClick();
        assertTrue(((MediaPlayer) field(MediaManager.class, "mMediaPlayer").get(null)).isPlaying());
        String txt = upload("txt");
        arrives(lily, msgs, "<File>" + txt + "</File>");
        until(5000, () -> new File(Utils.AUDIOPATH + txt).length() > 0);
        last(msgs).findViewById(R.id.photo_left_photo).performClick();
        Intent view = started();
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the viewer may read it
        String mp4 = upload("mp4"), png = upload("png");
        arrives(lily, msgs, "<Video>" + mp4 + "</Video>").findViewById(R.id.photo_left_photo).performClick();
        assertTrue(started().getStringExtra("path").endsWith("/KD/ChatMessage/" + mp4));
        // The retriever is told to throw for that server address, so the row must still appear
        // when no first frame can be read.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource( // a video the server has lost
                IServerAddress.IMAGEPATH + "/KD/ChatMessage/p3gone.mp4", new HashMap<>()), new IllegalArgumentException("setDataSource failed"));
        arrives(lily, msgs, "<Video>p3gone.mp4</Video>"); // shown without its first frame
        arrives(lily, msgs, "<Img>" + png + "</Img>").findViewById(R.id.photo_left_photo).performClick();
        Intent show = started();
        assertTrue(show.getStringArrayListExtra("photolist").get(show.getIntExtra("position", -1)).endsWith("/KD/ChatMessage/" + png));
        // Fields are separated by #vq: title, picture, subtitle, link; only title and subtitle
        // show as text.
        View card = arrives(lily, msgs, "<Contacts>p3 card#vqhttp://h/a.png#vqp3 sight#vqhttp://h/c.html</Contacts>");
        assertEquals("|p3 card|p3 sight|", texts(card));
        card.findViewById(R.id.contacts_left).performClick();
        assertEquals("http://h/c.html", started().getStringExtra("url"));
        assertTrue(texts(arrives(lily, msgs, "<NormalExpression>105</NormalExpression>")).contains("\uFFFC")); // a sticker this app lacks
        // A directory with a child at each name makes the backend unable to serve it as a file, so
        // every download must fail.
        for (String bad : new String[]{"p3bad.mp3", "p3bad.txt", "p3bad.mp4"}) // listed by the server, but it can't send them
            Files.createDirectories(Paths.get("target/backend-files/KD/ChatMessage/" + bad + "/x"));
        arrives(lily, msgs, "<Audio>p3bad.mp3</Audio>");
        arrives(lily, msgs, "<File>p3bad.txt</File>");
        open(new Intent(app, PlayVideoActivity.class).putExtra("videopath", "p3bad.mp4"));
        runUntil(3000, () -> false);
        for (String bad : new String[]{"p3bad.mp3", "p3bad.txt", "p3bad.mp4"})
            assertFalse(bad, new File(Utils.AUDIOPATH + bad).exists()); // no broken file left to be taken as downloaded
    }

    @Test
    public void recallAndDeleteFromTheLongPressMenu() throws Exception {
        Socket lily = user(LILY);
        // The second chat list opened below must still get new messages even though this one has
        // lost its list fragment.
        RemindChatActivity left = remindChat(); // a chat list page whose list is gone, as when it is left
        left.getSupportFragmentManager().beginTransaction().remove(left.getSupportFragmentManager().getFragments().get(0)).commitNow();
        ListView rows = remindChat().findViewById(R.id.chat_listview);
        send(lily, 103, xml(LILY, ME, "<Txt>p4 oops</Txt>"));
        until(8000, () -> texts(rows).contains("Lily|p4 oops|"));
        // recall() looks up the server's ID of the message and sends it in a 994 frame.
        recall(lily, "p4 oops"); // while Tom is not chatting: the preview says so
        until(5000, () -> texts(rows).contains("Lily|对方撤回了一条聊天记录|"));
        rows.performItemClick(row(rows, "对方撤回了一条聊天记录"), 1, 1);
        ChatActivity chat = (ChatActivity) next();
        ListView msgs = chat.findViewById(R.id.chat_listview);
        send(lily, 103, xml(LILY, ME, "<Txt>p4 again</Txt>"));
        until(8000, () -> rows(msgs).endsWith("|p4 again|"));
        recall(lily, "p4 again"); // while chatting: the row goes
        until(5000, () -> !rows(msgs).contains("p4 again"));
        send(lily, 103, xml(LILY, ME, "<Txt>p4 keep</Txt>"));
        type(chat, "p4 mine");
        // Both the adapter rows and the laid-out rows must end with the two messages, so last()
        // returns the right view.
        until(8000, () -> rows(msgs).endsWith("|p4 keep|p4 mine|") && texts(msgs).endsWith("|p4 keep|p4 mine|"));
        menu(last(msgs).findViewById(R.id.text_right_text), R.id.to_back);
        List<String> back = got(lily, 994, 2000);
        // The app's recall frame names sender, receiver, type Private and a numeric server ID.
        assertTrue(back.get(0).matches("<ReBackMessage><SendCode>10001</SendCode><ReceiveCode>10002</ReceiveCode><MsgType>Private</MsgType><MsgID>\\d+</MsgID></ReBackMessage>"));
        assertFalse(history(LILY).contains("p4 mine"));
        assertFalse(rows(msgs).contains("p4 mine"));
        menu(last(msgs).findViewById(R.id.text_left_text), R.id.to_delete);
        until(5000, () -> !rows(msgs).contains("p4 keep"));
        assertFalse(history(ME).contains("p4 keep"));
    }

    @Test
    public void chatListsUnreadUnfollowedPagesDeleteAndMute() throws Exception {
        Socket jack = user(JACK), helper = user(HELPER);
        RemindChatActivity remind = remindChat();
        ListView rows = remind.findViewById(R.id.chat_listview);
        assertNull(remind.findViewById(R.id.inputEdit)); // the list page holds no chat screen parts
        TextView tab = remind.findViewById(R.id.remind_tab_chat);
        runUntil(3000, () -> false);
        // A tab text longer than two characters carries a count in parentheses; stripping
        // non-digits leaves the number, else the baseline is 0.
        int unread = tab.getText().length() > 2 ? Integer.parseInt(tab.getText().toString().replaceAll("\\D", "")) : 0;
        send(jack, 103, xml(JACK, ME, "<Txt>p5 a</Txt>"));
        send(jack, 103, xml(JACK, ME, "<Txt>p5 b</Txt><NormalExpression>105</NormalExpression>")); // a sticker this app lacks
        send(helper, 103, xml(HELPER, ME, "<Txt>p5 hey</Txt><NormalExpression>105</NormalExpression>"));
        // The header row first shows HELPER's chat under the unfollowed bucket with its counts 1
        // and 2, then JACK's row with his last text.
        until(8000, () -> texts(rows).matches(".*\\|Helper :\\|[^|]*\\|p5 hey\uFFFC\\|1\\|2\\|[^|]*\\|Jack\\|p5 b\uFFFC\\|.*"));
        // Three new messages raise the tab's count by three from the baseline.
        assertEquals("聊天(" + (unread + 3) + ")", tab.getText().toString());
        rows.getChildAt(0).findViewById(R.id.at_rela).performClick(); // @me (comment, like: the same with other pages)
        assertEquals(IServerAddress.SERVER_ADDRESS + "/Friends/aiteme.html?usercode=10001", started().getStringExtra("url"));
        rows.getChildAt(0).findViewById(R.id.unconcerned_rela).performClick(); // the unfollowed bucket
        // next() opens the bucket's list screen that the click started.
        until(3000, () -> texts(next().findViewById(R.id.person_chat_list)).contains("Helper|p5 hey\uFFFC|"));
        remind.findViewById(R.id.remind_tab_message).performClick();
        remind.findViewById(R.id.remind_tab_tell).performClick();
        runUntil(500, () -> false);
        String urls = "";
        // Each fragment holding a web view adds its URL, in the manager's order, followed by a
        // space.
        for (Fragment f : remind.getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().findViewById(R.id.frg_webview) != null)
                urls += ((com.tencent.smtt.sdk.WebView) f.getView().findViewById(R.id.frg_webview)).getUrl() + " ";
        assertEquals(IServerAddress.MESSAGE_DYNAMIC + " " + IServerAddress.TELL_DYNAMIC + " ", urls);
        remind.findViewById(R.id.remind_tab_chat).performClick();
        runUntil(300, () -> false);
        rows.performItemClick(row(rows, "p5 b"), 1, 1); // open the chat: it counts as read
        assertEquals(ChatActivity.class.getName(), started().getComponent().getClassName());
        // Opening JACK's chat marks his two messages read, leaving only HELPER's one above the
        // baseline.
        assertEquals("聊天(" + (unread + 1) + ")", tab.getText().toString());
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0); // the header row: nothing to delete
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, "p5 b"), 1, 1); // delete the conversation
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(3000, () -> !texts(rows).contains("Jack") && !history(ME).contains("p5 b"));
        // The page bridge of the personal center tab mutes HELPER, which the list picks up on its
        // next pull.
        bridge(page(3), "updateTemp", HELPER, "unnotice"); // the page mutes Helper: his chat leaves the bucket
        pull(remind.findViewById(R.id.rotate_header_list_view_frame));
        until(3000, () -> texts(rows).contains("|Helper|p5 hey\uFFFC|"));
    }

    // --- the app's screens ---

    /** The chat lists, as the personal center page opens them (bridge toRemindChat). */
    RemindChatActivity remindChat() throws Exception {
        // page(3) is the personal center tab, whose bridge opens the chat lists.
        bridge(page(3), "toRemindChat", "0");
        return (RemindChatActivity) next();
    }

    /** A chat opened from the personal center page (bridge chatTo), with a chatType and good/order link. */
    ChatActivity chat(String code, int type, String link) throws Exception {
        // Seven arguments: the chat code, three empty fields, the chat type, the good or order
        // link and its picture name.
        bridge(page(3), "chatTo", code, "", "", "", type, link, "p.png");
        return (ChatActivity) next();
    }

    /** The follow picker (AttentionListActivity) in a mode, as its screens open it, with Lily picked. */
    Activity picker(Intent intent) throws Exception {
        // The Intent carries the mode extras; setClass points it at the picker screen.
        Activity pick = open(intent.setClass(app, AttentionListActivity.class));
        ListView follows = pick.findViewById(R.id.attention0);
        until(5000, () -> follows.getAdapter() != null);
        // getView builds each row anew, and clicking it picks the user, as a tap on that row
        // would.
        for (int i = 0; i < follows.getCount(); i++)
            if (texts(follows.getAdapter().getView(i, null, follows)).contains("Lily")) follows.getAdapter().getView(i, null, follows).performClick();
        return pick;
    }

    /** The page fragment of a main tab, once shown. */
    Fragment page(int tab) throws Exception {
        // Shows the tab, then lets the looper run so the fragment is added.
        main.onTabChange(tab);
        runUntil(300, () -> false);
        // The last fragment in the manager's list is taken as the one just shown.
        List<Fragment> l = main.getSupportFragmentManager().getFragments();
        return l.get(l.size() - 1);
    }

    /** Calls the page bridge (JsCallNativeMethod) of a fragment or activity, as the page would. */
    static Object bridge(Object host, String method, Object... args) throws Exception {
        // Searches the host's nested classes whose names start with the bridge prefix for a method
        // of that name and argument count; the first match is used.
        for (Class<?> c : host.getClass().getDeclaredClasses())
            for (Method m : c.getDeclaredMethods())
                if (c.getSimpleName().startsWith("JsCallNativeMetho") && m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // The bridge is an inner class, so its constructor takes the host as the outer
                    // instance.
                    Constructor<?> k = c.getDeclaredConstructors()[0];
                    k.setAccessible(true);
                    m.setAccessible(true);
                    return m.invoke(k.newInstance(host), args);
                }
        throw new NoSuchMethodException(method);
    }

    static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.inputEdit)).setText(text);
        chat.findViewById(R.id.sendbtn).performClick();
    }

    /** Long-presses a message and picks an item of its menu (DelChatMsgPopupWindow). */
    void menu(View message, int item) {
        message.performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** Lily's message arrives in the open chat; answers its row as shown (the last one). */
    View arrives(Socket lily, ListView msgs, String content) throws Exception {
        // n is also the index the new row will have.
        int n = msgs.getAdapter().getCount();
        send(lily, 103, xml(LILY, ME, content));
        // Waiting until the last visible position reaches n makes sure the list has scrolled to
        // the new row, so last() returns it.
        until(8000, () -> msgs.getAdapter().getCount() > n && msgs.getLastVisiblePosition() == n);
        return last(msgs);
    }

    /**
     * Searches only laid-out rows and returns null when none shows the text.
     */
    static View row(ListView l, String text) {
        for (int i = 0; i < l.getChildCount(); i++) if (texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
        return null;
    }

    /** The texts of all rows of a list of text messages. */
    static String rows(ListView l) {
        // Starts with '|' so each row's text is framed on both sides; getView covers rows not laid
        // out on screen.
        String s = "|";
        for (int i = 0; i < l.getCount(); i++) s += texts(l.getAdapter().getView(i, null, l));
        return s;
    }

    /**
     * Fails the test when the condition does not hold in time.
     */
    static void until(long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
        assertTrue(runUntil(millis, done));
    }

    /**
     * The last laid-out row, which is the newest message only when the list is scrolled to the
     * end.
     */
    static View last(ListView l) {
        return l.getChildAt(l.getChildCount() - 1);
    }

    /** A finger pulls the view down; the main looper runs 3 s with a moving clock (the header's scroller reposts itself). */
    static void pull(View v) {
        // Event times are offsets from the current uptime: down at y 100, twelve moves from 150 to
        // 700, up at 700 after 800 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 700; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // The clock advances 1 ms per step and at most one due task runs per step, so each
        // reposted scroller step runs at its own time.
        for (long end = t + 3000; SystemClock.uptimeMillis() < end; ShadowSystemClock.advanceBy(Duration.ofMillis(1)))
            if (!l.getNextScheduledTaskTime().isZero() && l.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) l.runOneTask();
    }

    /** The texts a view tree shows, '|' after each (a list: its laid-out rows). */
    static String texts(View v) {
        // Invisible views and everything under them add nothing; each visible TextView adds its
        // text and '|', in tree order.
        String s = v == null || v.getVisibility() != View.VISIBLE ? "" : v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    // --- the other user: raw socket and HTTP ---

    Socket user(String code) throws IOException {
        // The backend's socket port; the connection is kept so logout can close it.
        Socket s = new Socket("127.0.0.1", 14528);
        sockets.add(s);
        // A 100 ms read timeout keeps got() from blocking while the app needs to run.
        s.setSoTimeout(100);
        // Code 100 with the user code as body logs this socket in as that user.
        send(s, 100, code);
        return s;
    }

    static void send(Socket s, int code, String body) throws IOException {
        // Length counts bytes, not characters, so non-ASCII text gets the right frame size.
        byte[] b = body.getBytes(UTF_8);
        // A frame is a 4-byte big-endian body length, a 4-byte code, then the body; for example
        // send(s, 103, "hi") writes 00 00 00 02, 00 00 00 67, then "hi".
        new DataOutputStream(s.getOutputStream()).write(java.nio.ByteBuffer.allocate(8 + b.length).putInt(b.length).putInt(code).put(b).array());
    }

    /** The bodies of the frames of a code that the socket reads within the time (the app runs meanwhile). */
    static List<String> got(Socket s, int code, long millis) throws Exception {
        // Frames with other codes are read and dropped, so a later call does not see them.
        List<String> l = new ArrayList<>();
        DataInputStream in = new DataInputStream(s.getInputStream());
        runUntil(millis, () -> {
            try {
                // A timeout with no data waiting throws SocketTimeoutException, which is ignored
                // so the app keeps running.
                byte[] b = new byte[in.readInt()];
                int c = in.readInt();
                in.readFully(b);
                if (c == code) l.add(new String(b, UTF_8));
            } catch (SocketTimeoutException e) {
            }
            // Never true, so reading goes on for the whole time given.
            return false;
        });
        return l;
    }

    /** Lily recalls her message (994), by the id the server gave it. */
    void recall(Socket lily, String text) throws Exception {
        // The greedy regex keeps the last "ID" before the first occurrence of the text, the ID of
        // the record holding it; the text must be in the history or substring throws.
        String all = history(LILY), id = all.substring(0, all.indexOf(text)).replaceAll("(?s).*\"ID\":\"(\\d+)\".*", "$1");
        send(lily, 994, "<ReBackMessage><SendCode>10002</SendCode><ReceiveCode>10001</ReceiveCode><MsgType>Private</MsgType><MsgID>" + id + "</MsgID></ReBackMessage>");
    }

    /** Lily uploads a file of a type as her app does (publicUploadFileNew); answers its name. */
    static String upload(String type) throws Exception {
        // The file content is the bytes of "p3 " plus the type, Base64-encoded as the upload
        // method expects.
        http("method", "publicUploadFileNew", "url", "/KD/ChatMessage/", "type", type, "imgdata", Base64.getEncoder().encodeToString(("p3 " + type).getBytes()));
        // The server names the file by the content's uppercase MD5; for example upload("mp3")
        // gives md5("p3 mp3") + ".mp3".
        return md5("p3 " + type) + "." + type;
    }

    static String http(String... kv) throws IOException {
        String q = "";
        // Keys go in as given and values are URL-encoded; the body starts with '&', e.g.
        // "&method=getChatMessage&usercode=10002&maxid=0".
        for (int i = 0; i < kv.length; i += 2) q += "&" + kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8");
        // setDoOutput makes the connection send the body as a POST.
        URLConnection c = new URL("http://127.0.0.1:18080/ashx/makefriends/userinfo.ashx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(q.getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    static String history(String user) throws IOException {
        return http("method", "getChatMessage", "usercode", user, "maxid", "0");
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The date is the local time now, in the same form as the app's frames.
     */
    static String xml(String from, String to, String content) {
        return "<PrivateMsg><FromCode>" + from + "</FromCode><ToCode>" + to + "</ToCode>" + content + "<Date>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</Date></PrivateMsg>";
    }

    static String tag(String xml, String n) {
        // Returns the text between the first opening tag and the first closing tag of that name;
        // "<Txt>" is n.length() + 2 characters long.
        return xml.substring(xml.indexOf("<" + n + ">") + n.length() + 2, xml.indexOf("</" + n + ">"));
    }

    static String md5(String s) throws Exception {
        // BigInteger with sign 1 reads the digest as positive, and %032X zero-pads it to 32
        // uppercase hex digits, the form of the server's file names.
        return String.format("%032X", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    // --- the app's statics (one process per JVM) ---

    static SocketThread thread() throws Exception {
        // The service keeps its socket thread in a static field, so it outlives a test unless
        // stopSocket clears it.
        return (SocketThread) field(SocketService.class, "socketThread").get(null);
    }

    static void stopSocket() throws Exception {
        if (thread() != null) thread().close();
        field(SocketService.class, "socketThread").set(null, null);
        // Reset so the next service start behaves as in a new process.
        SocketService.isFirstConnect = true;
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, including private
        // ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
