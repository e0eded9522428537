/*
 * Shows the chat list screen: a header row with at-me, comment, praise and unfollowed-user entries
 * above a list of conversations read from the local SQLite tables gx_tempMessage and gx_message.
 * initFriendChatBean rebuilds chatListMap from gx_tempMessage, MyChatAdapter renders that map, and
 * flush runs the two in that order. A LocalBroadcastManager receiver registered in onCreateView
 * reloads the list on new messages and applies recall notices, while the host RemindChatActivity
 * pushes badge counts in through updateUI. Long-pressing a row deletes the conversation locally
 * and then posts a delChat request on a background thread; tapping a row opens ChatActivity.
 */
package com.bravetor.kiden.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.bean.ChatListBean;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.FriendChatBean;
import com.bravetor.kiden.bean.UserBean;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.bravetor.kiden.chat.RemindChatActivity;
import com.bravetor.kiden.chat.UnconcernedActivity;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Listens to its own ListView for both taps and long presses; the header occupies the first list
 * position, so the handlers tell rows apart by the ViewHolder tag rather than by position.
 */
public class ChatFragment extends Fragment implements AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener {

    private RelativeLayout atrela,commentrela,praiserela,unconcerned;


    /**
     * Public static map keyed by friend code; within this class it is only written to by removal,
     * on a confirmed delete.
     */
    public static Map<String,FriendChatBean> chatMap = new HashMap<>();
    private ListView lv;
    /**
     * Conversation rows keyed by friendCode; insertion order is the display order, so the map is
     * cleared and refilled in query order on every reload.
     */
    private LinkedHashMap<String,ChatListBean> chatListMap = new LinkedHashMap<>();

    private MyChatAdapter adapter = null;
    private View Head;

    private PtrClassicFrameLayout mPtrFrame;

    private RelativeLayout updateRela;

    /**
     * Static so the receiver and the database helpers can reach a Context; set in onCreateView,
     * and initFriendChatBean does nothing while it is still null.
     */
    private static Context mContext;

    private IntentFilter mIntentFilter;
    private MessageReceiver messageReceiver;
    /**
     * Header views for the unfollowed entry; the first three are filled by updateUnMessage, the
     * badge by updateUncernedNum.
     */
    private TextView unConcernedMessage,unConcernedName,unCondateTime,unConcernedNumTxt;


    /**
     * Registers for three actions on the local broadcast bus; it runs once per onCreateView and is
     * balanced by the unregister in onDestroyView.
     */
    private void initBroadcast(){
        mIntentFilter=new IntentFilter();
        mIntentFilter.addAction("com.bravetor.action.message.loaded");
        mIntentFilter.addAction("com.bravetor.action.commend.listen");
        mIntentFilter.addAction("action_commend_unchating_reback");
        messageReceiver = new MessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,mIntentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers a new receiver each time it runs
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }


    private   class  MessageReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                // New messages: refresh the host's UI, reload the conversation rows, recount the
                // unfollowed badge, then redraw the list.
                case "com.bravetor.action.message.loaded":
                    if(getActivity() instanceof RemindChatActivity){
                        ((RemindChatActivity)getActivity()).refalshUI("usercode");
                    }
                    initFriendChatBean();
                    updateUncernedNum();
                    adapter.notifyDataSetChanged();
                    break;
                // Only the host activity is refreshed here; the conversation list itself is not
                // reloaded.
                case "com.bravetor.action.commend.listen":
                    if(getActivity() instanceof RemindChatActivity){
                        ((RemindChatActivity)getActivity()).refreshMsgUI();
                    }
                    break;

