/*
 * Hosts a page in the X5 WebView and links it to native features of the app. Page scripts call the
 * JsCallNativeMetho bridge, which either starts other activities directly or posts numbered
 * messages to _handler. _handler then changes the reply bar or calls back into the page with
 * javascript: URLs. The reply bar (EditText, emoji pager, voice recorder and location line)
 * appears when senddata posts code 211 and the focus listener from showEditText lays it out.
 * Unsent text is kept per forum and comment id in the gx_tempDraft table. Static fields here (Uid,
 * cmid, byUsercode, method) and static flags on the comment, attention, location and
 * expression-store activities carry reply targets and results between screens, and onResume reads
 * those flags.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.photopicker.bean.SelectModel;
import com.photopicker.intent.PhotoPickerIntent;
import com.bravetor.imageselect.imageselector.ImageSelectorActivity;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.chat.ExpressionStoreActivity;
import com.bravetor.kiden.chat.SendMsgTask;
import com.bravetor.kiden.chat.UploaderTask;
import com.bravetor.kiden.dynamic.CommentDetailActivity;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.LocationListActivity;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.utils.AudioRecoder;
import com.bravetor.kiden.utils.DownLoadExpressionTask;
import com.bravetor.kiden.utils.ExpressionReckon;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.PopupWindowFactory;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.videoplayer.VideoPlayerActivity;
import com.bravetor.kiden.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listeners: the recorder's status listener (onUpdate while recording, onStop
 * when a clip ends), one click listener shared by every reply-bar button, and a touch listener on
 * the WebView that detects the right-swipe back gesture.
 */
