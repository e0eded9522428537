/*
 * Lets a user compose a reply to a post and comment: text with expression images, pictures, one
 * voice recording, a location and @mentions. It then uploads the attachments and sends the reply.
 * Sending is a chain driven through _handler: the voice file is uploaded first, then pictures go
 * through CompressImageTask and HttpUploadPic, and each upload reply (message 501) moves on until
 * saveData hands text and uploaded names to SendMsgTask. Message 201 closes the screen and 301
 * reports a failure. Text, pictures and voice are kept as a draft row in SQLite keyed by the
 * WebViewActivity ids; the editor gaining focus loads it and losing focus replaces it. Static
 * fields of other activities (WebViewActivity, AttentionListActivity, LocationListActivity,
 * PhotoPickerActivity) carry state between screens.
 */
package com.bravetor.kiden.dynamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.Address;
import com.bravetor.kiden.R;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.chat.ExpressionStoreActivity;
import com.bravetor.kiden.chat.SendMsgTask;
import com.bravetor.kiden.utils.AudioRecoder;
import com.bravetor.kiden.utils.DownLoadExpressionTask;
import com.bravetor.kiden.utils.ExpressionReckon;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.MediaManager;
import com.bravetor.kiden.utils.PopupWindowFactory;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.photopicker.PhotoPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnAudioStatusUpdateListener so the AudioRecoder created in init reports the level and
 * time through onUpdate while recording, and the finished file through onStop.
 */
