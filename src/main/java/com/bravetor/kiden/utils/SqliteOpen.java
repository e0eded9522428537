package com.bravetor.kiden.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravetor.kiden.bean.UserBean;

public class SqliteOpen {

	private static String dbName = "zontes";
	private static int version = 2;
	private static SQLiteDatabase db;
	private static MyDBHelper UserDbhelper = null; // 数据帮助对象

	// 打开数据库
	public static SQLiteDatabase openDatabase(Context context) {
		try {
			// 实例化myDBhelper类
			UserDbhelper = new MyDBHelper(context, dbName + ".db", null, version);

			db = UserDbhelper.getReadableDatabase();

		} catch (Exception e) {
			Log.e("openDatabase", e.toString());
			return null;
		}

		return db;
	}
	public static long selectNum(Context context, String otId) {
		long num = 0;
		String sql;
		String[] args;
		if (otId != null && otId != "null" && context != null) {
			SQLiteDatabase db = openDatabase(context);
			Cursor cursor = null;
			if(otId.equals(UserBean.getUser(context).getUserCode())){
				sql = "select count(*) from gx_message where isRead='1' and " +
						"((toUser=? and fromUser!=?) or " +
						"(toUser!=? and fromUser=?) or " +
						"msgtype='Public')";
				args = new String[]{otId, otId, otId, otId};
			}else if(otId.length()==6){
				sql = "select count(*) from gx_message where isRead='1' and (toUser=? or fromUser=?) and msgtype='Public' ";
				args = new String[]{otId, otId};
			}else{
				sql = "select count(*) from gx_message where isRead='1' and " +
						"((toUser=? or fromUser=?) and msgtype='Private')";
				args = new String[]{otId, otId};
			}
			try {
				cursor = db.rawQuery(sql, args);
				cursor.moveToFirst();
				num = cursor.getLong(0);
			} catch (Exception e) {
				Log.e("exception","SqliteOpen.selectNum"+e.toString());
			} finally {
				if (db != null)
					db.close();
				if (cursor != null)
					cursor.close();
			}
		}
		return num;

	}
}
