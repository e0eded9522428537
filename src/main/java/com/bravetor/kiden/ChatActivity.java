/*
 * Chat screen for one friend or one group. It loads the conversation from the local SQLite table
 * gx_message into MyChatListAdapter. It sends text, voice, image, video, file, contact card, share
 * card, goods and order messages as XML strings through the binder of the bound SocketService.
 * Media is first compressed or uploaded by background tasks that are given _handler. The handler's
 * what code then picks the send method, which is followed by updateMsg. updateMsg passes the
 * pending sendMessageXML, inputStringdemo and sendType to GetMessageTask or GetGroupMessageTask
 * and clears them. Local broadcasts for new messages, finished video recordings and recalls are
 * also routed into _handler, so list changes happen on the main thread.
 */
package com.bravetor.kiden;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.MessageBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.GetGroupMessageTask;
import com.bravetor.kiden.chat.GetMessageTask;
import com.bravetor.kiden.chat.GroupMemberListActivity;
import com.bravetor.kiden.chat.MyChatListAdapter;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.chat.UploaderTask;
import com.bravetor.kiden.dynamic.CompressImageTask;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.HttpUploadPic;
import com.bravetor.kiden.dynamic.MD5Utils;
import com.bravetor.kiden.utils.AudioRecoder;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.PopupWindowFactory;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.utils.VideoCompressAsyncTask;
import com.bravetor.kiden.view.ChatInputView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves as the audio recorder's status listener (onUpdate, onStop), the click handler for the
 * input panel and the goods or order cards, and the touch handler of the message list for the
 * swipe-to-close gesture.
 */
