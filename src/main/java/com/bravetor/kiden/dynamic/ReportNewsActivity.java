/*
 * Composes and publishes a post made of text, an optional title, pictures, one recorded voice clip
 * and a visibility value, and keeps an unsent post as a draft in shared preferences. Sending is a
 * chain of handler messages. A voice file is uploaded first (501 with ".mp3"). The pictures are
 * then compressed (601) and uploaded (501 again). Finally saveData posts everything, and 401
 * reports the outcome. The upload results are stored in voicePath and picPath, which saveData
 * reads, so saveData must run only after the uploads it needs have reported back. Static fields on
 * AttentionListActivity, LocationListActivity and PhotoPickerActivity carry picked people,
 * addresses and images between screens.
 */
package com.bravetor.kiden.dynamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.utils.AudioRecoder;
import com.bravetor.kiden.utils.ExpressionReckon;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.MediaManager;
import com.bravetor.kiden.utils.PopupWindowFactory;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.TimeUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.photopicker.PhotoPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for publishing a dynamic post
 */
public class ReportNewsActivity extends Activity implements View.OnClickListener,
        AudioRecoder.OnAudioStatusUpdateListener {
    // request code
    private static final int REQUEST_CAMERA_CODE = 11;
    /**
     * Matched in onActivityResult; a result with this code merges the preview's list in place
     * through updateSelectedImage instead of replacing the list.
     */
    public static final int REQUEST_PREVIEW_CODE = 12; // Return from the preview interface so that the picture requestCode
    private int mUploaderIndex = 0;
    /**
     * Built up by uploaderdara as each picture's file name followed by ';', and emptied again in
     * onDestroy.
     */
    private String mIamgePath = "";// Save the local picture address is packaged into a string
    private WBPictureAdapter mAdapter;// Images of the small adapter
    /**
     * Created in init and handed to mAdapter. updateSelectedImage refills this object in place,
     * while showSelectedImage swaps in a new list and passes it to the adapter with setData.
     */
    private ArrayList<String> mImagePathList;// Store the image path list
    private EditText mEditText;
    private View mTitleView;
    private TextView mSendBtn, mTextView;
    private ImageButton mReturnBtn;
    private GridView mSelectedGridView;
    private CustomProgressDialog progressDialog = null;
    private FrameLayout start_voice;
    private EditText dynamicTitle;
    private Address address;
    private PopupWindowFactory mPop;// Simple encapsulation of a PopupWindow
    private ImageView mVoiceView;// pop up view at recording interface gif
    private AudioRecoder mAudioRecoder;// recording tool interface
    /**
     * Set from a 501 result containing ".mp3" with every ';' removed, and cleared after a
     * successful post.
     */
    private String voicePath;// Uploaded voice path returned by the upload task
    /**
     * Set from a picture 501 result minus its last character, e.g. "p1;p2;" becomes "p1;p2".
     */
    private String picPath;// Uploaded picture paths returned by the upload task
    /**
     * Filled by onStop, either from the recorder or from the restored draft. Cleared by the delete
     * button or by confirming a re-record. uploaderData uploads this full path, and finish stores
     * it as the draft voice.
     */
    private String localVoice;// Local path of the recorded voice file
    /**
     * Toggled between "1" and "3" by the show_dynamic_power button and passed unchanged to
     * SaveWbNewsTask.
     */
    private String iView = "1";
    /**
     * Non-null while a recorded clip exists. Pressing the voice button then asks to re-record
     * instead of recording. startPlayVoice plays Utils.AUDIOPATH plus this name.
     */
    private String arrPathName = null;// File name of the recorded voice
    private TextView timeText;
    private LinearLayout linVoice, locationLin;
    /**
     * Copied from the stored user in getLocation, but only when the user has an address.
     */
    private double Latitude, Longtitude;//Longitude and latitude of current position
    private ViewPager mViewPager;
    private List<View> viewList;
    private ExpressionReckon express;
    /**
     * Uptime in milliseconds of the last accepted send tap. The send case refuses taps within
     * 30000 ms of it, and the failure paths 401 and 996 put it back to 0.
     */
    private long lastonclickTime = 0;

    /**
     * Receives every task result on the thread that created the activity, which is the main thread
     * here, so the view changes below run on the UI thread. Each message's what field selects the
     * step of the send chain.
     */
    Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 401:
                /*
                 * 判断发送的状态 如果发送成功则关闭页面 否则提示！
				 */
                    if ("SUCCESS".equals(msg.obj.toString())) {
                        findViewById(R.id.send_btn).setClickable(true);
                        IServerAddress.updateDynamic = true;
                        picPath = "";
                        voicePath = "";
                        finish();
                    } else {
                        findViewById(R.id.send_btn).setClickable(true);
                        StopProgressDialog();
                        lastonclickTime = 0;
                        Toast.makeText(getApplicationContext(), "抱歉，发帖失败,请删除表情重试~_~", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 666:

                    // The object's text is a list printed as "[a, b]": the brackets are cut off
                    // and the rest split on commas and trimmed. For example, "[/x/1.jpg,
                    // /x/2.jpg]" gives two paths. "[]" gives one empty string, which
                    // updateSelectedImage turns into an empty list.
                    String picPaths = msg.obj.toString().substring(1, msg.obj.toString().length() - 1);
                    ArrayList<String> strList = new ArrayList<String>();
                    for (int i = 0; i < picPaths.split(",").length; i++) {
                        strList.add(picPaths.split(",")[i].trim());
                    }
                    updateSelectedImage(strList);
                    break;
                case 601:// Compressed image paths
                    // The compressed paths arrive as one string that uploaderdara splits on ';'.
                    uploaderdara(msg.obj.toString());
                    break;
                case 501:// File upload result

                    String result = msg.obj.toString();
                    // Voice and picture results share code 501 and are told apart only by ".mp3"
                    // in the text. After the voice, the pictures still go through compression, so
                    // they also arrive back here as 501.
                    if (result.contains(".mp3")) {// Voice uploaded
                        voicePath = result.replace(";", "");
                        if (mImagePathList.size() > 0) {
                            new CompressImageTask(ReportNewsActivity.this, _handler, mImagePathList).execute();
                        } else {
                            saveData();
                        }
                    } else if (result.length() > 0) {// Pictures uploaded
                        picPath = result.substring(0, result.length() - 1);
                        saveData();
                    } else {// Nothing was uploaded
                        // An empty result counts as a failed upload and is routed to 996.
                        _handler.sendEmptyMessage(996);
                    }

                    break;
                case 996:// Sending pictures failed
                    // Re-enables the send button that the duplicate-tap check in onClick may have
                    // disabled.
                    findViewById(R.id.send_btn).setClickable(true);
                    // As after a failed post, the next tap sends again at once.
                    lastonclickTime = 0;
                    Toast.makeText(getApplicationContext(), "上传图片失败，请确定网络环境~!", Toast.LENGTH_SHORT).show();
                    StopProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };
    private LinearLayout lin;
    private LinearLayout emojiLayout;
    private LinearLayout voice_comment;
    private ImageView voice_btn;
    private TextView locationText;
    private Button addTitle;
    private Button changePower;
    private LinearLayout cw;
    private RelativeLayout.LayoutParams emojiLayoutParams;
    private RelativeLayout.LayoutParams locationParams;
    private RelativeLayout.LayoutParams cwParams;
    private boolean isSaveDraft = false;//Flag to decide whether to save as a draft according to the user's choice

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init creates the views, the list and express that onclick,
        // getLocation and chageIsDraft use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_weibo_reportnews);
        init();
        onclick();
        getLocation();
        // Clears any address picked on an earlier visit, so onResume shows only one picked during
        // this screen's life.
        LocationListActivity.chooseAddress = null;
        chageIsDraft();
    }

    /**
     * Restores a draft from the three keys that finish writes. If any step throws, the rest of the
     * restore is skipped and the exception is only logged.
     */
    private void chageIsDraft() {
        try {
            String text = (String) SpUtils.get(getApplicationContext(), "userinfo", "draftEdit");
            String pictures = (String) SpUtils.get(getApplicationContext(), "userinfo", "draftmImagePathList");
            String voice = (String) SpUtils.get(getApplicationContext(), "userinfo", "draftlocalVoice");
            //Whether it is saved as a draft.
            if (text.length() > 0) {
                express.setInExpression(text);
            }
            // Pictures were stored as a list's toString, e.g. "[/a.jpg, /b.jpg]", so the brackets
            // are cut and the rest split on commas. The length check passes over "[]" and "".
            if (pictures != "[]" && pictures.length() > 2) {
                String[] arr = pictures.substring(1, pictures.length() - 1).split(",");
                for (int i = 0; i < arr.length; i++) {
                    mImagePathList.add(arr[i].trim());
                }
            }
            // A MediaPlayer is prepared only to read the clip's duration. onStop is then reused,
            // as if the recording had just ended, to set localVoice and arrPathName and show the
            // voice bar.
            if (voice.length() > 0) {
                localVoice = voice;
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(localVoice);
                mp.prepare();
                onStop(localVoice, mp.getDuration());
            }
        } catch (Exception e) {
            Log.e("exception", "ReportNewsActivity.chageIsDraft" + e.toString());
        }
    }

    /**
     * Shows the user's stored address in the location bar. When no address is stored, the bar is
     * shown with a placeholder text instead.
     */
    private void getLocation() {
        UserBean user = UserBean.getUser(getApplicationContext());
        if (user.getAddress() != null) {
            String city = "";
            // Concatenating a null field yields the text "null", which is what the next check
            // looks for to fall back to the placeholder.
            city = user.getAddress().city + user.getAddress().district + user.getAddress().street + user.getAddress().streetNumber;
            if (city.contains("null")) {
                city = "你在哪里？";
            }
            Latitude = user.getLatitude();
            Longtitude = user.getLongtitude();
            lin = (LinearLayout) findViewById(R.id.choose_location_linear);
            lin.setOnClickListener(this);
            locationText = (TextView) findViewById(R.id.choose_location);
            //Delete positioning point
            ImageView cha = (ImageView) findViewById(R.id.delete_location);
            cha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lin.setVisibility(View.GONE);
                }
            });
            // For a text longer than 4 characters only the first three are shown, e.g. "ABCDEFG"
            // shows "ABC...". A text of 4 or fewer characters hides the bar.
            if (city.length() > 4) {
                lin.setVisibility(View.VISIBLE);
                locationText.setText(city.subSequence(0, 3).toString() + "...");
            } else {
                lin.setVisibility(View.GONE);
            }
        } else {
            lin = (LinearLayout) findViewById(R.id.choose_location_linear);
            lin.setVisibility(View.VISIBLE);
            locationText = (TextView) findViewById(R.id.choose_location);
            locationText.setText("你在哪里？");
        }
    }

    /**
     * Looks up and wires all views. mImagePathList must exist before the adapter is built around
     * it. The layout params of the emoji panel, location bar and tool bar are cached for
     * showExpress and hideExpress to adjust. recordVoice installs the touch handling of the voice
     * button.
     */
    private void init() {
        mEditText = (EditText) this.findViewById(R.id.editnews);
        setEditTextInhibitInputSpeChat(mEditText);
        mEditText.setOnClickListener(this);
        mTitleView = this.findViewById(R.id.reportnews_title);
        mSendBtn = (TextView) mTitleView.findViewById(R.id.send_btn);
        mReturnBtn = (ImageButton) mTitleView.findViewById(R.id.btn_return);
        dynamicTitle = (EditText) findViewById(R.id.dynamic_title);
        addTitle = (Button) findViewById(R.id.add_title);
        changePower = (Button) findViewById(R.id.show_dynamic_power);
        changePower.setOnClickListener(this);
        mSelectedGridView = (GridView) findViewById(R.id.select_image);
        mSelectedGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mImagePathList = new ArrayList<String>();
        mAdapter = new WBPictureAdapter(this, mImagePathList, _handler, "ReportNewsActivity");
        mSelectedGridView.setAdapter(mAdapter);
        findViewById(R.id.select_picture_view).setOnClickListener(this);// select pictures
        findViewById(R.id.dynamic_eapression_view).setOnClickListener(this);// select express
        findViewById(R.id.dynamic_voice_view).setOnClickListener(this);// select voice
        emojiLayout = (LinearLayout) findViewById(R.id.emojiLayout);
        emojiLayoutParams = (RelativeLayout.LayoutParams) emojiLayout.getLayoutParams();
        locationLin = (LinearLayout) findViewById(R.id.show_location_view);
        locationParams = (RelativeLayout.LayoutParams) locationLin.getLayoutParams();
        cw = (LinearLayout) findViewById(R.id.widght_utils);
        cwParams = (RelativeLayout.LayoutParams) cw.getLayoutParams();
        mViewPager = (ViewPager) findViewById(R.id.emojiPager);
        viewList = new ArrayList<View>();
        express = new ExpressionReckon(getApplicationContext(), viewList, mEditText, "", 0);
        express.initListView();
        express.initViewPager(mViewPager);
        //Play voice related
        voice_btn = (ImageView) findViewById(R.id.voice_image_view);
        linVoice = (LinearLayout) findViewById(R.id.audio_left);
        linVoice = (LinearLayout) findViewById(R.id.audio_left);
        timeText = (TextView) findViewById(R.id.audio_left_text);
        voice_comment = (LinearLayout) findViewById(R.id.voice_image);
        View mView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_voice_view, null);
        mVoiceView = (ImageView) mView.findViewById(R.id.iv_voice);
        mTextView = (TextView) mView.findViewById(R.id.tv_voice_time);
        mAudioRecoder = new AudioRecoder();
        mAudioRecoder.setOnAudioStatusUpdateListener(this);
        mPop = new PopupWindowFactory(getApplicationContext(), mView);
        start_voice = (FrameLayout) findViewById(R.id.audio_left_frame);
        start_voice.setOnClickListener(this);
        //@ people
        findViewById(R.id.dynamic_at_view).setOnClickListener(this);
        ImageView delete = (ImageView) findViewById(R.id.delete_voice);
        delete.setOnClickListener(this);
        recordVoice();
        // Handles backspace itself and returns true, so the default delete never runs as well. If
        // the 17 characters before the cursor start at the last "<i" and contain "<img src='", the
        // whole token is removed in one go. Otherwise one character is removed. Only the selection
        // start is used, and at position 0 the key is consumed with nothing deleted.
        mEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int selectionStart = mEditText.getSelectionStart();
                    if (selectionStart > 0) {
                        String subStr = mEditText.getText().toString()
                                .substring(0, selectionStart);
                        int tempInt = subStr.lastIndexOf("<i");
                        if (tempInt != -1
                                && (selectionStart - tempInt) == 17
                                && subStr.subSequence(tempInt, selectionStart)
                                .toString().contains("<img src=\'")) {
                            mEditText.getEditableText().delete(tempInt,
                                    selectionStart);
                        } else {
                            mEditText.getEditableText().delete(
                                    subStr.length() - 1, selectionStart);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Installs a filter that strips every character outside the allowed set. The set is ASCII
     * letters and digits, the CJK range 4E00 to 9FA5, and the listed punctuation. Removed
     * characters are named in a toast. setFilters replaces any filters the field already had.
     */
    private void setEditTextInhibitInputSpeChat(EditText editText) {
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The class is negated, so each match is one disallowed character. The pattern is
                // compiled again on every call of the filter.
                Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_,.?!:;…~_\\-\"\"/@*+'()<>{}/[/]()" +
                        "<>{}\\[\\]=%&$|\\/♀♂#￥￡￠€\"^` ，。？！：\r\n；……～“”、“（）”、（——）‘’＠‘·’＆＊＃《》￥《〈〉》〈＄〉［］￡［］｛｝｛｝￠【】【】％〖〗" +
                        "〖〗／〔〕〔〕＼『』『』＾「」「」｜﹁﹂｀．]");
                Matcher matcher = pattern.matcher(source.toString());
                String charLast = source.toString();
                // Each disallowed match is removed from the inserted text with replace, which
                // drops every occurrence of it. For example, pasting "ab☺" keeps "ab" and lists
                // "☺" in the toast. Returning null when nothing matched lets the input through
                // unchanged.
                if (matcher.find()) {
                    String chars = "";
                    do {
                        String str = matcher.group();
                        chars += str + " ";
                        charLast = charLast.replace(matcher.group().toString(), "");
                    } while (matcher.find());
                    if (chars != "" && chars.length() > 0) {
                        Toast.makeText(getApplicationContext(), "您的" + chars + "字符串不符合发帖字符规范，已被移除", Toast.LENGTH_SHORT).show();
                    }
                    return charLast;
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * record function
     */
    private void recordVoice() {
        // Press and release of the voice button drive the recorder. Press starts recording and
        // shows the popup only while no clip exists. Release stops the recorder and dismisses the
        // popup, or offers a re-record if a clip already exists. Returning true consumes the
        // press, so the release event is still delivered here.
        voice_btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (arrPathName == null) {
                            //equal to null is to record a voice message, not play two recordings or process a recording
                            try {
                                mPop.showAtLocation(v, Gravity.CENTER, 0, 0);
                                mAudioRecoder.startRecord();
                            } catch (Exception e) {
                                Log.e("exception", "ReportNewsActivity.recordVoice" + e.toString());
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (arrPathName != null) {
                            remindVoiceDelete();
                        } else {
                            try {
                                mAudioRecoder.stopRecord();
                                mPop.dismiss();
                            } catch (Exception e) {
                                Log.e("exception", "ReportNewsActivity.recordVoice" + e.toString());
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Prompt delete voice message
     */
    private void remindVoiceDelete() {
        // Confirming clears arrPathName and localVoice and hides the voice bar, so the next press
        // records anew. Cancelling only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("重录将会删除刚才的录音");
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        arrPathName = null;
                        localVoice = null;
                        mTextView.setText("");
                        linVoice.setVisibility(View.GONE);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AttentionListActivity.selectPersonName != null && AttentionListActivity.isFromAttention) {
            //Determine the list of person names
            AttentionListActivity.isFromAttention = false;
            for (int i = 0; i < AttentionListActivity.selectPersonName.size(); i++) {
                mEditText.append("@" + AttentionListActivity.selectPersonName.get(i));
            }
            mEditText.append(" ");
        }
        //The selected address is returned to the title
        String chooseAddress = LocationListActivity.chooseAddress;
        // A picked address longer than 3 characters is cut to its first three characters plus
        // "..."; a shorter one is shown whole.
        if (chooseAddress != null && chooseAddress != "") {
            if (chooseAddress.length() > 3) {
                locationText.setText(chooseAddress.subSequence(0, 3).toString() + "...");
            } else {
                locationText.setText(chooseAddress);
            }
        }
    }

    private void onclick() {
        addTitle.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editnews:
                hideExpress();
                break;
            case R.id.dynamic_voice_view:
                try {
                    // The user's level is a JSON string. Voice is offered only when its "Isvoice"
                    // value equals the string "True". A missing key or bad JSON throws
                    // JSONException, which is only logged.
                    String ilevel = UserBean.getUser(getApplicationContext()).getIlevel();

                    JSONObject jsonObject = new JSONObject(ilevel);

                    if ("True".equals(jsonObject.get("Isvoice"))) {
                        showExpress(View.GONE, View.VISIBLE);
                    } else {
                        Toast.makeText(getApplicationContext(), "请尽快升级到核心会员可发语音~", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("exception", "ReportNewsActivity.onClick" + e.toString());
                }
                break;
            case R.id.select_picture_view:
                mAdapter.openAblum();
                break;
            case R.id.dynamic_eapression_view:
                showExpress(View.VISIBLE, View.GONE);
                break;
            case R.id.dynamic_at_view:
                Intent intent = new Intent();
                intent.setClass(this, AttentionListActivity.class);
                intent.putExtra("type", "at");
                startActivity(intent);
                break;
            case R.id.send_btn:
                // Duplicate-send guard. With the last accepted tap at 10000 ms, a tap at 25000 ms
                // is 15000 ms later and is refused with a toast and a disabled button. The
                // handler's result codes make the button clickable again. Because the field starts
                // at 0, a first tap passes once uptime exceeds 30000 ms.
                long currentTime = SystemClock.uptimeMillis();
                if (currentTime - lastonclickTime <= 30000) {
                    Toast.makeText(getApplicationContext(), "请耐心稍等，正在上传...", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.send_btn).setClickable(false);
                } else {
                    lastonclickTime = currentTime;
                    uploaderData();
                    break;
                }
                break;
            case R.id.btn_return:
                overFinish();
                break;
            case R.id.audio_left_frame:
                startPlayVoice();// start playing voice
                break;
            case R.id.delete_voice:
                arrPathName = null;
                localVoice = null;
                linVoice.setVisibility(View.GONE);
                break;
            case R.id.choose_location_linear://Select address points
                // The location list opens only when LocationListActivity has already gathered
                // address data; otherwise a toast is shown.
                if (LocationListActivity.locationData != null && LocationListActivity.locationData.size() > 0) {
                    intent = new Intent();
                    intent.setClass(this, LocationListActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "获取当前位置失败~", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.add_title://Add title
                // The title field's visibility is toggled by reading back the button's own label,
                // so the label text doubles as the state.
                if (addTitle.getText().toString().contains("添加标题")) {
                    dynamicTitle.setVisibility(View.VISIBLE);
                    addTitle.setText("隐藏标题");
                } else {
                    dynamicTitle.setVisibility(View.GONE);
                    addTitle.setText("添加标题");
                }
                break;
            case R.id.show_dynamic_power:
                if (changePower.getText().toString().contains("所有人可见")) {
                    changePower.setText("仅自己可见");
                    iView = "3";
                } else {
                    changePower.setText("所有人可见");
                    iView = "1";
                }
                break;

            default:
                break;
        }
    }

    /**
     * @param visibility emojilayout show or not show ;visibility == View.VISIBLE show
     *                   voice show or not ;voiceVisibility == View.VISIBLE show
     */
    private void showExpress(int visibility, int voiceVisibility) {
        hideSoftInput();
        emojiLayout.setVisibility(visibility);
        voice_comment.setVisibility(voiceVisibility);
        locationParams.bottomMargin = emojiLayoutParams.height + cwParams.height;
        locationLin.setLayoutParams(locationParams);
        cwParams.bottomMargin = emojiLayoutParams.height;
        cw.setLayoutParams(cwParams);
    }

    /**
     * hidden expression layout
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
     * start playing voice
     */
    private void startPlayVoice() {
        final View viewup = findViewById(R.id.audio_left_anim);
        final View contral = findViewById(R.id.audio_left_start);
        List<AnimationDrawable> animationList = new ArrayList<AnimationDrawable>();
        final AnimationDrawable ad = (AnimationDrawable) viewup.getBackground();
        if (!animationList.contains(ad)) {
            animationList.add(ad);
        }
        if (ad.isRunning()) {
            ad.stop();
            viewup.setBackgroundResource(R.drawable.audio_animation_left);
            contral.setBackground(getResources().getDrawable(R.drawable.start_voice));
            viewup.setBackground(getResources().getDrawable(R.drawable.audio_animation_left));
            MediaManager.stop();
            MediaManager.release();
        } else {
            for (AnimationDrawable amin : animationList) {
                amin.stop();
            }
            ad.start();
            contral.setBackground(getResources().getDrawable(R.drawable.stop_voice));
            MediaManager.playSound(Utils.AUDIOPATH + arrPathName, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ad.stop();
                    viewup.setBackgroundResource(R.drawable.audio_animation_left);
                    contral.setBackground(getResources().getDrawable(R.drawable.start_voice));
                    viewup.setBackground(getResources().getDrawable(R.drawable.audio_animation_left));
                }
            });
        }

    }

    /**
     * Soft keyboard off
     */
    public void hideSoftInput() {
        // The keyboard is only hidden while the input method reports itself active.
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * send a published service
     */
    private void uploaderData() {
        StartProgressDialog("");
        final String editnews = mEditText.getText().toString();// get send message
        String localvoicepath = localVoice;
        if (localvoicepath != "" && localvoicepath != null && localvoicepath.length() > 0) {
            //Upload voice first, then upload pictures
            File file = new File(localVoice);
            if (file.exists()) {
                new HttpUploadPic(getApplicationContext(), _handler, localVoice, "/KD/Friend/", "mp3").execute();
            }
        } else if (mImagePathList.size() > 0) {
            //There is a picture without voice
            new CompressImageTask(ReportNewsActivity.this, _handler, mImagePathList).execute();
        } else if (!"".equals(editnews)) {
            //There are neither pictures nor voice
            saveData();
        } else if ("".equals(editnews) && mImagePathList.size() == 0) {
            StopProgressDialog();
            Toast.makeText(getApplicationContext(), "请输入文字、图片、语音再进行发布共享！！", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * save broadcast text content, voice and picture address to the server
     */
    protected void saveData() {
        mUploaderIndex++;
        new SaveWbNewsTask(_handler, mEditText.getText().toString(),
                picPath, dynamicTitle.getText().toString(), getApplicationContext(), AttentionListActivity.tempCheck, "", voicePath, iView).execute();
        mUploaderIndex = 0;
    }

    /**
     * Upload images from local to a newly created Thread to the server, which is returned to the server's address
     */
    protected void uploaderdara(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] array = path.split(";");
                for (int i = 0; i < array.length; i++) {
                    mIamgePath += array[i].substring(array[i].lastIndexOf("/") + 1) + ";";
                }
                new HttpUploadPic(getApplicationContext(), _handler, path, "/KD/Friend/", "png").execute();// Upload picture files
            }
        }).start();
    }

    /**
     * Clears PhotoPickerActivity's shared result list so the next compose screen starts with no
     * pictures already selected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIamgePath = "";
        mImagePathList.clear();
        PhotoPickerActivity.resultList.clear();

    }

    /**
     * If there is any text, picture or voice clip, asks whether to keep a draft and records the
     * choice in isSaveDraft before finishing. Cancelling the dialog keeps the screen open. With
     * nothing entered, any stored draft is cleared.
     */
    private void overFinish() {
        if ((mEditText != null && mEditText.getText().toString().length() > 0)
                || (mImagePathList != null && mImagePathList.size() > 0) || (localVoice != null && localVoice.length() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("是否保存草稿？");
            builder.setPositiveButton("保存",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//Save draft handling
                            isSaveDraft = true;
                            finish();
                        }
                    });

            builder.setNegativeButton("不保存",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {// Do not save draft handling
                            isSaveDraft = false;
                            finish();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            isSaveDraft = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        overFinish();
    }

    /**
     * Every way out passes through here, including the successful post in 401, so the draft keys
     * are always rewritten. They hold the current content when a draft was chosen and empty values
     * otherwise. The picture list is stored as its toString, which chageIsDraft parses back.
     */
    @Override
    public void finish() {
        if (isSaveDraft) {//Save draft
            SpUtils.set(getApplicationContext(), "userinfo", "draftEdit", mEditText.getText().toString());
            SpUtils.set(getApplicationContext(), "userinfo", "draftmImagePathList", mImagePathList.toString());
            SpUtils.set(getApplicationContext(), "userinfo", "draftlocalVoice", localVoice);
        } else {
            SpUtils.set(getApplicationContext(), "userinfo", "draftEdit", "");
            SpUtils.set(getApplicationContext(), "userinfo", "draftmImagePathList", "");
            SpUtils.set(getApplicationContext(), "userinfo", "draftlocalVoice", "");
        }
        super.finish();
    }

    /**
     * Initialize adapter data
     */
    private void showSelectedImage(ArrayList<String> list) {
        // The back of the selected picture address of the store to save in the mImagePathList
        mImagePathList = new ArrayList<String>();
        try {
            mImagePathList.addAll(list);
            if (mImagePathList.size() > 0) {
                mSelectedGridView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("exception", "ReportNewsActivity.showSelectedImage" + e.toString());
            mImagePathList.clear();
        }
        // The grid is given the new list, also an empty one, so it shows what will be sent.
        mAdapter.setData(mImagePathList);
    }

    /**
     * Update the adapter data and refresh the adapter
     */
    private void updateSelectedImage(ArrayList<String> list) {
        // The back of the selected picture address of the store to save in the mImagePathList
        mImagePathList.clear();
        mImagePathList.addAll(list);
        if (mImagePathList.size() > 0) {
            if ("".equals(mImagePathList.get(0))) {
                mImagePathList.clear();
            }
            PhotoPickerActivity.resultList.clear();
            PhotoPickerActivity.resultList.addAll(mImagePathList);
            if (mImagePathList.size() > 0) {
                mSelectedGridView.setVisibility(View.VISIBLE);
                mAdapter.setData(mImagePathList);
            }
        }

    }

    /**
     * The dialog is created only when none exists, so the title is set only on creation. Later
     * calls just show it again.
     */
    private void StartProgressDialog(String title) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage(title);
        }
        progressDialog.show();
    }

    /**
     * Setting the field to null makes the next StartProgressDialog build a fresh dialog.
     */
    private void StopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Used to receive the path list of the upper pictures of the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA_CODE:// Call picture album form
                ArrayList<String> list = data.getStringArrayListExtra("select_result");
                showSelectedImage(list);
                break;
            case REQUEST_PREVIEW_CODE:// Call form the album preview interface
                ArrayList<String> ListExtra = data.getStringArrayListExtra("selectPathList");
                updateSelectedImage(ListExtra);

                break;
        }
    }

    /**
     * record animation related
     */
    @Override
    public void onUpdate(double db, long time) {
        // Maps the recorder's level to the drawable level linearly: db 0 gives 3000, 50 gives 6000
        // and 100 gives 9000.
        mVoiceView.getDrawable().setLevel((int) (3000 + 6000 * db / 100));
        mTextView.setText(timetoString(TimeUtils.long2String(time)));
    }

    @Override
    public void onStop(String filePath, long longtime) {
        localVoice = filePath;
        mTextView.setText(timetoString(TimeUtils.long2String(longtime)));
        arrPathName = filePath.substring(filePath.lastIndexOf("/") + 1);

        linVoice.setVisibility(View.VISIBLE);
        timeText.setText(timetoString(TimeUtils.long2String(longtime)));
    }

    /**
     * Convert 00:00 to 00'00 "
     */
    private String timetoString(String time) {
        String[] arr = time.split(":");
        int m = Integer.parseInt(arr[0]);
        int s = Integer.parseInt(arr[1]);
        return m > 0 ? m + "'" + s + "\"" : s + "\"";
    }
}
