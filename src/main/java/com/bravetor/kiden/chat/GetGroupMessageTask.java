/*
 * Pulls new group messages from the chat server and stores them in the local SQLite tables and the
 * in-memory chat list. doInBackground polls the local gx_message table for the highest
 * public-message id, reconciles it with the "groupmaxid" preference, and posts it with the user
 * code to the chat server. onPostExecute walks the returned groups; for each non-empty one,
 * JsonParse builds MessageBeans, upserts the gx_tempMessage row, then insertMessage writes
 * gx_message and updates ChatFragment.chatMap before local broadcasts go out. The fields
 * friendCode, friendName and currentMessageType carry state between these steps, so each message's
 * XML must be parsed before its type is read. mContext is static, so the static queryMessageMaxID
 * only works after some instance has been constructed.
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
 * 异步获取服务器离网消息类
 */
public class GetGroupMessageTask extends AsyncTask<Void, Integer, String> {

    /**
     * Static so queryMessageMaxID can use it; each new instance overwrites the one shared by all
     * instances.
     */
    private static Context mContext;
    /**
     * Messages of the group being processed; cleared before each group and written out as a batch
     * by insertMessage.
     */
    private List<MessageBean> mMessageList = new ArrayList<>();
    private Handler mHandler;
    /**
     * Set per group in onPostExecute and read by insertTempchat as the gx_tempMessage key and
     * display name.
     */
    private String friendCode = "";
    private String friendName = "";
    private String friendImg = "";

    /**
     * These four values are read only by insertSendError when it records a failed outgoing
     * message.
     */
    private String sendMessageXML = "";
    private String inputString = "";
    private String msgType = "";
    private String type = "";
    /**
     * Written by XMLMsgContentParse as a side effect and read afterwards by addMessageBean and
     * insertTempchat; it stays at the last value set when a parse meets no recognized node.
     */
    private String currentMessageType = "0";

    /**
     * Fetch-only form: with no handler, onPostExecute skips the completion message.
     */
    public GetGroupMessageTask(Context context) {
        LogUtils.show("下载消息，isChatting:" + UserBean.getUser(context).isChatting());
        mContext = context;
    }

    /**
     * Form that also takes a handler, which gets a message with what = 1000 once the fetch is
     * processed.
     */
    public GetGroupMessageTask(Context context, Handler myHandler, String sendMessageXML, String sendMsg, String msgType, String type) {
        mContext = context;
        mHandler = myHandler;
        this.sendMessageXML = sendMessageXML;
        this.inputString = sendMsg;
        this.msgType = msgType;
        this.type = type;
        Log.e("context", context.toString());
    }