public class CommentDetailActivity extends Activity implements View.OnClickListener,
        AudioRecoder.OnAudioStatusUpdateListener {
    private TextView title_tvw;
    private View setting;
    private TextView locationText;
    /**
     * Raised by one and put back to 0 inside each saveData call, so it is 0 whenever saveData has
     * returned.
     */
    private int mUploaderIndex = 0;
    /**
     * Collects the bare file names of each upload batch, each followed by ";". It grows across
     * sends and is emptied only in onDestroy.
     */
    private String mIamgePath = "";
    private TextView mTextView;

    private CustomProgressDialog progressDialog = null;
    private LinearLayout lin;
    private LinearLayout linVoice;
    private WBPictureAdapter mAdapter;
    private ViewPager mViewPager;
    private ImageView addExpress;
    private ImageView voice_btn;
    private LinearLayout voice_comment;
    private LinearLayout cw;
    private RelativeLayout.LayoutParams cwParams;
    private LinearLayout locationLin;
    private RelativeLayout.LayoutParams locationParams;
    private RelativeLayout.LayoutParams emojiLayoutParams;


    private TextView timeText;
    private LinearLayout emojiLayout;//表情的底布局
    private List<View> viewList;
    private ExpressionReckon express;
    /**
     * Page counts used to find the first page of a set: entry 0 is 5 and entry 1 is 1, then one
     * entry per expression set from the server list. Rebuilt on each showIntenetEmjio.
     */
    private ArrayList<Integer> clickNum;
    private ImageView rvc;//录音按钮
    /**
     * Holds the picture upload reply without its last character. saveData sends it, and both a new
     * send and a 201 reset it.
     */
    private String picPath;//保存图片的路径
    private String picPathStr;
    private String arrPathName;//音频的路径


    /**
     * Static, so it keeps its value across instances and can be read from other classes. Here it
     * is only ever set to true, on a successful send.
     */
    public static boolean isSaveComment = false;

    /**
     * @getLocation 获取地理位置
     */
    private Address address;
    private double Latitude;
    private double Longtitude;

    /**
     * @getLocation END
     */
    private PopupWindowFactory mPop;//弹出框封装

    /**
     * onActivityResult reads "select_result" for code 11 and "selectPathList" for code 12.
     */
    private static final int REQUEST_CAMERA_CODE = 11;
    public static final int REQUEST_PREVIEW_CODE = 12;

    /**
     * Filled by selectDraft. A draftID above 0 marks a loaded draft row, which is deleted before a
     * new draft is written and after a successful send.
     */
    private String draftContent = "";
    private ArrayList<String> draftPic = new ArrayList<String>();
    private String draftVoice = "";
    private int draftID = 0;


    /**
     * Created on the main thread with the activity, so background threads (initExpression) and
     * tasks given this handler post here and the view updates run on the main thread. The message
     * codes select the step of expression loading or of the send chain.
     */
    Handler _handler = new Handler() {

        public void handleMessage(Message msg) {


            switch (msg.what) {
                // msg.obj is the server's JSON list of expression sets.
                case 1005:
                    showIntenetEmjio(msg.obj.toString());
                    break;
                // No server sets: the old pages are removed and the pager is rebuilt with empty
                // set text and no extra pages.
                case 1006:
                    mViewPager.removeAllViews();
                    viewList = new ArrayList<View>();
                    express = new ExpressionReckon(getApplicationContext(), viewList, mEditText, "", 0);
                    express.initListView();
                    express.initViewPager(mViewPager);

                    // The new ExpressionReckon replaces any earlier one, so text handed in by the
                    // starting screen is put into the editor again through it.
                    if (getIntent().getStringExtra("TextVal") != null) {
                        express.setInExpression(getIntent().getStringExtra("TextVal"));
                    }
                    break;
                case 201:
                    // The send succeeded. Clear the upload results before closing. The sent
                    // reply is no draft: the loaded draft is deleted and none is written.
                    isSaveComment = true;
                    voiceName = "";
                    picPath = "";
                    mEditText.setOnFocusChangeListener(null);
                    if (draftID > 0)
                        deleteDraft(draftID);
                    finish();
                    break;

                case 501:
                    String returnString = msg.obj.toString();
                    // A voice reply has every ";" removed before it is kept as voiceName.
                    // Pictures, if any, are uploaded next through uploadPic. A picture reply keeps
                    // its inner separators and only loses its final character.
                    if (returnString.contains(".mp3")) {
                        voiceName = returnString.replace(";", "");
                        uploadPic();
                    } else if (returnString.contains(".png")) {
                        picPath = msg.obj.toString().substring(0, msg.obj.toString().length() - 1);
                        saveData();
                    } else {
                        // Nothing was uploaded: the send fails as a failed reply does.
                        _handler.sendEmptyMessage(301);
                    }
                    break;
                // msg.obj is a ";"-separated list of local picture files; uploaderdara sends them
                // as one png upload.
                case 601:
                    uploaderdara(msg.obj.toString());
                    break;
                // Here the voice name arrives ready to use, with nothing to strip, and the chain
                // continues as after a voice upload.
                case 777:
                    voiceName = msg.obj.toString();
                    uploadPic();
                    break;

                //*****处理返回结果
                case 301:
                    // The editor, pictures and voice stay as they are, so the user can send again.
                    StopProgressDialog();
                    Toast.makeText(getApplicationContext(), "回复失败，请稍后重试~", Toast.LENGTH_SHORT).show();
                    break;
                // msg.obj is a list printed with toString. The brackets are cut and each
                // comma-separated entry trimmed: "[/x/a.jpg, /x/b.jpg]" gives two paths. "[]"
                // gives one empty entry, which updateSelectedImage then treats as no pictures.
                case 666:
                    // This local picPath shadows the field; the field is not changed here.
                    String picPath = msg.obj.toString().substring(1, msg.obj.toString().length() - 1);
                    ArrayList<String> resultPicPathList = new ArrayList<String>();
                    for (int i = 0; i < picPath.split(",").length; i++) {
                        resultPicPathList.add(picPath.split(",")[i].trim());
                    }
                    updateSelectedImage(resultPicPathList);
                    break;

                // Fetches the expression list again, so the panel is rebuilt through 1005 or 1006.
                case 1999:
                    initExpression();
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. init finds the views and requests focus, which loads the draft.
        // initData then reads the intent. onclick uses views init found (start_voice among them).
        // getLocation sets locationText, which onResume writes to.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_detail_view);
        init();
        initData();
        onclick();
        getLocation();
        // Cleared after getLocation, so onResume shows only an address the user picks from this
        // screen, not one left by an earlier visit.
        LocationListActivity.chooseAddress = null;
        initExpression();
    }

    /**
     * @getLocation 关于获取当前地点
     */
    private void getLocation() {
        // The coordinates and the short address are taken only when the saved user has an address.
        UserBean userBean = UserBean.getUser(getApplicationContext());
        if (userBean.getAddress() != null) {
            // String concatenation turns any null part into the text "null", which the check below
            // catches and replaces with the prompt.
            String currentAddress = (userBean.getAddress().city + userBean.getAddress().district + userBean.getAddress().street + userBean.getAddress().streetNumber);
            if (currentAddress.contains("null")) {
                currentAddress = "你在哪里？";
            }
            Latitude = userBean.getLatitude();
            Longtitude = userBean.getLongtitude();
            //显示当前位置
            lin = (LinearLayout) this.findViewById(R.id.choose_location_linear);
            lin.setOnClickListener(this);
            locationText = (TextView) this.findViewById(R.id.choose_location);
            ImageView deleteLocation = (ImageView) this.findViewById(R.id.delete_location);
            deleteLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lin.setVisibility(View.GONE);
                }
            });
            // The bar is shown only for an address longer than four characters, with its first
            // three characters and "...". The five-character prompt therefore shows as its first
            // three characters plus "...".
            if (currentAddress.length() > 4) {
                lin.setVisibility(View.VISIBLE);
                locationText.setText(currentAddress.subSequence(0, 3) + "...");
            } else {
                lin.setVisibility(View.GONE);
            }

        } else {
            // Without a saved address the bar is shown with the prompt text and no coordinates are
            // set.
            lin = (LinearLayout) this.findViewById(R.id.choose_location_linear);
            lin.setVisibility(View.VISIBLE);
            locationText = (TextView) this.findViewById(R.id.choose_location);
            locationText.setText("你在哪里？");
        }

    }

    /**
     * @getLocation END
     */
    //草稿箱删除
    private void deleteDraft(int id) {
        new SqliteOpen();
        // The database comes from the static openDatabase and is closed in finally whether or not
        // the delete throws.
        SQLiteDatabase db = SqliteOpen.openDatabase(getApplicationContext());  // 获得数据库
        try {
            // id is an int, so the statement holds only digits after "id =".
            String deleteSql = "delete from " + "gx_tempDraft" + " where id =" + id;
            db.execSQL(deleteSql);
        } catch (Exception ex) {
            // 删除失败时忽略
        } finally {
            if (db != null) db.close();
        }

    }

    //草稿箱查询
    private void selectDraft(String forumID, String commentID) {
        new SqliteOpen();
        SQLiteDatabase db = SqliteOpen.openDatabase(getApplicationContext());  // 获得数据库
        Cursor cursor = null;
        // The pictures are read anew each time, not added to those of an earlier read.
        draftPic.clear();
        try {
            /**
             * 查询草稿箱内容
             */
            String sql = "select * from " + "gx_tempDraft" + " where forumID=? and commentID=?";
            // Both ids are bound as arguments. addDraft writes the same keys, WebViewActivity.Uid
            // and cmid, so the lookup finds drafts of this post and comment.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(forumID), String.valueOf(commentID)});
            while (cursor.moveToNext()) {
                // If no row matches, draftID, draftContent and draftVoice keep the values they
                // held before the call.
                draftID = cursor.getInt(cursor
                        .getColumnIndex("id"));
                draftContent = cursor.getString(cursor
                        .getColumnIndex("draftContent"));
                //draftPic
                picPathStr = cursor.getString(cursor
                        .getColumnIndex("draftPic"));
                // draftPic was stored with List.toString, so the brackets are cut first. "[]" has
                // length 2 and adds nothing. Each entry is trimmed of the space that follows each
                // comma. Rows are read in order, so the last row sets id, text and voice,
                // while pictures from every row are appended.
                if (picPathStr.length() > 2 && picPathStr.contains(",")) {
                    String picSplit = picPathStr.substring(1, picPathStr.length() - 1);
                    for (String i : picSplit.split(",")) {
                        draftPic.add(i.trim());
                    }
                } else if (picPathStr.length() > 2) {
                    draftPic.add(picPathStr.substring(1, picPathStr.length() - 1));
                }
                draftVoice = cursor.getString(cursor
                        .getColumnIndex("draftVoice"));

            }

        } catch (Exception ex) {
            Log.e("Exception", "selectDraft: " + ex.toString());
        } finally {
            cursor.close();
            db.close();
        }

    }

    //草稿箱添加
    private void addDraft(String _content, String pic, String voice) {
        //如果输入框内容为空，那么草稿箱也为空
        if (_content == "" && pic == "" && voice == "") {
            return;
        }
        new SqliteOpen();
        SQLiteDatabase db = SqliteOpen.openDatabase(getApplicationContext());  // 获得数据库
        ContentValues values = new ContentValues();

        Cursor cursor = null;
        try {
            // The new id is one above the largest stored id. If this query throws, id 0 is used
            // instead.
            cursor = db.rawQuery("select MAX(id)  from gx_tempDraft",
                    null);
            if (cursor.moveToNext()) {
                values.put("id", cursor.getInt(0) + 1);
            }
        } catch (Exception ex) {
            values.put("id", 0);
        }
        try {
            // These keys match the lookup in selectDraft. pic arrives as List.toString text, for
            // example "[/a.jpg, /b.jpg]", which selectDraft parses back, and voice is the
            // recording's file name.
            values.put("forumID", WebViewActivity.Uid);
            values.put("commentID", WebViewActivity.cmid);
            values.put("draftContent", _content);
            values.put("CreateBy", UserBean.getUser(getApplicationContext()).getUserCode());
            values.put("CreateTime", TimeUtils.getCurTime());
            values.put("draftPic", pic);
            values.put("draftVoice", voice);
            values.put("draftAT", WebViewActivity.byUsercode);
            db.insert("gx_tempDraft", null, values);
        } catch (Exception ex) {
            // 保存失败时忽略
        } finally {
            if (db != null) {
                db.close();
            }
            cursor.close();
        }

    }


    @Override
    protected void onResume() {
        // Runs on every return to the screen, after the @mention picker or the location list.
        super.onResume();
        //返回艾特的用户好友
        if (AttentionListActivity.selectPersonName != null && AttentionListActivity.isFromAttention) {
            // The flag is reset before appending, so the picked names are added once per return.
            // Picking A and B appends "@A@B " to the editor text.
            AttentionListActivity.isFromAttention = false;
            for (int i = 0; i < AttentionListActivity.selectPersonName.size(); i++) {
                mEditText.append("@" + AttentionListActivity.selectPersonName.get(i));
            }
            mEditText.append(" ");
        }
        //返回当前地址
        String address = LocationListActivity.chooseAddress;
        if (address != null && address != "") {
            // A chosen address longer than eight characters shows its first eight plus "...". An
            // address of twelve characters shows eight and the dots.
            if (address.length() > 8) {
                locationText.setText(address.subSequence(0, 8) + "...");
            } else {
                locationText.setText(address.toString());
            }
        }
    }


    /**
     * Runs after init(). A "path" extra replaces any voice path taken from a draft while init()
     * requested focus; without one the draft's voice stays.
     */
    private void initData() {
        Intent intent = getIntent();
        // Reads the extra once for the test and once for the value. Without it the path set
        // earlier is kept.
        arrPathName = intent.getStringExtra("path") != null ? intent.getStringExtra("path") : arrPathName;
        String timeStr = intent.getStringExtra("time");
        if (intent.getStringExtra("path") != null) {
            linVoice.setVisibility(View.VISIBLE);
            timeText.setText(timeStr);
        } else if ("toselect".equals(intent.getStringExtra("picture"))) {
            mAdapter.openAblum();
        } else if ("评论回复".equals(intent.getStringExtra("picture"))) {
            title_tvw.setText("评论回复");
            mSendBtn.setText("发送");
        }
    }

    private EditText mEditText;

    private ImageButton mReturnBtn;
    private TextView mSendBtn;
    private View mTitleView;
    private GridView mSelectedGridView;
    private ArrayList<String> mImagePathList;
    private ImageView pic_comment;
    private ImageView express_select;
    private EditText dynamicTitle;

    /**
     * Finds the views, builds the picture adapter and the expression area, and hooks the editor
     * focus and the record button. The focus listener is where drafts are loaded and saved.
     */
    private void init() {
        title_tvw = (TextView) this.findViewById(R.id.title_tvw);
        title_tvw.setText("回帖");
        pic_comment = (ImageView) this.findViewById(R.id.pic_select_comment);
        mEditText = (EditText) findViewById(R.id.editnews);

        mTitleView = findViewById(R.id.reportnews_title);
        mSendBtn = (TextView) mTitleView.findViewById(R.id.send_btn);
        mReturnBtn = (ImageButton) mTitleView.findViewById(R.id.btn_return);
        mSelectedGridView = (GridView) findViewById(R.id.select_image);
        mSelectedGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mImagePathList = new ArrayList<String>();
        express_select = (ImageView) this.findViewById(R.id.express_select_comment);
        linVoice = (LinearLayout) findViewById(R.id.audio_left);
        timeText = (TextView) findViewById(R.id.audio_left_text);
        voice_comment = (LinearLayout) findViewById(R.id.voice_image);

        //选择的图片
        mAdapter = new WBPictureAdapter(this, mImagePathList, _handler, "CommentDetailActivity");
        mSelectedGridView.setAdapter(mAdapter);

        //////////////////////////////魔力表情区域；
        mViewPager = (ViewPager) findViewById(R.id.emojiPager);
        addExpress = (ImageView) findViewById(R.id.add_emoji);
        addExpress.setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.favourite_emoji).setOnClickListener(this);
        findViewById(R.id.default_emoji).setOnClickListener(this);
        setting = findViewById(R.id.the_setting_of_view);//设置框

        cw = (LinearLayout) findViewById(R.id.comment_widget);
        // The three LayoutParams objects are kept so showExpress and hideExpress can change their
        // margins in place and apply them again.
        cwParams = (RelativeLayout.LayoutParams) cw.getLayoutParams();

        locationLin = (LinearLayout) findViewById(R.id.choose_location_linear_out);
        locationParams = (RelativeLayout.LayoutParams) locationLin.getLayoutParams();

        findViewById(R.id.delete_voice).setOnClickListener(this);

        emojiLayout = (LinearLayout) findViewById(R.id.emojiLayout);
        emojiLayoutParams = (RelativeLayout.LayoutParams) emojiLayout.getLayoutParams();

        rvc = (ImageView) findViewById(R.id.record_voice_comment);
        rvc.setOnClickListener(this);

        // Focus gained loads the draft into the editor, picture grid and voice bar. Focus lost
        // writes the current content as the draft, replacing the loaded row.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //获得焦点
                if (hasFocus) {
                    //没有传入文本时才从草稿箱读取内容
                    if (getIntent().getStringExtra("TextVal") == null) {
                        // A draft is read only when the starting screen passed no text, so passed
                        // text wins over a stored draft.
                        selectDraft(WebViewActivity.Uid, WebViewActivity.cmid);
                        //从草稿箱获取内容显示到输入框
                        if (draftContent != "") {
                            // The expression list may not have arrived yet, so an ExpressionReckon
                            // is made here to put the draft text in. It takes viewList as it is at
                            // this moment; 1005 or 1006 replace it later.
                            if (express == null) {
                                express = new ExpressionReckon(getApplicationContext(), viewList, mEditText, "", 0);
                            }
                            express.setInExpression(draftContent);
                        }
                    }

                    //草稿箱中的图片
                    if (draftPic != null && !"[]".equals(draftPic.toString())) {
                        // From here mImagePathList is the draftPic list object itself, so a later
                        // selectDraft, which clears and refills draftPic, also changes the
                        // selection.
                        mImagePathList = draftPic;

                        mAdapter.setData(mImagePathList);


                    }
                    // A voice draft (the recorded file's name) is used only if its file still
                    // exists under the audio folder, but the voice bar is shown either way.
                    if (draftVoice != null && draftVoice.length() > 3) {
                        Intent intent = getIntent();
                        if (new File(Utils.AUDIOPATH + draftVoice).exists()) {
                            arrPathName = draftVoice;
                        }
                        String timeStr = intent.getStringExtra("time");
                        linVoice.setVisibility(View.VISIBLE);
                        timeText.setText(timeStr);


                    }
                } else {
                    //失去焦点
                    if (draftID > 0)
                        deleteDraft(draftID);
                    // The current text, the selection as List.toString text and the voice file
                    // name (which may be null) become the new draft row. addDraft skips writing
                    // when all three are empty.
                    addDraft(mEditText.getText().toString(), mImagePathList.toString(), arrPathName);
                    hideExpress();
                }
            }
        });
        // Requesting focus here runs the focus-gained branch during init, so the draft is loaded
        // before initData reads the intent.
        mEditText.requestFocus();
        //点击语音播放区域监听
        start_voice = (FrameLayout) findViewById(R.id.audio_left_frame);
        voice_btn = (ImageView) findViewById(R.id.voice_image_view);
        // The popup shows a level image and a timer while recording; onUpdate and onStop write
        // into these two views.
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_voice_view, null);
        mVoiceView = (ImageView) contentView.findViewById(R.id.iv_voice);
        mTextView = (TextView) contentView.findViewById(R.id.tv_voice_time);
        mAudioRecoder = new AudioRecoder();
        mAudioRecoder.setOnAudioStatusUpdateListener(this);
        mPop = new PopupWindowFactory(getApplicationContext(), contentView);
        // Holding the button records and releasing stops. It returns true, so the button takes
        // every touch event itself.
        voice_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // 按下录音
                    case MotionEvent.ACTION_DOWN:
                        // 只录制一条录音，已有录音文件时不开始录音
                        if (arrPathName == null) {
                            // Recording starts only when no voice is attached yet. Exceptions from
                            // the popup or the recorder are logged and the press does nothing
                            // more.
                            try {
                                mPop.showAtLocation(v, Gravity.CENTER, 0, 0);
                                mAudioRecoder.startRecord();
                            } catch (Exception e) {
                                Log.e("exception", "CommentDetailActivity.init" + e.toString());
                            }
                        }
                        break;
                    // 抬起时候
                    case MotionEvent.ACTION_UP:
                        // With a voice already attached, releasing asks whether to discard it. The
                        // stop call below is reached only when no recording was attached at
                        // release, and onStop then sets arrPathName.
                        if (arrPathName != null) { // 提醒删除录音开始录音
                            remindVoiceDelete();
                        } else {

                            try {
                                mAudioRecoder.stopRecord();
                                mPop.dismiss();

                            } catch (Exception e) {
                                Log.e("exception", "CommentDetailActivity.init" + e.toString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 魔法表情
     *
     * @param inText
     */
    private void showIntenetEmjio(String inText) {
        //本地已有完整的表情时显示表情，否则下载表情

        try {
            // Each object needs "Name", the folder of the set under Utils.EXPRESSION, and "cMemo",
            // the number of images in the set. A missing key throws JSONException and nothing
            // below runs.
            JSONArray jsonArray = new JSONArray(inText);
            LinearLayout parent = (LinearLayout) findViewById(R.id.the_parent_of_emoji);
            // The tab row is emptied first so a rebuild after a download (1999) does not add the
            // icons twice.
            parent.removeAllViews();
            clickNum = new ArrayList<Integer>();
            // These two entries stand before the sets in the page order: page 0 is where the
            // default button jumps and page 5 where the favourite button jumps.
            clickNum.add(5);
            clickNum.add(1);
            int maxCount = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                final String name = object.getString("Name");
                String path = Utils.EXPRESSION + "/" + name;
                File file = new File(path);
                String memo = object.getString("cMemo");
                // Eight expressions per page, rounded up. A cMemo of 20 gives 3 pages, an empty
                // one none.
                int pages = memo.length() > 0 ? (int) Math.ceil(Double.valueOf(memo) / 8) : 0;
                clickNum.add(pages);

                // A set gets a tab icon only if its folder exists and holds at least cMemo files.
                // An incomplete set is downloaded instead, and its pages still count in clickNum
                // and maxCount.
                if (file.exists() && memo.length() > 0 && file.list().length >= Integer.parseInt(memo)) {
                    final int clickID = i;
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            addExpress.getLayoutParams().width, addExpress.getLayoutParams().height
                    );
                    params.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(params);
                    // The padding is five times the divider width. A divider 2 pixels wide gives
                    // 10 pixels of padding on each side of the icon.
                    int padding = 5 * setting.getLayoutParams().width;
                    imageView.setPadding(padding, padding, padding, padding);
                    File temp = new File(path + "/a001.jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On Android N and later the icon's Uri goes through the app's
                        // FileProvider authority; before that a file Uri is used.
                        imageView.setImageURI(FileProvider.getUriForFile(getApplicationContext(), "com.bravetor.kiden.provider",temp));
                    }else {
                        imageView.setImageURI(Uri.fromFile(temp));
                    }
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Jumps to the first page of set clickID. Index clickID + 1 includes
                            // the 5 and 1 entries and the pages of every earlier set.
                            mViewPager.setCurrentItem(getClickNum(clickID + 1));
                        }
                    });
                    //分隔符
                    View line = new View(this);
                    line.setBackgroundColor(Color.parseColor("#dddddd"));
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                            setting.getLayoutParams().width, setting.getLayoutParams().height);
                    lineParams.gravity = Gravity.CENTER_VERTICAL;
                    line.setLayoutParams(lineParams);

                    parent.addView(imageView);
                    parent.addView(line);
                } else {
                    // The download is given _handler, so its result comes back as a message to
                    // this screen.
                    new DownLoadExpressionTask(getApplicationContext(), name, "0", _handler);
                }
                // maxCount is the total page count of all sets, complete or not, and is passed to
                // ExpressionReckon.
                maxCount += pages;
            }
            mViewPager.removeAllViews();
            viewList = new ArrayList<View>();
            // The server text is passed on so ExpressionReckon builds pages for the sets as well.
            // The earlier instance and its pages are replaced.
            express = new ExpressionReckon(getApplicationContext(), viewList, mEditText, inText, maxCount);
            express.initListView();
            express.initViewPager(mViewPager);

            if (getIntent().getStringExtra("TextVal") != null) {
                express.setInExpression(getIntent().getStringExtra("TextVal"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums clickNum[0..which], or returns 0 when which is past the end. With sets of cMemo 20 and
     * 10, clickNum is [5, 1, 3, 2], and getClickNum(2) = 5 + 1 + 3 = 9, the first page of the
     * second set.
     */
    private int getClickNum(int which) {
        int count = 0;
        int cols = clickNum.size();
        if (which < cols) {
            for (int i = 0; i <= which; i++) {
                count = count + clickNum.get(i);
            }
        }
        return count;
    }


    public void hideSoftInput() {
        // The keyboard is hidden only while the input method reports itself active.
        InputMethodManager manager = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }


    /**
     * Must run after init, since start_voice, the send and return buttons and the editor are found
     * there.
     */
    private void onclick() {
        mSendBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);
        pic_comment.setOnClickListener(this);
        express_select.setOnClickListener(this);
        mEditText.setOnClickListener(this);
        start_voice.setOnClickListener(this);
        findViewById(R.id.dynamic_at_somebody).setOnClickListener(this);
    }

    //初始化时候非魔法表情
    private void initExpression() {
        // The network request runs off the main thread; its result reaches the view through a
        // message to _handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("method", "myExpressions"));
                params.add(new BasicNameValuePair("usercode", UserBean.getUser(getApplicationContext()).getUserCode()));
                String returnData = HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, params);
                //判断是否为魔法表情
                //返回结果为空或者为错误，不显示魔法动态表情
                if ((returnData.length() <= 0) || (!returnData.contains("ID"))) {
                    // An empty reply, or one without "ID", means the user has no expression sets,
                    // so only the default panel is built.
                    Message msg = new Message();
                    msg.what = 1006;
                    msg.obj = returnData;
                    _handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 1005;
                    msg.obj = returnData;
                    _handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches every click registered with this listener by view id.
        switch (v.getId()) {
            case R.id.choose_location_linear:
                // The location list opens only when LocationListActivity already holds candidate
                // places; otherwise a failure toast is shown.
                if (LocationListActivity.locationData == null || LocationListActivity.locationData.size() <= 0) {
                    Toast.makeText(getApplicationContext(), "获取当前位置失败~", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent i = new Intent();
                i.setClass(this, LocationListActivity.class);
                startActivity(i);
                break;
            case R.id.add_emoji:
                Intent intent = new Intent();
                intent.setClass(this, ExpressionStoreActivity.class);
                startActivity(intent);
                break;
            case R.id.dynamic_at_somebody:
                Intent intent1 = new Intent();
                intent1.setClass(CommentDetailActivity.this, AttentionListActivity.class);
                CommentDetailActivity.this.startActivity(intent1);
                break;
            case R.id.default_emoji:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.delete:
                // Sending a DEL key down and up makes the editor delete as a real backspace would,
                // including any span the expression text uses.
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                mEditText.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
                break;
            case R.id.delete_voice:
                // The recording is only detached from the reply and hidden; its file is left on
                // disk.
                arrPathName = null;
                linVoice.setVisibility(View.GONE);
                break;
            case R.id.favourite_emoji:
                // Page 5 follows the five pages counted by clickNum's first entry.
                mViewPager.setCurrentItem(5);
                break;
            case R.id.send_btn:
                uploaderData();
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.pic_select_comment:
                mAdapter.openAblum();
                break;
            case R.id.editnews:
                hideExpress();
                break;
            case R.id.audio_left_frame:
                startPlayVoice();
                break;
            case R.id.record_voice_comment:
                try {
                    // ilevel is JSON text. The voice panel opens only when its "Isvoice" is the
                    // string "True". A missing key throws JSONException, which is logged, and
                    // nothing opens.
                    String ilevel = UserBean.getUser(getApplicationContext()).getIlevel();
                    JSONObject jsonObject = new JSONObject(ilevel);
                    if ("True".equals(jsonObject.get("Isvoice"))) {
                        showExpress(View.GONE, View.VISIBLE);

                    } else {
                        Toast.makeText(getApplicationContext(), "请尽快升级到核心会员可发语音~", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("exception", "CommentDetailActivity.onClick" + e.toString());
                }
                break;
            case R.id.express_select_comment:
                showExpress(View.VISIBLE, View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 提醒删除录音
     */
    private void remindVoiceDelete() {
        // Asks before discarding the current recording. Only the positive button clears it;
        // cancel, back and the negative button leave the voice attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("重录将会删除刚才的录音");
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With arrPathName null again, the next press on the record button starts a new
                // recording.
                arrPathName = null;
                mTextView.setText("");
                linVoice.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();

    }

    private FrameLayout start_voice;
    private ImageView mVoiceView;
    private AudioRecoder mAudioRecoder;

    /**
     * 音频播放点击方法
     */
    private void startPlayVoice() {
        // One voice bar exists here, so the clicks toggle playback of that single recording.
        final View audioAnim = findViewById(R.id.audio_left_anim);
        final View contral = findViewById(R.id.audio_left_start);
        // 关闭所有正在播放的动画
        List<AnimationDrawable> audioAnimList = new ArrayList<AnimationDrawable>();

        // The list is new on each call and holds only this view's animation, so the loop below
        // stops just that one.
        final AnimationDrawable animDraw = (AnimationDrawable) audioAnim.getBackground();
        if (!audioAnimList.contains(animDraw))
            audioAnimList.add(animDraw);
        // A running animation means playback is on: the animation and the player are stopped, the
        // player is released, and the play icon returns.
        if (animDraw.isRunning()) {
            animDraw.stop();
            audioAnim.setBackgroundResource(R.drawable.audio_animation_left);
            contral.setBackground(getResources().getDrawable(R.drawable.start_voice));
            audioAnim.setBackground(getResources().getDrawable(R.drawable.audio_animation_left));
            MediaManager.stop();
            MediaManager.release();
        } else {
            for (AnimationDrawable ani : audioAnimList)
                ani.stop();
            animDraw.start();
            // The path is AUDIOPATH plus the stored name, since onStop keeps only the file name.
            contral.setBackground(getResources().getDrawable(R.drawable.stop_voice));
            // 播放
            MediaManager.playSound(Utils.AUDIOPATH + arrPathName,
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // When playback ends by itself, the animation and the play icon are
                            // reset as for a manual stop; the player is not released here.
                            animDraw.stop();
                            audioAnim.setBackgroundResource(R.drawable.audio_animation_left);
                            contral.setBackground(getResources().getDrawable(R.drawable.start_voice));
                            audioAnim.setBackground(getResources().getDrawable(R.drawable.audio_animation_left));
                        }
                    });
        }
    }

    /**
     * Shows one panel (expression or voice) and lifts the layout above it. With a panel height of
     * 600 and a widget height of 100, the widget gets a bottom margin of 600 and the location bar
     * one of 700.
     */
    private void showExpress(int express, int voice) {
        hideSoftInput();
        emojiLayout.setVisibility(express);
        voice_comment.setVisibility(voice);
        locationParams.bottomMargin = emojiLayoutParams.height + cwParams.height;
        locationLin.setLayoutParams(locationParams);
        cwParams.bottomMargin = emojiLayoutParams.height;
        cw.setLayoutParams(cwParams);
    }

    /**
     * Hides both panels. The widget returns to the bottom and the location bar sits just above it,
     * at a margin equal to the widget height.
     */
    private void hideExpress() {
        emojiLayout.setVisibility(View.GONE);
        voice_comment.setVisibility(View.GONE);
        locationParams.bottomMargin = cwParams.height;
        locationLin.setLayoutParams(locationParams);
        cwParams.bottomMargin = 0;
        cw.setLayoutParams(cwParams);
    }

    /**
     * Starts a send. A voice file goes first, with pictures following on its 501 reply; otherwise
     * pictures go first, otherwise only the text. Empty text is refused only when there is no
     * voice and no picture.
     */
    private void uploaderData() {
        StartProgressDialog("");
        String data = mEditText.getText().toString(); //动态内容
        // Names uploaded for an earlier send that failed are not sent again.
        voiceName = "";
        picPath = "";

        // The name is checked as a file under AUDIOPATH, since arrPathName holds only the file
        // name.
        if (arrPathName != "" && arrPathName != null) {
            if (new File(Utils.AUDIOPATH + arrPathName).exists()) {
                new HttpUploadPic(getApplicationContext(), _handler, Utils.AUDIOPATH + arrPathName, "/KD/Friend/", "mp3").execute();
            } else {
                // The recording is gone: the send fails as a failed reply does.
                _handler.sendEmptyMessage(301);
            }

        } else if (mImagePathList.size() > 0) {
            // With no voice, the pictures are compressed and uploaded; their reply then leads to
            // saveData.
            new CompressImageTask(CommentDetailActivity.this, _handler, mImagePathList).execute();
        } else {
            if (!"".equals(data)) {
                saveData();
            } else {
                StopProgressDialog();
                Toast.makeText(getApplicationContext(), "请输入要回复的内容！！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs after a voice upload: pictures are uploaded next if any are selected, otherwise the
     * reply is sent.
     */
    private void uploadPic() {
        String data = mEditText.getText().toString(); //动态内容
        if (mImagePathList.size() > 0) {
            new CompressImageTask(CommentDetailActivity.this, _handler, mImagePathList).execute();
        } else if ("".equals(data) && voiceName == null) {
            return;
        } else {
            saveData();
        }
    }

    /**
     * 保存数据
     */
    protected void saveData() {
        // Sends the raw editor text with the uploaded picture and voice names, the ids and method
        // from WebViewActivity and the AttentionListActivity picks. The task reports back through
        // _handler.
        mUploaderIndex = mUploaderIndex + 1;
        new SendMsgTask(getApplicationContext(), _handler, mEditText.getText().toString(), WebViewActivity.byUsercode,
                WebViewActivity.Uid, picPath, voiceName,
                AttentionListActivity.tempCheck, WebViewActivity.method, WebViewActivity.cmid).execute();

        mUploaderIndex = 0;

    }

    /**
     * 上传图片
     */
    protected void uploaderdara(String data) {
        // Keeps each path's file name after the last "/" in mIamgePath. "/a/1.png;/a/2.png"
        // appends "1.png;2.png;". The whole ";" list is then uploaded as png.
        String[] paths = data.split(";");
        for (int i = 0; i < paths.length; i++) {
            mIamgePath = mIamgePath + paths[i].substring(paths[i].lastIndexOf("/") + 1) + ";";
        }
        new HttpUploadPic(getApplicationContext(), _handler, data, "/KD/Friend/", "png").execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing focus runs the focus-lost branch above, so the draft is written as the screen
        // closes (not after a sent reply, whose 201 removed the listener).
        mEditText.clearFocus();
        // The focus loss above has already written the draft from mImagePathList, so the list can
        // be cleared now.
        mIamgePath = "";
        mImagePathList.clear();
        // This static list is shared with the photo picker; it is emptied so the selection does
        // not outlive this screen.
        PhotoPickerActivity.resultList.clear();
    }


    /**
     * A null list makes addAll throw. That is caught, leaving the selection empty. The adapter is
     * given the new list either way.
     */
    private void showSelectedImage(ArrayList<String> pathList) {
        // The adapter gets a new list object, which ends any sharing with draftPic.
        mImagePathList = new ArrayList<String>();
        try {
            mImagePathList.addAll(pathList);
            if (mImagePathList.size() > 0) {
                mSelectedGridView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("exception", "CommentDetailActivity.showSelectedImage" + e.toString());
            mImagePathList.clear();
        }
        mAdapter.setData(mImagePathList);
    }

    /**
     * Replaces the contents of the same list object, so a list shared with draftPic changes too.
     * An empty pathList clears the selection, but the adapter and the picker list are left
     * untouched.
     */
    private void updateSelectedImage(ArrayList<String> pathList) {
        mImagePathList.clear();
        mImagePathList.addAll(pathList);
        if (mImagePathList.size() > 0) {
            // A single empty entry (from "[]" in message 666) counts as no pictures.
            if ("".equals(mImagePathList.get(0))) {
                mImagePathList.clear();
            }
            // The picker's static list is made to match, so the picker shows the same selection
            // next time.
            PhotoPickerActivity.resultList.clear();
            PhotoPickerActivity.resultList.addAll(mImagePathList);
            mAdapter.setData(mImagePathList);
        }

    }

    /**
     * 创建进度框
     *
     * @param textContent
     */
    private void StartProgressDialog(String textContent) {
        // An existing dialog is reused and only shown again; the message is set only when the
        // dialog is created.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage(textContent);
        }
        progressDialog.show();
    }

    /**
     * 关闭进度条
     *
     */
    private void StopProgressDialog() {
        // Dropping the reference lets the next StartProgressDialog create a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a result intent there is nothing to read, and the selection stays as it was.
        if (data == null) {
            return;
        }
        // Code 11 replaces the selection with a new list; code 12 overwrites the current list in
        // place.
        if (requestCode == REQUEST_CAMERA_CODE) {
            ArrayList<String> pathList = data.getStringArrayListExtra("select_result");
            showSelectedImage(pathList);
        } else if (requestCode == REQUEST_PREVIEW_CODE) {
            ArrayList<String> pathList = data.getStringArrayListExtra("selectPathList");
            updateSelectedImage(pathList);
        }
    }

    /**
     * 声音转换
     */
    @Override
    public void onUpdate(double db, long time) {
        // Maps the recorder's level onto the drawable's level: db 0 gives 3000, db 50 gives 6000
        // and db 100 gives 9000.
        int level = (int) ((db * 6000 / 100) + 3000);
        mVoiceView.getDrawable().setLevel(level);
        String str = TimeUtils.long2String(time);
        mTextView.setText(timetoString(str));
    }

    /**
     * Static, so it carries over to a new instance until a 201 reply or the next send clears it.
     */
    private static String voiceName;

    /**
     * 声音停止
     * @param filePath
     * @param time
     */
    @Override
    public void onStop(String filePath, long time) {
        String str = TimeUtils.long2String(time);
        mTextView.setText(timetoString(str));
        // Only the file name is kept; playback, upload and the draft check add Utils.AUDIOPATH in
        // front.
        arrPathName = filePath.substring(filePath.lastIndexOf("/") + 1);
        linVoice.setVisibility(View.VISIBLE);
        timeText.setText(timetoString(str));

    }

    /**
     * Expects at least two colon-separated numbers, minutes then seconds. "01:05" gives 1'5" and
     * "00:42" gives 42", with leading zeros dropped.
     */
    private String timetoString(String time) {
        String[] times = time.split(":");
        int minter = Integer.parseInt(times[0]);
        int sencond = Integer.parseInt(times[1]);
        time = minter > 0 ? minter + "'" + sencond + "\"" : sencond + "\"";
        return time;
    }

    /**
     * Splits text into <Txt> runs and <NormalExpression> tokens. Each [fNNN] token is six
     * characters. "hi[f012]yo" gives
     * <Txt>hi</Txt><NormalExpression>12</NormalExpression><Txt>yo</Txt>. Text without tokens
     * becomes a single <Txt> element.
     */
    public String packContent(String editext) {
        List<Integer> positionNum = new ArrayList<Integer>();
        String result = "";
        SpannableString ss = new SpannableString(editext);
        // Three digits inside [f...], matched in either case, so "[F001]" counts too.
        Pattern p = Pattern.compile("\\[f\\d{3}\\]", Pattern.CASE_INSENSITIVE);
        Matcher mt = p.matcher(ss);
        while (mt.find()) {
            positionNum.add(mt.start());
        }
        if (positionNum.size() == 0) {
            result = "<Txt>" + editext + "</Txt>";
        } else {
            // Each token adds the text since the previous token (or since the start, for the
            // first), then itself. Empty runs are skipped.
            for (int i = 0; i < positionNum.size(); i++) {
                if (i == 0) {
                    if (!"".equals(editext.substring(0, positionNum.get(i)))) {
                        result = result + "<Txt>" + editext.substring(0, positionNum.get(i)) + "</Txt>";
                    }
                    result = result + "<NormalExpression>" + splitChatExpress(editext.substring(positionNum.get(i), positionNum.get(i) + 6)) + "</NormalExpression>";
                    // A single token is also the last one: the text after it follows.
                    if (positionNum.size() == 1 && !"".equals(editext.substring(positionNum.get(i) + 6))) {
                        result = result + "<Txt>" + editext.substring(positionNum.get(i) + 6) + "</Txt>";
                    }
                } else if (i == positionNum.size() - 1) {
                    // For the last of two or more tokens, the text after it is added as well.
                    // "[f001]a[f002]" gives tokens 1 and 2 with <Txt>a</Txt> between them and no
                    // closing text.
                    if (!"".equals(editext.substring(positionNum.get(i - 1) + 6, positionNum.get(i)))) {
                        result = result + "<Txt>" + editext.substring(positionNum.get(i - 1) + 6, positionNum.get(i)) + "</Txt>";
                    }
                    result = result + "<NormalExpression>" + splitChatExpress(editext.substring(positionNum.get(i), positionNum.get(i) + 6)) + "</NormalExpression>";
                    if (!"".equals(editext.substring(positionNum.get(i) + 6, editext.length()))) {
                        result = result + "<Txt>" + editext.substring(positionNum.get(i) + 6, editext.length()) + "</Txt>";
                    }
                } else {
                    if (!"".equals(editext.substring(positionNum.get(i - 1) + 6, positionNum.get(i)))) {
                        result = result + "<Txt>" + editext.substring(positionNum.get(i - 1) + 6, positionNum.get(i)) + "</Txt>";
                    }
                    result = result + "<NormalExpression>" + splitChatExpress(editext.substring(positionNum.get(i), positionNum.get(i) + 6)) + "</NormalExpression>";
                }
            }
        }

        return result;
    }

    /**
     * Takes the three digits of a six-character token and drops leading zeros: "[f007]" gives "7".
     */
    public String splitChatExpress(String str) {
        return "" + Integer.parseInt(str.substring(2, 5));
    }
}
