/*
 * Fetches new private chat messages from the chat server in the background, stores them locally
 * and tells the UI, and also serves as the follow-up fetch after a message is sent. doInBackground
 * builds the request from the highest known message id, and onPostExecute hands the JSON reply to
 * JsonParse. JsonParse runs addMessageBean and insertTempchat for each message, then calls
 * insertMessage once to write the collected list and update ChatFragment.chatMap. When a Handler
 * was given, a reply without the sent XML is saved as a failed send and the Handler is notified
 * with what 1000. The static context is shared by every instance and by the static
 * queryMessageMaxID.
 */
package com.bravetor.kiden.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.FriendChatBean;
import com.bravetor.kiden.bean.MessageBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.fragment.ChatFragment;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each instance runs once as an AsyncTask, so its list and the parse state below hold data for a
 * single fetch.
 */
public class GetMessageTask extends AsyncTask<Void, Integer, String> {

    /**
     * Static, so each constructor overwrites it for all instances; queryMessageMaxID reads it and
     * needs a task to have been constructed first.
     */
    private static Context mContext;

    /**
     * Filled by addMessageBean during JsonParse, then written out in one pass by insertMessage.
     */
    private List<MessageBean> mMessageList = new ArrayList<MessageBean>();
    /**
     * Set by insertTempchat for the current message to the other party's code, name and picture.
     */
    private String friendCode = "";
    private String friendName = "";
    private String friendImg = "";

    /**
     * Empty unless the send constructor was used; JsonParse looks for this exact text in the reply
     * to decide whether the send reached the server.
     */
    private String sendMessageXML = "";
    private String inputString = "";
    private String msgType = "";
    private String type = "";
    private String localID = "";

    private Handler mHandler;

    /**
     * Written by XMLMsgContentParse to the code of the last recognised tag, from "0" for Txt to
     * "9" for ShareCard, and read right after by addMessageBean and insertTempchat.
     */
    private String currentMessageType = "0";

    /**
     * Plain fetch: no Handler, so new messages are announced by local broadcast rather than a
     * Handler message.
     */
    public GetMessageTask(Context context){
        LogUtils.show("下载消息，isChatting:" + UserBean.getUser(context).isChatting());
        mContext = context;
    }

    /**
     * Send follow-up: the Handler later receives what 1000 with localID as obj, and the other
     * arguments fill the failed-send row if the server reply lacks sendMessageXML.
     */
    public GetMessageTask(Context context, Handler handler, String sendMessageXML,
                          String stringMessage, String msgType, String stype, String localID){
        mContext = context;
        this.mHandler = handler;
        this.sendMessageXML = sendMessageXML;
        this.inputString = stringMessage;
        this.msgType = msgType;
        this.type = stype;
        this.localID = localID;
    }

