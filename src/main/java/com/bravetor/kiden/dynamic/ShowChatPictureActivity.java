/*
 * Lets the user place overlay images on one of the pictures passed in the intent and save the
 * result as a new file. A ViewPager shows the paths from SELECT_PICTURE_URL, and _handler's
 * message 1 carries a drawable id. On that message the handler decodes the current page's image,
 * locks swiping and adds a MoveImageView showing that drawable over the express container. The
 * done button runs savePic, which passes the decoded image, IServerAddress.map and the scale rate
 * to WaterMarkUtil, saves the returned bitmap, swaps its path into the list and returns the list
 * under SELECT_PATH_LIST.
 */
package com.bravetor.kiden.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.photopicker.adapter.PhotoPagerAdapter;
import com.bravetor.kiden.R;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.utils.WaterMarkUtil;
import com.bravetor.kiden.view.MoveImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowChatPictureActivity extends Activity implements View.OnClickListener, PhotoPagerAdapter.PhotoViewClickListener {
    public static final String SELECT_PICTURE_URL = "mSelectPictureUrl";
    public static final String SHOW_DELETE_BTN = "showDeleteBtn";
    public static final String SELECT_PATH_LIST = "selectPathList";
    public static final String EXTRA_CURRENT_ITEM = "mCurrentIndex";

    private NewViewPagerFixed mViewPager;
    private PhotoPagerAdapter mPagerAdapter;
    private EditPictureAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private int currentItem = 0;
    private ArrayList<String> mPicturePaths;
    private DelChatMsgPopupWindow popupwidow = null;
    private String mShowDeleteBtnFlag = "NO";
    private RelativeLayout express;//获取表情父容器的大小
    private int relawidth;
    private int relahight;
    private int tempWidth, tempHight;
    private int moveleft;
    private int movetop;
    /**
     * Index of the page the pager is on, updated from onPageScrolled. It selects which path is
     * decoded and later replaced.
     */
    private int mPageIndex = 0;

    private ImageView backBtn;
    private TextView titleText;
    private Bitmap bmp;
    private Bitmap bitmap;
    private int bithight;
    private int bitwidth;
    private double rate;
    private TextView btnSuccess;
    private List<Integer> mDatas = new ArrayList<Integer>(Arrays.asList(R.drawable.f000, R.drawable.f001,
            R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R
            .drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013,
            R.drawable.f014, R.drawable.f015));
    /**
     * Used only in the toast for message 4096.
     */
    private String chatMsgPath = "/mnt/sdcard/android/data/ty.ast/Message/pictures/";


    /**
     * Runs on the main thread. Message 1 carries a drawable id in obj, parsed from its string
     * form. Message 4096 carries a Boolean that decides whether the save-location toast appears,
     * then dismisses popupwidow, which only OnPhotoOnLongListener assigns.
     */
    private Handler _handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Swiping is turned off once an overlay is added, so the overlay stays on the
                    // page that bmp and mPageIndex refer to.
                    mViewPager.setMoveable(false);
                    // Retrieve the bitmimg
                    bmp = BitmapFactory.decodeFile(mPicturePaths.get(mPageIndex));
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            Integer.valueOf(msg.obj.toString()));

                    // The bitmap's own pixel size, not its on-screen size, drives the fit and the
                    // rate in addSticker.
                    bitwidth = bmp.getWidth();
                    bithight = bmp.getHeight();

                    addSticker(Integer.valueOf(msg.obj.toString()));
                    break;
                }
                case 4096: {
                    if ((boolean) msg.obj) {
                        Toast.makeText(getApplicationContext(), "图片保存在" + chatMsgPath, Toast.LENGTH_LONG).show();
                    }
                    popupwidow.dismiss();
                    break;
                }
            }
        }
    };


    /**
     * Computes where a picture with the bitmap's aspect ratio sits when scaled to fit the express
     * container, and the rate of image pixels per container pixel. With a 1080x1440 container, a
     * 2000x1000 image is width-limited because 0.75 is not above 2.0. Its height becomes
     * 1000*1080/2000=540, so movetop=(1440-540)/2=450, moveleft=0 and rate=2000/1080≈1.85. A
     * 1000x2000 image is height-limited (0.75 > 0.5), giving width 720, moveleft=180, movetop=0
     * and rate=2000/1440≈1.39.
     */
    private void addSticker(int stickerId) {
        //图片适配
        if ((double) relawidth / (double) relahight > ((double) bitwidth / (double) bithight)) {
            tempWidth = (int) ((double) bitwidth * ((double) relahight / (double) bithight));
            moveleft = (relawidth - tempWidth) / 2;
            movetop = 0;
            rate = (double) bithight / (double) relahight;
        } else {
            tempHight = (int) ((double) bithight * ((double) relawidth / (double) bitwidth));
            movetop = (relahight - tempHight) / 2;
            moveleft = 0;
            rate = (double) bitwidth / (double) relawidth;
        }
        MoveImageView moveImageView = new MoveImageView(this, null,
                moveleft, movetop, relahight);
        moveImageView.setImageResource(stickerId);
        moveImageView.setId(View.generateViewId());


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        moveImageView.setLayoutParams(params);
        express.addView(moveImageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_chat_picture_detaily);
        initView();

        btnSuccess = (TextView) findViewById(R.id.btn_success);
        btnSuccess.setVisibility(View.VISIBLE);
        btnSuccess.setOnClickListener(this);
        backBtn = (ImageView) findViewById(R.id.pubback_imgbtn);
        backBtn.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.pubtitle_tvw);
        titleText.setText("编辑图片");
        //获取表情父容器的大小
        express = (RelativeLayout) findViewById(R.id.express_rela);
        // Width and height are 0 until layout has run, so they are read in a Runnable posted to
        // the view. addSticker divides by them.
        express.post(new Runnable() {
            @Override
            public void run() {
                relawidth = express.getWidth();
                relahight = express.getHeight();
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) express.getLayoutParams();
                // addSticker overwrites movetop.
                movetop = linearParams.topMargin;
            }
        });
    }

    private void initView() {
        mPicturePaths = new ArrayList<>();
        // The intent must carry a SELECT_PICTURE_URL list, because addAll throws a
        // NullPointerException on a missing extra.
        mPicturePaths.addAll(getIntent().getStringArrayListExtra(SELECT_PICTURE_URL));
        mShowDeleteBtnFlag = getIntent().getStringExtra(SHOW_DELETE_BTN);
        mViewPager = (NewViewPagerFixed) findViewById(R.id.vp_photos);

        mAdapter = new EditPictureAdapter(this, mDatas, _handler);
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);


        currentItem = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);
        mPagerAdapter = new PhotoPagerAdapter(this, mPicturePaths);
        mPagerAdapter.setPhotoViewClickListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
        // Keeps up to five pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe, position is the page at the left edge. At rest it equals the
                // current page.
                mPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * System back returns the possibly edited list as RESULT_OK. The title-bar back button, and
     * the done button with no overlay, call finish() directly and set no result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(SELECT_PATH_LIST, mPicturePaths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void OnPhotoTapListener(View view, float v, float v1) {

    }

    @Override
    public void OnPhotoOnLongListener(View view, String imgpath) {
        Log.e("shuangji", "1");
        popupwidow = new DelChatMsgPopupWindow(getApplicationContext(), 3);
        popupwidow.setTouchable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pubback_imgbtn:
                finish();
                break;
            case R.id.btn_success:
                // bmp is only set once an overlay was added, so with none the screen just closes.
                if (bmp != null) {
                    savePic();
                }else{
                    finish();
                }
                break;
        }
    }

    private void savePic() {
        ImageView imageView = new ImageView(this);
        //添加地址水印操作
        WaterMarkUtil wmu = new WaterMarkUtil();
        Bitmap ResultBitmap = wmu.createWaterMaskImage(this, bmp, IServerAddress.map, rate);
        //做保存操作
        File file = WaterMarkUtil.saveImage(ResultBitmap, Utils.VIDEOTHUMBPATH);
        // The saved file's path replaces the edited entry at the same index, keeping the list
        // order. onBackPressed then returns the list to the caller.
        mPicturePaths.remove(mPageIndex);
        mPicturePaths.add(mPageIndex, file.toString());
        mPagerAdapter.notifyDataSetChanged();
        onBackPressed();
    }
}
