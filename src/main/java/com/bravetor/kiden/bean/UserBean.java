/*
 * Keeps the signed-in user's session as a lazily created singleton: credentials, login flag,
 * location, current city and the followed-friends list. Persistent values are read from the
 * "userinfo" preference store first and fall back to a single-row gx_personal SQLite table.
 * Creating the instance starts a background thread that reads saved credentials, posts a login
 * request and then calls initFriendList. On its first run, initFriendList loads the friend list,
 * starts offline-message tasks and the socket service, and saves the profile row; on later runs it
 * only reconnects the socket. Every storage helper uses the static context set by the constructor,
 * so getUser must run before them.
 */
package com.bravetor.kiden.bean;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;

import com.baidu.location.Address;
import com.bravetor.kiden.chat.GetGroupMessageTask;
import com.bravetor.kiden.chat.GetMessageTask;
import com.bravetor.kiden.chat.SocketService;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.TimeUtils;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBean {

	/**
	 * Set once by the constructor and shared by all preference and database helpers. Because the
	 * instance is a singleton, it keeps the context from the first getUser call.
	 */
	public static Context context;
	// 负责自身社交的基本内容

	private String usercode;
	private String password;
	private double longitude;
	private String headImg;
	private boolean isLogin = false;

	// 用于实时社交的判定
	private boolean isChatting = false;
	private double latitude;
	private List<FriendBean> friendList = new ArrayList<>();

	/**
	 * Stays true until the first initFriendList run, which chooses between full startup and a
	 * plain socket reconnect.
	 */
	public boolean isFrist = true;

	/**
	 * Marked volatile so the double-checked locking in getUser sees a fully built instance.
	 */
	private static volatile UserBean uniqueInstance;
	private Address address;

	private String currentCity;
	private String currentCityCode;

	/**
	 * Returns before login finishes, so isLogin stays false and friendList stays empty until the
	 * background thread completes.
	 */
	private UserBean(final Context context){
		this.context = context;
		// 加载本地已经存在的用户信息内容
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 如果用户本地有保存，则验证保存密码与用户名然后自动登陆
				usercode = getUserCode();
				password = getPassword();
				if (usercode != null && password != null
						&& usercode.trim().length() != 0
						&& password.trim().length() != 0) {
					List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
					param.add(new BasicNameValuePair("method", "login"));
					param.add(new BasicNameValuePair("name", usercode));
					param.add(new BasicNameValuePair("pwd", password));
					String result = HttpConnectHelper.postQuest(
							IServerAddress.LOGIN_ASHX, param);
					// 验证成功
					if (result != null && result.contains("sucess")) {
						isLogin = true;
						try {
							JSONObject obj = new JSONObject(result.substring(1,result.length()-1));
							SpUtils.set(UserBean.this.context, "userinfo", "username", obj.getString("user").toString());
							setIsBigVideo(obj.getString("isBigVideo").toString());
						} catch (JSONException e) {
							Log.e("exception","UserBean.UserBean"+e.toString());
						}
					}
					// 初始化消息服务
					initFriendList(usercode,password);
				} else { // 没有本地数据则等待登陆
					isLogin = false;
				}
			}
		}).start();
	}

	/**
	 * Reads only the first element of the response array. It sets headImg and rewrites the profile
	 * row with an empty signature, level and exp value. A JSONException is printed and nothing is
	 * saved.
	 */
	private void getImagePhoto(String usercode,String password){
		List<BasicNameValuePair> portrait = new ArrayList<BasicNameValuePair>();
		portrait.add(new BasicNameValuePair("method", "personalpageinfo"));
		portrait.add(new BasicNameValuePair("code", usercode));
		String portraitStr = HttpConnectHelper.postQuest(IServerAddress.LOGIN_ASHX, portrait);
		try {
			JSONArray aa = new JSONArray(portraitStr);
			setHeadImg(aa.getJSONObject(0).getString("userphoto").toString());
			insertPersonal(usercode,password,aa.getJSONObject(0).getString("username").toString(),aa.getJSONObject(0).getString("userphoto").toString(),aa.getJSONObject(0).getString("gender").toString(),"","","",TimeUtils.getCurTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list. loadFriendList swaps in a new list instead of changing this one.
	 */
	public List<FriendBean> getFriendList() {
		if (friendList != null) {
			return friendList;
		} else
			return null;
	}

	/**
	 * 首次调用时启动离线消息获取与消息服务并加载个人信息，之后重连消息服务器
	 */
	public void initFriendList(String usercode,String password) {
		// A null or blank usercode makes the call do nothing. The requests below run
		// synchronously, so this method belongs off the UI thread, as the constructor's thread
		// does it.
		if (usercode != null && usercode.trim().length() != 0) {
			loadFriendList(usercode);
			// 启动消息接收
			// 启动离线消息的接受
			if (isFrist) {
				new GetMessageTask(context).execute();// 获取离线消息（单人）
				new GetGroupMessageTask(context).execute();// 获取离线消息（群）

				Intent i = new Intent();
				i.setAction("com.bravetor.kiden.chat.SocketService");
				i.setPackage("com.bravetor.kiden");
				context.startService(i);

				isFrist = false;
				getImagePhoto(usercode, password);
			} else { // 重新连接信息服务器
				SocketService.ConnectToServer(context);
			}
			
		}
	}

	/**
	 * 好友列表：所关注的人（people_concern），按拼音排好后换成新表
	 */
	private void loadFriendList(String usercode) {
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("method", "people_concern"));
		param.add(new BasicNameValuePair("code", usercode));
		String result = HttpConnectHelper.postQuest(IServerAddress.SERVER_ADDRESS + "/rbook/dynamic.ashx", param);
		List<FriendBean> list = new ArrayList<>();
		try {
			// A JSONException keeps the previous friendList, because the new list is assigned only
			// after parsing and sorting.
			JSONArray ja = new JSONObject(result).getJSONArray("followList");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject o = ja.getJSONObject(i);
				// The signature is passed empty. Because FriendBean looks up the current
				// friendList, a name or photo already known for that account overrides the server
				// values.
				list.add(new FriendBean(context, o.getString("usercode"), o.getString("username"), "", o.getString("photo")));
			}
			// Sorting uses FriendBean.compareTo: lettered names by pinyin first, "#" entries last.
			Collections.sort(list);
			friendList = list;
		} catch (JSONException e) {
			Log.e("exception", "UserBean.loadFriendList" + e.toString());
		}
	}

	/**
	 * Reads the preference first and falls back to the gx_personal column. A value found in the
	 * fallback is written back to preferences through setPassword. Exceptions from the preference
	 * read are ignored.
	 */
	public String getPassword() {
		String psw = "";
		
		try {
			psw = SpUtils.get(context, "userinfo", "password");
		} catch (Exception e) {
		}
		if(psw==""||psw==null||psw.length()<=0){
			psw = getSomeval("password");
			setPassword(psw);
		}
		return psw;
	}

	public void setPassword(String password) {
		this.password = password;
		// Also keeps a copy under "passwordAgain" whenever a value is given. The main key is
		// written even when the value is null.
		if (password != null && password != "null") {
			SpUtils.set(context, "userinfo", "passwordAgain", password);
		}
		SpUtils.set(context, "userinfo", "password", password);
	}

	/**
	 * Uses the same preference-then-database fallback as getPassword, but does not write the
	 * fallback value back.
	 */
	public String getUserCode() {
		String usercode = "";
		
		try {
			usercode = SpUtils.get(context, "userinfo", "usercode");
		} catch (Exception e) {
		}
		if(usercode==""||usercode==null||usercode.length()<=0){
			usercode = getSomeval("usercode");
		}
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
		
		if (usercode != null && usercode != "null") {
			SpUtils.set(context, "userinfo", "usercodeAgain", usercode);
		}
		SpUtils.set(context, "userinfo", "usercode", usercode);
	}

	public boolean isLogin() {
		return isLogin;
	}
	
	/**
	 * The request sends no user code. When the response's iLevel field is non-empty, the whole
	 * response string, not just that field, is stored in preferences and in the ilevel column.
	 */
	public void setIlevel(){
		new Thread(){

			@Override
			public void run() {
				List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
				param.add(new BasicNameValuePair("method","loadsignstate"));
				String result = HttpConnectHelper.postQuest(IServerAddress.SERVER_ADDRESS+"/rbook/dynamic.ashx", param);
				try {
					JSONObject obj = new JSONObject(result);
					if(!"".equals(obj.getString("iLevel"))){
						SpUtils.set(context, "userinfo", "iLevel", result);
						updateSimple("ilevel",result); 
					}
				} catch (JSONException e) {
					Log.e("exception","UserBean.setIlevel"+e.toString());
				}
				
			}
			
		}.start();
	}
	
	/**
	 *获取用户的经验等级，先读本地配置，无效时读本地数据库
	 */
	public  String getIlevel(){
		String ilevel = "";
		
		try {
			ilevel = SpUtils.get(context, "userinfo", "iLevel");
		} catch (Exception e) {
		}
		if(ilevel==""||ilevel==null||ilevel.length()<=0){
			ilevel = getSomeval("ilevel");
		}		
		return ilevel;
	}

	public void login() {
		this.isLogin = true;
	}

	public void logout() {
		this.isLogin = false;
	}

	/**
	 * Double-checked locking: the context argument is used only when the instance is first
	 * created.
	 */
	public static UserBean getUser(Context context) {

		if (uniqueInstance == null) {// 检查实例是否被创建
			synchronized (UserBean.class) {
				if (uniqueInstance == null) {// 再检查一次
					uniqueInstance = new UserBean(context);
				}
			}
		}
		return uniqueInstance;
	}

	public String getCurrentCity() {
		// Reads the stored "oldCity" only while the field is null, and returns a fixed default
		// city when nothing is stored.
		if(currentCity==null){
			currentCity = SpUtils.get(context, "userinfo", "oldCity");
		}
		return currentCity == null ? "江门市" : currentCity;
	}

	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
		SpUtils.set(context, "userinfo", "oldCity", currentCity);
	}

	public String getCurrentCityCode() {
		// Falls back to a fixed default code. Unlike the city, this value is never persisted.
		currentCityCode = currentCityCode == null ? "440700000"
				: currentCityCode;
		return currentCityCode;
	}

	public void setCurrentCityCode(String currentCityCode) {
		this.currentCityCode = currentCityCode;
	}

	public double getLongtitude() {
		return longitude;
	}

	public void setLongitude(double longtitude) {
		this.longitude = longtitude;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public boolean isChatting() {
		return isChatting;
	}

	public void setChatting(boolean isChatting) {
		this.isChatting = isChatting;
	}

	/**
	 * @return the headImg
	 */
	public String getHeadImg() {
		// When the field is empty, returns the personphoto column from gx_personal, which may
		// itself be "".
		if(headImg==""||headImg==null){
			return getSomeval("personphoto");
		}
		return headImg;
	}

	/**
	 * @param headImg
	 *            the headImg to set
	 */
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	
	/**
	 * Returns "" when the table is missing, has no rows, or the query fails. Only the first row is
	 * read, because gx_personal is treated as a single-row table. val is used as the column name
	 * in the SQL.
	 */
	private String getSomeval(String val){
		String retval = "";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		if(isRealTable("gx_personal")){
			db = SqliteOpen.openDatabase(context);
			String  sql = "select "+val+" from gx_personal";
			try {
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					retval = cursor.getString(cursor.getColumnIndex(val));
				}
			} catch (Exception e) {
				Log.e("exception","Userbean.getSomeval"+e.toString());
			}finally{
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return retval;
	}
	
	/**
	 * Has no WHERE clause, so it sets the column on every row, which fits the single-row layout.
	 */
	private void updateSimple(String val,String value){
		SQLiteDatabase db = null;
		if (isRealTable("gx_personal")) {
			db = SqliteOpen.openDatabase(context);
			String sql = "update gx_personal set "+ val+"=?";
			try {
				db.execSQL(sql, new Object[]{value});
			} catch (Exception e) {
				Log.e("exception","Userbean.insertPersonal"+e.toString());
			}finally{
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * Opens and closes its own connection and checks sqlite_master for a table with this name. Any
	 * error counts as "no table".
	 */
	private boolean isRealTable(String tablename) {
		SQLiteDatabase mSQLiteDatabase = SqliteOpen.openDatabase(context);
		boolean result = false;
		Cursor cursor = null;
		String sql = "select count(*)  from sqlite_master where type='table' and name = '"
				+ tablename + "'";
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			cursor.moveToFirst();
			long count = cursor.getLong(0);
			if (count > 0) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (mSQLiteDatabase != null) {
				mSQLiteDatabase.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Inserts a row with id 1 when the table is empty, and otherwise overwrites every existing row
	 * with the given values. Does nothing when gx_personal does not exist.
	 */
	private void insertPersonal(String usercode, String password,
			String username, String personphoto, String sex, String signa,
			String ilevel, String expvalue, String date) {
		if (isRealTable("gx_personal")) {
			SQLiteDatabase db = SqliteOpen.openDatabase(context);
			ContentValues cv = null;
			Cursor cursor = db.rawQuery("select * from gx_personal", null);
			try {
				if (!cursor.moveToNext()) {
					cv = new ContentValues();
					cv.put("id", 1);
					cv.put("usercode", usercode);
					cv.put("password", password);
					cv.put("username", username);
					cv.put("personphoto", personphoto);
					cv.put("sex", sex);
					cv.put("signa", signa);
					cv.put("ilevel", ilevel);
					cv.put("expvalue", expvalue);
					cv.put("date", date);
					db.insert("gx_personal", null, cv);
				}else{
					String sql = "update gx_personal set usercode=?,password=?,username = ?,personphoto=?,sex=?,signa=?,ilevel=?,expvalue=?,date=?";
					db.execSQL(sql, new Object[]{usercode, password, username, personphoto, sex, signa, ilevel, expvalue, date});
				}
			} catch (Exception e) {
				Log.e("exception","Userbean.insertPersonal"+e.toString());
			} finally {
				if (cv != null) {
					cv.clear();
				}
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Uses the same key for the preference and the database column, with the usual
	 * preference-first fallback.
	 */
	public String getWebUpdate(){
		String webupdateTime = "";
		
		try {
			webupdateTime = SpUtils.get(context, "userinfo", "webupdaatetime");
		} catch (Exception e) {
		}
		if(webupdateTime==""||webupdateTime==null||webupdateTime.length()<=0){
			webupdateTime = getSomeval("webupdaatetime");
		}
		return webupdateTime;
	}
	
	/**
	 * Writes the value to both the preference store and the gx_personal column, keeping the two in
	 * step.
	 */
	public void setWebUpdate(String webupdata){
		SpUtils.set(context, "userinfo", "webupdaatetime", webupdata);
		updateSimple("webupdaatetime",webupdata);
	}
	
	public void setIsBigVideo(String value){
		SpUtils.set(context, "userinfo", "isbigvideo", value);
	}

	/**
	 * 获取某个账号是否是这个用户的好友
	 */
	public boolean isFriend(String account) {
		// Reports false until the usercode field has been set (by the constructor thread or
		// setUsercode) and the friend list has loaded.
		if (usercode == null || friendList.size() == 0) {
			return false;
		}
		for (FriendBean f : this.friendList) {
			if (account.equals(f.getAccount())) {
				return true;
			}
		}
		return false;

	}
	
	
    /**
     * Returns an all-zero MAC string when WifiManager gives no address.
     */
    public String getWifiMac() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifi.getConnectionInfo().getMacAddress();
        if (macAddress != null)
            return macAddress;
        else
            return "00:00:00:00:00:00";
    }
}