    @Override
    protected String doInBackground(Void... p) {
        //服务器获取消息部分

        List<BasicNameValuePair> parList = new ArrayList<>();
        try {
            // queryMessageMaxID returns null only when the query gives no row or throws, so this
            // loop retries every 500 ms with no upper bound until it gets a value.
            String maxid = queryMessageMaxID();
            while (maxid == null) {
                Thread.sleep(500);
                maxid = queryMessageMaxID();
            }


            try {
                // The larger of the database id and the saved id is sent. Example: database 120,
                // saved 150 gives maxid 150; database 200, saved 150 saves and sends 200.
                String savedMaxid = SpUtils.get(mContext, "userinfo", "groupmaxid");
                long newid = Long.parseLong(maxid);
                long oldid = Long.parseLong(savedMaxid);
                if (oldid > newid) {
                    maxid = savedMaxid;
                } else {
                    SpUtils.set(mContext, "userinfo", "groupmaxid", maxid);
                }
            } catch (Exception e) {
                // When the saved value can't be parsed as a long, the database id becomes the new
                // saved value.
                SpUtils.set(mContext, "userinfo", "groupmaxid", maxid);
                Log.e("exception", "GetGroupMessageTask.doInBackground" + e.toString());
            }


            parList.add(new BasicNameValuePair("method", "getGroupMessage"));
            parList.add(new BasicNameValuePair("usercode", UserBean.getUser(mContext).getUserCode()));// 要提交的数组
            parList.add(new BasicNameValuePair("maxid", maxid));// 要提交的数组
            LogUtils.show("maxid=" + maxid);
        } catch (Exception e) {
            // Any exception here still falls through to the post below with whatever parameters
            // were added so far.
            Log.e("exception", "GetGroupMessageTask.doInBackground" + e.toString());
        }


        // Runs on the worker thread; the response string is handed to onPostExecute on the main
        // thread.
        return HttpConnectHelper.postQuest
                (
                        IServerAddress.CHAT_SERVER,
                        parList
                );
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


        try {
            // The response is expected to be a JSON array of group entries, each holding its
            // messages as a nested JSON array string under "GroupMsg".
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                String jsonArrayString = jsonArray.getString(i);
                JSONObject jsonObject = new JSONObject(jsonArrayString);
                String message = jsonObject.getString("GroupMsg");
                // Stored in fields rather than passed along, because insertTempchat reads them
                // while this group is parsed.
                friendCode = jsonObject.getString("GroupCode");
                friendName = jsonObject.getString("receiveName");


                // Groups with an empty message string are skipped entirely, with no parsing and no
                // broadcast.
                if (!message.isEmpty() && message != "" && message.length() > 0) {
                    mMessageList.clear();
                    JsonParse(message);
                    sendBroadCast();
                }
            }


        } catch (JSONException e) {
            // A malformed entry stops the remaining groups, but the handler below is still
            // notified.
            Log.e("exception", "GetGroupMessageTask.onPostExecute" + e.toString());
        }


