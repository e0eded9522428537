package com.bravetor.kiden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.videoplayer.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The device: one back camera with a camcorder profile (Robolectric's camera lists no separate video sizes). */
    @Before
    public void device() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, 2, 2, 1200000, 30, 640, 480, 3, 96000, 1, 44100, 2));
    }

    /** Signs a seed user in and runs the app's start (Welcome) up to MainActivity. */
    static MainActivity start(String code) throws Exception {
        AppRun.signIn(code);
        return (MainActivity) AppRun.next();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The system WebView inside an X5 WebView, and the page bridge registered on it. */
    static android.webkit.WebView web(Object x5) {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView();
    }

    /** Calls a method of the page bridge registered on an X5 WebView, as the page does. */
    static void call(Object x5, String method, Object... args) throws Exception {
        Object js = shadowOf(web(x5)).getJavascriptInterface(IServerAddress.JS_CALL_NATIVE);
        for (java.lang.reflect.Method m : js.getClass().getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(js, args);
                return;
            }
        throw new NoSuchMethodException(method);
    }

    /** The page of the "myself" tab, where the page's bridge calls come from. */
    static Object myselfPage(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_myself).performClick();
        AppRun.runUntil(300, () -> false);
        return field(((Object[]) field(main, "tabs"))[3], "mWebView");
    }

    /** A static field of the backend replacement's running copy (the one that serves HTTP). */
    static Object backend(String name) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("HTTP-Dispatcher")) {
                Field f = t.getContextClassLoader().loadClass("com.bravetor.kiden.stubs.Backend").getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            }
        throw new AssertionError("no backend");
    }

    /** What the device's decoder tells of a clip: a first frame, 640x480 turned 90 degrees, 3 s. */
    static void media(String path) {
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * Holds the round button of a recorder screen for about 2 s (12 ticks; under 10 the clip is dropped). The preview surface comes up first; Robolectric's
     * recorder writes no file, so the clip's bytes are written here at the path it records to.
     */
    static String record(Activity rec) throws Exception {
        return record(rec, false);
    }

    /** The same; with surfaceGoes the preview surface is destroyed (the screen leaves) before the button is let go. */
    static String record(Activity rec, boolean surfaceGoes) throws Exception {
        SurfaceView sv = rec.findViewById(R.id.mSurfaceView);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        View btn = rec.findViewById(R.id.mVideobtn);
        touch(btn, MotionEvent.ACTION_DOWN);
        ShadowMediaRecorder r = shadowOf((MediaRecorder) field(field(rec, "mMediaUtils"), "mMediaRecord"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        String out = r.getOutputPath();
        Files.write(new File(out).toPath(), ("clip " + out).getBytes());
        media(out);
        assertTrue(AppRun.runUntil(6000, () -> (int) field(rec, "mProgress") >= 12));
        if (surfaceGoes)
            for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(sv.getHolder());
        touch(btn, MotionEvent.ACTION_UP);
        AppRun.runUntil(2000, rec::isFinishing);
        return out;
    }

    static boolean playing(Activity a) throws Exception {
        return ((MediaPlayer) field(a, "mMediaPlay")).isPlaying();
    }

    /** Job 1: the chat recorder (VideoActivity, as the chat's video button opens it), its preview, drop, then keep. */
    @Test
    public void recordPreviewDropThenKeep() throws Exception {
        start("10002");
        String dropped = record(AppRun.open(new Intent(app(), VideoActivity.class)));
        PlayVideoActivity preview = (PlayVideoActivity) AppRun.next();
        assertTrue(playing(preview));
        preview.findViewById(R.id.unselectView).performClick();
        assertFalse(new File(dropped).exists());
        String kept = record(AppRun.next());
        preview = (PlayVideoActivity) AppRun.next();
        String[] got = new String[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got[0] = i.getStringExtra("videoName"); }
        }, new IntentFilter("com.bravetor.action.video.finish"));
        preview.findViewById(R.id.selectView).performClick();
        AppRun.runUntil(1000, () -> got[0] != null);
        String name = new File(kept).getName();
        assertEquals(name, got[0]);
        assertTrue(new File(Utils.AUDIOPATH + name).exists());
        assertTrue(new File(Utils.AUDIOPATH + name.replace(".mp4", ".png")).length() > 0);
        assertTrue(preview.isFinishing());
    }

    /** The recorder's surface goes (the screen leaves) mid-recording: the clip is kept and previewed. */
    @Test
    public void aRecordingOutlivesItsSurface() throws Exception {
        start("10002");
        String clip = record(AppRun.open(new Intent(app(), VideoActivity.class)), true);
        PlayVideoActivity preview = (PlayVideoActivity) AppRun.next();
        assertEquals(clip, preview.getIntent().getStringExtra("videopath"));
        assertTrue(playing(preview));
    }

    /** The player leaves while its clip still downloads: the late download does not touch the closed screen. */
    @Test
    public void aDownloadEndingAfterThePlayerClosed() throws Exception {
        start("10002");
        Files.write(new File((File) backend("ROOT"), "KD/ChatMessage/late5.mp4").toPath(), "late clip".getBytes());
        java.util.List<Runnable> download = new java.util.ArrayList<>(); // held until the player has closed
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class,
                new Intent(app(), PlayVideoActivity.class).putExtra("videopath", "late5.mp4")).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // a device's player refuses calls once released
        shadowOf((MediaPlayer) field(player.get(), "mMediaPlay")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.get().finish();
        player.pause().stop().destroy();
        for (Runnable task : download) new Thread(task).start();
        File got = new File(Utils.AUDIOPATH + "late5.mp4");
        assertTrue(AppRun.runUntil(10000, () -> got.length() == 9));
        AppRun.runUntil(500, () -> false);
    }

    /** The recorder asks for the camera and microphone when the microphone is missing, and closes when one is denied. */
    @Test
    public void theRecorderAsksForWhatItLacks() throws Exception {
        start("10001");
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity rec = AppRun.open(new Intent(app(), com.bravetor.kiden.video.VideoMainActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(rec).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.RECORD_AUDIO));
        int[] answers = new int[asked.requestedPermissions.length];
        answers[answers.length - 1] = android.content.pm.PackageManager.PERMISSION_DENIED;
        rec.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertTrue(rec.isFinishing());
    }

    /**
     * A clip given by its name in the video folder posts as a full path does; where the shared storage can't be written
     * (newer systems), the compression fails and the clip goes up as it is.
     */
    @Test
    public void aClipNamedInTheVideoFolderPostsUncompressed() throws Exception {
        start("10001");
        File clip = new File(Utils.VIDEOPATH, "named6.mp4");
        Files.write(clip.toPath(), "clip named6".getBytes());
        media(clip.getPath());
        // the compressor's folder at the top of the shared storage can't be made (a file stands in for the system's refusal)
        Files.write(new File(Environment.getExternalStorageDirectory(), "示例视频压缩缓存").toPath(), new byte[0]);
        Activity post = AppRun.open(new Intent(app(), com.bravetor.kiden.video.PlayVideoActivity.class)
                .putExtra("videopath", "named6.mp4"));
        ((EditText) post.findViewById(R.id.video_title)).setText("video title 6");
        post.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(20000, post::isFinishing));
        Object stored = null;
        for (Object p : ((java.util.Map<?, ?>) backend("posts")).values())
            if ("video title 6".equals(field(p, "title"))) stored = p;
        String[] v = ((String) field(stored, "video")).split(";");
        assertArrayEquals("clip named6".getBytes(), Files.readAllBytes(new File((File) backend("ROOT"), "KD/CardVideo/" + v[1]).toPath()));
    }

    /** Job 2: the page's toVideo (EnglishWebViewActivity) -> VideoMainActivity -> post with title and text. */
    @Test
    public void recordAndPostAVideo() throws Exception {
        start("10001");
        Activity page = AppRun.open(new Intent(app(), EnglishWebViewActivity.class)
                .putExtra("url", IServerAddress.SERVER_ADDRESS + "/english.html"));
        call(field(page, "mWebView"), "toVideo");
        String clip = record(AppRun.next());
        Activity post = AppRun.next();
        assertTrue(post instanceof com.bravetor.kiden.video.PlayVideoActivity);
        ((EditText) post.findViewById(R.id.video_title)).setText("video title 2");
        ((EditText) post.findViewById(R.id.video_content)).setText("video text 2");
        post.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(20000, post::isFinishing));
        Object stored = null;
        for (Object p : ((java.util.Map<?, ?>) backend("posts")).values())
            if ("video title 2".equals(field(p, "title"))) stored = p;
        assertEquals("10001", field(stored, "user"));
        assertEquals("video text 2", field(stored, "content"));
        String[] v = ((String) field(stored, "video")).split(";");
        File root = (File) backend("ROOT");
        assertTrue(v[0], new File(root, "KD/Friend/" + v[0]).isFile() && v[0].endsWith(".png"));
        assertArrayEquals(Files.readAllBytes(new File(root, "KD/CardVideo/" + v[1]).toPath()), ("clip " + clip).getBytes());
        assertEquals("3000", v[2]);
        assertFalse(new File(clip).exists());
    }

    /** Job 3: the page's toUploadVideo -> ShowFiveVideoActivity: record one, pick one, play one, upload, page told. */
    @Test
    public void fiveVideosUploadAndThePageGetsTheirNames() throws Exception {
        Object web = myselfPage(start("10003"));
        call(web, "toUploadVideo");
        ShowFiveVideoActivity five = (ShowFiveVideoActivity) AppRun.next();
        five.findViewById(R.id.videotape).performClick();
        ShadowActivity.IntentForResult req = shadowOf(five).getNextStartedActivityForResult();
        Activity rec = AppRun.open(req.intent);
        String recorded = record(rec);
        shadowOf(five).receiveResult(req.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
        five.findViewById(R.id.add_video).performClick();
        req = shadowOf(five).getNextStartedActivityForResult();
        assertEquals("video/*", req.intent.getType());
        File picked = new File(app().getExternalFilesDir(null), "picked.mp4");
        Files.write(picked.toPath(), "picked clip".getBytes());
        media(picked.getPath());
        shadowOf(five).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GridView grid = five.findViewById(R.id.show_video);
        AppRun.runUntil(300, () -> false);
        assertEquals(3, grid.getAdapter().getCount());
        int[] changes = {0}; // once laid out, the grid stays as it is
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { changes[0]++; }
        });
        AppRun.runUntil(300, () -> false);
        assertEquals(0, changes[0]);
        grid.getChildAt(1).findViewById(R.id.add_image).performClick();
        AppRun.runUntil(300, () -> false);
        Activity play = AppRun.next();
        assertTrue(play instanceof PlayFiveVideoActivity);
        assertEquals(picked.getPath(), play.getIntent().getStringExtra("videopath"));
        assertTrue(playing(play));
        play.findViewById(R.id.selectView).performClick();
        five.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(15000, five::isFinishing));
        AppRun.runUntil(300, () -> false);
        String js = shadowOf(web(web)).getLastLoadedUrl();
        assertTrue(js, js.matches("javascript:setVideoPath\\('\\w+\\.mp4;\\w+\\.mp4'\\)"));
        String[] names = js.substring(25, js.length() - 2).split(";");
        File dir = new File((File) backend("ROOT"), "KD/QualityFeed");
        assertArrayEquals(("clip " + recorded).getBytes(), Files.readAllBytes(new File(dir, names[0]).toPath()));
        assertArrayEquals("picked clip".getBytes(), Files.readAllBytes(new File(dir, names[1]).toPath()));
    }

    /** Videos picked through the system's document pickers: a download named by its path, a media item the store has no row for, one the media provider gives nothing for. */
    @Test
    public void fiveVideosPickedThroughTheDocumentPickers() throws Exception {
        start("10003");
        ShowFiveVideoActivity five = AppRun.open(new Intent(app(), ShowFiveVideoActivity.class));
        for (String a : new String[]{"com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ComponentName c = new ComponentName(a, a + ".Provider");
            ProviderInfo p = shadowOf(app().getPackageManager()).addProviderIfNotPresent(c);
            p.authority = a;
            shadowOf(app().getPackageManager()).addOrUpdateProvider(p);
            shadowOf(app().getPackageManager()).addIntentFilterForProvider(c, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        File picked = new File(app().getExternalFilesDir(null), "download7.mp4");
        Files.write(picked.toPath(), "download clip".getBytes());
        media(picked.getPath());
        five.findViewById(R.id.add_video).performClick();
        Intent req = shadowOf(five).getNextStartedActivityForResult().intent;
        shadowOf(five).receiveResult(req, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + picked.getPath())));
        shadowOf(five).receiveResult(req, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:42")));
        shadowOf(five).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/43")));
        assertEquals(java.util.Arrays.asList(picked.getPath()), field(five, "mVideoPathList"));
        assertEquals("无法读取所选视频", ShadowToast.getTextOfLatestToast());
    }

    /** Job 4: the page's toShowVideo(url of a stored video) -> VideoPlayerActivity, play/pause and the time. */
    @Test
    public void playAStoredVideoOnline() throws Exception {
        Object web = myselfPage(start("10004"));
        Files.write(new File((File) backend("ROOT"), "KD/CardVideo/stored4.mp4").toPath(), "stored clip".getBytes());
        String url = IServerAddress.IMAGEPATH + "/KD/CardVideo/stored4.mp4";
        call(web, "toShowVideo", url);
        VideoPlayerActivity player = (VideoPlayerActivity) AppRun.next();
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView sv = shadowOf(video);
        assertEquals(url, sv.getVideoURIString());
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("stored clip", new String(in.readAllBytes()));
        }
        sv.setDuration(125000);
        sv.getOnPreparedListener().onPrepared(null);
        AppRun.runUntil(300, () -> false);
        assertEquals("0:00/2:05", ((TextView) player.findViewById(R.id.video_time)).getText().toString());
        assertTrue(video.isPlaying());
        TextView button = player.findViewById(R.id.video_play);
        button.performClick();
        assertFalse(video.isPlaying());
        assertEquals("播放", button.getText().toString());
        button.performClick();
        assertTrue(video.isPlaying());
    }
}
