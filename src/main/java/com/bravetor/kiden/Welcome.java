/*
 * Splash screen that creates the local media directories, starts a location request and fetches
 * the version file, then opens MainActivity once the fetch returns. The location callback and the
 * HTTP task run independently, so MainActivity may start before UserBean has a position or a city.
 * theNewWebUpdate keeps the version file's web_update value for other code to read. Any parse
 * failure, including the empty body of a failed request, leaves that value unchanged.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.dynamic.LocationListActivity;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;

import java.io.File;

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
		// 聊天语音/图片/文件、视频、视频缩略图、表情的本地目录（语音目录以/结尾，其余不带）
		String dir = getExternalFilesDir(null).getAbsolutePath();
		Utils.AUDIOPATH = dir + "/audio/";
		Utils.VIDEOPATH = dir + "/video";
		Utils.VIDEOTHUMBPATH = dir + "/videothumb";
		Utils.EXPRESSION = dir + "/Message/expression";
		for (String d : new String[]{Utils.AUDIOPATH, Utils.VIDEOPATH, Utils.VIDEOTHUMBPATH, Utils.EXPRESSION}) {
			// mkdirs also creates missing parents and just returns false when the directory
			// already exists, so later launches repeat this step without effect.
			new File(d).mkdirs();
		}
		UserBean.getUser(getApplicationContext());
		initLocation();
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				return HttpConnectHelper.postQuest(IServerAddress.VERSION_TXT, null);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// postQuest returns "" on failure, which makes the JSONObject constructor
					// throw; the empty catch keeps the previous value, and startup continues
					// either way.
					theNewWebUpdate = new JSONObject(result).getString("web_update");
				} catch (JSONException e) {
				}
				// Reached only after the request finishes, whether it succeeded or failed;
				// finish() takes the splash screen off the back stack.
				startActivity(new Intent(Welcome.this, MainActivity.class));
				finish();
			}
		}.execute();
	}

	/**
	 * 定位一次：记下用户的位置、地址和城市，附近地点作为 LocationListActivity 的列表
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		// Address and the POI list are requested so that the callback can fill the address, the
		// city and locationData; bd09ll sets the coordinate system of the returned latitude and
		// longitude.
		option.setIsNeedAddress(true);
		option.setIsNeedLocationPoiList(true);
		LocationClient client = new LocationClient(getApplicationContext());
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				UserBean ub = UserBean.getUser(getApplicationContext());
				ub.setLatitude(location.getLatitude());
				ub.setLongitude(location.getLongitude());
				ub.setAddress(location.getAddress());
				ub.setCurrentCity(location.getCity());
				ub.setCurrentCityCode(location.getCityCode());
				// Cleared before refilling, so each fix replaces the nearby-place list rather than
				// appending to it.
				LocationListActivity.locationData.clear();
				for (Poi poi : location.getPoiList()) {
					LocationListActivity.locationData.add(poi.getName());
				}
			}
		});
		client.start();
	}
}
