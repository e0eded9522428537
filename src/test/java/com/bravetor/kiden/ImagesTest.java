/*
 * Checks the app's picture flows under Robolectric: the pages' swipe viewer and picture save, the
 * chat photo viewer and its long-press save menu, uploads picked from the gallery or the camera
 * tile that come back to the page as a loadpic call, pickers left without a picture, an upload
 * kept across rotation, and the sticker editor. Pages are reached through MainActivity, and the
 * methods of their JS bridge object, registered as "tykd201701", are called reflectively as the
 * page script would call them. The gallery and the camera are simulated by a content provider
 * registered under "media" and by a JPEG written where the upload activity expects the camera's
 * output. assertStored then downloads the stored file and checks its width against the 400-pixel
 * JPEG written by jpeg.
 */
package com.bravetor.kiden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetor.imageselect.imageselector.PictureUploadActivity;
import com.bravetor.kiden.dynamic.ShowChatPictureActivity;
import com.bravetor.kiden.order.ShopCartActivity;
import com.bravetor.kiden.utils.IServerAddress;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issue 10: the picture viewers and the pages' picture upload, against the backend replacement. LEGACY graphics:
 * under NATIVE, BitmapFactory.decodeFile fails on Java 17 unless surefire opens java.base/java.io.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImagesTest {
    /**
     * Picture URLs are built from this path plus an account number and ".png".
     */
    static final String HEAD = IServerAddress.HEAD_IMG_PATH;

    @Before
    public void setUp() throws Exception {
        AppRun.clearFileProviderRoots();
    }

    @Test
    public void pagePicturesOpenInTheSwipeViewerAndSavePicSavesOne() throws Exception {
        WebView page = myPage();
        // gotoImage takes a comma-separated URL list and a start index as a string; index "1"
        // opens the second picture, and the counter is 1-based, so it reads "2/2".
        call(bridge(page), "gotoImage", HEAD + "10001.png," + HEAD + "10002.png", "1");
        Activity viewer = AppRun.next();
        TextView count = viewer.findViewById(R.id.vp_count);
        ViewPager pager = viewer.findViewById(R.id.vp_image);
        assertEquals("2/2", count.getText().toString());
        // Waits until the image on screen has a drawable, meaning the download has finished; it is
        // checked again after moving to page 0.
        assertTrue(AppRun.runUntil(10000, () -> shown(pager)));
        pager.setCurrentItem(0);
        assertEquals("1/2", count.getText().toString());
        assertTrue(AppRun.runUntil(10000, () -> shown(pager)));

        call(bridge(page), "savePic", HEAD + "10003.png");
        // savePic stores the picture under "zontes/" with the URL's file name, and the decoded
        // file must have the served width of 64.
        File saved = new File(Environment.getExternalStorageDirectory(), "zontes/10003.png");
        assertTrue(AppRun.runUntil(10000, saved::exists));
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void chatPhotoShowsAndItsLongPressMenuSavesIt() throws Exception {
        // the extras MyChatListAdapter sends when a chat photo is tapped
        Activity photos = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class)
                .putStringArrayListExtra("photolist", new ArrayList<>(Arrays.asList(HEAD + "10001.png", HEAD + "10004.png")))
                .putExtra("position", 1));
        ViewPager pager = photos.findViewById(R.id.show_phtot_viewpager);
        // The "position" extra picks the start page, so item 1 holds the second photo.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppRun.runUntil(10000, () -> shown(pager)));
        View photo = page(pager);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent, and the 2 s idle lets the long-press timeout fire, which
        // opens the popup menu.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu's send button saves the photo shown into "savedpics/" with its own file name.
        menu.findViewById(R.id.send).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "savedpics/10004.png");
        assertTrue(saved.exists());
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    public void pagePicturePickedFromTheGalleryIsStoredAndItsNameReachesThePage() throws Exception {
        WebView page = myPage();
        gallery(Color.RED);
        call(bridge(page), "chooseImage", "/KD/Friend/");
        Activity picker = AppRun.next();
        GridView grid = picker.findViewById(R.id.photo_picker_grid);
        // Item 1 is the single gallery photo; choosing it closes the picker and opens the upload
        // screen, whose button1 sends the picture.
        grid.performItemClick(grid.getChildAt(1), 1, 1); // 0 is the camera tile
        assertTrue(picker.isFinishing());
        Activity upload = AppRun.next();
        upload.findViewById(R.id.button1).performClick();
        // chooseImage was given "/KD/Friend/", and the stored file is then fetched from
        // "KD/Friend/" below IMAGEPATH.
        assertStored(page, "KD/Friend/");
    }

    @Test
    public void shopPictureTakenWithTheCameraTileIsStoredAndItsNameReachesTheCart() throws Exception {
        MainActivity main = main();
        // The main page's bridge opens the shop cart, and the cart page's own bridge sets up an
        // ordinary upload and opens the image selector.
        Object mainBridge = shadowOf((android.webkit.WebView) ((WebView) main.findViewById(R.id.webView1)).getView())
                .getJavascriptInterface("tykd201701");
        call(mainBridge, "openshopcart");
        AppRun.runUntil(300, () -> false);
        ShopCartActivity cart = (ShopCartActivity) AppRun.next();
        WebView page = cart.findViewById(R.id.webView1);
        call(bridge(page), "setordinaryname");
        call(bridge(page), "pictips");
        Activity picker = AppRun.next();
        GridView grid = picker.findViewById(R.id.image_selector_grid);
        ImageView tile = grid.getChildAt(0).findViewById(R.id.id_item_image); // the camera tile
        // The first grid tile must show the camera drawable; tapping it opens the upload screen,
        // which starts the camera.
        assertEquals(R.drawable.picture_camera, shadowOf(tile.getDrawable()).getCreatedFromResId());
        tile.performClick();
        Activity upload = AppRun.next();
        camera(upload, Color.BLUE);
        // The camera's photo must appear on the upload screen before button1 stores it under
        // "Ordinary/".
        assertNotNull(((ImageView) upload.findViewById(R.id.picture)).getDrawable());
        upload.findViewById(R.id.button1).performClick();
        assertStored(page, "Ordinary/");
    }

    @Test
    public void leavingThePickersWithoutAPictureLeavesThePageUnchanged() throws Exception {
        WebView page = myPage();
        String before = page.getUrl();
        call(bridge(page), "pictips", "/KD/Friend/");
        Activity picker = AppRun.next();
        // Backing out of the pictips picker must start nothing further.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertNull(AppRun.next());

        call(bridge(page), "chooseImage232", "/KD/Friend/");
        picker = AppRun.next();
        GridView grid = picker.findViewById(R.id.photo_picker_grid);
        // Cancelling the camera must close the upload screen, and the page's URL must stay
        // unchanged, meaning no loadpic call arrived.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the camera tile, then the camera is cancelled
        Activity upload = AppRun.next();
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(upload.isFinishing());
        AppRun.runUntil(500, () -> false);
        assertEquals(before, page.getUrl());
    }

    @Test
    public void aPhotoTakenThenTheScreenTurnedIsStillUploaded() throws Exception {
        WebView page = myPage();
        call(bridge(page), "chooseImage232", "/KD/Friend/");
        Activity picker = AppRun.next();
        GridView grid = picker.findViewById(R.id.photo_picker_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the camera tile
        // The upload screen is built from its started intent through an ActivityController,
        // because that lets the test recreate it.
        ActivityController<PictureUploadActivity> upload = Robolectric.buildActivity(PictureUploadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        camera(upload.get(), Color.GREEN);
        upload.recreate(); // the device turned
        // Drains every started-for-result intent of the recreated activity; the capture from
        // camera() has already been consumed, so any IMAGE_CAPTURE intent here would mean the
        // camera started again.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(upload.get()).getNextStartedActivityForResult()) != null; )
            assertNotEquals("android.media.action.IMAGE_CAPTURE", r.intent.getAction()); // the camera opens once
        upload.get().findViewById(R.id.button1).performClick();
        assertStored(page, "KD/Friend/");
    }

    /** The sticker editor (ShowChatPictureActivity, a post's picture preview): its photo takes a long press; a sticker tapped, not dragged, stays. */
    @Test
    public void stickerEditorPhotoTakesAPressAndATappedStickerStays() throws Exception {
        // A red 400×300 JPEG in the app's external files directory becomes the editor's only
        // picture.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "edit.jpg");
        jpeg(f, Color.RED);
        Activity edit = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShowChatPictureActivity.class)
                .putStringArrayListExtra("mSelectPictureUrl", new ArrayList<>(Arrays.asList(f.getPath())))
                .putExtra("mCurrentIndex", 0).putExtra("showDeleteBtn", "YES"));
        ViewPager pager = edit.findViewById(R.id.vp_photos);
        assertTrue(AppRun.runUntil(10000, () -> shown(pager)));
        long t = SystemClock.uptimeMillis();
        // A down event with a 2 s idle gives the photo a long press, after which the activity's
        // popupwidow field must be set.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Field popup = ShowChatPictureActivity.class.getDeclaredField("popupwidow");
        popup.setAccessible(true);
        assertNotNull(popup.get(edit));

        RecyclerView stickers = edit.findViewById(R.id.id_recyclerview_horizontal);
        // Tapping the first sticker adds a view as the last child of express_rela.
        stickers.getChildAt(0).findViewById(R.id.edit_water_mark1).performClick();
        AppRun.runUntil(300, () -> false);
        ViewGroup express = edit.findViewById(R.id.express_rela);
        View sticker = express.getChildAt(express.getChildCount() - 1);
        int left = sticker.getLeft(), top = sticker.getTop();
        t = SystemClock.uptimeMillis();
        // Down and up at the same point with no move make a tap; left > 0 shows the sticker has
        // been laid out, and it must then keep its position.
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.runUntil(300, () -> false);
        assertTrue(left > 0);
        assertEquals(left, sticker.getLeft());
        assertEquals(top, sticker.getTop());
    }

    // ---- helpers

    static MainActivity main() throws Exception {
        AppRun.launch();
        // Waits up to 8 s for the launch to start the next activity, taken to be MainActivity.
        AppRun.runUntil(8000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (MainActivity) AppRun.next();
    }

    /** The "myself" tab's page (a WebViewFragment), as the user reaches it from the app's start. */
    static WebView myPage() throws Exception {
        MainActivity main = main();
        // Switches to tab 3, then reads that fragment from the private tabs array to reach its web
        // view.
        main.toNewtab(3);
        AppRun.runUntil(300, () -> false);
        Field tabs = MainActivity.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        return ((android.support.v4.app.Fragment) ((Object[]) tabs.get(main))[3]).getView().findViewById(R.id.frg_webview);
    }

    /** The object registered on a page as its JS bridge. */
    static Object bridge(WebView page) {
        // getView() returns the android.webkit.WebView behind the page, and its shadow keeps the
        // objects added as JavaScript interfaces.
        return shadowOf((android.webkit.WebView) page.getView()).getJavascriptInterface("tykd201701");
    }

    /** Calls a bridge method as the page's script does. */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists public methods, including inherited ones. The first method with this
        // name and argument count is called, and NoSuchMethodException is thrown if none matches.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The page on screen. */
    static View page(ViewPager pager) {
        for (int k = 0; k < pager.getChildCount(); k++) {
            View v = pager.getChildAt(k);
            // The page whose left edge equals the scroll offset is the one fully on screen; when
            // the pager stops between pages, no page matches and null is returned.
            if (v.getLeft() == pager.getScrollX()) return v;
        }
        return null;
    }

    /** The page on screen shows its picture. */
    static boolean shown(ViewPager pager) {
        View v = page(pager);
        // A page is either an ImageView itself or contains one with the id photo.
        ImageView image = v == null ? null : v instanceof ImageView ? (ImageView) v : v.findViewById(R.id.photo);
        return image != null && image.getDrawable() != null;
    }

    static void jpeg(File f, int color) throws Exception {
        // The 400-pixel width is what assertStored later expects from the stored file.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A photo as the device's only image in its media store (which the pickers query). */
    static void gallery(int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery.jpg");
        jpeg(f, color);
        // Every query on the "media" authority returns one row holding just the file path, which
        // fits a query that projects a single column.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                c.addRow(new Object[]{f.getPath()});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Plays the camera that PictureUploadActivity started: a photo at the file it gave, then RESULT_OK. */
    static void camera(Activity upload, int color) throws Exception {
        // The next result request must be the capture; the photo is written as tempTayo.jpg in
        // external storage, and RESULT_OK comes back with no data intent.
        Intent capture = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        jpeg(new File(Environment.getExternalStorageDirectory(), "tempTayo.jpg"), color);
        shadowOf(upload).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The page gets loadpic with the stored name, and the replacement serves that picture from dir. */
    static void assertStored(WebView page, String dir) throws Exception {
        // Matches a URL such as javascript:loadpic('abc123.png;') with the semicolon optional, and
        // group 1 takes the name, here abc123.png.
        Pattern loadpic = Pattern.compile("javascript:loadpic\\('(\\w+\\.png);?'\\)");
        assertTrue(AppRun.runUntil(15000, () -> loadpic.matcher(String.valueOf(page.getUrl())).matches()));
        Matcher m = loadpic.matcher(page.getUrl());
        // matches() must run before group(1), or group would throw.
        m.matches();
        try (InputStream in = new URL(IServerAddress.IMAGEPATH + dir + m.group(1)).openStream()) {
            // Downloading the name from dir and finding a width of 400 shows the server holds the
            // very picture that was uploaded, at full size.
            assertEquals(400, BitmapFactory.decodeStream(in).getWidth());
        }
    }
}
