/*
 * Lists conversations from the local gx_tempMessage table whose isConcerned column is 'false', one
 * row per friend code, newest first. initMessage fills chatListMap, whose insertion order the
 * adapter uses as row order. It rebuilds the map when a local "message.loaded" broadcast arrives
 * and after a conversation is deleted. Tapping a row clears its unread flags and opens
 * ChatActivity for that friend. A confirmed long press deletes that friend's rows locally, reloads
 * the list and posts a delChat request on a background thread.
 */
package com.bravetor.kiden.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.ChatListBean;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.fragment.ChatFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnconcernedActivity extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Keyed by friend code. Insertion follows the query's date order, so the first key is the most
     * recent conversation. The adapter only reads this map; initMessage is the only code that
     * rewrites it.
     */
    private LinkedHashMap<String,ChatListBean> chatListMap=new LinkedHashMap<String, ChatListBean>();
    private ListView personList;
    private MyChatAdapter mAdapter;
    private MessageReceiver msgReceiver;
    private IntentFilter mIntentFilter;
    private PtrClassicFrameLayout mPtrFrame;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unconcerned_list_view);
        // The map is filled before initView attaches the adapter, so the first layout already has
        // rows. initData must come after initView, because it configures the mPtrFrame that
        // initView finds.
        initMessage();
        initView();
        initData();
        initBroadcast();
    }

    public void initView(){
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        personList=(ListView)findViewById(R.id.person_chat_list);
        mAdapter=new MyChatAdapter();
        personList.setAdapter(mAdapter);
        personList.setOnItemClickListener(this);
        personList.setOnItemLongClickListener(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // Resistance 1.7 makes the header move slower than the finger. Ratio 1.2 means the pull
        // must reach 1.2 times the header height. setPullToRefresh(false) below makes the refresh
        // start on release.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);

        mPtrFrame.setPullToRefresh(false);

        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list cannot scroll further up, that is, when
                // it is at the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }



    protected void updateData() {
        // With a 0 ms delay, refreshComplete runs on a later pass of the UI loop, so the header
        // closes without any data being reloaded.
        mPtrFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPtrFrame.refreshComplete();
            }
        }, 0);
    }

    private void initMessage(){
        SQLiteDatabase db = SqliteOpen.openDatabase(
                getApplicationContext());
        Cursor cursor = null;
        // Clearing first means rows deleted from the table disappear on reload instead of staying
        // in the map.
        chatListMap.clear();
        try {
            // isConcerned is compared with the text 'false'. "date desc" sets the order that the
            // map keeps.
            String sql = "select * from gx_tempMessage where isConcerned='false' order by date desc";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext() ) {
                String myCode=cursor.getString(cursor.getColumnIndex("myCode"));
                String friendCode=cursor.getString(cursor.getColumnIndex("friendCode"));
                String friendname=cursor.getString(cursor.getColumnIndex("friendName"));
                String message=cursor.getString(cursor.getColumnIndex("message"));
                String deletestatu=cursor.getString(cursor.getColumnIndex("deletestatu"));
                String date=cursor.getString(cursor.getColumnIndex("date"));
                String headimg=cursor.getString(cursor.getColumnIndex("headImg"));
                String type=cursor.getString(cursor.getColumnIndex("type"));
                String userType=cursor.getString(cursor.getColumnIndex("userType"));
                ChatListBean chatBean=new ChatListBean();
                chatBean.setDate(date);
                chatBean.setDelete(deletestatu);
                chatBean.setHeadImg(headimg);
                chatBean.setMessage(message);
                chatBean.setType(type);
                chatBean.setFriendName(friendname);
                chatBean.setFriendCode(friendCode);
                chatBean.setMyCode(myCode);
                chatBean.setUserType(userType);
                // Rows arrive newest first. A repeated friendCode keeps its first, newest row, so
                // with rows A at 10:00 then A at 09:00, A shows the 10:00 row.
                if (!chatListMap.containsKey(friendCode)) {
                    chatListMap.put(friendCode, chatBean);
                }

            }
        } catch (Exception e) {
            // A failure part way through leaves the map holding only the rows read before it. The
            // error is logged, not rethrown.
            Log.e("exception", "ChatFragment.initFriendChatBean" + e.toString());
        }finally {
            if(db!=null) {
                db.close();
            }
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    private void initBroadcast() {
        // Two actions are registered, but MessageReceiver acts only on message.loaded.
        mIntentFilter = new IntentFilter();
        mIntentFilter
                .addAction("com.bravetor.action.message.loaded");
        mIntentFilter
                .addAction("com.bravetor.action.commend.listen");
        msgReceiver = new MessageReceiver();

        //LocalBroadcastManager 注册本地广播
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(msgReceiver, mIntentFilter);
    }

    /**
     * This looks up an R.drawable field by name through reflection and returns 0 when no field has
     * that name; the image getter then gives no drawable.
     */
    protected int getResourceId(String name){
        int id = 0;
        Class drawable = R.drawable.class;
        try {
            // The static int field is read with get(null) and parsed back from its string form.
            id =Integer.parseInt(drawable.getField(name).get(null).toString());
        }  catch (Exception e){
            Log.e("exception", "ChatFragment.deleteMessage" + e.toString());
        }
        return id;
    }

    private void setTextNum(TextView textView,long num){
        // Example: 5 gives the small red dot showing "5", 12 gives the larger shape showing "12",
        // and 0 or a negative count hides the badge. Because the bounds 10 and 9 meet, every
        // positive count gets a badge.
        if (num > 0 && num<10) {
            textView.setBackgroundResource(R.drawable.shape_red_point);
            textView.setVisibility(View.VISIBLE);
            textView.setText(num + "");
        } else if(num>9) {
            textView.setBackgroundResource(R.drawable.shape_red_point_big);
            textView.setVisibility(View.VISIBLE);
            textView.setText(num + "");
        }else{
            textView.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        // Matches the registration in initBroadcast, so broadcasts no longer reach this activity's
        // adapter after it is destroyed.
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).
                unregisterReceiver(msgReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the ViewHolder set in getView. Its receiveUserCode, name and headImg describe
        // the row last bound to this view.
        ViewHolder holder=(ViewHolder) view.getTag();
        String receiveUserCode=holder.receiveUserCode;
        // The badge is hidden at once. updateIsRead then changes the stored flags, and the count
        // is read from the database again the next time the row is bound.
        holder.unReadNum.setVisibility(View.GONE);
        updateIsRead(receiveUserCode);
        FriendBean queryBean=new FriendBean(getApplicationContext(),receiveUserCode,holder.name,null,holder.headImg);
        Intent i =new Intent(this, ChatActivity.class);
        Bundle arg = new Bundle();
        arg.putSerializable("friend", queryBean);
        i.putExtras(arg);
        startActivity(i);
    }

    public void updateIsRead(String toUser){
        SQLiteDatabase db = SqliteOpen.openDatabase(getApplicationContext());
        try{
            //不要在where使用组函数
            String sql="update gx_message set isRead ='0' where toUser=? or fromUser=?";
            db.execSQL(sql, new Object[]{toUser, toUser});
        }  catch (Exception e){
            Log.e("exception", "RemindChatActivity.updateIsRead" + e.toString());
        }finally {
            if(db!=null){
                db.close();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(view.getTag()!=this){
            final ViewHolder holder;
            holder=(ViewHolder)view.getTag();
            AlertDialog.Builder dialog=new AlertDialog.Builder(this);
            dialog.setTitle("删除该聊天");
            dialog.setNegativeButton("取消",null);
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row is removed from ChatFragment's static chatMap, not from this
                    // screen's map. This list loses the row when deleteMessage reloads it.
                    ChatFragment.chatMap.remove(holder.receiveUserCode);
                    mAdapter.notifyDataSetChanged();
                    deleteMessage(holder.receiveUserCode);
                }
            });
            dialog.show();
        }
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }
    private void deleteMessage(final String account){
        SQLiteDatabase db = SqliteOpen.openDatabase(
                getApplicationContext());
        Cursor cursor = null;
        try{
            //不要在where使用组函数
            String sql="delete from gx_tempMessage where friendCode = ? or myCode = ?";
            // Deletes the friend's rows whether the code appears as friendCode or as myCode.
            db.execSQL(sql, new Object[]{account, account});
            // The remaining rows are read only to log their friend codes.
            cursor = db.rawQuery("select * from gx_tempMessage", null);
            while (cursor.moveToNext() ) {
                Log.e("friendCode", cursor.getString(cursor.getColumnIndex("friendCode")));
            }
        }  catch (Exception e){
            Log.e("exception", "ChatFragment.deleteMessage" + e.toString());
        }finally {
            if(db!=null) {
                db.close();
                // The reload runs after db.close(); initMessage opens its own database, and
                // notifyDataSetChanged redraws from the rebuilt map.
                initMessage();
                mAdapter.notifyDataSetChanged();
            }
            if(cursor!=null) {
                cursor.close();
            }
        }

        // The server request runs on a new thread because Android rejects network calls on the
        // main thread. Its result is not read, so the local delete stays in place whatever the
        // server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
                pairsList.add(new BasicNameValuePair("method","delChat"));
                pairsList.add(new BasicNameValuePair("myCode", UserBean.getUser(getApplicationContext()).getUserCode()));
                pairsList.add(new BasicNameValuePair("friendCode",account));
                pairsList.add(new BasicNameValuePair("changeTime",TimeUtils.getCurTime()));
                HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER_BG+"/ashx/makefriends/userinfo.ashx",pairsList);
            }
        }).start();
    }


    /**
     * Caches a row's views, plus the friend code, name and head image of the bean last bound,
     * which the click handlers read.
     */
    final class ViewHolder{
        TextView chatName;
        TextView chatMessage;
        TextView chatDate;
        TextView unReadNum;
        String receiveUserCode;
        ImageView chatImg;
        ImageView userType;
        String name;
        String headImg;
    }


    public class MyChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatListMap.size();
        }

        @Override
        public ChatListBean getItem(int position) {
            // The keys are copied to an array on each call so they can be indexed by position. For
            // example, keys [A, B, C] with position 1 give B. Each call costs one pass over the
            // map.
            String[] key=chatListMap.keySet().toArray(new String[0]);
            return chatListMap.get(key[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //当返回值的大小在getViewTypeCount中确定的范围内的时候,并且convertView有缓存，那么getView第二个参数才不会传过来Null
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatListBean bean=getItem(position);
            View view;
            ViewHolder holder;
            if(convertView==null) {
                holder=new ViewHolder();
                LayoutInflater mInflater=LayoutInflater.from(getApplicationContext());
                view=mInflater.inflate(R.layout.friend_chat_list_item, null);
                holder.chatName=(TextView)view.findViewById(R.id.chat_name);
                holder.chatMessage=(TextView)view.findViewById(R.id.chat_message);
                holder.chatDate=(TextView)view.findViewById(R.id.chat_date);
                holder.chatImg=(ImageView)view.findViewById(R.id.chat_img);
                holder.unReadNum=(TextView)view.findViewById(R.id.person_red_point);
                holder.userType=(ImageView)view.findViewById(R.id.person_tag);
                view.setTag(holder);
            }else{
                view=convertView;
                holder=(ViewHolder)view.getTag();
            }
            holder.chatName.setText(bean.getFriendName());
            // Message text, user-type tag and unread badge are shown only when the delete status is
            // "0".
            if("0".equals(bean.getDelete())){
                // Types "6" and "7" are shown as plain text cut to 21 characters plus "...". A
                // 30-character message shows its first 21 characters and then "...", 24 characters
                // in all.
                if("6".equals(bean.getType())||"7".equals(bean.getType())){
                    String message=bean.getMessage();
                    if(message.length()>21){
                        message=message.substring(0,21)+"...";
                    }
                    holder.chatMessage.setText(message);
                }else {
                    // Other types are parsed as HTML. Each img source is looked up as a drawable
                    // name and drawn at 65 by 65 pixels; an unknown name yields null.
                    Spanned span = Html.fromHtml(bean.getMessage(), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            LogUtils.show("source:" + source);
                            int resId = getResourceId(source);
                            if (resId == 0) {
                                return null;//没有该名称的表情图片
                            }
                            Drawable drawable = getResources().getDrawable(resId); // 获取资源图片
                            drawable.setBounds(0, 0, 65, 65);
                            return drawable;
                        }
                    }, null);
                    // A span longer than 15 characters is cut to 14 plus "...". A 20-character
                    // span shows 14 characters and then "...", while a 15-character span is shown
                    // whole.
                    if (span.toString().length() > 15) {
                        holder.chatMessage.setText(span.subSequence(0, 14));
                        holder.chatMessage.append("...");
                    } else {
                        holder.chatMessage.setText(span);
                    }
                }
                if("1".equals(bean.getUserType())) {
                    holder.userType.setVisibility(View.VISIBLE);
                    holder.userType.setImageResource(R.drawable.moto_owner);
                }else if("2".equals(bean.getUserType())){
                    holder.userType.setVisibility(View.VISIBLE);
                    holder.userType.setImageResource(R.drawable.customer_service);
                }else{
                    holder.userType.setVisibility(View.GONE);
                }
                // The unread count is queried from the database each time the row is bound.
                long num=SqliteOpen.selectNum(getApplicationContext(),bean.getFriendCode());
                setTextNum(holder.unReadNum,num);
            }else{
                // A recycled row must not keep the previous row's message, tag and badge.
                holder.chatMessage.setText("");
                holder.userType.setVisibility(View.GONE);
                holder.unReadNum.setVisibility(View.GONE);
            }
            String curTime = bean.getDate();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateTime = sdf.parse(curTime);

                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int before
                // widening to long.
                Date dayAgo = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                boolean yesterday = dateTime.before(dayAgo);

                // Messages older than 24 hours show month and day; getMonth() is zero-based, hence
                // the + 1. Newer messages show the time.
                if (yesterday) {
                    curTime = (dateTime.getMonth() + 1) + "月" + dateTime.getDate() + "日";
                } else {
                    // For the 19-character "yyyy-MM-dd HH:mm:ss" form, this takes characters 10 to
                    // 15: the space before the hour, then "HH:mm". So a time of 14:05:30 becomes "
                    // 14:05". If parsing fails, the catch leaves curTime as the stored date text.
                    curTime = curTime.substring(curTime.length() - 9, curTime.length() - 3);
                }
            } catch (Exception e) {
                Log.e("exception", "ChatFragment.MyChatAdapter.getview" + e.toString());
            }
            holder.chatDate.setText(curTime);
            // These fields are refreshed on every bind, so a recycled view reports the friend it
            // shows now, not the one it first held.
            holder.receiveUserCode=bean.getFriendCode();
            holder.name=bean.getFriendName();
            holder.headImg=bean.getHeadImg();
            // The head image is loaded by its name, its source is cached on disk, and the motor
            // drawable is shown if loading fails.
            Glide.with(getApplicationContext())
                    .load("https://cdn.example/img/feed/"+bean.getHeadImg())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.motor)
                    .into(holder.chatImg);

            return view;
        }
    }




    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LocalBroadcastManager delivers on the main thread, so the map can be rebuilt and the
            // adapter notified here directly. Other actions fall through the switch with no
            // effect.
            switch (action) {
                case "com.bravetor.action.message.loaded":
                initMessage();
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