                // Recall notice: the "data" extra holds tagged text whose message id and sender
                // code decide which rows change.
                case "action_commend_unchating_reback":
                    String message=intent.getStringExtra("data");
                    if(message.contains("<MsgID>")&&message.contains("</MsgID>")){
                        // Each start index skips its opening tag, which is 7 characters for
                        // "<MsgID>" and 10 for "<SendCode>"; for "<MsgID>42</MsgID>" the slice
                        // runs from 7 to 9 and yields "42".
                        String msgId = message.substring(message.indexOf("<MsgID>") + 7, message.indexOf("</MsgID>"));
                        String sendCode = message.substring(message.indexOf("<SendCode>") + 10, message.indexOf("</SendCode>"));
                        SQLiteDatabase db = SqliteOpen.openDatabase(mContext);
                        String sql = "delete from gx_message where id=?";
                        // The sender's conversation preview is overwritten with a recall notice
                        // rather than deleted, so the conversation keeps its row in the list.
                        String sumsql = "update gx_tempMessage set message='对方撤回了一条聊天记录' where friendCode=?";

                        try {
                            db.execSQL(sql, new Object[]{msgId});
                            db.execSQL(sumsql, new Object[]{sendCode});
                        } catch (Exception e) {
                            Log.e("exception", "MyChatListAdapter.deleteMessage: " + e.toString());
                        } finally {
                            // Runs even if either statement throws: the database is closed before
                            // flush opens its own connection, the list is redrawn, and
                            // notification 1000 is cancelled.
                            if (db != null) {
                                db.close();
                            }
                            flush();
                            NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(1000);
                        }

                    }
                    break;
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the inflater applies no layout params from the XML root.
        View view = inflater.inflate(R.layout.fragment_chat, null);
        lv = (ListView)view.findViewById(R.id.chat_listview);
        updateRela = (RelativeLayout)view.findViewById(R.id.chatRelativeLayout);
        // mContext must be set before initData, whose badge and preview queries open the database
        // through it.
        mContext =getContext();
        // The header must exist before initData runs, since updateUncernedNum and updateUnMessage
        // write into its views.
        Head = LayoutInflater.from(mContext).inflate(R.layout.frm_listview_header, null);
        atrela = (RelativeLayout) Head.findViewById(R.id.at_rela);
        commentrela = (RelativeLayout) Head.findViewById(R.id.comment_rela);
        praiserela = (RelativeLayout) Head.findViewById(R.id.praise_rela);
        unconcerned = (RelativeLayout) Head.findViewById(R.id.unconcerned_rela);
        unConcernedName = (TextView) Head.findViewById(R.id.chat_comment_name);
        unConcernedMessage = (TextView) Head.findViewById(R.id.chat_comment_tv);
        unCondateTime = (TextView) Head.findViewById(R.id.chat_date);
        atrela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The badge is hidden locally on tap; updateUI shows it again only when a nonzero
                // count arrives.
                Head.findViewById(R.id.atperson_red_point).setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", IServerAddress.SERVER_ADDRESS+"/Friends/aiteme.html?usercode=" + UserBean.getUser(ChatFragment.this.getContext()).getUserCode());
                getActivity().startActivity(intent);
            }
        });
        commentrela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Head.findViewById(R.id.comment_red_point).setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // Also passes the host's unread comment count along as cmnum.
                intent.putExtra("url", IServerAddress.SERVER_ADDRESS+"/Friends/comment.html?usercode=" + UserBean.getUser(ChatFragment.this.getContext()).getUserCode() + "&cmnum=" + RemindChatActivity.unreadCM);
                getActivity().startActivity(intent);
            }
        });
        praiserela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Head.findViewById(R.id.praise_red_point).setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", IServerAddress.SERVER_ADDRESS+"/Friends/zanme.html?usercode=" + UserBean.getUser(ChatFragment.this.getContext()).getUserCode());
                getActivity().startActivity(intent);
            }
        });
        unconcerned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UnconcernedActivity.class);
                getActivity().startActivity(intent);
            }
        });
        mPtrFrame=(PtrClassicFrameLayout)view.findViewById(R.id.rotate_header_list_view_frame);
        // Runs before the adapter is assigned, so the flush inside updateUncernedNum is skipped on
        // this first pass.
        initData();

        // Added before setAdapter, so the header takes the first ListView position and each
        // conversation sits one position later than in the adapter.
        lv.addHeaderView(Head);
        adapter = new MyChatAdapter();
        lv.setAdapter(adapter);
        initBroadcast();
        lv.setOnItemLongClickListener(this);
        lv.setOnItemClickListener(this);
        // First fill of chatListMap; until it runs the adapter reports zero rows.
        initFriendChatBean();
        return updateRela;
    }




    private void initData(){
        mPtrFrame.setLastUpdateTimeRelateObject(getActivity());
        // resistance
        mPtrFrame.setResistance(1.7f);
        // ratio
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        // duration to close
        mPtrFrame.setDurationToClose(200);
        // duration to close header
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, a refresh starts on release once the pull passes 1.2 times the
        // header height, and the header stays visible while it runs.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list content is scrolled to its top, by the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }
        });

        // Fills the unfollowed badge and preview as part of setup.
        updateUncernedNum();
    }

    /**
     * Counts gx_message rows with isRead '1', isConcerned 'false' and msgtype 'Private' for the
     * unfollowed badge, then refreshes the header preview and, once the adapter exists, the list.
     */
    public void updateUncernedNum(){
        SQLiteDatabase db = SqliteOpen.openDatabase(mContext);
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.rawQuery("select count(*) from gx_message where "+
                                                                            "isRead='1' "+
                                                                            "and isConcerned='false' "+
                                                                            "and msgtype='Private'"
                                                                            , null);
                // count(*) always returns exactly one row, so moveToFirst lands on it.
                cursor.moveToFirst();
                long unreadUncerned = cursor.getLong(0);
                unConcernedNumTxt = (TextView) Head.findViewById(R.id.unconcerned_red_point);
                // setTextNum hides the badge for a count of 0, so an empty result clears it.
                setTextNum(unConcernedNumTxt, unreadUncerned);
                updateUnMessage();
                if (adapter != null) {
                    flush();
                }
            } catch (Exception e) {
                Log.e("exception", "ChatFragment.updateUncernedNum"+e.toString());
            } finally {
                // Both the database and the cursor are closed even when the query or the header
                // update throws.
                if (db != null) {
                    db.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // Shows the latest message from unfollowed users in the header row.
    public void updateUnMessage(){
        SQLiteDatabase db = SqliteOpen.openDatabase(mContext);
        Cursor cursor = null;
        try {
            cursor =db.rawQuery("select * from gx_tempMessage "+
                                "where isConcerned='false' "+
                                "order by date asc"
                                , null);
            // With no unfollowed rows, the name and message are cleared; the date label keeps
            // whatever text it had.
            if(cursor.getCount()==0){
                unConcernedName.setText("");
                unConcernedMessage.setText("");
            }
            if(cursor.moveToNext()) {
                String selectLast = "select * from gx_tempMessage where date='" +
                                     cursor.getString(cursor.getColumnIndex("date")) +
                                    "'";
                // The query runs again and every row is walked in ascending date order, each
                // overwriting the header views, so the newest row's values are what remain.
                cursor =db.rawQuery("select * from gx_tempMessage "+
                                    "where isConcerned='false' "+
                                    "order by date asc"
                                    , null);
                while (cursor.moveToNext()) {
                    // Names longer than 8 characters are cut to their first 6 plus "... :"; a
                    // 10-character name shows 6.
                    if(cursor.getString(cursor.getColumnIndex("friendName")).length()>8){
                        unConcernedName.setText(cursor.getString(cursor.getColumnIndex("friendName")).substring(0,6) + "... :");
                    }else{
                        unConcernedName.setText(cursor.getString(cursor.getColumnIndex("friendName")) + " :");
                    }
                    String msg = cursor.getString(cursor.getColumnIndex("message"));
                    // Img tags in the stored HTML are resolved as emoji drawables looked up by
                    // name; an unknown name makes the getter return null.
                    CharSequence charSequence = Html.fromHtml(msg, new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            LogUtils.show("source:"+source);
                            int resId = getResourceId(source);
                            if (resId == 0) {
                                return null;//没有该名称的表情图片
                            }
                            Drawable emoji = getContext().getResources().getDrawable(resId);
                            // Emoji are sized to the text size so they sit inline with the header
                            // text.
                            emoji.setBounds(0,0,(int)unConcernedMessage.getTextSize(), (int)unConcernedMessage.getTextSize());
                            return emoji;
                        }
                    }, null);
                    // Previews under 10 characters are kept whole; longer ones keep 9 characters
                    // plus "...", so a 10-character preview shows 9 and the dots.
                    if(charSequence.length()<10){
                        unConcernedMessage.setText(charSequence);
                    }else{
                        unConcernedMessage.setText(charSequence.subSequence(0,9));
                        unConcernedMessage.append("...");
                    }
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    // Parsing expects "yyyy-MM-dd HH:mm:ss"; any other format throws, and the
                    // catch outside the loop ends the walk.
                    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                    if(!isToday(d)){
                        // Other days show month and day; getMonth is zero-based, hence the +1, and
                        // the integer sum is done before the string join, so month index 4 gives
                        // "5月".
                        date = d.getMonth()+1+"月"+d.getDate()+"日 ";
                    }else{
                        // Today's rows keep the 6 characters ending 3 before the end; for a
                        // 19-character timestamp that is indices 10 to 16, a space followed by
                        // HH:mm.
                        date = date.substring(date.length() - 9, date.length() - 3);
                    }
                    unCondateTime.setText(date);
                }
            }

        }catch (Exception e){
            Log.e("exception","ChatFragment.updateUnMessage"+e.toString());
        }finally {
            if(cursor!=null){
                cursor.close();
            }
            if( db != null ){
                db.close();
            }
        }
    }



    //判断选择的日期是否是今天
    private boolean isToday(Date date)
    {
        // Both dates are formatted as yyyy-MM-dd in the default time zone, so any time on the same
        // calendar day counts as today.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if( format.format(date).toString().equals( format.format( new Date() ).toString() ) )
            return true;
        else
            return false;
    }


    /**
     * Posted to the frame's message queue rather than run inline inside onRefreshBegin; the host
     * reloads its data first, then refreshComplete closes the header.
     */
    protected void updateData() {
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() instanceof RemindChatActivity){
                    ((RemindChatActivity)getActivity()).refreshMsgUI();
                }
                mPtrFrame.refreshComplete();
            }
        }, 0);
    }


    /**
     * Badge counts arrive as strings; "0" leaves a badge as it is, and any other value goes
     * through Long.parseLong, so non-numeric text throws NumberFormatException.
     */
    public void updateUI(String atNum,String comNum,String praNum) {

        if(!"0".equals(atNum)){
            setTextNum((TextView) Head.findViewById(R.id.atperson_red_point), Long.parseLong(atNum));
        }
        if(!"0".equals(comNum)){
            setTextNum((TextView) Head.findViewById(R.id.comment_red_point), Long.parseLong(comNum));
        }
        if(!"0".equals(praNum)){
            setTextNum((TextView) Head.findViewById(R.id.praise_red_point), Long.parseLong(praNum));
        }
    }

    /**
     * Needs the adapter, so it can only run after onCreateView assigns it; updateUncernedNum
     * checks for that before calling.
     */
    public void flush() {
        initFriendChatBean();
        adapter.notifyDataSetChanged();
    }

    /**
     * Besides the row views, it carries the row's friend code, name and avatar, which the click
     * and long-click handlers read back from the tag.
     */
    final class ViewHolder {
        TextView chatName;
        TextView chatMessage;
        TextView chatDate;
        TextView unReadNum;
        ImageView chatImg;
        ImageView  userType;
        String receiveUserCode;
        String name;
        String headImg;
    }

    /**
     * Reads followed conversations plus every Public one, newest first, and keeps one row per
     * friendCode.
     */
    private void initFriendChatBean(){
        if(mContext!=null) {
            SQLiteDatabase db=SqliteOpen.openDatabase(mContext);
            // Cleared before the query, so a failing query leaves an empty list rather than stale
            // rows.
            chatListMap.clear();
            Cursor cursor=null;
            try {
                cursor=db.rawQuery("select * from gx_tempMessage "+
                                        "where isConcerned='true' or msgtype='Public' "+
                                        "order by date desc"
                                        , null);
                while(cursor.moveToNext()){
                    String myCode=cursor.getString(cursor.getColumnIndex("myCode"));
                    String friendCode=cursor.getString(cursor.getColumnIndex("friendCode"));
                    String friendName=cursor.getString(cursor.getColumnIndex("friendName"));
                    String message=cursor.getString(cursor.getColumnIndex("message"));
                    String isDelete=cursor.getString(cursor.getColumnIndex("deletestatu"));
                    String date=cursor.getString(cursor.getColumnIndex("date"));
                    String headImg=cursor.getString(cursor.getColumnIndex("headImg"));
                    String type=cursor.getString(cursor.getColumnIndex("type"));
                    String userType = cursor.getString(cursor.getColumnIndex("userType"));
                    ChatListBean chatListBean = new ChatListBean();
                    chatListBean.setDate(date);
                    chatListBean.setDelete(isDelete);
                    chatListBean.setHeadImg(headImg);
                    chatListBean.setMessage(message);
                    chatListBean.setType(type);
                    chatListBean.setFriendName(friendName);
                    chatListBean.setFriendCode(friendCode);
                    chatListBean.setMyCode(myCode);
                    chatListBean.setUserType(userType);
                    // Because rows arrive newest first, the first row seen for a friendCode is its
                    // latest, and later rows for it are dropped.
                    if(!chatListMap.containsKey(friendCode)){
                        chatListMap.put(friendCode,chatListBean);
                    }
                }
            }
            catch (Exception e){
                Log.e("exception","ChatFragment.initFriendChatBean"+e.toString());
            }
            finally {
                if( db != null ){
                    db.close();
                }
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads chatListMap directly, so notifyDataSetChanged is all it needs after initFriendChatBean
     * refills the map.
     */
    public class MyChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatListMap.size();
        }

        @Override
        public ChatListBean getItem(int position) {
            // Position maps to the LinkedHashMap's insertion order, which follows the "date desc"
            // query. A repeated friendCode keeps its first, newest row; later rows are skipped.
            // The key array is rebuilt on every call.
            return chatListMap.get(chatListMap.keySet().toArray(new String[0])[position]);

        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view=null;
            ViewHolder hold=null;
            ChatListBean bean = getItem(position);
            // A row view is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            if(convertView==null) {
                hold=new ViewHolder();
                view=LayoutInflater.from(getActivity()).inflate(R.layout.friend_chat_list_item,null);
                hold.chatName=(TextView) view.findViewById(R.id.chat_name);
                hold.chatMessage=(TextView) view.findViewById(R.id.chat_message);
                hold.chatDate=(TextView) view.findViewById(R.id.chat_date);
                hold.chatImg =(ImageView) view.findViewById(R.id.chat_img);
                hold.unReadNum = (TextView) view.findViewById(R.id.person_red_point);
                hold.userType = (ImageView) view.findViewById(R.id.person_tag);
                view.setTag(hold);
            }else {
                view=convertView;
                hold=(ViewHolder)view.getTag();
            }
            hold.chatName.setText(bean.getFriendName());

            // Message, user tag and unread badge are shown only when deletestatu is "0". Name, date
            // and avatar are set for every row.
            if("0".equals(bean.getDelete())){

                // Types "6" and "7" are shown as plain text cut to 21 characters plus "..."; every
                // other type goes through HTML parsing.
                if( "6".equals(bean.getType())||"7".equals(bean.getType())){
                    String msg=bean.getMessage();
                    if(msg.length()>21){
                        msg=msg.substring(0, 21)+"...";
                    }
                    if("7".equals(bean.getType())||"6".equals(bean.getType())){
                        hold.chatMessage.setText(msg);
                    }

                }else {
                    CharSequence charSequence = Html.fromHtml(bean.getMessage(), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            LogUtils.show("source:" + source);
                            int resId = getResourceId(source);
                            if (resId == 0) {
                                return null;//没有该名称的表情图片
                            }
                            Drawable emoji = getResources().getDrawable(resId);
                            // Row emoji use a fixed 65 by 65 pixel size, unlike the header, which
                            // sizes them to the text.
                            emoji.setBounds(0, 0, 65, 65);
                            return emoji;
                        }
                    }, null);
                    // Parsed text over 15 characters keeps its first 14 plus "..."; text of
                    // exactly 15 characters is shown whole.
                    if(charSequence.toString().length()>15){
                        hold.chatMessage.setText(charSequence.subSequence(0,14));
                        hold.chatMessage.append("...");
                    }else{
                        hold.chatMessage.setText(charSequence);
                    }

                }
                // User types "1" and "2" each pick a tag icon; any other value hides it, which
                // also clears a recycled row's icon.
                if("1".equals(bean.getUserType())){
                    hold.userType.setVisibility(View.VISIBLE);
                    hold.userType.setImageResource(R.drawable.moto_owner);
                }else if("2".equals(bean.getUserType())){
                    hold.userType.setVisibility(View.VISIBLE);
                    hold.userType.setImageResource(R.drawable.customer_service);
                }else {
                    hold.userType.setVisibility(View.GONE);
                }

                // The per-friend unread count comes from SqliteOpen.selectNum, one query for each
                // row drawn.
                long readNum=SqliteOpen.selectNum(ChatFragment.this.getContext(),bean.getFriendCode());
                setTextNum(hold.unReadNum,readNum);
            }else{
                // A recycled row must not keep the previous row's message, tag and badge.
                hold.chatMessage.setText("");
                hold.userType.setVisibility(View.GONE);
                hold.unReadNum.setVisibility(View.GONE);
            }
            String date = bean.getDate();
            try{
                // Uses the same date rule as the header; if parsing fails, the raw date string is
                // shown.
                Date d  =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                if(!isToday(d)){
                    date = d.getMonth()+1+"月"+d.getDate()+"日 ";
                }else{
                    date = date.substring(date.length() - 9, date.length() - 3);
                }
            }catch (Exception e){
                Log.e("exception","ChatFragment.MyChatAdapter.getview" +e.toString());
            }
            hold.chatDate.setText(date);
            // The click data is rewritten on every bind, so a recycled view never carries another
            // row's friend code.
            hold.receiveUserCode = bean.getFriendCode();
            hold.name = bean.getFriendName();
            hold.headImg = bean.getHeadImg();
            // Glide needs a live activity; when the fragment is detached the avatar load is
            // skipped and the image view is left as it was.
            if( getActivity() != null ) {
                // A failed load shows R.drawable.motor, and the source image is kept in Glide's
                // disk cache.
                Glide.with(getActivity()).load("https://images.example/Tayoimg/TsEip/TsEipAnnex/FeedAnnex/" + bean.getHeadImg()).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.motor).into(hold.chatImg);
            }
            return view;
        }
    }


     /**
      * Counts 1 to 9 use the small red shape, 10 and up the big one, and 0 or below hide the
      * badge; 12 shows "12" on the big shape.
      */
     private void setTextNum( TextView tv,long num ){
        if( num > 0 && num < 10 ){
            tv.setVisibility( View.VISIBLE );
            tv.setBackgroundResource(R.drawable.shape_red_point);
            tv.setText(num+"");
        }else if( num > 9 ){
            tv.setVisibility( View.VISIBLE );
            tv.setBackgroundResource(R.drawable.shape_red_point_big);
            tv.setText(num+"");
        }else{
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row has no tag (no ViewHolder), so it offers no delete.
        if(view.getTag() != null) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("删除该聊天");
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chatMap entry is removed first; the list is redrawn again once
                    // deleteMessage has rebuilt chatListMap.
                    chatMap.remove( holder.receiveUserCode );
                    adapter.notifyDataSetChanged();
                    deleteMessage(holder.receiveUserCode);
                }
            });
            builder.show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
    /**
     * Removes every gx_tempMessage row where the code is either the friend or the owner, rebuilds
     * the list, and then tells the server on a background thread.
     */
    private void deleteMessage(final String account){
        SQLiteDatabase db = SqliteOpen.openDatabase(getContext());
        Cursor cursor = null;
        try {
            String sql = "delete from gx_tempMessage " +
                            "where friendCode = ? or myCode = ?";
            db.execSQL(sql, new Object[]{account, account});
            // Logs each friendCode still present after the delete.
            cursor = db.rawQuery("select * from gx_tempMessage", null);
            while (cursor.moveToNext()) {
                Log.e("friendCode", cursor.getString(cursor.getColumnIndex("friendCode")));
            }
        } catch (Exception e) {
            Log.e("exception", "ChatFragment.deleteMessage" +e.toString() );
        } finally {
            if (db != null) {
                db.close();
                // The list is rebuilt only when the database was opened; with no database, execSQL
                // throws and the catch leaves the list unchanged.
                initFriendChatBean();
                adapter.notifyDataSetChanged();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // The server call is made whatever the outcome of the local delete, and its response is
        // not read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                valuePairs.add(new BasicNameValuePair( "method" , "delChat"));
                valuePairs.add(new BasicNameValuePair( "myCode" , UserBean.getUser(mContext).getUserCode()));
                valuePairs.add(new BasicNameValuePair( "friendCode" , account));
                valuePairs.add(new BasicNameValuePair( "changeTime" , TimeUtils.getCurTime()));
                HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER_BG + "/ashx/makefriends/userinfo.ashx", valuePairs);
            }
        }).start();

    }

    private long lastonclickTime=0;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentTime = SystemClock.uptimeMillis();
        ViewHolder holder = (ViewHolder)view.getTag();
        // Taps within 1000 ms of the last accepted tap are ignored, and the header row, which has
        // no holder, never opens a chat.
        if ((currentTime -lastonclickTime>1000)&&(holder!=null)) {
            lastonclickTime = SystemClock.uptimeMillis();
            String receiveUserCode = holder.receiveUserCode;
            // The row's badge is hidden right away, and the host marks the conversation read
            // through updateIsRead.
            holder.unReadNum.setVisibility(View.GONE);
            if (getActivity() instanceof RemindChatActivity) {
                ((RemindChatActivity) getActivity()).updateIsRead(receiveUserCode);
            }
            // The friend is passed to ChatActivity as a Serializable extra under "friend".
            FriendBean friendBean = new FriendBean(getContext(), receiveUserCode, holder.name, null, holder.headImg);
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("friend", friendBean);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Looks up a drawable field by name through reflection. An unknown name logs and returns 0,
     * for which the image getters give no drawable.
     */
    protected int getResourceId(String name) {

        int resId = 0;
        try {
            Field field = R.drawable.class.getField(name);
            // The static field's Integer value is turned into the int id through toString and
            // parseInt.
            resId = Integer.parseInt(field.get(null).toString());
        } catch(Exception e) {
            Log.e("exception", "ChatFragment.deleteMessage" +e.toString() );
        }

        return resId;
    }


}
