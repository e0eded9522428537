/*
 * Robolectric tests of sticker packs against the backend replacement: listing, downloading and
 * removing packs in the store, making a pack from picked photos, and inserting a sticker into the
 * comment editor. Each test signs a seed user in through start, then works the screens by clicking
 * views and waits on the looper with AppRun.runUntil. State is checked on three sides: the labels
 * of the store's rows, files under Utils.EXPRESSION on the device and under target/backend-files
 * on the server, and answers from posting straight to the dongtai.ashx path. Button labels are
 * compared as the app writes them.
 */
package com.bravetor.kiden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetor.kiden.chat.ExpressionStoreActivity;
import com.bravetor.kiden.dynamic.CommentDetailActivity;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.photopicker.PhotoPickerActivity;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stickers: the store (list, download, remove), making a pack, using stickers in the comment editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickersTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Signs a seed user in and runs the app's start (Welcome) until it has opened MainActivity. As on a device, the app's
     * external files lie under the external storage that FileProvider's external-path names (Robolectric keeps them apart,
     * and FileProvider keeps the roots of an earlier test).
     */
    static void start(String code) throws Exception {
        // getExternalFilesDir(null) ends in Android/data/<package>/files, so three getParent()
        // steps reach the folder that holds "Android". That folder becomes the external storage
        // root, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(app().getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        AppRun.signIn(code);
        // Removes the start that the sign-in queued, so later started-activity lookups in the test
        // don't return it.
        shadowOf(app()).getNextStartedActivity();
    }

    /** The comment editor (as WebViewActivity opens it full screen). */
    static CommentDetailActivity editor() throws Exception {
        // "TextVal" is empty, so the editor opens with no text.
        return AppRun.open(new Intent(app(), CommentDetailActivity.class).putExtra("picture", "评论回复").putExtra("TextVal", ""));
    }

    /** The store, reached from the comment editor's sticker panel. */
    static ExpressionStoreActivity store() throws Exception {
        editor().findViewById(R.id.add_emoji).performClick();
        return (ExpressionStoreActivity) AppRun.next();
    }

    /** The button of the store row showing a pack, or null. */
    static Button button(ListView list, String name) {
        // Only rows laid out now are children of the ListView, so a pack scrolled out of view
        // gives null. Rows are matched by the exact text of express_name.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.express_name)).getText().toString()))
                return list.getChildAt(i).findViewById(R.id.download_btn);
        return null;
    }

    static boolean label(ListView list, String name, String text) {
        // This is false when no row shows the pack, or when its button shows another label.
        return button(list, name) != null && text.equals(button(list, name).getText().toString());
    }

    /** The server's answer to a dongtai.ashx operation. */
    static String server(String... kv) {
        List<BasicNameValuePair> p = new ArrayList<>();
        // kv alternates keys and values: server("method", "myExpressions", "usercode", "10003")
        // posts two pairs. An odd count would index past the end.
        for (int i = 0; i < kv.length; i += 2) p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, p);
    }

    @Test
    public void storeDownloadsAPackAndRemovesIt() throws Exception {
        start("10003");
        ExpressionStoreActivity store = store();
        ListView list = store.findViewById(R.id.express_list);
        assertTrue(AppRun.runUntil(5000, () -> label(list, "Cats", "下载") && label(list, "Dogs", "下载")));
        // The row is the button's grandparent; its fourth preview image is checked next.
        View row = (View) button(list, "Dogs").getParent().getParent();
        // This waits until Glide has put a loaded bitmap into the preview.
        assertTrue(AppRun.runUntil(5000, () -> ((ImageView) row.findViewById(R.id.express4)).getDrawable() instanceof GlideBitmapDrawable));
        button(list, "Cats").performClick();
        assertTrue(AppRun.runUntil(8000, () -> label(list, "Cats", "已下载")));
        // File.list() has no set order, so the names are sorted before comparing. The four files
        // are the pack's pictures, named a001 to a004.
        assertEquals(Arrays.asList("a001.jpg", "a002.jpg", "a003.jpg", "a004.jpg"),
                Arrays.asList(new File(Utils.EXPRESSION, "Cats").list()).stream().sorted().toList());
        assertTrue(server("method", "myExpressions", "usercode", "10003").contains("\"Cats\""));

        // the store opened again: the server marks Cats as downloaded
        store = AppRun.open(new Intent(app(), ExpressionStoreActivity.class));
        ListView mine = store.findViewById(R.id.express_list);
        assertTrue(AppRun.runUntil(5000, () -> label(mine, "Cats", "已下载")));
        // pubback_setting toggles the row buttons between their normal labels and the remove
        // label; a second click switches them back.
        store.findViewById(R.id.pubback_setting).performClick();
        assertTrue(AppRun.runUntil(2000, () -> label(mine, "Cats", "移除")));
        button(mine, "Cats").performClick();
        assertTrue(AppRun.runUntil(5000, () -> label(mine, "Cats", "下载")));
        // After removal, the user's list on the server is the empty JSON array.
        assertEquals("[]", server("method", "myExpressions", "usercode", "10003"));
        store.findViewById(R.id.pubback_setting).performClick();
        assertTrue(AppRun.runUntil(2000, () -> label(mine, "Cats", "下载")));
    }

    @Test
    public void makesAPackThatOthersFindInTheStore() throws Exception {
        start("10001");
        store().findViewById(R.id.add_expression).performClick();
        EditExpression edit = (EditExpression) AppRun.next();
        EditText name = edit.findViewById(R.id.dynamic_title);
        name.setText("cats");
        edit.findViewById(R.id.send_btn).performClick();
        // "cats" differs from the stored Cats only in case, and sending is still refused with the
        // same-name toast.
        assertTrue(AppRun.runUntil(5000, () -> "表情包名称相同，请修改！！".equals(ShadowToast.getTextOfLatestToast())));

        GridView grid = edit.findViewById(R.id.select_image);
        grid.getChildAt(0).findViewById(R.id.add_image).performClick();
        // The add cell starts PhotoPickerActivity for a result; its intent is reused below to hand
        // back picks.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), i + ".jpg");
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            // The colours step by 0x10000 (0xFF0000FF, 0xFF0100FF, 0xFF0200FF), so the three JPEGs
            // differ and a byte comparison can tell which one was stored where.
            b.eraseColor(0xFF0000FF + i * 0x10000);
            try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
            photos.add(f.getPath());
        }
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", photos));
        // An empty pick replaces the earlier one, which leaves the grid with only its add cell.
        // The third result picks all three photos again.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>()));
        assertEquals(1, grid.getAdapter().getCount()); // all unchecked again: only the add cell
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", photos));
        name.setText("小鸟 "); // a space typed after the name
        edit.findViewById(R.id.send_btn).performClick();
        assertTrue(AppRun.runUntil(10000, edit::isFinishing));
        // The test checks the upload only after no thread's stack mentions EditExpression, so no
        // upload is still writing.
        assertTrue(AppRun.runUntil(2000, () -> Thread.getAllStackTraces().keySet().stream() // its worker threads have ended
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(EditExpression.class.getName()))));
        // The folder has no trailing space, so the typed name "小鸟 " is stored trimmed. Photo index
        // 2 becomes a003.jpg.
        File dir = new File("target/backend-files/KD/Expression/小鸟");
        assertArrayEquals(Files.readAllBytes(new File(photos.get(2)).toPath()), Files.readAllBytes(new File(dir, "a003.jpg").toPath()));
        assertTrue(server("method", "myExpressions", "usercode", "10001").contains("\"小鸟\""));
        String packs = server("method", "Expressions", "usercode", "10001", "ExpressionsId", "0");
        // Every folder under the backend's Expression directory must appear in the pack list, so
        // the upload made no folder that is not a pack.
        for (String d : dir.getParentFile().list()) assertTrue(d, packs.contains("\"" + d + "\"")); // the folder FTP made is the pack's

        // A second user finds the new pack in the store and downloads its 3 pictures to the
        // device.
        start("10004");
        ListView list = ((ExpressionStoreActivity) AppRun.open(new Intent(app(), ExpressionStoreActivity.class))).findViewById(R.id.express_list);
        assertTrue(AppRun.runUntil(5000, () -> label(list, "小鸟", "下载")));
        button(list, "小鸟").performClick();
        assertTrue(AppRun.runUntil(8000, () -> label(list, "小鸟", "已下载")));
        assertEquals(3, new File(Utils.EXPRESSION, "小鸟").list().length);
    }

    @Test
    public void commentEditorFetchesMyPacksAndPutsAStickerInTheComment() throws Exception {
        start("10002"); // owns Dogs (6 pictures), not on this device yet
        // (?s) lets .* cross line breaks, and $1 keeps only the digits of the ID just before
        // "Name":"Cats". The whole answer becomes that ID.
        String cats = server("method", "Expressions", "usercode", "10002", "ExpressionsId", "0").replaceAll("(?s).*\"ID\":\"(\\d+)\",\"Name\":\"Cats\".*", "$1");
        // The download is registered on the server only; no Cats files are written to the device
        // here.
        server("method", "downloadExpressions", "usercode", "10002", "Expressions", cats); // and Cats (4), listed first
        CommentDetailActivity editor = editor();
        ViewGroup tabs = editor.findViewById(R.id.the_parent_of_emoji);
        // The editor builds a row of four tab views once it has fetched the user's packs,
        // downloading Dogs' 6 pictures on the way.
        assertTrue(AppRun.runUntil(8000, () -> tabs.getChildCount() == 4));
        assertEquals(6, new File(Utils.EXPRESSION, "Dogs").list().length);
        editor.findViewById(R.id.express_select_comment).performClick();
        // Dogs' tab sits at index 2 of the tab row.
        tabs.getChildAt(2).performClick(); // Dogs' tab opens the page that begins with its first sticker
        // viewList is private, so the pager's page views are read through reflection.
        Field f = CommentDetailActivity.class.getDeclaredField("viewList");
        f.setAccessible(true);
        int shown = ((ViewPager) editor.findViewById(R.id.emojiPager)).getCurrentItem();
        GridView page = ((View) ((List<?>) f.get(editor)).get(shown)).findViewById(R.id.emojiGridView);
        // The page shows 8 cells: Dogs' 6 stickers, then empty cells.
        assertTrue(AppRun.runUntil(2000, () -> page.getChildCount() == 8)); // Dogs' 6, then the page's empty cells
        page.getChildAt(0).findViewById(R.id.iv_expre_item).performClick();
        String src = IServerAddress.IMAGEPATH + "GX/Expression/Dogs/a001.jpg";
        // The sticker goes into the text as an img tag pointing at its server copy under
        // IMAGEPATH, and the server serves the same bytes as the device file.
        assertEquals("<img src='" + src + "'/>", ((EditText) editor.findViewById(R.id.editnews)).getText().toString());
        assertArrayEquals(Files.readAllBytes(new File(Utils.EXPRESSION, "Dogs/a001.jpg").toPath()), new URL(src).openStream().readAllBytes());

        // The full editor, opened with the comment's text (as WebViewActivity does), shows the sticker from the device.
        EditText full = AppRun.<CommentDetailActivity>open(new Intent(app(), CommentDetailActivity.class)
                .putExtra("TextVal", "<img src='" + src + "'/>")).findViewById(R.id.editnews);
        assertTrue(AppRun.runUntil(3000, () -> full.getText().toString().equals("<img src='" + src + "'/>")));
        // The tag's text is kept, and an ImageSpan over its first character shows the sticker as a
        // bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) full.getText().getSpans(0, 1, ImageSpan.class)[0].getDrawable()).getBitmap().getWidth());
    }
}
