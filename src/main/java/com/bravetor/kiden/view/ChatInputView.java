/*
 * Provides the input bar under a chat list: it inflates R.layout.activity_input_view, sends every
 * button click to onClick and every text change in inputEdit to the TextWatcher callbacks. The
 * emoji panel is a ViewPager whose pages are all built at construction, each a GridView whose
 * adapter receives inputEdit. onClick first resets the bar through initButton, then switches
 * between soft keyboard, emoji panel, extra panel and voice mode. The two panels are shown from a
 * worker thread that sleeps and posts a message to _handler. Most widgets and the context sit in
 * static fields, which each two-argument construction overwrites and which the static methods
 * read.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.chat.DynamicExpressionAdapter;
import com.bravetor.kiden.chat.IChatUtils;
import com.bravetor.kiden.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**聊天窗口下的输入布局**/
public class ChatInputView extends LinearLayout implements View.OnClickListener, TextWatcher {

    private View containerView;
    /**
     * Static so the static helpers and getters can reach it without an instance; each construction
     * through the two-argument constructor replaces it.
     */
    private static EditText inputEdit;
    private static LinearLayout emojiLayout;
    private static LinearLayout moreLayout;
    private static ImageButton emojiBtn;
    private static ImageButton keyboardBtn;
    private ImageButton addBtn;
    private static Button sendBtn;
    private static Button mVoiceBtn;
    private static ImageButton mRecordBtn;
    private static ImageButton mLeftKeyboardBtn;
    private static ImageButton pictureImageView;
    private static ImageButton takePhotoImageView;
    private static ImageButton videoImageView;
    private static ImageButton fileImageView;
    private ViewPager mViewPager;
    /**
     * Holds the last sequence passed to onTextChanged; initButton and afterTextChanged show
     * sendBtn in place of addBtn only while it is non-empty.
     */
    private CharSequence inputStr = "";
    private List<View> viewList;
    private static Context context;
    /**
     * Pixel height written into both panels' layout params and passed as the offset in
     * chatViewScroll; nothing in this class changes it.
     */
    private static int softInputHeight = 797;