        if (mHandler != null) {
            Message msg = new Message();
            msg.what = 1000;
            mHandler.sendMessage(msg);
        }


    }


    //解析返回的Json数据（即消息集合）
    private void JsonParse(String jsonarray) {
        // Each message gets its bean built and its recent-chat row upserted in turn; the whole
        // list is written to gx_message once after the loop. A JSONException thrown by
        // insertTempchat aborts the rest of the group and skips insertMessage.
        if (jsonarray.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(jsonarray);
                for (int i = 0; i < jsonArray.length(); i++) {

                    String jsonArrayString = jsonArray.getString(i);
                    JSONObject jsonObject = new JSONObject(jsonArrayString);
                    LogUtils.show(jsonObject.getString("MsgContent").toString());
                    addMessageBean(jsonObject);
                    insertTempchat(jsonObject);

                }
                insertMessage();

            } catch (JSONException e) {
                Log.e("exception", "GetGroupMessageTask.JsonParse" + e.toString());
            }
        }

    }


    private void sendBroadCast() {
        // Local broadcasts reach only receivers registered inside this app process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // While a chat screen is open, the group-in-chat action goes out before the general loaded
        // action; otherwise only the loaded action is sent.
        if (UserBean.getUser(mContext).isChatting()) {
            Intent intent = new Intent();
            Intent intentMsg = new Intent();
            intent.setAction("com.bravetor.action.singlemsg.inchat.group");
            localBroadcastManager.sendBroadcast(intent);

            intentMsg.setAction("com.bravetor.action.message.loaded");
            localBroadcastManager.sendBroadcast(intentMsg);

        } else {
            Intent intent = new Intent();
            intent.setAction("com.bravetor.action.message.loaded");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /*保存最近聊天*/
    private void insertTempchat(JSONObject jsonObject) throws JSONException {

        // Upserts the recent-chat row for the current group, keyed by friendCode with a
        // case-insensitive lookup.
        String Id = jsonObject.getString("ID").toString();
        String fromUser = jsonObject.getString("SendCode").toString();
        // The values of these two reads are discarded, but a missing key still throws
        // JSONException and ends parsing for the group.
        jsonObject.getString("sendName").toString();
        jsonObject.getString("sendNamePic").toString();
        String sendDate = ConvertToDate(jsonObject.getString("MsgDate").toString());

        // Parsed again in preview form so media show as placeholder labels; this parse also resets
        // currentMessageType for this message.
        String message = XMLMsgContentParse(jsonObject.getString("MsgContent").toString(), false);

        Log.e("friendName", friendName + "$$$" + message + "**" + Id);

        // A database handle is opened and closed for every message this runs on.
        SqliteOpen db = new SqliteOpen();
        SQLiteDatabase mDatabase = db.openDatabase(mContext);
        ContentValues cv = new ContentValues();
        Cursor cursor = mDatabase.rawQuery("select * from gx_tempMessage where friendCode =? COLLATE NOCASE",
                new String[]{friendCode});

        try {
            if (cursor.moveToNext()) {
                // An existing row keeps its name, image and owner fields; only the latest text,
                // date and type change.
                mDatabase.execSQL("update gx_tempMessage set message=?,date=?,type = ? where friendCode =?",
                        new Object[]{message, String.valueOf(sendDate), currentMessageType, friendCode});
            } else {
                cv.put("friendName", friendName);
                cv.put("headImg", friendImg);
                cv.put("friendCode", friendCode);
                cv.put("deletestatu", "0");
                // The sender's code is what goes into myCode here.
                cv.put("myCode", fromUser);
                cv.put("msgtype", "Public");
                cv.put("date", sendDate);
                cv.put("type", currentMessageType);
                cv.put("message", message);
                mDatabase.insert("gx_tempMessage", null, cv);
            }
        } catch (Exception e) {
            Log.e("exception", "GetGroupMessageTask.insertTempchat" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mDatabase != null) {
                mDatabase.close();
            }
        }

    }


    /*将服务器消息插入数据库*/
    private void insertMessage() {

        // One ContentValues is reused for every message; every key is overwritten on each pass, so
        // no value leaks between rows.
        SqliteOpen db = new SqliteOpen();
        SQLiteDatabase mDatabase = db.openDatabase(mContext);
        ContentValues cv = new ContentValues();
        try {
            for (int i = 0; i < mMessageList.size(); i++) {
                // The last message's id becomes the saved group max id. Example: ids 101, 102, 103
                // store "103", which the next fetch sends.
                if (i == mMessageList.size() - 1) {
                    SpUtils.set(mContext, "userinfo", "groupmaxid", mMessageList.get(i).getId());
                }

                cv.put("id", mMessageList.get(i).getId());
                cv.put("isRead", mMessageList.get(i).getIsRead());
                cv.put("fromUser", mMessageList.get(i).getFrom());
                cv.put("fromUserName", mMessageList.get(i).getFromName());
                cv.put("toUser", mMessageList.get(i).getTo());
                cv.put("message", mMessageList.get(i).getMessage());
                cv.put("msgtype", mMessageList.get(i).getMsgtype());
                cv.put("headimg", mMessageList.get(i).getHeadImg());
                cv.put("type", mMessageList.get(i).getType());
                cv.put("date", mMessageList.get(i).getDate());
                // 同一条消息可能被并发的两次拉取都取回，只存一次
                if (DatabaseUtils.queryNumEntries(mDatabase, "gx_message", "id=? and msgtype='Public'", new String[]{mMessageList.get(i).getId()}) == 0) {
                    mDatabase.insert("gx_message", null, cv);
                }
                LogUtils.show("成功写入第" + i + "条消息");


                //将消息内容传入缓存（缓存静态化）
                String fromUser = mMessageList.get(i).getFrom();
                String toUser = mMessageList.get(i).getTo();

                if (ChatFragment.chatMap.containsKey(fromUser) || fromUser.equals(UserBean.getUser(mContext).getUserCode())) {

                    if (fromUser.equals(UserBean.getUser(mContext).getUserCode())) {
                        if (ChatFragment.chatMap.containsKey(toUser)) {
                            FriendChatBean chatBeanMsg = ChatFragment.chatMap.get(toUser);
                            chatBeanMsg.setMessage(mMessageList.get(i).getMessage());
                            chatBeanMsg.setDate(mMessageList.get(i).getDate());
                            chatBeanMsg.setType(mMessageList.get(i).getType());
                        } else {
                            // A new entry is created only if the receiver appears in the user's
                            // friend list, using that friend's name and head image.
                            for (FriendBean fb : UserBean.getUser(mContext).getFriendList()) {
                                String account = fb.getAccount();
                                if (account.equals(toUser)) {
                                    FriendChatBean fcb = new FriendChatBean();
                                    fcb.setAccount(toUser);
                                    fcb.setHeadImg(fb.getHeadImg());
                                    fcb.setMessage(mMessageList.get(i).getMessage());
                                    fcb.setDate(mMessageList.get(i).getDate());
                                    fcb.setUsername(fb.getName());
                                    fcb.setType(mMessageList.get(i).getType());
                                    ChatFragment.chatMap.put(toUser, fcb);
                                }
                            }
                        }


                    } else {
                        // Reached only when chatMap already holds the sender, so the lookup
                        // returns an entry.
                        FriendChatBean chatBeanMsg = ChatFragment.chatMap.get(fromUser);
                        chatBeanMsg.setMessage(mMessageList.get(i).getMessage());
                        chatBeanMsg.setDate(mMessageList.get(i).getDate());
                        chatBeanMsg.setType(mMessageList.get(i).getType());
                    }

                } else {

                    // Senders who are not in the friend list get no chatMap entry.
                    for (FriendBean fb : UserBean.getUser(mContext).getFriendList()) {
                        String account = fb.getAccount();
                        if (account.equals(fromUser)) {
                            FriendChatBean fcb = new FriendChatBean();
                            fcb.setAccount(fromUser);
                            fcb.setHeadImg(fb.getHeadImg());
                            fcb.setMessage(mMessageList.get(i).getMessage());
                            fcb.setDate(mMessageList.get(i).getDate());
                            fcb.setUsername(fb.getName());
                            fcb.setType(mMessageList.get(i).getType());
                            ChatFragment.chatMap.put(fromUser, fcb);
                        }
                    }
                }
                //缓存结束
            }
        } catch (Exception e) {
            // An exception stops the remaining messages; rows already inserted stay, and the
            // database is closed in finally.
            Log.e("exception", "GetGroupMessageTask.insertMessage" + e.toString());
        } finally {
            cv.clear();
            if (mDatabase != null) {
                mDatabase.close();
            }
        }

    }

    /*把每条消息对象建立*/
    private void addMessageBean(JSONObject jsonObject) {

        // Builds one MessageBean from a server message and appends it to mMessageList; a bad
        // message is logged and skipped.
        try {

            MessageBean messageBean = new MessageBean();

            messageBean.setId(jsonObject.getString("ID").toString());
            // Marked "0" when a chat screen is open or the server reports the group message as
            // read, otherwise "1".
            if (UserBean.getUser(mContext).isChatting()) {
                messageBean.setIsRead("0");
            } else {
                if ("true".equals(jsonObject.getString("ifGroupRead").toString())) {
                    messageBean.setIsRead("0");
                } else {
                    messageBean.setIsRead("1");
                }
            }
            messageBean.setFrom(jsonObject.getString("SendCode").toString());
            messageBean.setFromName(jsonObject.getString("sendName").toString());

            messageBean.setTo(jsonObject.getString("ReceiveCode").toString());


            // Full form: media nodes keep their raw values instead of placeholder labels; the
            // parse also sets currentMessageType.
            messageBean.setMessage(XMLMsgContentParse(jsonObject.getString("MsgContent").toString(), true));

            messageBean.setType(currentMessageType);
            messageBean.setMsgType("Public");

            messageBean.setHeadImg(jsonObject.getString("sendNamePic").toString());

            messageBean.setDate(ConvertToDate(jsonObject.getString("MsgDate").toString()));
            mMessageList.add(messageBean);

            // Reset after use so a later message whose parse sets no type reads "0".
            currentMessageType = "0";
            LogUtils.show("GetMessageTask  addMessageBean  插入一条消息:" + messageBean.toString());
        } catch (NumberFormatException e) {
            Log.e("exception", "GetGroupMessageTask.addMessageBean.NumberFormatException" + e.toString());
        } catch (JSONException e) {
            Log.e("exception", "GetGroupMessageTask.addMessageBean.JSONException" + e.toString());
        }

    }

    /*按本地消息写入错误信息*/
    private void insertSendError() {

        // Writes an outgoing message that failed to send into gx_message with sendType "2" and a
        // negative id.
        if (this.sendMessageXML != null && this.sendMessageXML != "") {
            SqliteOpen db = new SqliteOpen();
            SQLiteDatabase mDatabase = db.openDatabase(mContext);
            ContentValues cv = new ContentValues();

            // The "senderror" counter gives each failed message a fresh negative id. Example:
            // stored "0" gives id -1 and stores "-1"; the next failure gets -2.
            String maxid = "";
            try {
                if (SpUtils.get(mContext, "userinfo", "senderror") == null) {
                    maxid = "0";
                } else {
                    maxid = SpUtils.get(mContext, "userinfo", "senderror");
                }
            } catch (Exception e) {
                SpUtils.set(mContext, "userinfo", "senderror", "0");
                Log.e("exception", "GetMessageTask.doInBackground" + e.toString());
            }
            try {
                cv.put("id", Long.parseLong(maxid) - 1);
                cv.put("isRead", "0");
                // Sender, receiver and date come from the outgoing message XML; a missing node
                // gives an empty string.
                cv.put("fromUser", getXmlNode(sendMessageXML, "FromCode"));
                cv.put("toUser", getXmlNode(sendMessageXML, "ToCode"));
                cv.put("message", inputString);
                cv.put("msgtype", msgType);
                cv.put("sendType", "2");
                cv.put("fromUserName", SpUtils.get(mContext, "userinfo", "usercode"));
                cv.put("headimg", "");
                cv.put("type", type);
                cv.put("date", getXmlNode(sendMessageXML, "Date").replace("/", "-"));
                mDatabase.insert("gx_message", null, cv);
                SpUtils.set(mContext, "userinfo", "senderror", "" + (Long.parseLong(maxid) - 1));
            } catch (Exception e) {
                Log.e("exception", "GetMessageTask.insertSendError: " + e.toString());
            } finally {
                if (mDatabase != null) {
                    mDatabase.close();
                }
                Message msg = new Message();
                msg.what = 1000;
                // Needs mHandler, which only the six-argument constructor sets.
                mHandler.sendMessage(msg);
            }

        }
    }


    // 获取Xml文档的某个节点的值，失败时返回空字符串
    private String getXmlNode(String xmlString, String nodeName) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        String content = "";

        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(
                    (xmlString).getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            // Searches all descendants of the root and returns the first match's text; parse
            // errors or a missing node, where item(0) is null, end up in the catch and give "".
            NodeList list = root.getElementsByTagName(nodeName);
            content = list.item(0).getTextContent();
        } catch (Exception e) {
            content = "";
        }

        return content;
    }

    //解析xml消息类型
    private String XMLMsgContentParse(String xmlString, boolean isNotification) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        String result = "";
        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(
                    (xmlString).getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            // Only direct children of the root are read, and their outputs are concatenated in
            // document order, so the last recognized node decides currentMessageType. Example: a
            // Txt "hi" followed by NormalExpression "5" gives "hi<img src='f005' />" with type
            // "1".
            NodeList nodeList = root.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {

                if ("Txt".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "0";
                    // Text is HTML-escaped because the result is later shown as HTML.
                    result += TextUtils.htmlEncode(nodeList.item(i).getFirstChild().getNodeValue());
                }


                if ("NormalExpression".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "1";
                    result += "<img src='" + getExpressionName(nodeList.item(i).getFirstChild().getNodeValue()) + "' />";
                }

                if ("Audio".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "2";
                    // With isNotification true the raw node value is kept, otherwise a bracketed
                    // placeholder label is stored.
                    result += isNotification ? nodeList.item(i).getFirstChild().getNodeValue() : "[语音]";
                }

                if ("Img".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "3";
                    result += isNotification ? nodeList.item(i).getFirstChild().getNodeValue() : "[图片]";
                }

                if ("Video".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "4";
                    result += isNotification ? nodeList.item(i).getFirstChild().getNodeValue() : "[视频]";
                }

                if ("File".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "5";
                    result += isNotification ? nodeList.item(i).getFirstChild().getNodeValue() : "[文件]";
                }


                if ("Good".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "6";
                    result += nodeList.item(i).getFirstChild().getNodeValue();
                }

                if ("Order".equals(nodeList.item(i).getNodeName())) {
                    currentMessageType = "7";
                    result += nodeList.item(i).getFirstChild().getNodeValue();
                }


                // OrderPic only appends an image tag and leaves currentMessageType as set by other
                // nodes.
                if ("OrderPic".equals(nodeList.item(i).getNodeName())) {
                    result += "<img src='" + TextUtils.htmlEncode(nodeList.item(i).getFirstChild().getNodeValue()) + "' />";
                }

            }


        } catch (Exception e) {
            Log.e("exception", "GetGroupMessageTask.XMLMsgContentParse" + e.toString());
            return "";
        }
        LogUtils.show("查询的数据处理成HTML格式后：" + result);
        return result;
    }

    private static String getExpressionName(String imgName) {
        // Pads the expression number to three digits behind "f": "7" gives "f007", "42" gives
        // "f042", "123" gives "f123"; empty or longer input gives "".
        if (imgName.length() == 1) {
            imgName = "f00" + imgName;
        } else if (imgName.length() == 2) {
            imgName = "f0" + imgName;
        } else if (imgName.length() == 3) {
            imgName = "f" + imgName;
        } else {
            imgName = "";
        }
        return imgName;
    }

    /*转化为日期格式*/
    private String ConvertToDate(String content) {
        // Slashes become dashes, then parsing and re-formatting normalize the value to yyyy-MM-dd
        // HH:mm:ss, padding single-digit fields with zeros.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        content = content.replaceAll("/", "-");
        String date = null;
        try {
            date = sDateFormat.format(sDateFormat.parse(content));
        } catch (ParseException e) {
            Log.e("exception", "GetGroupMessageTask.ConvertToDate" + e.toString());
        }
        // Null when the value can't be parsed.
        return date;
    }


    /*获取消息数据库中的最大ID*/
    public static String queryMessageMaxID() {
        // Opens the database through the static mContext.
        String result = null;
        SqliteOpen db = new SqliteOpen();
        SQLiteDatabase mDatabase = db.openDatabase(mContext);
        Cursor cursor = null;
        try {
            // Only public (group) messages count here.
            cursor = mDatabase.rawQuery("select MAX(id) from gx_message where msgtype='Public'", null);
            if (cursor.moveToNext()) {
                result = String.valueOf(cursor.getInt(0));
                return result;
            }
            // No row or an exception gives null, which doInBackground treats as not ready and
            // retries.
            return null;
        } catch (Exception e) {
            Log.e("exception", "GetGroupMessageTask.queryMessageMaxID" + e.toString());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mDatabase != null) {
                mDatabase.close();
            }
        }
    }

}