    /**
     * Runs off the main thread, so the retry sleep below does not block the UI; the post is still
     * made even if building the parameters throws.
     */
    @Override
    protected String doInBackground(Void... params) {
        List<BasicNameValuePair> param=new ArrayList<BasicNameValuePair>();
        try {
            //查询出本地数据库中私聊消息的最大id，查询失败时等待后重试
            String maxid=queryMessageMaxID();
            // queryMessageMaxID returns null when the query fails, so this polls every 500 ms
            // until the database answers.
            while(maxid==null){
                Thread.sleep(500);
                maxid=queryMessageMaxID();
            }
            try {
                String prefers = SpUtils.get(mContext, "userinfo", "maxid");
                // The stored maxid can be ahead of the table, for example after insertMessage
                // recorded it; with a stored "120" and a table max of "100", the request uses 120.
                if(Long.parseLong(prefers)>Long.parseLong(maxid)){
                    maxid=prefers;
                }else{
                    SpUtils.set(mContext, "userinfo", "maxid", maxid);
                }
            } catch (Exception e) {
                // Reached when the stored value is missing or not numeric, so the table maximum
                // becomes the stored value.
                SpUtils.set(mContext, "userinfo", "maxid", maxid);
                Log.e("exception", "GetMessageTask.doInBackground" + e.toString());
            }
            param.add(new BasicNameValuePair("method", "getChatMessage"));
            param.add(new BasicNameValuePair("usercode",  UserBean.getUser(mContext).getUserCode()));
            param.add(new BasicNameValuePair("maxid", maxid));
            LogUtils.show("maxid=" + maxid);
        }  catch (Exception e) {
            Log.e("exception", "GetMessageTask.doInBackground" + e.toString());
        }
        return HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER,param);
    }

    /**
     * Runs on the main thread, so the database writes and Handler calls in JsonParse happen there.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The server marks line breaks as <br/>; they become newlines before parsing so message
        // text keeps them.
        if (result.contains("<br/>")){
            result = result.replace("<br/>","\n");
            JsonParse(result);
        }else{
            JsonParse(result);
        }
    }

    /**
     * Expects an object whose "chatMsg" field is a string holding a JSON array of message objects;
     * an empty reply is ignored.
     */
    private void JsonParse(String jsonString){
        Log.d("ssssssss",jsonString);
        if (jsonString.length() > 0){
            try {
                String chatMsg;

                JSONObject json = new JSONObject(jsonString);

                chatMsg = json.getString("chatMsg").toString();

                JSONArray array = new JSONArray(chatMsg);
                for (int i = 0; i < array.length(); i++){
                    String Msg = array.getString(i);
                    JSONObject jsonMsg = new JSONObject(Msg);
                    LogUtils.show(jsonMsg.getString("MsgContent").toString());
                    // addMessageBean must run first: it resets currentMessageType to "0", and
                    // insertTempchat then parses the content again to set it for its own row.
                    addMessageBean(jsonMsg);
                    insertTempchat(jsonMsg);
                }
                // One write for the whole batch, after every message has been collected.
                insertMessage();

                // 返回结果中没有刚发送的消息时，作为发送失败的消息写入数据库
                if (mHandler != null){
                    // With an empty sendMessageXML, contains() is always true, so only an empty
                    // "[]" list counts as a failure.
                    if ("[]".equals(chatMsg) || !jsonString.contains(sendMessageXML)){
                        insertSendError();
                    }
                }
            } catch (JSONException e) {
                // In the send flow a malformed reply is treated as a failed send, so the Handler
                // is still notified.
                if (mHandler != null){
                    insertSendError();
                }
                Log.e("exception", "GetMessageTask.JsonParse" + e.toString());
            }
        }
    }

    /**
     * 将发送失败的消息插入数据库
     */
    private void insertSendError(){
        // Whichever branch runs, the Handler gets what 1000 with localID, so the sender can update
        // its pending entry; callers only reach here when mHandler is set.
        if (sendMessageXML != null && sendMessageXML != ""){
            new SqliteOpen();
            SQLiteDatabase db = SqliteOpen.openDatabase(mContext);// 声明数据库操作类的SQLiteDatabase实例,使用openDatabase()打开据库
            ContentValues cv = new ContentValues();
            String sendID = getspMaxID();
            try{
                // Failed sends get ids counting down from the stored value: with nothing stored
                // the first is -1, the next -2, and so on, and the new value is saved below.
                cv.put("id", Long.parseLong(sendID) - 1);
                cv.put("isRead", "0");
                cv.put("fromUser", getXmlNode(sendMessageXML, "FromCode"));
                cv.put("toUser", getXmlNode(sendMessageXML, "ToCode"));
                cv.put("message", inputString);
                cv.put("msgtype", msgType);
                // sendType "2" marks a failed outgoing row; rows received in addMessageBean use
                // "1".
                cv.put("sendType", "2");
                cv.put("fromUserName", SpUtils.get(mContext, "userinfo", "usercode"));
                cv.put("headimg", "");
                // The static flag is used once: the row records it and the flag is cleared so the
                // next failed send starts false.
                if (IServerAddress.isPulledBlack) {
                    cv.put("isPulledBlack", "true");
                    IServerAddress.isPulledBlack = false;
                }else{
                    cv.put("isPulledBlack", "false");
                }
                cv.put("type", type);
                // The sent XML uses slashes in its Date field; they become dashes to match the
                // dashed dates that ConvertToDate gives received rows.
                cv.put("date", getXmlNode(sendMessageXML, "Date").replace("/", "-"));
                db.insert("gx_message", null, cv);
                SpUtils.set(mContext, "userinfo", "senderror", String.valueOf(Long.parseLong(sendID)-1));
            } catch (Exception e) {
                Log.e("exception", "GetMessageTask.insertSendError: " + e.toString());
            } finally {
                if (db != null) {
                    db.close();
                }
                //调用接口回调
                Message message = new Message();
                message.what = 1000;
                message.obj = localID;// 做消息标识
                mHandler.sendMessage(message);
            }
        }else{
            //调用接口回调
            Message message = new Message();
            message.what = 1000;
            message.obj = localID;// 做消息标识
            mHandler.sendMessage(message);
        }
    }

    /**
     * 获取上一条发送失败消息使用的id
     */
    private String getspMaxID(){
        // Returns "0" when nothing is stored; if reading the preference throws, it resets the
        // stored value to "0" and returns an empty string, which makes the parse in
        // insertSendError throw so no row is written.
        String maxID="0";
        try {
            if (SpUtils.get(mContext, "userinfo", "senderror") != null)
                maxID = SpUtils.get(mContext, "userinfo", "senderror");
        } catch (Exception e) {
            SpUtils.set(mContext, "userinfo", "senderror", "0");
            Log.e("exception", "GetMessageTask.doInBackground" + e.toString());
            maxID = "";
        }
        return maxID;
    }

    /**
     * dom解析xml文档中的某个标签值
     */
    private String getXmlNode(String xml , String mark){
        // Returns the text of the first element with the given tag anywhere under the root, or an
        // empty string if the XML does not parse or has no such tag.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                    .getDocumentElement().getElementsByTagName(mark).item(0).getTextContent();
        } catch (Exception e) {
            // 解析失败时返回空字符串
        }
        return "";
    }

    /**
     * 发送广播，用来在用户正在聊天时更新聊天界面
     */
    private void sendBroadCast(){
        Intent intent = null;
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // While a chat screen is open, an extra in-chat action is sent before the general loaded
        // action; otherwise only the loaded action is sent.
        if (UserBean.getUser(mContext).isChatting()) {
            intent = new Intent();
            // 实例化Intent
            Intent intent1 = new Intent();
            intent.setAction("com.bravetor.action.singlemsg.inchat");
            mLocalBroadcastManager.sendBroadcast(intent);// 发送广播
            intent1.setAction("com.bravetor.action.message.loaded");
            mLocalBroadcastManager.sendBroadcast(intent1);// 发送广播
        } else {
            intent = new Intent();
            intent.setAction("com.bravetor.action.message.loaded");
            mLocalBroadcastManager.sendBroadcast(intent);// 发送广播
        }
    }

    /**
     * 插入一条会话到数据库
     */
    private void insertTempchat(JSONObject jl)
            throws JSONException
    {
        // Reads one message object; any missing field throws JSONException, which ends the whole
        // loop in JsonParse.
        String id = jl.getString("ID").toString();
        String SendCode = jl.getString("SendCode").toString();
        String receiveName = jl.getString("sendName").toString();
        String receiveNamePic = jl.getString("sendNamePic").toString();
        friendCode = jl.getString("ReceiveCode").toString();
        friendName = jl.getString("receiveName").toString();
        friendImg = jl.getString("receiveNamePic").toString();

        String userCode = UserBean.getUser(mContext).getUserCode();
        // When this user is the receiver, codes are swapped so friendCode holds the sender, the
        // other side of the conversation, and friendName and friendImg take the sender's name and
        // picture.
        if (friendCode.equalsIgnoreCase(userCode)) {
            String temp = friendCode;
            friendCode = SendCode;
            SendCode = temp;
            friendName = receiveName;
            receiveName = friendName;
            friendImg = receiveNamePic;
            receiveNamePic = friendImg;
        }
        // ConvertToDate returns null on a bad date, and that null is stored as the conversation
        // date.
        String messageDate = ConvertToDate(jl.getString("MsgDate")
                .toString());
        String message = XMLMsgContentParse(jl.getString("MsgContent")
                .toString(), false);
        // Contact and share-card messages without text are shortened to the part before "#vq" with
        // a label; for example "abc#vqdef" as a share card becomes "abc 的帖子".
        if (jl.toString().contains("<Contacts>") && !jl.toString().contains("<Txt>")) {
            message = "[链接]" + message.split("#vq")[0];
        } else if(jl.toString().contains("<ShareCard>") && !jl.toString().contains("<Txt>")){
            message = message.split("#vq")[0] + " 的帖子";
        }
        String isConcerned = jl.getString("isfans").toString();
        String usertype = jl.getString("UserType").toString();
        Log.e("friendName",friendName + "$$$" + message + "**" + id);
        new SqliteOpen();
        SQLiteDatabase db = SqliteOpen.openDatabase(mContext);// 声明数据库操作类的SQLiteDatabase实例,使用openDatabase()打开据库

        // Lookup ignores case, matching the equalsIgnoreCase test above, so a code stored with
        // different letter case still finds the existing conversation.
        Cursor cc = db
                .rawQuery(
                        "select * from gx_tempMessage where friendCode = ? COLLATE NOCASE",
                        new String[]{friendCode});
        try {
            // 如果当前已有会话
            if (cc.moveToNext()) {
                String updateString = "update gx_tempMessage set message=?,date=?,type = ?,friendName=? where friendCode =?"
                        + " or friendCode=?";
                // The update matches either party's code, so rows keyed by the sender or by the
                // receiver both get the latest text, date and type.
                db.execSQL(updateString, new Object[]{message, messageDate, currentMessageType, friendName,
                        friendCode, SendCode});
            }else if (!friendCode.equals(SendCode)) {
                ContentValues cv = new ContentValues();
                cv.put("friendName", friendName);
                cv.put("headImg", friendImg);
                cv.put("friendCode", friendCode);
                cv.put("deletestatu", "0");
                cv.put("myCode", SendCode);
                cv.put("isConcerned", isConcerned);
                cv.put("msgtype", "Private");
                cv.put("userType", usertype);
                cv.put("date", messageDate);
                cv.put("type", currentMessageType);
                cv.put("message", message);
                db.insert("gx_tempMessage", null, cv);
            }
        } catch (Exception e) {
            Log.e("exception", "GetMessageTask.insertTempchat" + e.toString());
        } finally {
            if (cc != null) {
                cc.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 插入消息到数据库
     */
    private void insertMessage(){
        // One ContentValues is reused for every row; each key is set again per message, so no
        // value carries over from the previous row.
        new SqliteOpen();
        SQLiteDatabase db = SqliteOpen.openDatabase(mContext);// 声明数据库操作类的SQLiteDatabase实例,使用openDatabase()打开据库

        ContentValues cv = new ContentValues();
        try{
            for (int i = 0; i < mMessageList.size(); i++){
                // Saving the last id as maxid means the next fetch starts after this batch, and
                // doInBackground prefers it when it is ahead of the table.
                if (i == mMessageList.size() - 1){
                    SpUtils.set(mContext, "userinfo", "maxid", mMessageList.get(i).getId());
                }
                cv.put("id", mMessageList.get(i).getId());
                cv.put("isRead", mMessageList.get(i).getIsRead());
                cv.put("fromUser", mMessageList.get(i).getFrom());
                cv.put("toUser", mMessageList.get(i).getTo());
                cv.put("message", mMessageList.get(i).getMessage());
                cv.put("msgtype", mMessageList.get(i).getMsgtype());
                cv.put("fromUserName", mMessageList.get(i).getFromName());
                cv.put("headimg", mMessageList.get(i).getHeadImg());
                cv.put("sendType", mMessageList.get(i).getSendType());
                cv.put("type", mMessageList.get(i).getType());
                cv.put("isConcerned", mMessageList.get(i).getIsConcerned());
                cv.put("isPulledBlack", mMessageList.get(i).getIsPulledBlack());
                cv.put("date", mMessageList.get(i).getDate());
                // 同一条消息可能被并发的两次拉取都取回，只存一次
                if (DatabaseUtils.queryNumEntries(db, "gx_message", "id=? and msgtype='Private'", new String[]{mMessageList.get(i).getId()}) == 0) {
                    db.insert("gx_message", null, cv);
                }
                LogUtils.show("成功写入第" + i + "条消息");
                String form = mMessageList.get(i).getFrom();
                String to = mMessageList.get(i).getTo();
                // 聊天记录
                if (!ChatFragment.chatMap.containsKey(form)
                        && !form.equals(UserBean.getUser(mContext).getUserCode())) {
                    // A sender who is not in the friend list gets no entry.
                    for (FriendBean friendBean : UserBean.getUser(mContext).getFriendList()) {
                        if (friendBean.getAccount().equals(form)) {
                            FriendChatBean fcb = new FriendChatBean();
                            fcb.setAccount(form);
                            fcb.setHeadImg(friendBean.getHeadImg());
                            fcb.setMessage(mMessageList.get(i).getMessage());
                            fcb.setDate(mMessageList.get(i).getDate());
                            fcb.setUsername(friendBean.getName());
                            fcb.setType(mMessageList.get(i).getType());
                            ChatFragment.chatMap.put(form, fcb);
                        }
                    }
                } else {
                    if (form.equals(UserBean.getUser(mContext).getUserCode())) {
                        if (ChatFragment.chatMap.containsKey(to)) {
                            ChatFragment.chatMap.get(to).setMessage(mMessageList.get(i).getMessage());
                            ChatFragment.chatMap.get(to).setDate(mMessageList.get(i).getDate());
                            ChatFragment.chatMap.get(to).setType(mMessageList.get(i).getType());
                        } else {
                            for (FriendBean friendBean : UserBean.getUser(mContext).getFriendList()) {
                                if (friendBean.getAccount().equals(to)) {
                                    FriendChatBean fcb = new FriendChatBean();
                                    fcb.setAccount(to);
                                    fcb.setHeadImg(friendBean.getHeadImg());
                                    fcb.setMessage(mMessageList.get(i).getMessage());
                                    fcb.setDate(mMessageList.get(i).getDate());
                                    fcb.setUsername(friendBean.getName());
                                    fcb.setType(mMessageList.get(i).getType());
                                    ChatFragment.chatMap.put(to, fcb);
                                }
                            }
                        }
                    } else {
                        // This branch is reached only when chatMap already holds the sender, so
                        // get(form) returns an entry.
                        ChatFragment.chatMap.get(form).setMessage(mMessageList.get(i).getMessage());
                        ChatFragment.chatMap.get(form).setDate(mMessageList.get(i).getDate());
                        ChatFragment.chatMap.get(form).setType(mMessageList.get(i).getType());
                    }
                }
            }

        } catch (Exception e) {
            Log.e("exception", "GetMessageTask.insertMessage" + e.toString());
        } finally {
            // The finally block runs even after an exception, so the UI is still told about
            // whatever was collected.
            cv.clear();
            if (db != null){db.close();}

            // The send flow gets what 1000 with no obj here, unlike the localID message sent by
            // insertSendError.
            if (mHandler != null && mMessageList.size() > 0) {
                Message message = new Message();
                message.what = 1000;
                mHandler.sendMessage(message);
            }

            // 如果有最新消息，发出广播
            if (mMessageList.size() > 0 && mHandler == null) {
                sendBroadCast();
            }
        }
    }

    /**
     * 将解析出的消息存到list中
     */
    private void addMessageBean(JSONObject jl){
        // A message missing any field throws before it is added, so it is left out of the list and
        // out of insertMessage.
        MessageBean message = null;
        try {
            message = new MessageBean();
            message.setId(jl.getString("ID").toString());
            // The row is marked "0" when the user is chatting or the server reports ReadState
            // "true", otherwise "1"; for example "false" while not chatting gives "1".
            if (UserBean.getUser(mContext).isChatting()) {
                message.setIsRead("0");
            } else {
                if ("true".equals(jl.getString("ReadState").toString()))
                    message.setIsRead("0");
                else
                    message.setIsRead("1");
            }
            message.setFrom(jl.getString("SendCode").toString());
            message.setFromName(jl.getString("sendName").toString());
            message.setIsConcerned(jl.getString("isfans").toString());
            message.setTo(jl.getString("ReceiveCode").toString());
            // Passing true keeps the raw payload of media tags so the stored message can show the
            // media, while the conversation summary gets placeholders.
            message.setMessage(XMLMsgContentParse(jl.getString("MsgContent")
                    .toString(), true));
            message.setType(currentMessageType);
            message.setHeadImg(jl.getString("sendNamePic").toString());
            message.setSendType("1");
            message.setMsgType("Private");
            message.setIsPulledBlack("false");
            String date = ConvertToDate(jl.getString("MsgDate").toString());
            message.setDate(date);

            mMessageList.add(message);
            // Reset after use so a message whose content fails to parse does not inherit the
            // previous type.
            currentMessageType = "0";

            LogUtils.show("GetMessageTask  addMessageBean  插入一条消息:" + message.toString());
        } catch (NumberFormatException e) {
            Log.e("exception", "GetMessageTask.addMessageBean" + e.toString());
        } catch (JSONException e) {
            Log.e("exception", "GetMessageTask.addMessageBean" + e.toString());
        }
    }

    /**
     * parse received message
     */
    private String XMLMsgContentParse(String messageStr , boolean isVq)
    {
        // Builds HTML from the child elements of the root: text is HTML-escaped, expressions
        // become img tags, and other tags add their value or a placeholder. For example, a Txt
        // "hi" followed by NormalExpression "5" gives "hi<img src='f005' />" and sets type "1",
        // since the last recognised tag decides the type.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String temp = messageStr;
        // Line breaks are already newlines when this comes from onPostExecute, but the content is
        // checked again here.
        if (temp.contains("<br/>")){
            temp = temp.replace("<br/>","\n");
        }
        String message = "";
        try {
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(temp.getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            NodeList itemNodes = root.getChildNodes();
            for (int i = 0, c = itemNodes.getLength(); i < c; i++)
            {
                if ("Txt".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "0";
                    // Escaping the text keeps user-typed angle brackets from being read as markup
                    // when the result is shown as HTML.
                    message = message + TextUtils.htmlEncode(itemNodes.item(i).getFirstChild().getNodeValue());
                }
                if ("NormalExpression".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "1";

                    message = message
                            + "<img src='"
                            + TextUtils.htmlEncode(getExpressionName(itemNodes.item(i).getFirstChild().getNodeValue()))
                            + "' />";
                }
                if ("Audio".equals(itemNodes.item(i).getNodeName())){
                    currentMessageType = "2";

                    // isVq is true for the stored message, where the raw value is kept, and false
                    // for the conversation summary, where a label such as "[语音]" is used; Img,
                    // Video and File below follow the same rule.
                    if (isVq)
                        message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                    else
                        message = message + "[语音]";
                }
                if ("Img".equals(itemNodes.item(i).getNodeName())){
                    currentMessageType = "3";

                    if (isVq)
                        message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                    else
                        message = message + "[图片]";
                }
                if ("Video".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "4";

                    if (isVq)
                        message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                    else
                        message = message + "[视频]";
                }
                if ("File".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "5";

                    if (isVq)
                        message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                    else
                        message = message + "[文件]";
                }
                if ("Good".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "6";
                    message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                }
                if ("Order".equals(itemNodes.item(i).getNodeName())) {
                    currentMessageType = "7";
                    message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                }
                // OrderPic adds an image but leaves currentMessageType as set by an earlier tag,
                // usually Order.
                if ("OrderPic".equals(itemNodes.item(i).getNodeName())) {
                    message = message + "<img src='" + TextUtils.htmlEncode(itemNodes.item(i).getFirstChild().getNodeValue()) + "' />";
                }
                if ("Contacts".equals(itemNodes.item(i).getNodeName())){
                    currentMessageType = "8";

                    message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                }
                if ("ShareCard".equals(itemNodes.item(i).getNodeName())){
                    currentMessageType = "9";

                    message = message + itemNodes.item(i).getFirstChild().getNodeValue();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("exception", "GetMessageTask.XMLMsgContentParse" + e.toString());
            // Any parse failure, including a recognised tag with no child text, discards
            // everything built so far.
            return "";
        }
        LogUtils.show("查询的数据处理成HTML格式后：" + message);
        return message;
    }



    /**
     * Pads the expression number to three digits with an "f" prefix: "7" gives "f007", "12" gives
     * "f012", "123" gives "f123", and any other length gives an empty name.
     */
    private static String getExpressionName(String faceImgSrc)
    {
        String t = "";
        if (faceImgSrc.length() == 1)
            t = "f00" + faceImgSrc;
        else if (faceImgSrc.length() == 2)
            t = "f0" + faceImgSrc;
        else if (faceImgSrc.length() == 3)
            t = "f" + faceImgSrc;
        else {
            t = "";
        }
        return t;
    }

    /**
     * Turns slashes into dashes, then parses and reformats, so single-digit fields come out
     * padded, for example month "3" as "03"; returns null when the text does not fit the pattern.
     */
    private String ConvertToDate(String original){
        String convertedtime;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String timeText = original.replaceAll("/", "-");

        Date date;
        try{
            date = sdf.parse(timeText);
            convertedtime =  sdf.format(date);
        } catch (ParseException e){
            Log.e("exception", "GetMessageTask.ConvertToDate" + e.toString());
            convertedtime = null;
            return convertedtime;
        }
        return convertedtime;
    }

    /**
     * Static, and relies on mContext set by a constructor; returns the highest private message id,
     * or null when the query throws or returns no row, which makes doInBackground retry.
     */
    public static String queryMessageMaxID(){
        SQLiteDatabase db = null;// 声明数据库操作类的SQLiteDatabase实例
        new SqliteOpen();
        db = SqliteOpen.openDatabase(mContext);// 打开数据库
        Cursor cursor = null;

        try {
            String sql = "select MAX(id) from gx_message where msgtype='Private'";
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToNext()) {
                // The id is read as an int, so ids beyond the int range do not come back as
                // stored.
                return String.valueOf(cursor.getInt(0));
            }
            return null;

        } catch (Exception e) {
            Log.e("exception", "GetMessageTask.queryMessageMaxID" + e.toString());
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

}