    /**
     * Inflates nothing and assigns no fields, so only the two-argument constructor produces a
     * working bar.
     */
    public ChatInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ChatInputView.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        containerView = inflater.inflate(R.layout.activity_input_view, this);
        // Order matters: initView creates viewList and finds inputEdit, which initViewList's pages
        // use, and initViewPager needs the filled viewList.
        initView();
        initViewList();
        initViewPager();
    }

    private void initView() {
        mViewPager = (ViewPager) containerView.findViewById(R.id.emojiPager);
        emojiLayout = (LinearLayout) containerView.findViewById(R.id.emojiLayout);
        moreLayout = (LinearLayout) containerView.findViewById(R.id.moreLayout);
        emojiBtn = (ImageButton) containerView.findViewById(R.id.emojibtn);
        keyboardBtn = (ImageButton) containerView.findViewById(R.id.textbtn);
        addBtn = (ImageButton) containerView.findViewById(R.id.addbtn);
        sendBtn = (Button) containerView.findViewById(R.id.sendbtn);
        inputEdit = (EditText) containerView.findViewById(R.id.inputEdit);
        emojiBtn = (ImageButton) containerView.findViewById(R.id.emojibtn);
        pictureImageView = (ImageButton) containerView.findViewById(R.id.pictureBtn);
        takePhotoImageView = (ImageButton) containerView.findViewById(R.id.photoBtn);
        videoImageView = (ImageButton) containerView.findViewById(R.id.videoRecorde);
        mRecordBtn = (ImageButton) containerView.findViewById(R.id.voicebtn);
        fileImageView = (ImageButton) containerView.findViewById(R.id.filesend);
        mVoiceBtn = (Button) containerView.findViewById(R.id.recoedBtn);
        mLeftKeyboardBtn = (ImageButton) containerView.findViewById(R.id.leftKeyboradbtn);
        emojiBtn.setOnClickListener(this);
        inputEdit.setOnClickListener(this);
        keyboardBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        inputEdit.addTextChangedListener(this);
        mRecordBtn.setOnClickListener(this);
        mLeftKeyboardBtn.setOnClickListener(this);
        viewList = new ArrayList<>();

        // Forces these two sections visible regardless of what the layout file declares.
        containerView.findViewById(R.id.file_media).setVisibility(View.VISIBLE);
        containerView.findViewById(R.id.file_update).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the bar to text mode (voice button hidden, emoji button shown), then chooses send or
     * add from inputStr; onClick runs this before every case.
     */
    private void initButton() {
        mRecordBtn.setVisibility(VISIBLE);
        mLeftKeyboardBtn.setVisibility(GONE);
        inputEdit.setVisibility(VISIBLE);
        mVoiceBtn.setVisibility(GONE);
        emojiBtn.setVisibility(VISIBLE);
        keyboardBtn.setVisibility(GONE);
        addBtn.setVisibility(VISIBLE);
        if (inputStr.length() == 0) {
            sendBtn.setVisibility(GONE);
            addBtn.setVisibility(VISIBLE);
        } else {
            sendBtn.setVisibility(VISIBLE);
            addBtn.setVisibility(GONE);
        }
    }

    private void initViewList() {
        // Columns are the screen width divided by 30 and capped at 7, with four rows per page; a
        // 1080-pixel screen gives 36, capped to 7, so 28 emojis per page.
        int colmns = getColmnsEmojiPage(getScreenWidth());
        int pageSize = colmns * 4;
        int totalPage = getToatlEmojiPage(pageSize);
        for (int i = 0; i < totalPage; i++) {
            viewList.add(getViewPagerItem(i, colmns, pageSize));
        }
    }

    /*****
     * 获取页卡内容
     ****/
    private View getViewPagerItem(int page, int colmns, int pageSize) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.activity_input_view_emoji, null);//表情布局
        GridView gridView = (GridView) layout.findViewById(R.id.emojiGridView);
        // Every page gets the same id list; the page index and page size are passed to the adapter
        // along with it.
        ArrayList<String> expressRcIds = Utils.getExpressRcIds("");

        //设置gridview
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setNumColumns(colmns);
        gridView.setAdapter(new DynamicExpressionAdapter(context, page, pageSize, expressRcIds, inputEdit));
        return layout;
    }

    /**
     * Looks up a drawable id by field name through reflection on R.drawable; any failure, such as
     * an unknown name, is logged and yields 0.
     */
    protected int getResourceId(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return Integer.parseInt(field.get(null).toString());

        } catch (Exception e) {
            Log.e("exception", "ChatInputView.getResourceId" + e.toString());
            return 0;
        }
    }

    /******
     * 获取表情一页有几列
     *****/
    private int getColmnsEmojiPage(int sreenWidth) {
        int colmns = sreenWidth / 30;
        if (colmns > 7) {
            colmns = 7;
        }
        return colmns;
    }

    /*****
     * 获取总共有几页（共101个表情）
     *****/
    private int getToatlEmojiPage(int pageSize) {
        int totalPage;
        // Ceiling division: with 100 emojis and 28 per page, 100 / 28 is 3 with remainder 16, so a
        // fourth, partial page is added.
        if (IChatUtils.EXPRESS_COUNT % pageSize == 0) {
            totalPage = IChatUtils.EXPRESS_COUNT / pageSize;
        } else {
            totalPage = IChatUtils.EXPRESS_COUNT / pageSize + 1;
        }
        return totalPage;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService
                (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    private void initViewPager() {
        // All pages already exist in viewList, so the adapter only attaches and detaches them;
        // isViewFromObject matches by identity because instantiateItem returns the page view
        // itself.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        mViewPager.setAdapter(adapter);
    }

    /**
     * Sets, in this order, the extra panel, the emoji panel, the keyboard button and the emoji
     * button.
     */
    private void setViewVisibiable(int morePadVisiable, int emojiPadVisiable, int keyboardBtnVisiable, int emojiBtnVisiable) {
        moreLayout.setVisibility(morePadVisiable);
        emojiLayout.setVisibility(emojiPadVisiable);
        keyboardBtn.setVisibility(keyboardBtnVisiable);
        emojiBtn.setVisibility(emojiBtnVisiable);
    }

    /*****
     * 设置输入法不可见
     ****/
    public static void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method manager reports itself active, using
        // inputEdit's window token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    private void showEmojiView() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emojiLayout.getLayoutParams();
        // The layout params are changed in place without a layout request; the new height takes
        // effect on the layout that the later visibility change triggers.
        lp.height = softInputHeight;//设置emoji表情框架高度为相同输入法高度
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The panel becomes visible about 200 ms later, after the hideSoftInput call
                    // that onClick makes just before this method returns.
                    Thread.sleep(200);
                    Message msg = new Message();
                    msg.what = 101;
                    _handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    Log.e("exception", "ChatInputView.showEmojiView" + e.toString());

                }
            }
        }).start();
    }

    /**
     * Closes both panels and restores the emoji button, leaving the bar in keyboard-ready state.
     */
    public static void hideEmojiView() {
        emojiLayout.setVisibility(GONE);
        moreLayout.setVisibility(GONE);
        keyboardBtn.setVisibility(GONE);
        emojiBtn.setVisibility(VISIBLE);
    }

    private static void showSoftInput() {
        // Keyboard is requested only when the emoji panel is gone; callers run hideEmojiView first
        // so this check passes.
        if (emojiLayout.getVisibility() == View.GONE) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEdit, 0);
        }
    }

    private void showMoreView() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) moreLayout.getLayoutParams();
        lp.height = softInputHeight;//设置额外加号框架高度为相同输入法高度
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    Message msg = new Message();
                    msg.what = 100;
                    _handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    Log.e("exception", "ChatInputView.showMoreView" + e.toString());
                }
            }
        }).start();
    }

    /**
     * Bound to the looper of the thread that constructs the view, so the visibility changes posted
     * by the sleeping worker threads run there; 100 opens the extra panel, 101 the emoji panel
     * with the keyboard button.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    setViewVisibiable(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE);
                    break;
                case 101:
                    setViewVisibiable(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private void inputEditFocusable() {
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
    }

    /*****
     * 获取编辑框内容
     ****/
    public static String getInputString() {
        // Returns the trimmed text and clears the field; clearing fires the TextWatcher, which
        // hides sendBtn and shows addBtn again.
        String string = inputEdit.getText().toString().trim();
        inputEdit.setText("");
        return string;
    }

    public static Button getSendButton() {
        return sendBtn;
    }

    public static Button getVoiceButton() {
        return mVoiceBtn;
    }


    public static ImageButton getPictureLayout() {
        return pictureImageView;
    }

    public static ImageButton getVideoLayout() {
        return videoImageView;
    }

    public static ImageButton getFileLayout() {
        return fileImageView;
    }


    @Override
    public void onClick(View v) {
        initButton();
        switch (v.getId()) {
            case R.id.emojibtn:
                inputEditFocusable();
                hideSoftInput();
                showEmojiView();
                chatViewScroll();
                break;
            case R.id.addbtn:
                // The add button toggles: a second press while the extra panel is open closes it
                // and brings back the keyboard.
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    hideEmojiView();
                    showSoftInput();
                    inputEditFocusable();
                } else {
                    showMoreView();
                    hideSoftInput();
                    chatViewScroll();
                }
                break;
            case R.id.textbtn:
                hideEmojiView();
                showSoftInput();
                chatViewScroll();
                break;
            case R.id.inputEdit:
                hideEmojiView();
                showSoftInput();
                chatViewScroll();
                break;
            case R.id.leftKeyboradbtn:
                mLeftKeyboardBtn.setVisibility(GONE);
                mRecordBtn.setVisibility(VISIBLE);
                inputEdit.setVisibility(VISIBLE);
                mVoiceBtn.setVisibility(GONE);
                showSoftInput();
                break;
            // Switches to voice mode: the hold button replaces the edit text and the left keyboard
            // button appears, so leftKeyboradbtn undoes exactly these four changes.
            case R.id.voicebtn:
                mVoiceBtn.setVisibility(VISIBLE);
                inputEdit.setVisibility(GONE);
                mLeftKeyboardBtn.setVisibility(VISIBLE);
                mRecordBtn.setVisibility(GONE);
                hideSoftInput();
                hideEmojiView();
                break;
        }
    }

    /*****
     * 内容框滚动到最底部
     ****/
    private void chatViewScroll() {
        // Passes softInputHeight as the offset to the list that ChatActivity.getChatListView()
        // returns.
        ChatActivity.getChatListView().smoothScrollByOffset(softInputHeight);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only records the sequence; the button swap happens in afterTextChanged.
        inputStr = s;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (inputStr.length() == 0) {
            sendBtn.setVisibility(GONE);
            addBtn.setVisibility(VISIBLE);
        } else {
            sendBtn.setVisibility(VISIBLE);
            addBtn.setVisibility(GONE);
        }
    }

    /**
     * Declares a single callback method; this class does not call it.
     */
    public interface IEmojiView {
        public void inputOnClickListener();
    }

    public static ImageButton getTakePhotoLayout() {
        return takePhotoImageView;
    }
}