public class ChatActivity extends Activity implements AudioRecoder.OnAudioStatusUpdateListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Request code for the joint storage and microphone request; StartListener is reached only
     * through the branch of requestPermissions where both permissions were already granted.
     */
    private static final int VOICE_REQUEST_CODE = 66;
    /**
     * Partner or group read from the "friend" extra; an account of exactly six characters is
     * treated as a group, which switches the query filter, the XML root tag and the socket code
     * between Public and Private.
     */
    private FriendBean mFriendBean;
    // 本界面开始了录像：录像完成的广播只由它发送（其下还开着的聊天界面不发）
    private boolean videoFromHere;
    private TextView tvFriendName;
    /**
     * Static so getChatListView can return it without an instance; it refers to the list of
     * whichever ChatActivity ran initView last.
     */
    private static ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;
    private MyChatListAdapter mAdapter;
    /**
     * Current user, loaded in onCreate; its user code is the sender in every outgoing XML, and it
     * is flagged as chatting in onResume and unflagged in onPause.
     */
    private UserBean ub = null;
    private List<MessageBean> messageList = new ArrayList<>();
    /**
     * Static scratch value holding the raw input text or the local media path of the message being
     * sent; updateMsg hands it to the fetch task and then resets it to an empty string.
     */
    private static String inputStringdemo;
    private Button mRecordBtn;
    /**
     * Created in initView; the record button's touch listener starts it on press and stops it on
     * release.
     */
    private AudioRecoder mAudioRecoder;
    /**
     * Popup built around the chat_audio_emoji view; it shows the volume icon and elapsed time
     * while the record button is held.
     */
    private PopupWindowFactory mPop;
    private ImageView mVoiceView;
    private TextView mTextView;
    /**
     * Set in onServiceConnected; every send method calls SendMsg on it inside a try block that
     * logs any exception.
     */
    private SocketService.SocketServiceBinder binder;
    /**
     * True for a group chat; set once in onCreate from the account length and read by the query,
     * the send methods and updateMsg.
     */
    private boolean isQunliao = false;
    /**
     * XML of the last send; updateMsg passes it to the fetch task and clears it, so each send must
     * be followed by updateMsg before the next send overwrites it.
     */
    private String sendMessageXML = "";
    /**
     * Type code of the last send: "1" text, "2" audio, "3" image, "4" video, "5" file, "8"
     * contact, "9" share card; cleared by updateMsg.
     */
    private String sendType;
    /**
     * Set for chatType 3 or 4 so that the card is sent from onServiceConnected once the binder
     * exists; cleared there after the single send.
     */
    private boolean isShareSomething = false;
    /**
     * Server URLs or local paths of every type-3 (image) row in date order, rebuilt by
     * initMessageList; IDlist holds the matching message id at the same index.
     */
    private ArrayList<String> photolist = new ArrayList<>();
    public static int groupNumNow;
    private ArrayList<String> IDlist = new ArrayList<>();
    /**
     * "Public" for groups and "Private" otherwise; passed to GetMessageTask and
     * GetGroupMessageTask and written into the recall XML of senBackMsg.
     */
    private String msgType;
    private ImageView groupMember;
    /**
     * Extra from which onCreate cuts turnToUrl and setTextView cuts the description and price; it
     * is also sent whole inside the Good or Order element.
     */
    private String goodOrOrderUrl;
    private String goodOrOrderPic;
    private Runnable mThread;
    /**
     * Camera output Uri built in onClick; onActivityResult only checks that it is non-null and
     * then reads the capture through its file path.
     */
    private Uri imageUri;
    /**
     * Card views for chatType 1 and 2, looked up in onCreate before initMessageList runs; they
     * stay null in other chats, which initMessageList checks before hiding them.
     */
    private RelativeLayout goodDetail;
    private RelativeLayout orderDetail;
    private TextView sendmessage;
    /**
     * Prefix of goodOrOrderUrl opened in WebViewActivity when the goods or order card is tapped.
     */
    private String turnToUrl;


    /**
     * Main-thread return point for background work: upload, compress and fetch tasks are given
     * this handler, and the receiver and deleteMsg post refresh and delete requests to it, so list
     * and adapter changes all happen here.
     */
    private Handler _handler = new Handler() {
        public void handleMessage(Message msg) {
            // Semicolons are stripped, then the first of ".png", ".mp4" or ".mp3" found in the
            // string picks the message kind; a string with none of them sends nothing but still
            // calls updateMsg.
            if (msg.what == 501) {
                String imgStr = msg.obj.toString();
                imgStr = imgStr.replace(";", "");
                //发送图片消息
                if (imgStr.contains(".png")) {
                    sendPhotoMsg(imgStr);
                } else if (imgStr.contains(".mp4")) {
                    sendVideoMsg(imgStr);
                } else if (imgStr.contains(".mp3")) {
                    sendAudioMsg(imgStr);
                }
                updateMsg();
            } else if (msg.what == 1000) {
                // Reloads all rows from the database, redraws the list and scrolls to the last
                // row; used for new private and group messages alike.
                initMessageList();
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mAdapter.getCount() - 1);
            } else if (msg.what >= 1001 && msg.what <= 1004 && "".equals(msg.obj)) {
                //上传失败，不发消息
                Toast.makeText(getApplicationContext(), "文件发送失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                // Reached only with a non-empty result, because the empty case for 1001 to 1004 is
                // caught by the branch above and only toasted; 1001 is audio, 1002 image, 1003
                // video and 1004 file.
                sendAudioMsg(msg.obj.toString());
                updateMsg();
            } else if (msg.what == 1002) {
                sendPhotoMsg(msg.obj.toString());
                updateMsg();
            } else if (msg.what == 1003) {
                sendVideoMsg(msg.obj.toString());
                updateMsg();
            } else if (msg.what == 1004) {
                sendFileMsg(msg.obj.toString());
                updateMsg();
            } else if (msg.what == 8080) {
                // 8080 carries a local video path: it is kept in inputStringdemo for the later
                // updateMsg and uploaded as mp4 to /KD/ChatMessage/ with this handler.
                inputStringdemo = msg.obj.toString();
                HttpUploadPic Upload = new HttpUploadPic(getApplicationContext(), _handler, inputStringdemo, "/KD/ChatMessage/", "mp4");
                Upload.execute();
            } else if (msg.what == 1111) {
                // 1111 removes the message with the given id through the adapter, then reloads so
                // messageList, photolist and IDlist match the database again.
                mAdapter.deleteMessage(msg.obj.toString(), getApplicationContext());
                initMessageList();
                mAdapter.notifyDataSetChanged();
            } else if (msg.what == 601) {
                // 601 carries a compressed image path; semicolons are removed, the path is kept
                // for updateMsg, and the file is uploaded as png.
                inputStringdemo = msg.obj.toString().replace(";", "");
                HttpUploadPic Upload = new HttpUploadPic(getApplicationContext(), _handler, inputStringdemo, "/KD/ChatMessage/", "png");
                Upload.execute();
            }
        }
    };

    /**
     * Order matters: mFriendBean is read before the group test, initMessageList and initView,
     * which all use it; initMessageList fills messageList before initView hands it to the adapter;
     * initData configures the pull-to-refresh frame that initView looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        ub = UserBean.getUser(getApplicationContext());

        // 0 is a plain chat; 1 and 2 show a goods or an order card with its own send button; 3 and
        // 4 queue a contact or share card for onServiceConnected.
        int chatType = getIntent().getIntExtra("chatType", 0);

        Bundle bundle = getIntent().getExtras();
        // The "friend" extra is required: its account and name are read later without null checks.
        mFriendBean = (FriendBean) bundle.getSerializable("friend");

        Intent serviceIntent = new Intent(ChatActivity.this, SocketService.class);
        try {
            // Binding is asynchronous, so binder stays null until onServiceConnected runs; the
            // card sends for chatType 3 and 4 wait for that callback.
            bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("exception", "ChatActivity.onCreate" + e.toString());
        }
        if (chatType != 0) {
            switch (chatType) {
                // The card cannot be sent here because binder is not set yet, so only the flag is
                // raised.
                case 3:
                    //发送联系人名片
                    isShareSomething = true;
                    break;
                case 4:
                    //发送分享名片
                    isShareSomething = true;
                    break;
                case 1:
                    //发送商品详情
                    goodDetail = findViewById(R.id.good_detail);
                    goodDetail.setVisibility(View.VISIBLE);
                    goodDetail.setOnClickListener(this);
                    goodOrOrderUrl = getIntent().getStringExtra("goodOrOrderUrl");
                    goodOrOrderPic = getIntent().getStringExtra("goodOrOrderPic");

                    // Keeps everything before the character preceding "descript=", e.g.
                    // "a?id=5&descript=x" gives "a?id=5"; the extra must contain "descript=",
                    // otherwise substring(0, -2) throws StringIndexOutOfBoundsException.
                    turnToUrl = goodOrOrderUrl.substring(0, goodOrOrderUrl.indexOf("descript=") - 1);

                    ImageView imageView = findViewById(R.id.consult_goods);
                    // The thumbnail URL is a fixed image base plus goodOrOrderPic;
                    // DiskCacheStrategy.SOURCE caches the downloaded original, and default_pic is
                    // shown if loading fails.
                    Glide.with(getApplicationContext()).load("https://img.shop.example/goodsimg/DRP/DRPProducts/DRPSmallPic/" + goodOrOrderPic).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_pic).into(imageView);
                    TextView descriptTv = findViewById(R.id.descript);
                    TextView priceTv = findViewById(R.id.goods_price);
                    setTextView(descriptTv, priceTv);
                    sendmessage = findViewById(R.id.saveInfo);
                    sendmessage.setOnClickListener(this);
                    break;
                case 2:
                    //发送订单详情
                    orderDetail = findViewById(R.id.order_detail);
                    orderDetail.setVisibility(View.VISIBLE);
                    orderDetail.setOnClickListener(this);
                    goodOrOrderUrl = getIntent().getStringExtra("goodOrOrderUrl");
                    goodOrOrderPic = getIntent().getStringExtra("goodOrOrderPic");

                    turnToUrl = goodOrOrderUrl.substring(0, goodOrOrderUrl.indexOf("descript=") - 1);

                    ImageView consult_order = findViewById(R.id.consult_order);
                    Glide.with(getApplicationContext()).load("https://img.shop.example/goodsimg/DRP/DRPProducts/DRPSmallPic/" + goodOrOrderPic).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.default_pic).into(consult_order);
                    TextView descript_order = findViewById(R.id.descript_order);
                    TextView order_price = findViewById(R.id.order_price);
                    setTextView(descript_order, order_price);
                    sendmessage = findViewById(R.id.send_message);
                    sendmessage.setOnClickListener(this);
                    break;
                default:
                    break;
            }

        }

        // A six-character account marks a group: the member icon is shown and wired to onClick,
        // and msgType becomes "Public"; any other length is a private chat.
        if (mFriendBean.getAccount().length() == 6) {
            isQunliao = true;
            groupMember = findViewById(R.id.group_member);
            groupMember.setVisibility(View.VISIBLE);
            groupMember.setOnClickListener(this);
            msgType = "Public";
        } else {
            isQunliao = false;
            msgType = "Private";
        }

        initMessageList();

        initView();

        initData();

        // Covers new private and group messages, finished video recordings and recall notices; all
        // of them are handled in receiver and forwarded to _handler.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravetor.action.singlemsg.inchat");
        filter.addAction("com.bravetor.action.singlemsg.inchat.group");
        filter.addAction("com.bravetor.action.video.finish");
        filter.addAction("action_commend_chating_reback");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the local broadcast registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Fills the card's description from goodOrOrderUrl: the text between "descript=" and
     * "&amp;price", cut to its first 16 characters plus "...." when longer, e.g. 20 characters
     * become 16 plus the dots.
     */
    private void setTextView(TextView descript, TextView price) {
        String descriptText = goodOrOrderUrl.substring(goodOrOrderUrl.indexOf("descript=") + 9, goodOrOrderUrl.indexOf("&amp;price"));
        if (descriptText.length() > 16) {
            descriptText = descriptText.substring(0, 16) + "....";
        }
        descript.setText(descriptText);
        // The price runs from after "price=" to two characters past the next dot, e.g.
        // "price=￥12.50&x" gives "￥12.50"; a price without a dot makes indexOf return -1 and ends
        // the slice just after "price=".
        String priceText = goodOrOrderUrl.substring(goodOrOrderUrl.indexOf("price=") + 6, goodOrOrderUrl.indexOf(".", goodOrOrderUrl.indexOf("price=")) + 3);
        SpannableStringBuilder ssb = new SpannableStringBuilder(priceText);
        // For "￥12.50" the first span covers "12." at 16sp and the second ".50" at 10sp, so the
        // two overlap on the dot.
        ssb.setSpan(new AbsoluteSizeSpan(sp2px(16)), priceText.indexOf("￥") + 1, priceText.indexOf(".") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(sp2px(10)), priceText.indexOf("."), priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(ssb);
    }

    /**
     * Multiplies by the scaled density and adds 0.5 before truncating, which rounds to the nearest
     * pixel, e.g. 10sp at 1.75 is 17.5, plus 0.5 gives 18.
     */
    private int sp2px(float spValue) {
        final float scale = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Clears and refills messageList, photolist and IDlist, the same objects that initView passed
     * to the adapter; callers then call notifyDataSetChanged. Rows are those sent by or to the
     * partner account with the matching msgtype, ordered by date. The cursor and database are
     * closed in finally, and a query error is logged, keeping the rows read so far.
     */
    private void initMessageList() {
        messageList.clear();
        photolist.clear();
        IDlist.clear();
        String sql = "";
        SqliteOpen so = new SqliteOpen();
        SQLiteDatabase db = so.openDatabase(getApplicationContext());

        if (isQunliao) {
            sql = "select distinct * from gx_message where (fromUser = ? and msgtype='Public') or (toUser = ? and msgtype='Public') order by date";
        } else {
            sql = "select distinct * from gx_message where (fromUser = ? and msgtype='Private') or (toUser = ? and msgtype='Private') order by date";
        }
        Cursor cursor = null;
        try {
            // The account is bound to both placeholders, so a row matches when the partner is its
            // sender or its receiver.
            cursor = db.rawQuery(sql, new String[]{mFriendBean.getAccount(), mFriendBean.getAccount()});
            while (cursor.moveToNext()) {
                MessageBean mb = new MessageBean();
                mb.setId(cursor.getString(cursor.getColumnIndex("id")));
                mb.setIsRead(cursor.getString(cursor.getColumnIndex("isRead")));
                mb.setFrom(cursor.getString(cursor.getColumnIndex("fromUser")));
                mb.setFromName(cursor.getString(cursor.getColumnIndex("fromUserName")));
                mb.setTo(cursor.getString(cursor.getColumnIndex("toUser")));
                mb.setSendType(cursor.getString(cursor.getColumnIndex("sendType")));
                String messagestr = cursor.getString(cursor.getColumnIndex("message"));
                mb.setMessage(messagestr);
                // In a group each row keeps its stored head image because senders differ; in a
                // private chat the partner's image from the bean is used when it has one,
                // otherwise the stored one.
                if (isQunliao) {
                    mb.setHeadImg(cursor.getString(cursor.getColumnIndex("headimg")));
                } else if (mFriendBean.getHeadImg() != null && mFriendBean.getHeadImg() != "" && mFriendBean.getHeadImg().length() > 0) {
                    mb.setHeadImg(mFriendBean.getHeadImg());
                } else {
                    mb.setHeadImg(cursor.getString(cursor.getColumnIndex("headimg")));
                }
                mb.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
                mb.setDate(cursor.getString(cursor.getColumnIndex("date")));
                mb.setIsPulledBlack(cursor.getString(cursor.getColumnIndex("isPulledBlack")));
                mb.setType(cursor.getString(cursor.getColumnIndex("type")));
                // Image rows also feed photolist: a message containing the app's external cache
                // path is a local file used as is; otherwise it is a server file name prefixed
                // with IMAGEPATH and /KD/ChatMessage/.
                if ("3".equals(cursor.getString(cursor.getColumnIndex("type")))) {
                    //3代表图片消息
                    if (!messagestr.contains(getApplicationContext().getExternalCacheDir().getAbsolutePath())) {
                        photolist.add(IServerAddress.IMAGEPATH + "/KD/ChatMessage/" + messagestr);
                        IDlist.add(cursor.getString(cursor.getColumnIndex("id")));
                    } else {
                        photolist.add(messagestr);
                        IDlist.add(cursor.getString(cursor.getColumnIndex("id")));
                    }
                }
                // A type 6 or 7 row means a goods or order card already exists in this
                // conversation, so the pending card view is hidden.
                if ("6".equals(cursor.getString(cursor.getColumnIndex("type")))) {
                    if (goodDetail != null) {
                        goodDetail.setVisibility(View.GONE);
                    }
                }
                if ("7".equals(cursor.getString(cursor.getColumnIndex("type")))) {
                    if (orderDetail != null) {
                        orderDetail.setVisibility(View.GONE);
                    }
                }
                messageList.add(mb);
            }
        } catch (Exception e) {
            Log.e("exception", "ChatActivity.initMessageList" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        LogUtils.show(messageList.toString());
    }

    /**
     * Binds the title, list, adapter, status bar and the ChatInputView controls; ChatInputView is
     * used through static methods, so its send, voice and panel buttons are reached without an
     * instance.
     */
    private void initView() {
        tvFriendName = (TextView) findViewById(R.id.tv_friend_name);
        tvFriendName.setText(mFriendBean.getName());

        mListView = (ListView) findViewById(R.id.chat_listview);

        // The list's touch listener hides the emoji panel and keyboard on every touch and detects
        // the swipe-to-close gesture (see onTouch).
        mListView.setOnTouchListener(this);

        mAdapter = new MyChatListAdapter(this, messageList, mFriendBean, photolist, IDlist);
        mListView.setAdapter(mAdapter);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                //很重要：允许绘制系统状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Near-black status bar colour; applied only on Lollipop and later, where
                // setStatusBarColor exists.
                window.setStatusBarColor(0xFF131313);
            }
        } catch (Exception e) {
            Log.e("exception", "ChatActivity.initView" + e.toString());
        }
        mListView.setSelection(mAdapter.getCount() - 1);//SELECT 表示选中listView的底部的最后一个条目。

        // Send button: the input is converted back to [X] markers, packContent wraps it into Txt
        // and NormalExpression elements, and a result longer than 500 characters is split by
        // analysisXML into several sends.
        ChatInputView.getSendButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                inputStringdemo = ChatInputView.getInputString();

                // Turns <img src='X'/> into [X]; packContent recognises the marker when X is "f"
                // followed by three digits.
                String content = inputStringdemo.replace("<img src='", "[");


                content = content.replace("'/>", "]");
                String messageXML = packContent(content);
                // Each part sent by analysisXML calls sendTextMsg, which overwrites
                // sendMessageXML, so the single updateMsg below passes only the last part.
                if (messageXML.length() > 500) {
                    analysisXML(messageXML);
                } else {
                    sendTextMsg(messageXML);
                }
                updateMsg();
                mListView.setSelection(mAdapter.getCount() - 1);//SELECT 表示选中listView的底部的最后一个条目。
            }
        });

        mRecordBtn = ChatInputView.getVoiceButton();

        // Popup content; its mVoiceView and mTextView are updated by onUpdate while recording and
        // reset by onStop.
        View vi = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_audio_emoji, null);

        mVoiceView = (ImageView) vi.findViewById(R.id.iv_voice);
        mTextView = (TextView) vi.findViewById(R.id.tv_voice_time);

        mAudioRecoder = new AudioRecoder();
        mPop = new PopupWindowFactory(getApplicationContext(), vi);

        // Registers this activity so onUpdate reports volume and elapsed time and onStop receives
        // the finished file path.
        mAudioRecoder.setOnAudioStatusUpdateListener(this);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);

        // Runs after mRecordBtn and mPop are set, because StartListener may run immediately and
        // uses both.
        requestPermissions();

        // The four input-panel actions are dispatched in onClick by view id.
        ChatInputView.getPictureLayout().setOnClickListener(this);
        ChatInputView.getTakePhotoLayout().setOnClickListener(this);
        ChatInputView.getVideoLayout().setOnClickListener(this);
        ChatInputView.getFileLayout().setOnClickListener(this);
    }

    /**
     * Configures the pull-down header; its refresh callback runs updateData, which runs updateMsg
     * and then closes the header.
     */
    private void initData() {
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With false, the refresh starts when the user releases past the threshold rather than
        // while still pulling.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    // 把超过500字符的消息分段发送
    private void analysisXML(String messageXML) {
        String headString = "<PrivateMsg>";
        // The message is wrapped in a root element, "&" is escaped, and every "<" that does not
        // open or close Txt or NormalExpression is escaped, so it parses. Each returned entry is
        // an element's serialized length: text plus 11 for <Txt></Txt>, or plus 37 for the
        // NormalExpression tags.
        ArrayList<Integer> list = XMLMsgContentParse(headString + messageXML.replace("&", "&amp;").replaceAll("<(?!/?(Txt|NormalExpression)>)", "&lt;") + "</PrivateMsg>");
        if (list != null && list.size() > 0) {
            int l = 0;
            int length = 0;
            // Sums element lengths until the running total l reaches 500 or all elements are used,
            // e.g. lengths 300, 150 and 100 give l = 550 after three elements.
            do {
                l += list.get(length);
                ++length;
            } while (l < 500 && length != list.size());


            try {
                // Waits 500 ms on the calling thread before the first part is sent, so consecutive
                // parts are spaced apart.
                Thread.sleep(500);
                // If the element that crossed 500 is an expression, it is dropped and the whole
                // elements before it are sent (550 minus 100 gives 450); otherwise the first 500
                // characters are sent with </Txt> appended, cutting inside a text element; a total
                // at or under 500 is sent as is.
                if (l > 500 && "</NormalExpression>".equals(messageXML.substring(l - 19, l))) {
                    l -= list.get(length - 1);
                    sendTextMsg(messageXML.substring(0, l));
                } else if (l > 500 && !"</NormalExpression>".equals(messageXML.substring(l - 19, l))) {
                    l = 500;
                    sendTextMsg(messageXML.substring(0, 500) + "</Txt>");
                } else if (l != 0) {
                    sendTextMsg(messageXML.substring(0, l));
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // When the cut fell on an element boundary, the remainder starts at l and is split
            // again while it is longer than 500 characters, otherwise sent after another 500 ms
            // pause.
            if ("</NormalExpression>".equals(messageXML.substring(l - 19, l)) || "</Txt>".equals(messageXML.substring(l - 6, l))) {
                if (messageXML.substring(l, messageXML.length()).length() > 500) {
                    analysisXML(messageXML.substring(l, messageXML.length()));
                } else {
                    try {
                        Thread.sleep(500);
                        sendTextMsg(messageXML.substring(l, messageXML.length()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // After a cut inside text at 500, the rest of the message from index 500 is
                // prefixed with <Txt> so it forms a complete text element again, and is split
                // further when still long.
                String mess = "<Txt>" + messageXML;
                mess = mess.substring(500, messageXML.length());
                if (mess.length() > 500) {
                    analysisXML("<Txt>" + messageXML.substring(500, messageXML.length()));
                } else {
                    try {
                        Thread.sleep(500);
                        sendTextMsg("<Txt>" + messageXML.substring(500, messageXML.length()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The work is posted to the frame's queue instead of running inside the refresh callback;
     * refreshComplete closes the header once updateMsg returns.
     */
    protected void updateData() {
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMsg();
                mPtrFrame.refreshComplete();
            }
        }, 0);
    }

    /**
     * Requests both storage and microphone together when either is missing; the record button
     * works only once both were granted before this call.
     */
    private void requestPermissions() {
        boolean permission1 = (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean permission2 = (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        if (!(permission1 && permission2)) {
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    VOICE_REQUEST_CODE);
        } else {
            StartListener();
        }
    }

    /**
     * On press, the popup is shown, the label changes and recording starts; on release, recording
     * stops, the popup closes and the label is restored, and the recorder's onStop callback
     * handles the finished file. Returning true consumes every event on the button.
     */
    private void StartListener() {
        // 只是一个简单的语音录入
        mRecordBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int event = motionEvent.getAction();
                switch (event) {
                    case MotionEvent.ACTION_DOWN:

                        try {
                            mPop.showAtLocation(v, Gravity.CENTER, 0, 0);

                            mRecordBtn.setText("松开保存");

                            mAudioRecoder.startRecord();
                        } catch (Exception e) {
                            Log.e("exception", "ChatActivity.StartListener" + e.toString());
                        }

                        break;

                    case MotionEvent.ACTION_UP:

                        try {
                            mAudioRecoder.stopRecord();

                            mPop.dismiss();

                            mRecordBtn.setText("按住说话");
                        } catch (Exception e) {
                            Log.e("exception", "ChatActivity.StartListener" + e.toString());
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
     * Resends a message from the list by its type code: "1" text is rebuilt through packContent;
     * "2" voice, "3" image and "4" video send only XML naming the file, with no new upload. Each
     * case sets inputStringdemo before updateMsg; other codes do nothing.
     */
    public void sendAgain(String messageStr, String type) {
        switch (type) {
            case "1":
                String content = "";
                //文本
                content = messageStr.replace("<img src='", "[");
                content = content.replace("'/>", "]");

                inputStringdemo = messageStr;

                sendTextMsg(packContent(content));
                updateMsg();
                break;
            case "2":
                //语音
                inputStringdemo = messageStr;
                String filename_s = inputStringdemo.substring(inputStringdemo.lastIndexOf("/") + 1);

                mTextView.setText(TimeUtils.long2String(0));

                // The voice message is sent under the MD5 string that MD5Utils.md5File gives for
                // the local file, followed by ".mp3".
                sendAudioMsg(MD5Utils.md5File(inputStringdemo) + ".mp3");

                updateMsg();
                break;
            case "3":
                //图片
                inputStringdemo = messageStr;
                sendPhotoMsg(inputStringdemo);
                updateMsg();
                break;
            case "4":
                inputStringdemo = messageStr;
                sendVideoMsg(inputStringdemo);
                updateMsg();
                break;
        }
    }

    //发送文本消息
    private void sendTextMsg(String messageStr) {
        // Sends only when the user code is longer than four characters. The element(s) from
        // packContent go between FromCode/ToCode and Date inside PublicMsg with socket code "104"
        // for groups, or PrivateMsg with "103"; the XML and type "1" stay in the fields for
        // updateMsg.
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode>" + messageStr + "<Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "1";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode>" + messageStr + "<Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "1";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }
            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendTextMsg" + e.toString());
            }
        }

    }

    //发送联系人
    private void sendContacts(String id) {
        // Same envelope and user-code check as text, with the contact id in a Contacts element and
        // type "8".
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Contacts>" + id + "</Contacts><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "8";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Contacts>" + id + "</Contacts><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "8";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }

            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendTextMsg" + e.toString());
            }
        }

    }

    //发送名片
    private void sendShareCard(String id) {
        // Same envelope as text, with the card id in a ShareCard element and type "9".
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><ShareCard>" + id + "</ShareCard><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "9";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><ShareCard>" + id + "</ShareCard><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "9";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }

            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendTextMsg" + e.toString());
            }
        }

    }

    //发送视频消息
    private void sendVideoMsg(String videoStr) {
        // Only the part after the last "/" goes into the Video element, e.g. "/sd/a/v1.mp4" gives
        // "v1.mp4"; type "4".
        try {
            if (isQunliao) {
                sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Video>" + videoStr.substring(videoStr.lastIndexOf("/") + 1) + "</Video><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                sendType = "4";
                binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
            } else {
                sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Video>" + videoStr.substring(videoStr.lastIndexOf("/") + 1) + "</Video><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                sendType = "4";
                binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
            }

        } catch (Exception e) {
            Log.e("exception", "ChatActivity.sendVideoMsg" + e.toString());
        }

    }

    //发送文件消息
    private void sendFileMsg(String fileStr) {
        // Same envelope as text; the File element gets the name after the last "/" and the type is
        // "5".
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><File>" + fileStr.substring(fileStr.lastIndexOf("/") + 1) + "</File><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "5";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><File>" + fileStr.substring(fileStr.lastIndexOf("/") + 1) + "</File><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "5";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }
            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendFileMsg" + e.toString());
            }
        }
    }

    //发送音频消息
    private void sendAudioMsg(String audioStr) {
        // Same envelope as text; the Audio element gets the name after the last "/" and the type
        // is "2".
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Audio>" + audioStr.substring(audioStr.lastIndexOf("/") + 1) + "</Audio><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "2";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Audio>" + audioStr.substring(audioStr.lastIndexOf("/") + 1) + "</Audio><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "2";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }
            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendAudioMsg" + e.toString());
            }
        }
    }

    //发送图片消息
    private void sendPhotoMsg(String photoStr) {
        // Same envelope as text; the Img element gets the name after the last "/" and the type is
        // "3".
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            try {
                if (isQunliao) {
                    sendMessageXML = "<PublicMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Img>" + photoStr.substring(photoStr.lastIndexOf("/") + 1) + "</Img><Date>" + TimeUtils.getCurTime() + "</Date></PublicMsg>";
                    sendType = "3";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "104");
                } else {
                    sendMessageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Img>" + photoStr.substring(photoStr.lastIndexOf("/") + 1) + "</Img><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    sendType = "3";
                    binder.SendMsg(sendMessageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                }

            } catch (Exception e) {
                Log.e("exception", "ChatActivity.sendPhotoMsg" + e.toString());
            }
        }
    }

    //发送商品详情
    private void sendGoodDetail() {
        // Sent as PrivateMsg with code "103" in every chat, with the whole goodOrOrderUrl in Good
        // and the picture name in OrderPic; the card is hidden only when SendMsg does not throw.
        // sendMessageXML and sendType are not set here, so the following updateMsg passes whatever
        // they hold.
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            if (goodOrOrderUrl == null || goodOrOrderPic == null) {
                Toast.makeText(getApplicationContext(), "发送失败！", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String messageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Good>" + goodOrOrderUrl + "</Good><OrderPic>" + goodOrOrderPic + "</OrderPic><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    binder.SendMsg(messageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                    goodDetail.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("exception", "ChatActivity.sendGoodDetail" + e.toString());
                }
            }
        }
    }

    //发送订单详情
    private void sendOrderDetail() {
        // Same as the goods card, with the URL in an Order element and the order card hidden after
        // sending.
        if (ub.getUserCode() != "" && ub.getUserCode() != null && ub.getUserCode().length() > 4) {
            if (goodOrOrderUrl == null || goodOrOrderPic == null) {
                Toast.makeText(getApplicationContext(), "发送失败！", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String messageXML = "<PrivateMsg><FromCode>" + ub.getUserCode() + "</FromCode><ToCode>" + mFriendBean.getAccount() + "</ToCode><Order>" + goodOrOrderUrl + "</Order><OrderPic>" + goodOrOrderPic + "</OrderPic><Date>" + TimeUtils.getCurTime() + "</Date></PrivateMsg>";
                    binder.SendMsg(messageXML, ub.getUserCode(), mFriendBean.getAccount(), "103");
                    orderDetail.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("exception", "ChatActivity.sendOrderDetail" + e.toString());
                }
            }
        }
    }

    /**
     * Sleeps one second on the calling thread, starts the private or group fetch task with the
     * pending XML, input and type, then clears all three; every send path calls it right after the
     * send method so the task sees that send's values.
     */
    private void updateMsg() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String notificationMessageID = "no";
        if (!isQunliao) {
            new GetMessageTask(getApplicationContext(), _handler, sendMessageXML, inputStringdemo, msgType, sendType, notificationMessageID).execute();
        } else {
            new GetGroupMessageTask(getApplicationContext(), _handler, sendMessageXML, inputStringdemo, msgType, sendType).execute();
        }
        sendMessageXML = "";
        inputStringdemo = "";
        sendType = "";
    }


    public void back(View btnback) {
        finish();
    }

    /**
     * Static access to the list of the most recently initialised chat screen; null before any
     * initView has run.
     */
    public static ListView getChatListView() {
        return mListView;
    }

    /**
     * The disconnect callback does nothing, so binder keeps its last value after the service goes
     * away.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (SocketService.SocketServiceBinder) service;

            // Sends the queued contact or share card once, using the id extra for the chatType,
            // then clears the flag so a later reconnect does not send it again.
            if (isShareSomething) {
                int chatType = getIntent().getIntExtra("chatType", 0);
                if (chatType == 3) {
                    String id = getIntent().getStringExtra("sendContacts");
                    //发送联系人名片
                    sendContacts(id);
                    updateMsg();
                } else if (chatType == 4) {
                    //发送分享名片
                    String id = getIntent().getStringExtra("sharecardID");
                    sendShareCard(id);
                    updateMsg();
                }
                isShareSomething = false;
            }
        }
    };

    // 消息处理类

    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Name of the last video handled; a finish broadcast repeating the same name returns
        // without work.
        private String lastVideo;
        private String lastData;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                // New group and private messages both post 1000, so the reload and scroll run in
                // the handler.
                case "com.bravetor.action.singlemsg.inchat.group":
                    Message message1 = new Message();

                    message1.what = 1000;

                    _handler.sendMessage(message1);
                    break;
                case "com.bravetor.action.video.finish":
                    if (!videoFromHere) {
                        break;
                    }
                    String videoName = intent.getStringExtra("videoName");
                    // For a new name, it is stored and the broadcast is processed; for the same
                    // name as last time, the method returns.
                    if (lastVideo == null || !lastVideo.equals(videoName)) {
                        lastVideo = videoName;
                    } else if (lastVideo.equals(videoName)) {
                        return;
                    }
                    File fl = new File(Utils.AUDIOPATH + videoName);
                    // A non-empty file is given to VideoCompressAsyncTask with this handler and
                    // AUDIOPATH as output directory; a missing or empty file is uploaded directly
                    // as mp4 with its path kept in inputStringdemo.
                    if (fl.exists() && fl.length() > 0) {
                        @SuppressLint("StaticFieldLeak") VideoCompressAsyncTask videoCompressAsyncTask = new VideoCompressAsyncTask(getApplicationContext(), _handler, Utils.AUDIOPATH + videoName, Utils.AUDIOPATH);
                    } else {
                        inputStringdemo = Utils.AUDIOPATH + videoName;
                        HttpUploadPic Upload = new HttpUploadPic(getApplicationContext(), _handler, inputStringdemo, "/KD/ChatMessage/", "mp4");
                        Upload.execute();
                    }
                    break;
                case "com.bravetor.action.singlemsg.inchat":
                    Message message = new Message();

                    message.what = 1000;

                    _handler.sendMessage(message);
                    break;
                case "action_commend_chating_reback":
                    String data = intent.getStringExtra("data");
                    // A recall notice carries the message id between <MsgID> and </MsgID>; the id
                    // is cut out and posted as 1111 so the handler deletes it and reloads. Data
                    // without both tags is ignored.
                    if (data.contains("<MsgID>") && data.contains("</MsgID>")) {
                        Message msg = new Message();
                        msg.what = 1111;
                        msg.obj = data.substring(data.indexOf("<MsgID>") + "<MsgID>".length(), data.indexOf("</MsgID>"));
                        _handler.sendMessage(msg);
                    }
                    break;
            }
        }
    };


    /**
     * Recomputed on every ACTION_MOVE; ACTION_UP closes the screen when it is true.
     */
    private boolean isRightMove = false;


    /**
     * Splits the text at every [fNNN] marker ("f" plus three digits, any case) into <Txt> runs and
     * <NormalExpression> elements holding the number, skipping empty text runs. Markers are six
     * characters, so each slice resumes 6 past a marker's start. E.g. "hi[f012]yo" gives
     * <Txt>hi</Txt><NormalExpression>12</NormalExpression><Txt>yo</Txt>; text with no marker
     * becomes one Txt element, even when empty.
     */
    public String packContent(String content) {
        List<Integer> floc = new ArrayList<>();
        SpannableString spanString = new SpannableString(content);
        Pattern pattern = Pattern.compile("\\[f\\d{3}\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(spanString);
        while (matcher.find()) {
            floc.add(matcher.start());
        }

        if (floc.size() == 0) {
            return "<Txt>" + content + "</Txt>";
        }

        String ContentStr = "";
        // Each marker emits the text between the previous marker's end and itself, then its own
        // element; the last marker also emits the trailing text, and a single marker takes the
        // first branch, which does both.
        for (int i = 0; i < floc.size(); ++i) {
            if (i == 0) {
                if (!"".equals(content.substring(0, floc.get(i)))) {
                    ContentStr += "<Txt>" + content.substring(0, floc.get(i)) + "</Txt>";
                }
                if (floc.size() == 1) {
                    ContentStr += "<NormalExpression>" + splitChatExpress(content.substring(floc.get(i), floc.get(i) + 6)) + "</NormalExpression>";
                    if (!"".equals(content.substring(floc.get(i) + 6, content.length()))) {
                        ContentStr += "<Txt>" + content.substring(floc.get(i) + 6, content.length()) + "</Txt>";
                    }
                } else {
                    ContentStr += "<NormalExpression>" + splitChatExpress(content.substring(floc.get(i), floc.get(i) + 6)) + "</NormalExpression>";
                }
            } else if (i == floc.size() - 1) {
                if (!"".equals(content.substring(floc.get(i - 1) + 6, floc.get(i)))) {
                    ContentStr += "<Txt>" + content.substring(floc.get(i - 1) + 6, floc.get(i)) + "</Txt>";
                }
                ContentStr += "<NormalExpression>" + splitChatExpress(content.substring(floc.get(i), floc.get(i) + 6)) + "</NormalExpression>";
                if (!"".equals(content.substring(floc.get(i) + 6, content.length()))) {
                    ContentStr += "<Txt>" + content.substring(floc.get(i) + 6, content.length()) + "</Txt>";
                }
            } else {
                if (!"".equals(content.substring(floc.get(i - 1) + 6, floc.get(i)))) {
                    ContentStr += "<Txt>" + content.substring(floc.get(i - 1) + 6, floc.get(i)) + "</Txt>";
                }
                ContentStr += "<NormalExpression>" + splitChatExpress(content.substring(floc.get(i), floc.get(i) + 6)) + "</NormalExpression>";
            }
        }
        return ContentStr;
    }

    /**
     * Takes the three digits of a six-character marker and drops leading zeros through parseInt,
     * e.g. "[f007]" gives "7".
     */
    public String splitChatExpress(String s) {
        return "" + Integer.parseInt(s.substring(2, 5));
    }

    /**
     * Maps the reading to a drawable level of 3000 + 60 × db, so 0 gives 3000, 50 gives 6000 and
     * 100 gives 9000 out of the 0 to 10000 level range.
     */
    @Override
    public void onUpdate(double db, long time) {
        //更新音量大小
        mVoiceView.getDrawable().setLevel((int) (3000 + 6000 * db / 100));
        mTextView.setText(TimeUtils.long2String(time));
    }

    /**
     * Uploads the recording as mp3 to /KD/ChatMessage/ with this handler, keeps the path in
     * inputStringdemo for the send that follows, and resets the timer text to zero.
     */
    @Override
    public void onStop(String filePath, long time) {
        //录音结束，上传录音

        String filename_s = filePath.substring(filePath.lastIndexOf("/") + 1);

        HttpUploadPic Upload = new HttpUploadPic(getApplicationContext(), _handler, filePath, "/KD/ChatMessage/", "mp3");
        Upload.execute();

        inputStringdemo = filePath;

        mTextView.setText(TimeUtils.long2String(0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays set while this screen is in front and is cleared in onPause.
        ub.setChatting(true);
    }

    @Override
    protected void onPause() {
        // Clears the chatting flag and, on a new thread, posts updateReadState with the user code,
        // the partner code and the current time; the server's reply is not read.
        super.onPause();
        ub.setChatting(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("method", "updateReadState"));
                param.add(new BasicNameValuePair("myCode", ub.getUserCode()));
                param.add(new BasicNameValuePair("friendCode", mFriendBean.getAccount()));
                param.add(new BasicNameValuePair("changeTime", TimeUtils.getCurTime()));

                HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER_BG + "/ashx/makefriends/userinfo.ashx", param);

            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photoBtn:
                //拍照的代码
                File outputImage = new File(Utils.AUDIOPATH, "tayo_output_image.jpg");
                // The capture always goes to the same file, which is deleted and recreated so each
                // capture starts empty; onActivityResult 5550 reads it by the same path.
                try {
                    if (outputImage.exists()) {
                        outputImage.delete();
                    }
                    outputImage.createNewFile();
                } catch (IOException e) {
                    Log.e("exception", "ChatActivity.onClick" + e.toString());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.bravetor.kiden.provider", outputImage);
                } else {
                    imageUri = Uri.fromFile(outputImage);
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request codes are 5550 camera, 5551 gallery and 5552 any file; onActivityResult
                // dispatches on them.
                startActivityForResult(intent, 5550);
                break;
            case R.id.pictureBtn:
                //相册的代码
                Intent intentPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                intentPhoto.setType("image/*");
                startActivityForResult(intentPhoto, 5551);
                break;
            case R.id.videoRecorde:
                // Marks this instance as the one whose receiver processes the video.finish
                // broadcast; VideoActivity is started without a result request.
                videoFromHere = true;
                Intent intentVideo = new Intent(this, VideoActivity.class);
                startActivity(intentVideo);
                break;
            case R.id.filesend:
                Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT);
                intentFile.setType("*/*");
                intentFile.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intentFile, 5552);
                break;
            // Send buttons of the goods and order cards; each calls updateMsg after sending.
            case R.id.saveInfo:
                sendGoodDetail();
                updateMsg();
                break;
            case R.id.send_message:
                sendOrderDetail();
                updateMsg();
                break;
            // Opens the member list for this group account; the icon is shown only in group chats.
            case R.id.group_member:
                Intent intentgroupMember = new Intent();
                intentgroupMember.setClass(ChatActivity.this, GroupMemberListActivity.class);
                intentgroupMember.putExtra("groupNum", mFriendBean.getAccount());
                ChatActivity.this.startActivity(intentgroupMember);
                break;
            // Tapping either card body opens turnToUrl in WebViewActivity.
            case R.id.order_detail:
                toWebviewActivity();
                break;
            case R.id.good_detail:
                toWebviewActivity();
                break;
        }
    }

    private void toWebviewActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", turnToUrl);
        this.startActivity(intent);
    }

    /**
     * Returns the DATA column of the first row of the query, or null when the cursor is null or
     * empty; a non-null cursor is always closed.
     */
    public String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Only RESULT_OK is handled; each request code ends in a compress or upload task that reports
     * through _handler.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5550:
                    //拍照返回的结果
                    if (imageUri != null) {
                        File file = new File(Utils.AUDIOPATH + "tayo_output_image.jpg");
                        // A capture file shorter than 15 bytes is given one more second before
                        // compression starts.
                        if (file.exists() && file.length() < 15) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayList<String> photoList = new ArrayList<>();
                        photoList.add(Utils.AUDIOPATH + "tayo_output_image.jpg");
                        @SuppressLint("StaticFieldLeak") CompressImageTask compress = new CompressImageTask(ChatActivity.this, _handler, photoList);
                        compress.execute();
                    }
                    break;
                case 5551:

                    try {
                        String imageFilePath = null;
                        Uri uri = data.getData();
                        if (uri != null) {
                            // Media-provider document Uris are resolved through the images table
                            // by id, downloads documents through the public downloads Uri, and
                            // plain content Uris by querying DATA directly.
                            if (DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
                                // 如果是document类型的uri,则通过document id处理
                                String docId = DocumentsContract.getDocumentId(uri);
                                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                                    // The document id has the form "type:id", e.g. "image:42"
                                    // gives 42.
                                    String id = docId.split(":")[1]; // 解析出数字格式的id
                                    String selection = MediaStore.Images.Media._ID + "=" + id;
                                    imageFilePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                    // Long.valueOf needs a purely numeric download document id;
                                    // anything else throws and is logged by the catch below.
                                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                    imageFilePath = getImagePath(contentUri, null);
                                }
                            } else {
                                String[] projection = {MediaStore.Images.Media.DATA};
                                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                imageFilePath = cursor.getString(columnIndex);
                                cursor.close();
                            }
                        } else {
                            return;
                        }
                        // No file path could be resolved, e.g. from another document provider, so
                        // the send is dropped with a toast.
                        if (imageFilePath == null) {
                            Toast.makeText(getApplicationContext(), "图片发送失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ArrayList<String> photoLists = new ArrayList<>();
                        photoLists.add(imageFilePath);

                        CompressImageTask compressTask = new CompressImageTask(ChatActivity.this, _handler, photoLists);
                        compressTask.execute();
                    } catch (Exception e) {
                        Log.e("exception", "ChatActivity.onActivityResult551" + e.toString());
                    }

                    break;
                case 5552:
                    try {
                        Uri uri = data.getData();
                        String fileName = null;
                        String path = null;
                        if (uri != null) {
                            if (DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
                                // 如果是document类型的uri,则通过document id处理
                                String docId = DocumentsContract.getDocumentId(uri);
                                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                                    String id = docId.split(":")[1]; // 解析出数字格式的id
                                    // A Uri containing "video" is looked up in the video table and
                                    // anything else in the images table; the resolved path is also
                                    // shown in a toast.
                                    if (uri.toString().contains("video")) {
                                        String selection = MediaStore.Video.Media._ID + "=" + id;
                                        path = getImagePath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection);
                                    } else {
                                        String selection = MediaStore.Images.Media._ID + "=" + id;
                                        path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                                    }
                                    Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
                                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                    path = getImagePath(contentUri, null);
                                } else {
                                    // Other providers take the Uri path from the first "//" on,
                                    // keeping one slash, e.g. "/a//b/c" gives "/b/c"; without "//"
                                    // indexOf is -1 and the whole path is kept.
                                    String filePath = uri.getPath().toString();
                                    path = filePath.subSequence((filePath.indexOf("//") + 1), filePath.length()).toString();
                                }
                                fileName = path.substring(path.lastIndexOf("/") + 1);
                            } else {
                                // Non-document Uris containing "media" are queried for DATA; any
                                // other Uri uses its path directly as the file path.
                                if (uri.toString().contains("media")) {
                                    String[] proj = {MediaStore.Images.Media.DATA};
                                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                                    cursor.moveToFirst();
                                    int column_index = cursor.getColumnIndex(proj[0]);
                                    path = cursor.getString(column_index);
                                    cursor.close();
                                } else {
                                    path = uri.getPath();
                                }
                                fileName = path.substring(path.lastIndexOf("/") + 1);
                            }
                        }
                        File file = new File(path);
                        long l = file.length();
                        // Whole megabytes by integer division, so a 10.9 MB file gives 10 and
                        // passes while 11 MB gives 11 and is rejected.
                        long b = l / 1024 / 1024;
                        if (b > 10) {
                            //文件大于10M
                            LogUtils.toast(getApplicationContext(), "请选取小于10M的文件");
                            return;
                        }
                        // Uploads the file under its path and display name with this handler.
                        UploaderTask mUploaderTask = new UploaderTask(getApplicationContext(), _handler, path, fileName, 0, "");
                        mUploaderTask.execute();
                    } catch (Exception e) {
                        Log.e("exception", "ChatActivity.onActivityResult552" + e.toString());
                        Toast.makeText(getApplicationContext(), "文件发送失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }


    /**
     * @param type 0:分享到朋友 1:分享到朋友圈
     * @des 分享图片
     */
    public void sharePicture(Bitmap bitmap, int type) {
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), IServerAddress.WX_App_ID, false);
        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject(bitmap);

        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        int height, width;
        // The thumbnail is 30% of each side, e.g. 1000×800 gives 300×240, compressed as JPEG at
        // quality 100; the source bitmap is recycled afterwards, so callers must not use it later.
        double i, j, t = 0.3;
        height = bitmap.getHeight();
        width = bitmap.getWidth();
        i = height * t;
        j = width * t;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, (int) j, (int) i, true);
        bitmap.recycle();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        msg.thumbData = baos.toByteArray();

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("imgshareappdata");
        req.message = msg;
        //设置分享的场景
        req.scene = type;

        // 调用api接口，发送数据到微信
        api.sendReq(req);
    }

    /**
     * @param bitmapName 位图名称
     * @des 保存位图
     */
    public String savePic(Bitmap bitmap, String bitmapName) {
        File file;
        // Writes the bitmap as JPEG at quality 100 under VIDEOTHUMBPATH, naming the file after the
        // part of bitmapName after its last "/" and creating parent folders; an existing file is
        // overwritten. Returns the absolute path, or null on IOException.
        String fileName = Utils.VIDEOTHUMBPATH + "/";
        try {
            file = new File(fileName + bitmapName.substring(bitmapName.lastIndexOf("/") + 1));
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos;
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Recalls a message: sends a ReBackMessage with both codes, msgType and the id under socket
     * code "994", then deletes the message locally and reloads; the local delete is skipped if
     * SendMsg throws UnsupportedEncodingException.
     */
    public void senBackMsg(String messageID) {
        String ReceiverCode = mFriendBean.getAccount();
        try {
            String backMsg = "<ReBackMessage><SendCode>" + ub.getUserCode() + "</SendCode><ReceiveCode>" + ReceiverCode + "</ReceiveCode><MsgType>" + msgType + "</MsgType><MsgID>" + messageID + "</MsgID></ReBackMessage>";
            binder.SendMsg(backMsg, ub.getUserCode(), mFriendBean.getAccount(), "994");
            mAdapter.deleteMessage(messageID, getApplicationContext());
            initMessageList();
            mAdapter.notifyDataSetChanged();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @description 删除指定一条消息
     */
    public void deleteMsg(String messageId, String sendCode) {
        // The arguments are copied into final locals so the anonymous Runnable can use them.
        final String isSendCode = sendCode;
        final String MessageID = messageId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("method", "delOneMessage"));
                param.add(new BasicNameValuePair("isSendCode", isSendCode));
                param.add(new BasicNameValuePair("usercode", ub.getUserCode()));
                param.add(new BasicNameValuePair("MessageID", MessageID));

                String result = HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER_BG + "/ashx/makefriends/userinfo.ashx", param);

                // Only a reply containing "已更新" triggers the local delete, which goes through the
                // handler as 1111 so the list is changed on the main thread.
                if (result.contains("已更新")) {
                    Message message = new Message();
                    message.what = 1111;
                    message.obj = MessageID;
                    _handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Appends the current millisecond time to the label, e.g. "img" at 12345 gives "img12345"; a
     * null label gives only the time.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Hides the emoji panel and keyboard on any touch. A swipe closes the screen when, at some
     * ACTION_MOVE, it has gone right more than half the display width, moved less than a third of
     * the width up or down, and begun under 500 ms earlier; e.g. at width 1080 that needs dx > 540
     * and |dy| < 360. Returning false leaves the list's own scrolling and clicks working.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        ChatInputView.hideEmojiView();
        ChatInputView.hideSoftInput();

        WindowManager mWm = getWindowManager();
        Display display = mWm.getDefaultDisplay();
        int width = display.getWidth();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                singleclick = SystemClock.uptimeMillis();
                xStart = motionEvent.getX();
                yStart = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The time check uses the uptime at this move event, so a slow drag past half the
                // width does not count.
                xEnd = motionEvent.getX();
                yEnd = motionEvent.getY();
                long click = SystemClock.uptimeMillis();
                // 快速向右滑动超过半屏时关闭页面
                if ((xEnd - xStart) > (width / 2) && (yEnd - yStart) < (width / 3) && (yStart - yEnd) < (width / 3) && (click - singleclick) < 500) {
                    isRightMove = true;
                } else {
                    isRightMove = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // isRightMove reflects the last move event, so moving back before release cancels
                // the close.
                if (isRightMove) {
                    finish();
                }
                break;
            default:
                break;
        }
        return false;

    }

    private float xStart;
    private float xEnd;
    private float yStart;
    private float yEnd;
    /**
     * Result list of XMLMsgContentParse, replaced with a new list on every successful parse.
     */
    private ArrayList<Integer> mList;
    /**
     * Uptime of the last ACTION_DOWN on the list, the start of the 500 ms swipe window.
     */
    private long singleclick;

    /**
     * Parses the wrapped message and returns, in document order, one length for each direct Txt or
     * NormalExpression child; other children are skipped. Any parse error, or an element without a
     * text child, returns null, which analysisXML treats as nothing to send.
     */
    private ArrayList<Integer> XMLMsgContentParse(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
            Element rootElement = doc.getDocumentElement();
            NodeList nodes = rootElement.getChildNodes();
            mList = new ArrayList<>();

            for (int i = 0; i < nodes.getLength(); i++) {
                if ("Txt".equals(nodes.item(i).getNodeName())) {
                    // 11 is the length of <Txt> plus </Txt>, so a text of 20 characters counts as
                    // 31; expressions add 37 for <NormalExpression> plus </NormalExpression>.
                    mList.add(nodes.item(i).getFirstChild().getNodeValue().length() + 11);
                }
                if ("NormalExpression".equals(nodes.item(i).getNodeName())) {
                    mList.add(nodes.item(i).getFirstChild().getNodeValue().length() + 37);
                }
            }
        } catch (Exception e) {
            Log.e("exception", "GetMessageTask.XMLMsgContentParse" + e.toString());
            return null;
        }
        LogUtils.show("查询的数据处理成HTML格式后：" + "");
        return mList;
    }
}
