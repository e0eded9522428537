/*
 * Fetches comment notifications from the server on a background thread and stores them in the
 * local gx_comment_reply table on the UI thread. doInBackground posts the user code and the
 * smallest locally stored id, taken from selectID, as form fields. onPostExecute trims the
 * response down to its JSON array and inserts each element through insertDB, using one database
 * handle and one reused ContentValues. It then sends the trimmed text to the handler.
 */
package com.bravetor.kiden.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentTask extends AsyncTask<Void, Integer, String> {
	private String url = IServerAddress.SERVER_ADDRESS + "/rbook/dongtai.ashx";
	private Context mContext;
	private Handler _handler;
    private String id;

	public CommentTask(Context context, Handler handler,String id) {
		super();
		this._handler = handler;
		this.mContext = context;
		this.id = id;
	}

	@Override
	protected String doInBackground(Void... params) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("method", "commentnotification"));
		nameValuePairs.add(new BasicNameValuePair("code", UserBean.getUser(mContext).getUserCode()));
		nameValuePairs.add(new BasicNameValuePair("id", selectID()));
		return HttpConnectHelper.postQuest(url, nameValuePairs);
	}

	@Override
	protected void onPostExecute(String result) {
		ContentValues values = null;
        int idRCount = 0;
        // Drops the first 14 characters and the final character of the response, so the remainder
        // must be exactly a JSON array for parsing to succeed. The response must also be at least
        // 15 characters long, or substring throws.
        String listJson = result.substring(14,result.length()-1);
        SQLiteDatabase db = null;
		try {
            JSONArray array = new JSONArray(listJson);
            for (int i = 0;i < array.length();i++) {
                // idRCount stays 0, so the database and ContentValues are created only for the
                // first element and reused for every later row. An empty array leaves both null
                // and opens nothing.
                if(i == idRCount) {
                    SqliteOpen sqliteOpen = new SqliteOpen();
                    db = sqliteOpen.openDatabase(mContext);
                    values = new ContentValues();
                }
                insertDB(array.get(i).toString(),db,values);
            }
            // Releases the shared row buffer and the database handle once all rows are written;
            // both are still null when the array was empty.
            if (values != null) {
                values.clear();
            }
            if (db != null) {
                db.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// The handler receives the trimmed JSON text under this message code whether or not the
		// rows were stored.
		Message msg = new Message();
		msg.what = 6969;
		msg.obj = listJson;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Copies one notification object into the shared values and inserts it as a row. Every key is
	 * written on each call, so nothing from the previous row carries over. A missing field throws
	 * JSONException, which is printed, and that row is not inserted.
	 */
	private void insertDB(String insertInfo,SQLiteDatabase db,ContentValues values){
        try {
        	JSONObject jsonObject = new JSONObject(insertInfo);
        	values.put("id",jsonObject.get("ID").toString());
            values.put("CommentType",jsonObject.get("CommentType").toString());
            values.put("cmcmUserCode",jsonObject.get("cmcmUserCode").toString());
            values.put("UserType",jsonObject.get("UserType").toString());
            values.put("sendTime",jsonObject.get("sendTime").toString());
            values.put("MotoMsgID",jsonObject.get("MotoMsgID").toString());
            values.put("MotoMsgNickname",jsonObject.get("MotoMsgNickname").toString());
            values.put("MotoMsgvcTile",jsonObject.get("MotoMsgvcTile").toString());
            values.put("MotoMsgiContent",jsonObject.get("MotoMsgiContent").toString());
            values.put("MotoMsgPicturePath",jsonObject.get("MotoMsgPicturePath").toString());
            values.put("MotoMsgVideoPath",jsonObject.get("MotoMsgVideoPath").toString());
            values.put("MotoMsgVoicePath",jsonObject.get("MotoMsgVoicePath").toString());
            values.put("MotoMsgmType",jsonObject.get("MotoMsgmType").toString());
            String commentType = jsonObject.getString("CommentType");
            // Only comment type "2" carries the bycm fields of the comment being replied to. Other
            // types store empty strings in those columns, so the reused ContentValues cannot keep
            // values from an earlier type-2 row.
            if ("2".equals(commentType)) {
                values.put("bycmCommentID",jsonObject.get("bycmCommentID").toString());
                values.put("bycmMotoMsg",jsonObject.get("bycmMotoMsg").toString());
                values.put("bycmComment",jsonObject.get("bycmComment").toString());
                values.put("bycmUserName",jsonObject.get("bycmUserName").toString());
                values.put("bycmPicturePath",jsonObject.get("bycmPicturePath").toString());
                values.put("bycmVoicePath",jsonObject.get("bycmVoicePath").toString());
                values.put("ifmycm",jsonObject.get("ifmycm").toString());
            } else {
                values.put("bycmCommentID","");
                values.put("bycmMotoMsg","");
                values.put("bycmComment","");
                values.put("bycmUserName","");
                values.put("bycmPicturePath","");
                values.put("bycmVoicePath","");
                values.put("ifmycm","");
            }
            values.put("cmcmUserName",jsonObject.get("cmcmUserName").toString());
            values.put("cmcmuserphoto",jsonObject.get("cmcmuserphoto").toString());
            values.put("ifmyfans",jsonObject.get("ifmyfans").toString());
            values.put("Comment",jsonObject.get("Comment").toString());
            values.put("PicturePath",jsonObject.get("PicturePath").toString());
            values.put("VoicePath",jsonObject.get("VoicePath").toString());
            values.put("SendFlag",jsonObject.get("SendFlag").toString());
            values.put("ReadFlag",jsonObject.get("ReadFlag").toString());
        	db.insert("gx_comment_reply", null,values);
        	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns the smallest id in gx_comment_reply as text, or "0" when the table is empty, because
     * min over no rows yields NULL. Any query error also leaves "0".
     */
    private String selectID () {
        String id = "0";
        SqliteOpen sqliteOpen = new SqliteOpen();
        SQLiteDatabase database = sqliteOpen.openDatabase(mContext);
        Cursor cursor = database.rawQuery("Select min(id) as maxid from gx_comment_reply",null);
        try {
            cursor.moveToFirst();
            if (cursor.getString(0) != null) {
                id = cursor.getString(0);
            }
        } catch (Exception e) {

        }
        return id;
    }

}