public class WebViewActivity extends Activity
        implements AudioRecoder.OnAudioStatusUpdateListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Single-Uri callback filled by the openFileChooser variants. The FILECHOOSER_RESULTCODE
     * branch of onActivityResult answers it, then clears it so the page receives exactly one
     * value.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser, answered in the REQUEST_SELECT_FILE branch of
     * onActivityResult. A pending one is cancelled with null before a new chooser opens.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Refreshed on every progress change: it is true only while the WebView's current URL equals
     * the launch url. back() finishes the activity when it is true and steps page history
     * otherwise.
     */
    private boolean isIndex = true;
    private LocalBroadcastManager localbroadcast;
    /**
     * Created and registered once by registerBroadcastReceiver and unregistered in onDestroy.
     */
    private localBroadCastReceiver mBroadcastReciver;

    /**
     * Turns two local broadcast actions into _handler messages carrying the "data" extra:
     * "picture_upload_finish" becomes code 101 and "thisbackvideopath" becomes code 104. The
     * handler then passes the value to the page's script.
     */
    private class localBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String resultData = intent.getStringExtra("data");
            // The message is obtained before the switch. For an action that matches neither case
            // it is simply never sent; only the two registered actions reach this receiver.
            Message msg = _handler.obtainMessage();
            switch (action) {
                case "picture_upload_finish":
                    msg.what = 101;
                    msg.obj = resultData;
                    _handler.sendMessage(msg);
                    break;
                case "thisbackvideopath":
                    msg.what = 104;
                    msg.obj = resultData;
                    _handler.sendMessage(msg);
                    break;
            }

        }
    }

    /**
     * Size of the region to crop from a map screenshot, in page units, set by MapScreenShot.
     * onActivityResult multiplies both by decor width / screenshotWidth to get pixels.
     */
    private float screenshotWidth, screenshotHeigh;
    private WebView mWebView;
    private EditText et;
    private LinearLayout tba, assembly, location;
    private RelativeLayout.LayoutParams llocation, lemojiLayout, lassembly, ltba;
    private View setting;
    private Button mButton, send;
    private TextView erroePage, mTextView;
    private UserBean ub = null;
    private String url;
    private List<View> viewList;
    private ViewPager mViewPager;
    /**
     * Static, so they belong to the class rather than to one screen. Each run of initWebView
     * reassigns them to the current layout's views.
     */
    private static LinearLayout emojiLayout, record_voice;
    /**
     * Builds the emoji pages in the pager. It is recreated whenever the expression list is
     * reloaded (codes 1005 and 1006), and lazily by the focus listener when a draft needs it.
     */
    private ExpressionReckon express;
    // 录音
    private AudioRecoder mAudioRecoder;
    /**
     * Popup that shows the microphone animation and elapsed time while the voice button is held
     * down.
     */
    private PopupWindowFactory mPop;// popwindow
    private ImageView mVoiceView;// 话筒
    private ProgressBar mProgressBar;// 进度条
    /**
     * Request code for the old single-Uri file chooser. It must differ from REQUEST_SELECT_FILE
     * (100) and from the screenshot code 111, since onActivityResult switches on it.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    private ImageView addExpress, at_somebody;
    /**
     * Page counts for the emoji pager. Entries 0 and 1 are 5 and 1, then one entry per internet
     * expression folder. getClickNum sums a prefix of this list to find where a folder's pages
     * begin.
     */
    private ArrayList<Integer> clickNum;

    private ImageView voice_btn;
    /**
     * Scene values the page passes as the space argument of shareToWeChat. 0 selects a chat
     * session and 1 the timeline; any other value sets no scene.
     */
    public final int WX_SCENE_SESSION = 0;
    public final int WX_SCENE_TIMELINE = 1;// 分享到朋友圈

    public final String APP_ID = IServerAddress.WX_App_ID;

    private FrameLayout mLayout;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Static reply target set by senddata and replyComment. The send button, handler code 201,
     * onResume and the draft queries read it. Because it is static, a second instance of this
     * screen shares the same target.
     */
    public static String Uid;// 记录回复
    public static String cmid, byUsercode, method;
    public static String returnName;
    // 动态截屏
    private MediaProjectionManager mMediaProjectionManager;
    private TextView locationText;

    /**
     * Gate for the right-swipe back gesture. showCMdetail sets it false for "moreWrap" and true
     * for any other value; onTouch calls back() only while it is true.
     */
    private boolean prohibid = true;
    /**
     * Holds the full-screen video view while one is shown. Non-null means a custom view is active,
     * so a second onShowCustomView request is refused.
     */
    private View nVideoView = null;// 记录全屏视频的VIEW
    /**
     * State string that decides what the back key does in hidenView. The page sets it through
     * showCMdetail, senddata sets it to "hidenEditView", and handler code 201 and hidenView
     * restore it to "cmDetail" or "".
     */
    private String isshowdetail = "";
    /**
     * Set when replying to a named user from a detail view. After the reply is sent or the editor
     * is hidden, isshowdetail goes back to "cmDetail" instead of "", so the next back press closes
     * the detail view.
     */
    private boolean isIndetail = false;// 是不是从详情页

    /**
     * Glide loads the URL as a bitmap asynchronously and saves it in onResourceReady. The file
     * goes under the zontes folder on external storage and takes the last path segment as its
     * name; "a/b/c.png" becomes "c.png". The bytes are always JPEG at quality 100, whatever the
     * extension.
     */
    private void downPic(final String photoUrl) {
        Glide.with(getApplicationContext()).load(photoUrl).asBitmap().into(
                new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap,
                                                GlideAnimation<? super Bitmap> glideAnimation) {
                        try {
                            String fileName = photoUrl
                                    .substring(photoUrl.lastIndexOf("/") + 1);
                            // Parent folders and the file are created only when missing; an
                            // existing file of the same name is overwritten by the stream below.
                            File link = new File(Environment.getExternalStorageDirectory() + "/zontes/" + fileName);
                            if (!link.exists()) {
                                link.getParentFile().mkdirs();
                                link.createNewFile();
                            }
                            FileOutputStream outputStream = new FileOutputStream(link);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            // The media scanner broadcast makes the saved image visible to gallery
                            // apps. It is sent only after the stream is flushed and closed.
                            getApplicationContext().sendBroadcast(
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + link.getPath())));
                            Toast.makeText(getApplicationContext(),
                                    "保存路径：" + link.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "保存失败,请重试~_~",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * @Description 通过网络解析JSON格式的表情数据,并在弹出框展示表情
     * @param json
     */
    private void showIntenetEmjio(String json) {
        // The JSON is an array of expression folders, each with "Name" and "cMemo", where cMemo is
        // the number of images. A folder that is complete on local storage gets a tab icon and a
        // divider. A missing or incomplete folder triggers a download task instead. Pages are
        // counted for every folder either way, and the total goes to ExpressionReckon.
        try {
            // 解析JOSN数据
            JSONArray array = new JSONArray(json);

            LinearLayout the_parent_of_emoji = (LinearLayout) findViewById(R.id.the_parent_of_emoji);
            // The tab strip is cleared first, so calling this again on reload replaces the icons
            // rather than adding more.
            the_parent_of_emoji.removeAllViews();

            // Fixed leading page counts: 5 pages of built-in emoji, then 1 favourites page. The
            // favourite_emoji button jumps to page 5 for this reason.
            clickNum = new ArrayList<Integer>();
            clickNum.add(5);
            clickNum.add(1);
            int count = 0;

            for (int i = 0; i < array.length(); i++) {
                JSONObject folderObject;
                folderObject = array.getJSONObject(i);
                String name = folderObject.getString("Name");

                String _urlPath = Utils.EXPRESSION + "/"
                        + name;
                // 在SD卡中本地扫描表情ID，存在则显示，不存在就下载
                File file = new File(_urlPath);
                String fileNum = folderObject.getString("cMemo");

                // Eight images fit a page, so the page count is rounded up. cMemo "20" gives
                // ceil(2.5) = 3 pages; an empty cMemo gives 0 pages.
                int zNum = fileNum.length() <= 0 ? 0 : (int) Math.ceil(Double.valueOf(fileNum) / 8);
                clickNum.add(zNum);

                // Short-circuit order matters: file.list() runs only after the folder is known to
                // exist and cMemo is non-empty. Any failing test starts DownLoadExpressionTask
                // with _handler and skips the tab icon for this folder.
                if (!file.exists() || fileNum.length() <= 0
                        || !(file.list().length >= Integer.parseInt(fileNum))) {// 本地表情文件夹不存在或表情ID为空或下载的文件不全时
                    new DownLoadExpressionTask(getApplicationContext(), name, "0", _handler); // 下载表情
                } else {
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            addExpress.getLayoutParams().width, addExpress.getLayoutParams().height);
                    layoutParams.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(layoutParams);
                    // The padding is five times the divider view's width.
                    int setting_left = setting.getLayoutParams().width * 5;
                    imageView.setPadding(setting_left, setting_left, setting_left, setting_left);
                    File f = new File(_urlPath + "/a001.jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageView.setImageURI(FileProvider.getUriForFile(
                                getApplicationContext(), "com.bravetor.kiden.provider", f));
                    } else {
                        imageView.setImageURI(Uri.fromFile(f));
                    }

                    // i is the folder's position in the JSON, counting folders that got no icon.
                    // Clicking the icon therefore jumps to getClickNum(i + 1); for the first
                    // folder that is 5 + 1 = page 6.
                    final int index = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(getClickNum(index + 1));
                        }
                    });

                    View line = new View(this);
                    line.setBackgroundColor(Color.parseColor("#dddddd"));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            setting.getLayoutParams().width, setting.getLayoutParams().height);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    line.setLayoutParams(lp);

                    the_parent_of_emoji.addView(imageView);
                    the_parent_of_emoji.addView(line);
                }
                // Pages count even for folders still downloading, so count totals every folder.
                count = count + zNum;
            }

            // The pager is cleared and rebuilt: a fresh page list, ExpressionReckon built with the
            // raw JSON and the total page count, then initListView before initViewPager so the
            // pages exist before the adapter is bound.
            mViewPager.removeAllViews();
            // viewList用于存放表情页
            viewList = new ArrayList<>();
            // 初始化表情资源，并且设置ViewPager的布局,切换等
            express = new ExpressionReckon(getApplicationContext(), viewList, et, json, count);
            express.initListView();
            // 为ViewPager绑定适配器
            express.initViewPager(mViewPager);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description 获取互联网表情对应页数
     * @param key
     * @return
     */
    private int getClickNum(int key) {
        int count = 0;
        if (key < clickNum.size()) {
            for (int i = key; i >= 0; i--) {
                count += clickNum.get(i);
            }
            return count;
        } else {
            return count;
        }
    }

    /**
     * Writes the bitmap into a fixed folder on external storage, named by current milliseconds
     * with a .png suffix. The content is JPEG at quality 100. Only the file name is returned, and
     * the caller rebuilds the full path. If writing fails the stack trace is printed and the name
     * is still returned.
     */
    public String savebitmap(Bitmap bitmap) {
        String filename;
        File file = new File(Environment.getExternalStorageDirectory(), "路书地图截图保存");
        if (!file.exists()) {
            // mkdir creates just this one folder, which is enough because its parent is the
            // external storage root.
            file.mkdir();
        }
        filename = System.currentTimeMillis() + ".png";
        File myCaptureFile = new File(file, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myCaptureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;
    }

    private int headHight;

    // 隐藏导航栏
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    // 恢复导航栏
    protected void showBottomUIMenu() {
        // Replaces the flags with SYSTEM_UI_FLAG_IMMERSIVE alone, which drops HIDE_NAVIGATION and
        // brings the bar back. Handler code 1002 calls it once the screenshot result reaches the
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The order is required. initWebView looks up views in the layout, so the layout comes first.
     * setOnclickNone uses views that initWebView assigned. Clearing chooseAddress keeps onResume
     * from showing an address picked on an earlier visit. The X5 init callback only logs whether
     * the core loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);
        initWebView();
        setOnclickNone();
        registerBroadcastReceiver();
        LocationListActivity.chooseAddress = null;

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5内核初始化完成的回调，为true表示x5内核加载成功
                Log.e("myApplication", " x5内核加载成功？" + arg0);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };

        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * @Description 按住话筒开始录音，松开结束录音
     */
    private void voiceRecord() {

        voice_btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:// 按下时
                        try {
                            mPop.showAtLocation(v, Gravity.CENTER, 0, 0); // 显示
                            mAudioRecoder.startRecord();
                        } catch (Exception e) {
                            Log.e("exception", "WebViewActivity.voiceRecord" + e.toString());
                        }
                        break;

                    case MotionEvent.ACTION_UP:// 松开时
                        try {
                            mAudioRecoder.stopRecord();
                            mPop.dismiss();
                        } catch (Exception e) {
                            Log.e("exception", "WebViewActivity.voiceRecord" + e.toString());
                        }

                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public void onUpdate(double db, long time) {
        // db语音音量，time说话时长
        mVoiceView.getDrawable().setLevel((int) (3000 + 6000 * db / 100)); // 设置录音动画音量
        mTextView.setText(timetoString(TimeUtils.long2String(time)));
    }

    @Override
    public void onStop(String filePath, long time) {
        String path = filePath.substring(filePath.lastIndexOf("/") + 1);
        mTextView.setText(timetoString(TimeUtils.long2String(time)));
        // 到评论页面去处理录音

        Intent intent = new Intent();
        intent.setClass(WebViewActivity.this,CommentDetailActivity.class);
        intent.putExtra("path",path);
        intent.putExtra("TextVal",et.getText().toString());
        intent.putExtra("time",timetoString(TimeUtils.long2String(time)));
        startActivity(intent);
    }

    /**
     * Splits the TimeUtils string on ':' and reads its first two fields as minutes and seconds.
     * "01:05" becomes 1'5", and "00:09" drops the minutes and becomes 9".
     */
    private String timetoString(String s) {
        String[] min_s = s.split(":");
        int min = Integer.parseInt(min_s[0]);
        int sec = Integer.parseInt(min_s[1]);

        if (min > 0) {
            return min + "'" + sec + "\"";
        } else {
            return sec + "\"";
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.discuss_tieba: // 点击了弹出输入框
                // discuss_tieba is the EditText itself. Tapping the text hides the voice and emoji
                // panels and puts the bar margins back to their keyboard-only layout.
                setViewVisibiable(View.GONE, View.GONE, View.GONE, View.GONE);
                changeMargin(false);
                break;
            case R.id.expression:// 点击了表情按钮
                // initExpression reloads the user's expressions in the background; the result
                // arrives as code 1005 or 1006. Hiding the keyboard before changeMargin(true) lets
                // the bar sit on the emoji panel rather than on the keyboard.
                initExpression();
                hideSoftInput();
                changeMargin(true);
                setViewVisibiable(View.GONE, View.VISIBLE, View.GONE, View.GONE);

                break;
            case R.id.pic_select:// 点击了图片选择按钮，跳转到评论页处理
            intent.setClass(this, CommentDetailActivity.class);
            intent.putExtra("picture", "toselect");
            intent.putExtra("TextVal", et.getText().toString());
            startActivity(intent);
            break;
            case R.id.voice:// 点击了语音输入按钮
                // 判断用户是否有发语音的权限
                try {
                    // The user's level is a JSON string. Voice is allowed only when its "Isvoice"
                    // value equals the string "True". A missing key throws JSONException, which is
                    // only logged, so no panel opens.
                    JSONObject userInfo = new JSONObject(ub.getIlevel());
                    Object vip = userInfo.get("Isvoice");
                    if ("True".equals(vip)) {
                        hideSoftInput();
                        changeMargin(true);
                        setViewVisibiable(View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    } else {
                        Toast.makeText(getApplicationContext(), "请尽快升级到核心会员可发语音~",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("exception", "WebViewActivity.onClick" + e.toString());
                }
                break;
            case R.id.at_somebody:// 点击了@某个人的按钮
                intent.setClass(this, AttentionListActivity.class);
                intent.putExtra("type", "at");
                startActivity(intent);
                break;
            case R.id.full_screen:
                intent.setClass(this, CommentDetailActivity.class);
                intent.putExtra("picture", "评论回复");
                intent.putExtra("TextVal", et.getText().toString());
                startActivity(intent);
                break;
            case R.id.add_emoji:
                intent.setClass(this, ExpressionStoreActivity.class);
                startActivity(intent);
                break;
            case R.id.favourite_emoji:
                mViewPager.setCurrentItem(5);
                break;
            case R.id.default_emoji:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.delete:
                // Sends a synthetic DEL key down/up pair straight to the EditText. It acts like
                // the keyboard's backspace at the cursor, so an emoji span is removed the same
                // way.
                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                et.onKeyDown(KeyEvent.KEYCODE_DEL, downEvent);
                et.onKeyUp(KeyEvent.KEYCODE_DEL, upEvent);
                break;
            case R.id.choose_location_linear:
                // The location list opens only when LocationListActivity already holds results;
                // otherwise a toast reports that no position is available.
                if (LocationListActivity.locationData != null
                        && LocationListActivity.locationData.size() > 0) {
                    intent.setClass(this, LocationListActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "获取当前位置失败~", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.send_button: // 发送回复
                // Replies are limited to one per 30 s of uptime. A press at 100000 ms sends; a
                // press at 120000 ms sees 20000 < 30000 and gets the wait toast. The timestamp is
                // stored before the empty-text check, so an empty press also starts the 30 s wait.
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastonclickTime > 30000) {
                    lastonclickTime = currentTime;
                    if (et.getText().toString().trim().length() > 0) {
                        // The reply target comes from the static fields set by senddata, plus the
                        // selection held in AttentionListActivity.tempCheck. The task receives
                        // _handler, where cases 201 and 301 reset the bar after a reply or show
                        // the failure toast.
                        new SendMsgTask(getApplicationContext(), _handler, et.getText().toString(),
                                WebViewActivity.byUsercode, WebViewActivity.Uid, "", "",
                                AttentionListActivity.tempCheck, WebViewActivity.method,
                                WebViewActivity.cmid).execute();
                    } else {
                        // An empty reply also makes the field unfocusable. Codes 110 and 211 in
                        // the handler make it focusable again.
                        et.setFocusable(false);
                        et.setFocusableInTouchMode(false);
                        Toast.makeText(getApplicationContext(), "请输入评论内容~", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "30秒钟后发送~", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Starts at 0, so the first send is allowed once uptime passes 30 s.
     */
    private long lastonclickTime = 0;

    /**
     * tba has no case in onClick, so taps on the bar itself are consumed and do nothing instead of
     * reaching views behind it.
     */
    private void setOnclickNone() {
        tba.setOnClickListener(this);
        location.setOnClickListener(this);
    }

    /**
     * The null check registers at most one receiver per activity instance. The receiver lives on
     * LocalBroadcastManager, so it only hears broadcasts sent inside this app.
     */
    void registerBroadcastReceiver() {
        if (mBroadcastReciver == null) {
            mBroadcastReciver = new localBroadCastReceiver();
            IntentFilter picture_upload_finish = new IntentFilter();
            picture_upload_finish.addAction("picture_upload_finish");
            picture_upload_finish.addAction("thisbackvideopath");
            localbroadcast = LocalBroadcastManager.getInstance(WebViewActivity.this);
            localbroadcast.registerReceiver(mBroadcastReciver, picture_upload_finish);
        }
    }

    /**
     * Called from onDestroy. Both references must be set, so nothing happens if registration never
     * ran.
     */
    private void unregisterBroadcastReceiver() {
        if (localbroadcast != null && mBroadcastReciver != null) {
            localbroadcast.unregisterReceiver(mBroadcastReciver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        IServerAddress.refreshdataBack = true;
    }

    /**
     * @Description 显示当前位置文字
     */
    private void locationText() {
        UserBean ub = UserBean.getUser(getApplicationContext());
        if (location.getVisibility() == View.VISIBLE && ub.getAddress() != null
                && ub.getAddress() != null) {
            String locationStr = ub.getAddress().city + ub.getAddress().district
                    + ub.getAddress().street + ub.getAddress().streetNumber;
            // Concatenating a null part produces the text "null", so any missing part switches the
            // label to the placeholder question.
            if (locationStr.contains("null")) {
                locationStr = "你在哪里？";
            }
            locationText = (TextView) findViewById(R.id.choose_location);
            if (locationStr.length() > 8) {
                locationStr = (String) locationStr.subSequence(0, 8);
                locationText.setText(locationStr + "...");
            } else {
                locationText.setText(locationStr);
            }

            ImageView delete_location = (ImageView) findViewById(R.id.delete_location);
            delete_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    location.setVisibility(View.GONE);
                }
            });
        } else if (location.getVisibility() == View.VISIBLE) {
            locationText = (TextView) findViewById(R.id.choose_location);
            locationText.setText("你在哪里？");
        } else {
            location.setVisibility(View.GONE);
        }

    }

    /**
     * 点击表情图标， 隐藏软键盘
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * 开启软键盘
     */
    public void openSoftInput() {
        // Shows the keyboard for the EditText. Handler code 211 calls it right after requestFocus
        // so the field is already focused.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(et, 0);
        }
    }

    /**
     * @Description 点击了语音 表情 添加评论等图标切换
     * @param voice
     * @param expression
     * @param record
     * @param at_somebody
     */
    private void setViewVisibiable(int voice, int expression, int record, int at_somebody) {
        record_voice.setVisibility(voice);
        emojiLayout.setVisibility(expression);
    }

    /**
     * @Description 初始化原始界面
     */
    public void initializeUI() {
        hideSoftInput();
        tba.setVisibility(View.GONE);
        lassembly.bottomMargin = 0;
        assembly.setLayoutParams(lassembly);
        location.setVisibility(View.GONE);
        emojiLayout.setVisibility(View.GONE);
        record_voice.setVisibility(View.GONE);

    }

    /**
     * @Description 切换回复输入框的布局边距
     * @param change
     */
    private void changeMargin(boolean change) {
        if (change) {
            ltba.bottomMargin = lemojiLayout.height;
            tba.setLayoutParams(ltba);
            lassembly.bottomMargin = ltba.height + lemojiLayout.height;
            assembly.setLayoutParams(lassembly);
            llocation.bottomMargin = ltba.height + lassembly.height + lemojiLayout.height;
            location.setLayoutParams(llocation);
        } else {
            ltba.bottomMargin = 0;
            tba.setLayoutParams(ltba);
            lassembly.bottomMargin = ltba.height;
            assembly.setLayoutParams(lassembly);
            llocation.bottomMargin = ltba.height + lassembly.height;
            location.setLayoutParams(llocation);
            setViewVisibiable(View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * @Description 组件点击，以此实现了布局的切换，进行输入语音等操作，其中包括到 @某人的回复进行跳转
     */
    private void ImageViewClick() {

        ImageView expression = (ImageView) findViewById(R.id.expression);// 获取表情图标
        ImageView pic_select = (ImageView) findViewById(R.id.pic_select);// 获取选择图片图标
        ImageView voice = (ImageView) findViewById(R.id.voice);// 获取语音图标
        ImageView at_somebody = (ImageView) findViewById(R.id.at_somebody);// 获取@某人的图标
        ImageView the_vip = (ImageView) findViewById(R.id.the_vip);// 获取会员资格
        ImageView more_assembly = (ImageView) findViewById(R.id.more_assembly);// 获取更多选项
        ImageView full_screen = (ImageView) findViewById(R.id.full_screen);// 获取全屏按钮

        record_voice.setOnClickListener(this);// 点击语音录入出现语音输入
        expression.setOnClickListener(this);// 点击相应表情后出现相应表情
        pic_select.setOnClickListener(this);// 点击相应后可以进行图片选择等操作
        voice.setOnClickListener(this);
        at_somebody.setOnClickListener(this);// 点击相应的图标后跳转到回复的界面
        the_vip.setOnClickListener(this);
        more_assembly.setOnClickListener(this);
        full_screen.setOnClickListener(this);
        et.setOnClickListener(this);// 点击显示编辑框
    }

    /**
     * Installs an input filter that removes every character outside a whitelist: ASCII letters and
     * digits, the CJK range U+4E00–U+9FA5, space, line breaks and the listed ASCII and full-width
     * punctuation. Typing "a§b" leaves "ab" and shows a toast naming "§". setFilters replaces any
     * filters set before, such as a maximum length from the layout.
     */
    private void setEditTextInhibitInputSpeChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String regEx = "[^a-zA-Z0-9\\u4E00-\\u9FA5_,.?!:;…~_\\-\"\"/@*+'()<>{}/[/]()<>{}\\[\\]=%&$|\\/♀♂#￥￡￠€\"^` ，。？！：\r\n；……～“”、“（）”、（——）‘’＠‘·’＆＊＃《》￥《〈〉》〈＄〉［］￡［］｛｝｛｝￠【】【】％〖〗〖〗／〔〕〔〕＼『』『』＾「」「」｜﹁﹂｀．]";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(source.toString());
                String s = source.toString();
                // Each match is collected for the toast, and replace removes every occurrence of
                // that character from the input, so repeated bad characters are all removed.
                if (matcher.find()) {
                    String _s = "";
                    do {
                        _s += matcher.group() + " ";
                        s = s.replace(matcher.group().toString(), "");
                    } while (matcher.find());
                    if (_s != "" && _s.length() > 0) {
                        Toast.makeText(getApplicationContext(), "您的" + _s + "字符串不符合回帖字符规范，已被移除",
                                Toast.LENGTH_SHORT).show();
                    }
                    return s;
                } else {
                    // Returning null tells the EditText to keep the typed text unchanged. This is
                    // how text with no rejected characters is accepted.
                    return null;
                }
            }
        };

        editText.setFilters(new InputFilter[] {
                filter
        });
    }

    /**
     * Builds the whole screen: finds views, reads the "url" extra, wires the reply bar, caches
     * layout params, creates the recorder popup, exposes the JS bridge, configures WebView
     * settings and clients, then loads the page. The error page's reload button runs it again,
     * which repeats all of this setup.
     */
    private void initWebView() {
        mLayout = (FrameLayout) findViewById(R.id.fl_video);
        erroePage = (TextView) findViewById(R.id.errortext0);
        mButton = (Button) findViewById(R.id.reloaderbtn0);
        ub = UserBean.getUser(getApplicationContext());
        url = getIntent().getStringExtra("url");

        // 找到评论区域的控件
        location = (LinearLayout) findViewById(R.id.choose_location_linear);
        location.setOnClickListener(this);
        tba = (LinearLayout) findViewById(R.id.turn_back_assembly);
        assembly = (LinearLayout) findViewById(R.id.many_assembly);
        emojiLayout = (LinearLayout) findViewById(R.id.emojiLayout);
        record_voice = (LinearLayout) findViewById(R.id.voice_image);
        voice_btn = (ImageView) findViewById(R.id.voice_image_view);
        et = (EditText) findViewById(R.id.discuss_tieba);
        setEditTextInhibitInputSpeChat(et);// 设置不得输入特殊符号

        et.setCursorVisible(true);// 设置输入框中的光标可见
        send = (Button) findViewById(R.id.send_button);
        send.setOnClickListener(this);

        // These LayoutParams objects are kept and changed in place by changeMargin, showEditText
        // and initializeUI; setLayoutParams is then called again so the change takes effect.
        lassembly = (RelativeLayout.LayoutParams) assembly.getLayoutParams();
        ltba = (RelativeLayout.LayoutParams) tba.getLayoutParams();// 拿到布局的高度等信息

        llocation = (RelativeLayout.LayoutParams) location.getLayoutParams();
        lemojiLayout = (android.widget.RelativeLayout.LayoutParams) emojiLayout.getLayoutParams();

        // 初始化录音popwindow
        View recordView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.record_voice_view, null);
        mVoiceView = (ImageView) recordView.findViewById(R.id.iv_voice);
        mTextView = (TextView) recordView.findViewById(R.id.tv_voice_time);
        mAudioRecoder = new AudioRecoder();
        mAudioRecoder.setOnAudioStatusUpdateListener(this);
        mPop = new PopupWindowFactory(getApplicationContext(), recordView);
        // Attaches the press-to-talk touch handling to voice_btn; it needs mPop and mAudioRecoder,
        // which are created just above.
        voiceRecord();

        mViewPager = (ViewPager) findViewById(R.id.emojiPager);// 设置ViewPager
        mWebView = (WebView) findViewById(R.id.frg_webview);// 初始化webview

        // The WebView's touch listener is this activity's onTouch, which watches for the
        // right-swipe back gesture. It always returns false, so the page still receives every
        // touch.
        mWebView.setOnTouchListener(this);

        // Page scripts reach JsCallNativeMetho under the name in IServerAddress.JS_CALL_NATIVE.
        // Bridge methods that touch views do so through _handler or mWebView.post.
        mWebView.addJavascriptInterface(new JsCallNativeMetho(), IServerAddress.JS_CALL_NATIVE);// 启动本地
        // Js调用
        mProgressBar = (ProgressBar) findViewById(R.id.pb_webview);// 设置进度条
        mProgressBar.setVisibility(View.VISIBLE);

        addExpress = (ImageView) this.findViewById(R.id.add_emoji);// 添加表情
        addExpress.setOnClickListener(this);
        setting = this.findViewById(R.id.the_setting_of_view);
        // 点击添加互联网表情
        View favorite = this.findViewById(R.id.favourite_emoji);
        favorite.setOnClickListener(this);
        View face = this.findViewById(R.id.default_emoji);// 返回默认的表情
        face.setOnClickListener(this);
        View delete = this.findViewById(R.id.delete);// 删除表情
        delete.setOnClickListener(this);
        // 初始化WebView默认的WebSetting设置：
        WebSettings webSet = mWebView.getSettings();
        webSet.setJavaScriptEnabled(true);// 支持Js
        webSet.setSupportZoom(true);
        webSet.setLoadWithOverviewMode(true);
        webSet.setUseWideViewPort(true);
        // GBK is used only for pages that declare no charset of their own.
        webSet.setDefaultTextEncodingName("GBK");
        webSet.setLoadsImagesAutomatically(true);
        // Pages are always fetched from the network. The app cache configured below applies only
        // to the HTML5 application cache.
        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置优先更新
        webSet.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A translucent window pixel format is set here, alongside the WebView setup.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 不允许https页面加载http混合内容
        webSet.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 设置可以使用localStorage
        webSet.setDomStorageEnabled(true);
        webSet.setAppCacheMaxSize(1024 * 1024 * 8);// 设置缓存大小 8M
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        // 设置Web缓存路径
        webSet.setAppCachePath(cacheDirPath);
        webSet.setAllowFileAccess(true);

        // 开始使用缓存
        webSet.setAppCacheEnabled(true);
        // Android容器不允许混合模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The client decides which URLs stay in this WebView, copies the session cookie after each
        // load, and switches to the error page when offline.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // 不处理，无网络时在onPageFinished中显示错误页
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Any page other than the two detail pages hides the icon row when loading starts.
                // While offline the row is left as it is.
                if (!url.contains("dongtaidetail.html") && !url.contains("dongtaicmdetail.html")) {
                    if (isNetworkAvailable(getApplicationContext())) {
                        assembly.setVisibility(View.GONE);
                    }
                }

                super.onPageStarted(view, url, favicon);
            }

            /**
             * 执行onPageFinished方法后，JS可以获取到js里存储的值，如果在load的时候调用会提示找不到该String
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // When the static flag is set, localStorage is cleared once after the page is
                // ready and the same URL reloads. The flag is reset before the reload, so the
                // second onPageFinished does not clear again.
                if (IServerAddress.isDeleteLocalStorage) {// 等页面加载完毕之后再把缓存中的myrefresh（刷新页面标志）值删除
                    mWebView.loadUrl("javascript:localStorage.clear()");
                    IServerAddress.isDeleteLocalStorage = false;
                    mWebView.loadUrl(url);
                }

                // onPageFinished can arrive before loading completes, so this work waits for
                // progress 100. The page's cookie string is copied into
                // HttpConnectHelper.JSESSIONID so native HTTP requests share the web session.
                if (view.getProgress() == 100) {
                    mProgressBar.setVisibility(View.GONE);
                    CookieManager cookieManager = CookieManager.getInstance();
                    final String JSESSIONID_NEW = cookieManager.getCookie(url);// 截取注册时的jsession_id
                    if (JSESSIONID_NEW != null) {
                        HttpConnectHelper.JSESSIONID = JSESSIONID_NEW;
                    }
                    if (isNetworkAvailable(getApplicationContext())) {
                        mWebView.setVisibility(View.VISIBLE);
                        erroePage.setVisibility(View.GONE);
                        mButton.setVisibility(View.GONE);
                    } else {
                        showErrorPageInfo();
                    }
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 是QQ号就跳转到QQ；外站网页交给系统打开，不在带JS接口的WebView中加载
                if (url.startsWith("mqqwpa:") || (url.startsWith("http") && !IServerAddress.isServerPage(url))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("exception", "WebViewActivity.shouldOverrideUrlLoading" + e.toString());
                    }
                    return true;
                }
                // A user-profile page hides the whole reply UI and makes the field unfocusable, so
                // the comment bar cannot appear over a profile.
                if (url.contains("Friends/userinfo.html?usercode")) {
                    location.setVisibility(View.GONE);
                    tba.setVisibility(View.GONE);
                    assembly.setVisibility(View.GONE);
                    emojiLayout.setVisibility(View.GONE);
                    et.setFocusable(false);
                    et.setFocusableInTouchMode(false);
                    et.clearFocus();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

        });
        // The back key steps through page history only while the WebView has focus and history to
        // go back to. Otherwise onBackPressed runs hidenView.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            // Fullscreen video: a request made while one is already showing is refused at once
            // through its own callback. Otherwise the view goes into mLayout on top, the screen
            // turns landscape and the window becomes fullscreen. The callback is saved for
            // onHideCustomView.
            @Override
            public void onShowCustomView(View view,
                                         IX5WebChromeClient.CustomViewCallback customViewCallback) {
                super.onShowCustomView(view, customViewCallback);
                if (nVideoView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                nVideoView = view;
                nVideoView.setVisibility(View.VISIBLE);
                WebViewActivity.this.customViewCallback = customViewCallback;
                mLayout.addView(nVideoView);
                mLayout.setVisibility(View.VISIBLE);
                mLayout.bringToFront();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // 强制全屏
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                if (nVideoView == null) {
                    return;
                }
                try {
                    customViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                    Log.e("exception", "WebViewActivity.onHideCustomView" + e.toString());
                }
                // 退出全屏
                nVideoView.setVisibility(View.GONE);
                // Remove the custom view
                mLayout.removeView(nVideoView);
                nVideoView = null;
                mLayout.setVisibility(View.GONE);
                // Restore the requested orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);

                // The progress bar is hidden once progress passes 70, before onPageFinished. A
                // later load does not show it again.
                if (newProgress > 70) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // The match must be exact, so the launch URL with a different query string or
                // fragment counts as a non-index page.
                if (view.getUrl() != null && view.getUrl().equals(url)) { // 跟url的值比较，如果url加载的是默认的首页，就判定为点击index了。
                    isIndex = true;
                } else {
                    isIndex = false;
                }
            }

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // A chooser still open from an earlier request is answered with null first, so
                // that earlier file input does not wait forever.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Log.e("exception", "WebViewActivity.onShowFileChooser" + e.toString());
                    // When no activity can handle the chooser intent, the callback is dropped and
                    // false tells the WebView that no chooser is showing.
                    return false;
                }
                return true;
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }
        });

        // Downloads are not handled in the app; the URL goes to ACTION_VIEW so another app can
        // fetch it.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String agent, String content, String mime,
                                        long size) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 外站网页（如聊天里收到的卡片链接）交给系统打开，不在带JS接口的WebView中加载
        if (url != null && url.startsWith("http") && !IServerAddress.isServerPage(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e("exception", "WebViewActivity.initWebView" + e.toString());
            }
            finish();
            return;
        }
        mWebView.loadUrl(url);

    }

    /**
     * Handler created without a Looper, so it binds to the main thread that builds the activity.
     * Bridge calls, background threads, the broadcast receiver and tasks post numbered codes here,
     * and UI and page changes are made on that thread.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // Semicolons are removed from the uploaded picture data before it is passed as
                    // a single-quoted string to the page's loadpic function.
                    mWebView.loadUrl("javascript:loadpic('" + msg.obj.toString().replace(";", "")
                            + "')");
                // After a reply: the bar collapses, the text is cleared, and the page reloads its
                // list and refreshes the replied comment through refreshCM(Uid, cmid). The
                // back-key state returns to "cmDetail" if the reply came from a detail view,
                // otherwise "".
                case 201:
                    initializeUI();
                    et.setText("");
                    et.clearFocus();
                    mWebView.loadUrl("javascript:loadpage()");
                    mWebView.loadUrl(
                            "javascript:refreshCM('" + WebViewActivity.Uid + "','" + cmid + "')");
                    // On the comment page the icon row stays hidden after the bar is reset.
                    if (url.contains("/Friends/comment.html")) {
                        assembly.setVisibility(View.GONE);
                    }
                    if (isIndetail) {
                        isshowdetail = "cmDetail";
                        isIndetail = false;
                    } else {
                        isshowdetail = "";
                    }

                    break;
                case 621:// 光标移到回复内容末尾
                    // Moves the cursor to the end of the text sent with the message, which
                    // showEditText takes from the field's current text.
                    et.setSelection(msg.obj.toString().length());
                    break;
                case 777:// 保存图片
                    downPic(msg.obj.toString());
                    break;
                case 1001:// IOS登陆，只把登录信息交给本应用服务器的页面
                    // Login details are injected into IosLogin only when the WebView's current URL
                    // is one of this app's server pages.
                    if (IServerAddress.isServerPage(mWebView.getUrl())) {
                        mWebView.loadUrl("javascript:IosLogin('" + ub.getUserCode() + "','" + ub.getPassword()
                                + "')");
                    }
                    break;
                // Passes the screenshot result string to the page's screenShotReturn and brings
                // back the navigation bar hidden by code 119.
                case 1002:// js截屏回调
                    mWebView.loadUrl("javascript:screenShotReturn('" + msg.obj.toString() + "')");
                    showBottomUIMenu();
                    break;
                case 1005:// 展示和显示免费GIF表情
                    showIntenetEmjio(msg.obj.toString());
                    break;
                case 1006:// 获取用户表情错误
                    // When the expression request fails, the pager is rebuilt with an empty list
                    // and zero internet pages, so only the built-in pages remain.
                    mViewPager.removeAllViews();
                    // viewList用于存放表情页
                    viewList = new ArrayList<>();
                    // 初始化表情资源，并且设置ViewPager的布局,切换等
                    express = new ExpressionReckon(getApplicationContext(), viewList, et, "", 0);
                    express.initListView();
                    // 为ViewPager绑定适配器
                    express.initViewPager(mViewPager);
                    break;
                case 110: // 编辑框获取焦点
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                    et.requestFocus();
                    break;
                case 301:
                    Toast.makeText(getApplicationContext(), "回复失败，请稍后重试~", Toast.LENGTH_SHORT).show();
                    if (url.contains("/Friends/comment.html")) {
                        assembly.setVisibility(View.GONE);
                    }
                    break;
                case 119:// 隐藏导航栏

                    hideBottomUIMenu();
                    break;
                case 211:// to comment or comment 动态
                    // The focus listener is installed before requestFocus, so the layout in the
                    // listener runs for this focus change. Text is pre-filled only when the prefix
                    // is longer than one character. The cursor goes to the prefix's end and the
                    // keyboard opens.
                    showEditText();
                    et.setText("");
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                    et.requestFocus();// 获取焦点
                    if (msg.obj.toString().length() > 1) {
                        et.setText(msg.obj.toString());
                    }
                    et.setSelection(msg.obj.toString().length());
                    openSoftInput();
                    break;
                case 1999: // 初始化表情
                    initExpression();
                    break;
                case 104:// 视频路径回调
                    mWebView.loadUrl("javascript:setVideoPath('" + msg.obj.toString() + "')");
                    break;
            }

        }

    };

    /**
     * Posts method=myExpressions with the user code on a background thread. A non-empty reply
     * containing "ID" goes to code 1005 to build the internet emoji tabs; anything else goes to
     * 1006.
     */
    private void initExpression() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("method", "myExpressions"));
                nameValuePairs.add(new BasicNameValuePair("usercode", ub.getUserCode()));

                String _back = HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, nameValuePairs);
                if (_back.length() > 0 && _back.contains("ID")) {
                    Message msg = new Message();
                    msg.what = 1005;
                    msg.obj = _back;
                    _handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 1006;
                    msg.obj = _back;
                    _handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Views are looked up again if any reference is missing. Then the WebView is swapped for the
     * error text and reload button, and the button reruns initWebView.
     */
    public void showErrorPageInfo() {
        if (erroePage == null || mWebView == null || mButton == null) {
            mWebView = (WebView) findViewById(R.id.frg_webview);
            erroePage = (TextView) findViewById(R.id.errortext0);
            mButton = (Button) findViewById(R.id.reloaderbtn0);
        }
        erroePage.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        mButton.setVisibility(View.VISIBLE);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                initWebView();
            }
        });
    }

    /**
     * True when an active network exists and reports itself available. A missing
     * ConnectivityManager or no active network gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    public static final int REQUEST_SELECT_FILE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SELECT_FILE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage == null) {
                        return;
                    }
                    uploadMessage.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessage = null;
                }
                break;
            case FILECHOOSER_RESULTCODE:
                if (null == mUploadMessage)
                    return;
                Uri result =
                        intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            // The screen is mirrored into an ImageReader the size of the decor view. If the user
            // refused capture, getMediaProjection returns null, and the exception that follows
            // ends in the toast.
            case 111:// 截屏返回
                try {
                    // 拿到一张位图
                    MediaProjection mProjection =
                            mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    View mView = getWindow().getDecorView();
                    int width = mView.getWidth();
                    int height = mView.getHeight();
                    // 判断手机全局密度
                    double ff =
                            Math.ceil(20 * getApplicationContext().getResources().getDisplayMetrics().density);
                    ImageReader mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                    VirtualDisplay mVirtualDisplay = mProjection.createVirtualDisplay("ScreenShout", width, height,
                            getApplicationContext().getResources().getDisplayMetrics().densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null,
                            null);
                    // 睡1S,必须要不然拿不到Image
                    SystemClock.sleep(1000);
                    Image images = mImageReader.acquireNextImage();
                    Image.Plane[] planes = images.getPlanes();
                    Image.Plane plane = planes[0];
                    ByteBuffer buffer = plane.getBuffer();
                    int pixelStride = plane.getPixelStride();
                    int rowStride = plane.getRowStride();
                    // Rows in the buffer can be longer than width × 4 bytes. With width 1080,
                    // pixelStride 4 and rowStride 4352, rowPadding is 32 bytes, so the bitmap is
                    // 1088 pixels wide and copyPixelsFromBuffer matches the buffer layout.
                    int rowPadding = rowStride - pixelStride * width;
                    Bitmap mbiMap = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
                            Bitmap.Config.ARGB_8888);
                    mbiMap.copyPixelsFromBuffer(buffer);
                    Bitmap abillbitmap = null;
                    // Converts page units to pixels. Decor width 1080 over page width 360 gives
                    // scale 3. With density 3 the fixed offset is ceil(60) = 60, so headHight 100
                    // gives a top of 360. screenshotHeigh 200 gives a 600-pixel-high crop.
                    float scale = width / screenshotWidth;
                    double cropTop = ff + headHight * scale;
                    abillbitmap = Bitmap.createBitmap(mbiMap, 0, (int) cropTop, width,
                            (int) (screenshotHeigh * scale));
                    String img = savebitmap(abillbitmap);
                    images.close();
                    // 截完一张即停止录屏并释放
                    mVirtualDisplay.release();
                    mImageReader.close();
                    mProjection.stop();
                    String imgPath = Environment.getExternalStorageDirectory()
                            + "/路书地图截图保存/" + img;
                    // Uploads the saved file through UploaderTask, passing _handler and the
                    // "/KD/Road/" folder. The path is rebuilt from the same folder savebitmap
                    // wrote to.
                    UploaderTask bTask = new UploaderTask(getApplicationContext(), _handler, imgPath, img,
                            0, "/KD/Road/");
                    bTask.execute();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CommentDetailActivity.isSaveComment) {
            mWebView.loadUrl("javascript:loadpage()");
            mWebView.loadUrl(
                    "javascript:refreshCM('" + WebViewActivity.Uid + "','" + cmid + "')");
            findViewById(R.id.mask_layer).setVisibility(View.GONE);
            assembly.setVisibility(View.GONE);
            initializeUI();
            CommentDetailActivity.isSaveComment = false;
        }
        if (AttentionListActivity.selectPersonName != null && AttentionListActivity.isFromAttention) {
            AttentionListActivity.isFromAttention = false;
            for (int i = 0; i < AttentionListActivity.selectPersonName.size(); i++) {
                et.append("@" + AttentionListActivity.selectPersonName.get(i));
            }
            et.append(" ");
        }
        if (LocationListActivity.chooseAddress != null
                && LocationListActivity.chooseAddress != "") {
            String g = LocationListActivity.chooseAddress;
            if (g.length() > 8) {
                g = (String) g.subSequence(0, 8);
                locationText.setText(g + "...");
            } else {
                locationText.setText(g);
            }
        }
        if (ExpressionStoreActivity.isdonwnExpress) { // 重新加载
            initExpression();
            ExpressionStoreActivity.isdonwnExpress = false;
        }
    }

    /**
     * True only when the device has neither a permanent menu key nor a hardware back key. The
     * single & evaluates both checks.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        if (!ViewConfiguration.get(context).hasPermanentMenuKey()
                & !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the platform's navigation_bar_height dimension when checkDeviceHasNavigationBar says a
     * bar exists. Returns 0 when there is no bar or the resource is not found.
     */
    public static int getNavigationBarHeight(Context context) {
        if (checkDeviceHasNavigationBar(context)) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    // 显示编辑框的监听
    public void showEditText() {

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // selectDraft fills draftContent, draftPic, draftVoice and draftID, or resets
                    // them to "" and 0 when no draft matches.
                    selectDraft(WebViewActivity.Uid, WebViewActivity.cmid);
                    if (!"".equals(draftContent)) {
                        // express may not exist yet if the emoji pager was never loaded, so one is
                        // built with no internet pages just to place the draft text.
                        if (express == null) {
                            express = new ExpressionReckon(getApplicationContext(), viewList, et, "",
                                    0);
                        }
                        express.setInExpression(draftContent);
                    }
                    // A draft holding a picture or voice path longer than 3 characters is opened
                    // in CommentDetailActivity, which is the screen that handles attachments.
                    if ((draftPic != null && draftPic.length() > 3)
                            || (draftVoice != null && draftVoice.length() > 3)) {
                        Intent intent = new Intent();
                        intent.setClass(WebViewActivity.this, CommentDetailActivity.class);
                        startActivity(intent);
                    }
                    final View view = findViewById(R.id.mask_layer);
                    view.setVisibility(View.VISIBLE);
                    // The empty click listener makes the mask consume taps, so the page under the
                    // open editor cannot be clicked.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 拦截遮罩层的点击
                        }
                    });
                    assembly.setVisibility(View.VISIBLE);
                    // The same margins as changeMargin(false), with no emoji panel: input bar at
                    // the bottom, icon row above it, location line above both.
                    ltba.bottomMargin = 0;
                    tba.setLayoutParams(ltba);
                    lassembly.bottomMargin = ltba.height;
                    assembly.setLayoutParams(lassembly);
                    tba.setVisibility(View.VISIBLE);// 回复输入栏显示
                    location.setVisibility(View.VISIBLE);
                    llocation.bottomMargin = lassembly.height + ltba.height;
                    location.setLayoutParams(llocation);
                    locationText();
                    ImageViewClick();// 实现输入状态中的图标的切换

                    if (et.getText().toString().length() > 0) {
                        // The cursor move is posted as code 621 rather than done here, so it runs
                        // after the current focus handling finishes.
                        Message msg = new Message();
                        msg.what = 621;
                        msg.obj = et.getText().toString();
                        _handler.sendMessage(msg);

                    }
                } else {
                    String text = et.getText().toString();
                    // Text that differs from the loaded draft is saved when the picture or voice
                    // field is empty. The old row is deleted and a new one inserted, because
                    // drafts are replaced rather than updated.
                    if ((!text.equals(draftContent) && "".equals(draftPic)) || (!text.equals(draftContent) && "".equals(draftVoice))) {
                        deleteDraft(draftID);
                        addDraft(text, "", "");
                    }

                    findViewById(R.id.mask_layer).setVisibility(View.GONE);
                    assembly.setVisibility(View.GONE);
                    initializeUI();
                }

            }
        });

    }

    class JsCallNativeMetho {
        @JavascriptInterface
        public void initCurrentCity(final String method) {
            final String city = ub.getCurrentCity();
            final String code = ub.getCurrentCityCode();
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + method + "('" + city + "','" + code + "')");
                }
            });
        }

        @JavascriptInterface
        public void turnToNavi() {
            Intent intent = new Intent(WebViewActivity.this, NaviActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void call(String phoneNum) {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phoneNum));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @JavascriptInterface
        public void MapScreenShot(String tipCoordinateY, String screenshotHeigh, String screenshotWidth) {
            Message msg = new Message();
            msg.what = 119;
            _handler.sendMessage(msg);
            WebViewActivity.this.screenshotWidth = Float.valueOf(screenshotWidth);
            WebViewActivity.this.screenshotHeigh = Float.valueOf(screenshotHeigh);
            headHight = Integer.parseInt(tipCoordinateY);
            mMediaProjectionManager = (MediaProjectionManager) getApplication()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 111);
        }

        @JavascriptInterface
        public void IOSLoginNew() {
            Message msg = new Message();
            msg.what = 1001;
            _handler.sendMessage(msg);
        }

        // 上传视频
        @JavascriptInterface
        public void toUploadVideo() {
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, ShowFiveVideoActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void paymoney(String url) {
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, PayMentActivity.class);
            intent.putExtra("mUrl", url);

            startActivity(intent);
        }

        @JavascriptInterface
        public void login(final String fname, final String pass) {
            ub.setUsercode(fname);
            ub.setPassword(pass);
            ub.login();
            new Thread() {
                @Override
                public void run() {
                    ub.initFriendList(fname, pass);
                }
            }.start();
        }

        // 选择视频
        @JavascriptInterface
        public void toVideo() {
            try {
                PhotoPickerIntent intent = new PhotoPickerIntent(getApplicationContext());
                intent.setSelectModel(SelectModel.SINGLE);
                intent.setSelectVideo(true);
                intent.setShowCarema(true); // 是否显示拍照
                intent.setMaxTotal(1); // 最多选择数量
                startActivityForResult(intent, 11);

            } catch (Exception e) {
                Log.e("exception", "MainActivity.toSelectVideo" + e.toString());
                Toast.makeText(getApplicationContext(), "选择视频出错，请稍后再试", Toast.LENGTH_LONG).show();

            }
        }

        @JavascriptInterface
        public void savePic(String url) {
            Message msg = _handler.obtainMessage();
            msg.what = 777;
            msg.obj = url;
            _handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void saveToken(String token) {
            SpUtils.set(getApplicationContext(), "userinfo", "token", token);
        }

        @JavascriptInterface
        public String getToken() {
            String token = "";
            try {
                token = SpUtils.get(getApplicationContext(), "userinfo", "token");
            } catch (Exception e) {
            }
            // Returns "" when reading the preference throws.
            return token;
        }

        // 显示图片大图界面
        @JavascriptInterface
        public void gotoImage(String pics, String position) {
            String[] midUrl = pics.split(",");
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, ImageDetailActivity.class);
            List<String> mpi = new ArrayList<String>();
            for (int i = 0; i < midUrl.length; i++) {
                mpi.add(midUrl[i]);
            }
            intent.putExtra("pictures", (ArrayList<String>) mpi);
            intent.putExtra("index", Integer.parseInt(position));
            startActivity(intent);
        }

        @JavascriptInterface
        public void addDynamic() {
            Intent dynamic = new Intent();
            dynamic.setClass(WebViewActivity.this, ReportNewsActivity.class);
            startActivity(dynamic);
        }

        // 显示视频播放页面
        @JavascriptInterface
        public void toShowVideo(String videoUrl) {
            Intent video = new Intent(WebViewActivity.this, VideoPlayerActivity.class);
            video.putExtra("path", videoUrl);
            startActivity(video);
        }

        @JavascriptInterface
        public void showCMdetail(String str) {
            if (str.equals("moreWrap")) {// 不禁止滑动
                prohibid = false;
            } else {
                prohibid = true;
            }

            isshowdetail = str;
        }

        @JavascriptInterface
        public void senddata(final String byUsercode, final String Uid, String cmid, String method,
                             String username) {
            WebViewActivity.byUsercode = byUsercode;
            WebViewActivity.Uid = Uid;// 判断是回复谁的评论
            WebViewActivity.cmid = cmid;
            WebViewActivity.method = method;

            isshowdetail = "hidenEditView";

            if ("cmcomment".equals(method)) {// 回复评论
                if (username.trim() != "" && username.trim() != null && username.length() > 0) {
                    final String comText = "回复   " + username + "：";
                    Message msg = new Message();
                    msg.what = 211;
                    msg.obj = comText;
                    _handler.sendMessage(msg);
                    isIndetail = true;
                } else {
                    Message msg = new Message();
                    msg.what = 211;
                    msg.obj = "";
                    _handler.sendMessage(msg);
                }
            } else if ("comment".equals(method)) {// 评论动态
                Message msg = new Message();
                msg.what = 211;
                msg.obj = "";
                _handler.sendMessage(msg);
            }

        }

        @JavascriptInterface
        public void chooseImage(String clickID) {
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, ImageSelectorActivity.class);
            intent.putExtra("resetPath", clickID);
            startActivity(intent);
        }

        @JavascriptInterface
        public void chooseImage232(String clickID) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ImageSelectorActivity.class);
            intent.putExtra("resetPath", clickID);
            intent.putExtra("type", "232");
            startActivity(intent);
        }

        @JavascriptInterface
        public void pictips(String clickID) {
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, ImageSelectorActivity.class);
            intent.putExtra("resetPath", clickID);
            startActivity(intent);
        }

        @JavascriptInterface
        public void chatTo(String userCode, String userName, String photoUrl, String idea,
                           int type, String utl,String goodOrOrderPic) {
            if (ub.getUserCode() == null || !ub.isLogin()) {
                LogUtils.toast(getApplicationContext(), "登录后才可以聊天");
                return;
            } else {
                FriendBean fb = new FriendBean(getApplicationContext(), userCode, userName, photoUrl,
                        idea);
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("friend", fb);
                intent.putExtras(bundle);
                intent.putExtra("chatType", type);
                intent.putExtra("goodOrOrderUrl", utl);
                intent.putExtra("goodOrOrderPic",goodOrOrderPic);
                startActivity(intent);
            }

        }

        @JavascriptInterface
        public void shareToWeChat(String url, String title, String text, int space) {
            WXEntryActivity.urlID = url.substring((url.indexOf("=") + 1), url.length());
            IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID, false);
            api.registerApp(APP_ID);

            // 初始化一个WXWebpageObject，填写url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = text;
            Bitmap thumb = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.logo_launcher);
            msg.setThumbImage(thumb);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
            req.message = msg;
            // space 0 shares to a chat session and 1 to the timeline. Any other value leaves
            // req.scene at its default.
            if (space == WX_SCENE_SESSION) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else if (space == WX_SCENE_TIMELINE) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // 调用api接口发送数据到微信
            api.sendReq(req);
        }

        @JavascriptInterface
        public void shareTo(String userCode, String username, String idea, String title, String text,
                            String imgurl, String url) {
            String share = title + "#vq" + imgurl + "#vq" + text + "#vq" + url;
            if (ub.getUserCode() == null || !ub.isLogin()) {
                LogUtils.toast(getApplicationContext(), "登录后才可以聊天");
            } else {
                FriendBean fb = new FriendBean(getApplicationContext(), userCode, username, imgurl, text);
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("friend", fb);
                intent.putExtras(bundle);
                intent.putExtra("chatType", 3);
                intent.putExtra("sendContacts", share);
                startActivity(intent);

            }
        }

        @JavascriptInterface
        public void shareBlogTo(String userCode, String content, String title, String img,
                                String blogUrl, String pic, String usercode, String userName, String idea) {
            if (content.length() > 49) {
                content += "...";
            }
            String share = title + "#vq" + pic + "#vq" + img + "#vq" + blogUrl + "#vq" + content;
            if (ub.getUserCode() == null || !ub.isLogin()) {
                LogUtils.toast(getApplicationContext(), "登录后才可以聊天");
            } else {
                FriendBean fb = new FriendBean(getApplicationContext(), usercode, userName, "", idea);
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("friend", fb);
                intent.putExtras(bundle);
                intent.putExtra("chatType", 4);
                intent.putExtra("sharecardID", share);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void copyLink(String url) {
            ClipboardManager mClipboardManager = (ClipboardManager) getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.setText(url);
            Toast.makeText(getApplicationContext(), "复制成功~", Toast.LENGTH_SHORT).show();

        }

        @JavascriptInterface
        public void finshView() {
            try {
                mWebView.destroy();
                finish();
            } catch (Exception e) {
                finish();
            }
        }

        @JavascriptInterface
        public void back() {
            if (isIndex) { // 点击首页，调用finish方法
                try {
                    mWebView.destroy();
                    finish();
                } catch (Exception e) {
                    finish();
                }
            } else { // 往下记进行正常的返回上一页操作
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mWebView.loadUrl("javascript:history.go(-1)");
                    }
                });


            }
        }

        @JavascriptInterface
        public void updateTemp(String friendcode, String isnoConcerned) {
            String isConcerned = "true";
            if ("unnotice".equals(isnoConcerned)) {// 消息免打扰
                isConcerned = "true";
            } else {// 消息正常
                isConcerned = "false";
            }
            SqliteOpen openHelper = new SqliteOpen();
            SQLiteDatabase db = openHelper.openDatabase(getApplicationContext());
            try {
                String sqlTemp = "update gx_tempMessage set  isConcerned = ? where friendCode = ?";
                db.execSQL(sqlTemp, new Object[] {isConcerned, String.valueOf(friendcode)});
                String sqlMsg = "update gx_message set  isConcerned = ? where fromUser = ?";
                db.execSQL(sqlMsg, new Object[] {isConcerned, String.valueOf(friendcode)});

            } catch (Exception e) {

            } finally {
                if (db != null)
                    db.close();
            }
        }

        // 回复某个条目
        @JavascriptInterface
        public void replyComment(String byUsercode, String Uid, String cmid, String method,
                                 String username) {
            WebViewActivity.byUsercode = byUsercode;
            WebViewActivity.Uid = Uid;// 判断是回复谁的评论
            WebViewActivity.cmid = cmid;
            WebViewActivity.method = method;
            Intent intent = new Intent();
            intent.setClass(WebViewActivity.this, CommentDetailActivity.class);
            intent.putExtra("picture", "评论回复");
            intent.putExtra("TextVal", et.getText().toString());
            startActivity(intent);
        }

    }

    /**
     * Reads characters 2–4 of an expression token as a number. "[f012]" gives "012", parsed to 12
     * and returned as "12".
     */
    public String splitChatExpress(String _chatMsg) {
        String _msg = "";
        _msg += (Integer.parseInt(_chatMsg.substring(2, 5)));
        return _msg;
    }

    /**
     * Splits text at six-character "[fNNN]" tokens, matched case-insensitively, into <Txt> and
     * <NormalExpression> markup. "a[f001]b[f002]c" becomes
     * <Txt>a</Txt><NormalExpression>1</NormalExpression><Txt>b</Txt><NormalExpression>2</NormalExpression><Txt>c</Txt>.
     * Text with no tokens becomes a single <Txt> element.
     */
    public String packContent(String content) {
        List<Integer> faceList = null;
        faceList = new ArrayList<Integer>();
        SpannableString spannableString = new SpannableString(content);
        String regex = "\\[f\\d{3}\\]";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(spannableString);
        while (matcher.find()) {
            faceList.add(matcher.start());
        }
        String _faceText = "";
        if (faceList.size() == 0) {
            _faceText += ("<Txt>" + content + "</Txt>");
        } else {
            // The first token writes the leading text. Middle tokens write the text since the
            // previous token. The last token writes that text and also the trailing text. Empty
            // pieces are skipped.
            for (int i = 0; i < faceList.size(); i++) {
                if (i == 0) {
                    if (!"".equals(content.substring(0, faceList.get(i)))) {
                        _faceText += "<Txt>" + (content.substring(0, faceList.get(i))) + "</Txt>";
                    }
                    _faceText += "<NormalExpression>" + (splitChatExpress(
                            content.substring(faceList.get(i), faceList.get(i) + 6)))
                            + "</NormalExpression>";
                } else if (i == faceList.size() - 1) {
                    if (!"".equals(content.substring(faceList.get(i - 1) + 6, faceList.get(i)))) {
                        _faceText += "<Txt>" + (content.substring(faceList.get(i - 1) + 6, faceList.get(i)))
                                + "</Txt>";
                    }
                    _faceText += "<NormalExpression>" + (splitChatExpress(
                            content.substring(faceList.get(i), faceList.get(i) + 6)))
                            + "</NormalExpression>";
                    if (!"".equals(content.substring(faceList.get(i) + 6, content.length()))) {
                        _faceText +=
                                "<Txt>" + (content.substring(faceList.get(i) + 6, content.length())) + "</Txt>";
                    }
                } else {
                    if (!"".equals(content.substring(faceList.get(i - 1) + 6, faceList.get(i)))) {
                        _faceText += "<Txt>" + (content.substring(faceList.get(i - 1) + 6, faceList.get(i)))
                                + "</Txt>";
                    }
                    _faceText += "<NormalExpression>" + (splitChatExpress(
                            content.substring(faceList.get(i), faceList.get(i) + 6)))
                            + "</NormalExpression>";
                }
            }
        }
        return _faceText;
    }

    // 编辑草稿
    private String draftContent = "", draftPic = "", draftVoice = "";
    private int draftID = 0;

    /**
     * The id is an int, so concatenating it into the SQL yields a plain number. selectDraft leaves
     * draftID at 0 when no draft was loaded, and addDraft assigns ids one above the largest
     * present.
     */
    private void deleteDraft(int draftID) {
        SqliteOpen openHelper = new SqliteOpen();
        SQLiteDatabase db = openHelper.openDatabase(getApplicationContext());
        try {
            String sql3 = "delete from gx_tempDraft where id =" + draftID;
            db.execSQL(sql3);
        } catch (Exception e) {
        } finally {
            if (db != null)
                db.close();
        }
    }

    // 查询草稿
    private void selectDraft(String Uid, String cmid) {
        SqliteOpen openHelper = new SqliteOpen();
        SQLiteDatabase db = openHelper.openDatabase(getApplicationContext());
        Cursor cursor = null;
        draftContent = "";
        draftPic = "";
        draftVoice = "";
        draftID = 0;
        try {
            String sql = "select * from gx_tempDraft where forumID=? and commentID=?";
            cursor = db.rawQuery(sql, new String[] {String.valueOf(Uid), String.valueOf(cmid)});
            while (cursor.moveToNext()) {
                draftContent = cursor.getString(cursor.getColumnIndex("draftContent"));
                draftPic = cursor.getString(cursor.getColumnIndex("draftPic"));
                draftVoice = cursor.getString(cursor.getColumnIndex("draftVoice"));
                draftID = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
            Log.e("Exception", "selectDraft: " + e.toString());
        } finally {
            cursor.close();
            db.close();
        }
    }

    // 添加草稿
    private void addDraft(String draftContent, String draftPic, String draftVoice) {
        if ("".equals(draftContent) && "".equals(draftPic) && "".equals(draftVoice)) {
        } else {
            SqliteOpen openHelper = new SqliteOpen();
            SQLiteDatabase db = openHelper.openDatabase(getApplicationContext());
            ContentValues cv = new ContentValues();
            try {
                String sql2 = "select MAX(id)  from gx_tempDraft";
                Cursor cursor2 = db.rawQuery(sql2, null);
                if (cursor2.moveToNext()) {
                    cv.put("id", cursor2.getInt(0) + 1);
                }
            } catch (Exception e2) {
                cv.put("id", 1);
            }

            try {
                cv.put("forumID", Uid);// 论坛id
                cv.put("commentID", cmid);// 评论是谁的
                cv.put("draftContent", draftContent);// 草稿文字
                cv.put("CreateBy", UserBean.getUser(getApplicationContext()).getUserCode());// 创建者
                cv.put("CreateTime", TimeUtils.getCurTime());// 创建时间
                cv.put("draftPic", draftPic);// 草稿图片
                cv.put("draftVoice", draftVoice);// 草稿音频
                cv.put("draftAT", byUsercode);// 评论是@谁的code
                db.insert("gx_tempDraft", null, cv);
            } catch (Exception e) {

            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        hidenView(isshowdetail);
    }

    /**
     * Page-panel states call the page's close function. "hidenEditView" clears focus, which saves
     * the draft and collapses the bar through the focus listener, and restores the state. Anything
     * else steps history or finishes. Page-panel values stay until the page sends a new one or
     * handler 201 resets them.
     */
    private void hidenView(String isshowdetail) {
        switch (isshowdetail) {
            case "blackList":// 拉黑

                mWebView.loadUrl("javascript:androidCloseUserList()");
                break;
            case "cmDetail":// 动态详情页
                mWebView.loadUrl("javascript:closecmdetail()");
                break;
            case "moreWrap":// 兑换迪币，礼物，表情页

                mWebView.loadUrl("javascript:closeMoreFun()");
                break;
            case "editMyInfo":// 编辑个人资料

                mWebView.loadUrl("javascript:closeUpdateinfo()");
                break;
            case "video":// 视频播放
                mWebView.loadUrl("javascript:closeX5VideoPlayer()");
                break;
            case "hidenEditView": // 隐藏回复编辑
                et.clearFocus();
                if (isIndetail) {
                    this.isshowdetail = "cmDetail";
                    isIndetail = false;
                } else {
                    this.isshowdetail = "";
                }

                break;
            default:
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    mWebView.destroy();
                    finish();
                }
                break;
        }
    }

    /**
     * Start point and time of the current touch, and whether the last move counted as a right
     * swipe.
     */
    private float xStart, yStart, xEnd, yEnd;
    private boolean isRightMove = false;
    private long singleclick;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽度
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                singleclick = SystemClock.uptimeMillis();
                xStart = event.getX();
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                xEnd = event.getX();
                yEnd = event.getY();
                long currentTime = SystemClock.uptimeMillis();
                // 向右滑动
                if ((xEnd - xStart > screenWidth / 2) && (yEnd - yStart < screenWidth / 3)
                        && (yStart - yEnd < screenWidth / 3)) {
                    if ((currentTime - singleclick) < 500) {
                        isRightMove = true;
                        return false;
                    } else {
                        isRightMove = false;
                    }

                } else {
                    isRightMove = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // On lift, a qualifying swipe calls back() only when prohibid allows it, then
                // clears the flag for the next gesture.
                if (isRightMove && prohibid) {
                    new JsCallNativeMetho().back();
                    isRightMove = false;
                }
                break;
        }
        return false;
    }
}
