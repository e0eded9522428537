package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：读取网页更新标记，用保存的账号自动登录，然后进入主界面
 */
public class Welcome extends Activity {

	public static String theNewWebUpdate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		UserBean.getUser(getApplicationContext());
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				return HttpConnectHelper.postQuest(IServerAddress.VERSION_TXT, null);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					theNewWebUpdate = new JSONObject(result).getString("web_update");
				} catch (JSONException e) {
				}
				startActivity(new Intent(Welcome.this, MainActivity.class));
				finish();
			}
		}.execute();
	}
}
