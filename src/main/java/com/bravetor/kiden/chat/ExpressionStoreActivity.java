/*
 * Shows a server-supplied list of expression packs and lets the user download a pack or, in
 * setting mode, remove one. Each server call runs off the main thread: initList uses an AsyncTask,
 * while updateServer and deleteExpression use plain threads. Each posts an integer code to
 * mHandle, which parses replies, redraws the list and restyles the button clicked last.
 * expressionList holds one JSON string per row and is the adapter's own list. downloadedList,
 * isSetting and tempButton decide how each row's button is drawn and which button a reply changes.
 */
package com.bravetor.kiden.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.EditExpression;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.DownLoadExpressionTask;
import com.bravetor.kiden.utils.IServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionStoreActivity extends Activity implements OnClickListener {
	
	private ListView mListView;

	/**
	 * Each entry is one server JSON object kept as a string; the adapter holds this same instance,
	 * so rows appended here appear after notifyDataSetChanged.
	 */
	private ArrayList<String> expressionList;
	/**
	 * IDs the server has confirmed as downloaded; getView treats them as downloaded even when the
	 * row's isDownload field is empty.
	 */
	private ArrayList<String> downloadedList;
	private ExpressionStoreAdapter mAdapter;
	private ImageView setting;
	private LinearLayout addExpress;
	/**
	 * Button of the row clicked most recently; the 1005 and 2000 handler cases change this button,
	 * not the row a reply belongs to.
	 */
	private Button tempButton;
	/**
	 * Toggled by the settings icon; when true, downloaded rows show the remove label instead of
	 * the grey downloaded label.
	 */
	private boolean isSetting = false;
	/**
	 * Static, so it outlives the activity; set on message 1999 and not read anywhere in this file.
	 */
	public static boolean isdonwnExpress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expression_store_list);

		mListView = (ListView) findViewById(R.id.express_list);

		TextView tvTitle = (TextView) findViewById(R.id.pubtitle_tvw);
		tvTitle.setText("表情商城");
		findViewById(R.id.pubback_imgbtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ExpressionStoreActivity.this.finish();

					}
				});

		expressionList = new ArrayList<String>();
		downloadedList = new ArrayList<String>();
		// The lists must exist before this request starts, because its reply is appended to
		// expressionList. mAdapter is assigned below before the 1001 message is handled, since
		// that message runs on the main thread only after onCreate returns.
		initList("0");

		mAdapter = new ExpressionStoreAdapter(expressionList);
		mListView.setAdapter(mAdapter);
		
		setting = (ImageView) findViewById(R.id.pubback_setting);
		setting.setVisibility(View.VISIBLE);
		setting.setOnClickListener(this);

		addExpress = (LinearLayout) findViewById(R.id.add_expression);
		addExpress.setOnClickListener(this);

	}

	/**
	 * Posts method Expressions with the user code and the given ID; the raw reply travels to
	 * mHandle as message 1001 instead of through onPostExecute, so doInBackground returns null.
	 */
	private void initList(final String expressID) {
		AsyncTask<Void, Integer, String> mAsyncTask = new AsyncTask<Void, Integer, String>() {

			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... params) {

				List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
				valuePairs.add(new BasicNameValuePair("method", "Expressions"));
				valuePairs.add(new BasicNameValuePair("usercode",
						UserBean.getUser(getApplicationContext()).getUserCode()));
				valuePairs.add(new BasicNameValuePair("ExpressionsId",
						expressID));
				String result = HttpConnectHelper.postQuest(
						IServerAddress.DONGTAI_PATH, valuePairs);

				// Parsing and notifyDataSetChanged must happen on the main thread, so the reply is
				// handed to the handler rather than handled here.
				Message mg = new Message();
				mg.what = 1001;
				mg.obj = result;
				mHandle.sendMessage(mg);
				return null;
			}

		};
		mAsyncTask.execute();
	}

	/**
	 * Records a finished download on the server. Only an exact "success" reply adds the ID to
	 * downloadedList and sends 1004 to redraw; any other reply posts nothing.
	 */
	private void updateServer(final String downNameID) {

		new Thread(new Runnable() {
			public void run() {

				List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
				valuePairs.add(new BasicNameValuePair("method",
						"downloadExpressions"));
				valuePairs.add(new BasicNameValuePair("usercode",
						UserBean.getUser(getApplicationContext()).getUserCode()));
				valuePairs.add(new BasicNameValuePair("Expressions", downNameID));
				String result = HttpConnectHelper.postQuest(
						IServerAddress.DONGTAI_PATH, valuePairs);

				if (result.equals("success")) {
					downloadedList.add(downNameID);
					Message mg = new Message();
					mg.what = 1004;
					mHandle.sendMessage(mg);
				}

			}
		}).start();
	}

	/**
	 * Appends every array element, re-serialized as a string, without clearing first, so each page
	 * adds to earlier rows. On bad JSON, elements read before the error stay and the rest are
	 * dropped.
	 */
	private void analysisJson(String back) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(back);
			for (int i = 0; i < jsonArray.length(); i++) {
				expressionList.add(jsonArray.getJSONObject(i).toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean islistBottom() {
		if (mListView.getLastVisiblePosition() == mListView.getCount() - 2) {
			View lastVisibleItemView = mListView.getChildAt(mListView
					.getLastVisiblePosition()
					- mListView.getFirstVisiblePosition());
			int y = mListView.getHeight();
			int bottomEdge = lastVisibleItemView.getBottom();

		}
		return false;

	}

	/**
	 * Groups one row's views while getView binds them.
	 */
	class ViewHolder {
		ImageView img1, img2, img3, img4;
		TextView expressName, downloadNum, shareNum;
		Button downloadBtn;
	}

	public class ExpressionStoreAdapter extends BaseAdapter {

		private ArrayList<String> mList;

		public ExpressionStoreAdapter(ArrayList<String> mList) {
			this.mList = mList;

		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		

		/**
		 * Reads the row's fields in order. A JSONException stops reading at the first missing key,
		 * so later fields keep their defaults: an object without "Shares" shows "0分享", and its
		 * isdown stays "", so it counts as downloaded only if its ID is in downloadedList.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String temp = null;
			String tempID = null;
			String downNum = "0";
			String shareNum = "0";
			String isdown = "";
			JSONObject ob;
			try {
				ob = new JSONObject(getItem(position).toString());
				temp = ob.getString("Name");
				tempID = ob.getString("ID");
				downNum = ob.getString("DownLoads");
				shareNum = ob.getString("Shares");
				isdown = ob.getString("isDownload");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (islistBottom()) {
				initList(tempID);
			}
			// A new row is inflated on every call; convertView is overwritten, not reused.
			convertView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.express_store_list, null);
			ViewHolder holder = new ViewHolder();
			holder.img1 = (ImageView) convertView.findViewById(R.id.express1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.express2);
			holder.img3 = (ImageView) convertView.findViewById(R.id.express3);
			holder.img4 = (ImageView) convertView.findViewById(R.id.express4);
			holder.expressName = (TextView) convertView
					.findViewById(R.id.express_name);
			holder.downloadNum = (TextView) convertView
					.findViewById(R.id.the_num_of_down);
			holder.shareNum = (TextView) convertView
					.findViewById(R.id.share_num);
			holder.downloadBtn = (Button) convertView
					.findViewById(R.id.download_btn);

			// Four preview images, a001 to a004, are loaded from a folder named after the pack;
			// Glide caches the source file on disk and shows the motor drawable if a load fails.
			Glide.with(getApplicationContext())
					.load(IServerAddress.IMAGEPATH + "/KD/Expression/" + temp
							+ "/a001.jpg")

					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.motor).into(holder.img1);
			Glide.with(getApplicationContext())
					.load(IServerAddress.IMAGEPATH + "/KD/Expression/" + temp
							+ "/a002.jpg")
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.motor).into(holder.img2);
			Glide.with(getApplicationContext())
					.load(IServerAddress.IMAGEPATH + "/KD/Expression/" + temp
							+ "/a003.jpg")
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.motor).into(holder.img3);
			Glide.with(getApplicationContext())
					.load(IServerAddress.IMAGEPATH + "/KD/Expression/" + temp
							+ "/a004.jpg")
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.motor).into(holder.img4);

			holder.expressName.setText(temp);
			holder.downloadNum.setText(downNum + "下载");
			holder.shareNum.setText(shareNum + "分享");

			final Button download = holder.downloadBtn;

			// Final copies let the anonymous click listener capture this row's name and ID.
			final String temp2 = temp;
			final String tempID2 = tempID;
			holder.downloadBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Stored before branching so later handler replies restyle this button.
					tempButton = download;
					// The label picks the action. The download label disables the button and
					// starts the task with mHandle; the 2000 case re-enables it. The remove label
					// calls deleteExpression, and any other label only shows a toast.
					if ("下载".equals(download.getText())) {
						download.setClickable(false);
						new DownLoadExpressionTask(getApplicationContext(),
								temp2, tempID2, mHandle);
					} else if ("移除".equals(download.getText())) {
						deleteExpression(tempID2);
					} else {
						Toast.makeText(getApplicationContext(), "已经下载过了，少年~_~",
								Toast.LENGTH_SHORT).show();
					}

				}
			});

			// A row counts as downloaded if its ID is in downloadedList or its isDownload field is
			// non-empty. Other rows keep the button as the inflated layout defines it.
			if (!isSetting
					&& ((downloadedList != null && downloadedList
							.contains(tempID)) || isdown.length() > 0)) {
				holder.downloadBtn.setText("已下载");
				holder.downloadBtn.setTextColor(Color.GRAY);
				holder.downloadBtn.setBackground(null);
			} else if (isSetting
					&& ((downloadedList != null && downloadedList
							.contains(tempID)) || isdown.length() > 0)) {
				holder.downloadBtn.setText("移除");
				holder.downloadBtn.setTextColor(Color.parseColor("#35C2FF"));
				holder.downloadBtn.setBackgroundResource(R.drawable.line_shape_btn);
			}

			return convertView;
		}

	}
	
	

	/**
	 * Codes: 1001 carries a page of JSON, 1004 redraws after a recorded download, and 1005 and
	 * 1006 report a removal. Codes 1999 and 2000 are not sent by this file's code; the handler is
	 * passed to DownLoadExpressionTask.
	 */
	public Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				analysisJson(msg.obj.toString());
				mAdapter.notifyDataSetChanged();
				break;

			case 1999:

				// obj is split at commas and the second field is sent to the server as the
				// downloaded ID; "a,12" sends "12".
				String[] temp = msg.obj.toString().split(",");
				String result = temp[1];
				isdonwnExpress = true;
				updateServer(result);
				break;
			case 2000:
				Toast.makeText(getApplicationContext(), "下载失败，请重试~_~",
						Toast.LENGTH_SHORT).show();
				tempButton.setClickable(true);
				break;

			case 1004:
				mAdapter.notifyDataSetChanged();

				break;
			case 1005:
				// Restyles the last-clicked button directly; deleteExpression already updated the
				// row data, so a later redraw agrees.
				tempButton.setText("下载");
				tempButton.setTextColor(Color.parseColor("#35C2FF"));
				tempButton.setBackgroundResource(R.drawable.line_shape_btn);
				Toast.makeText(getApplicationContext(), "移除成功！！",
						Toast.LENGTH_SHORT).show();

				break;
			case 1006:
				Toast.makeText(getApplicationContext(), "移除失败,请重试:(",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Posts deleteMyExpressions. On "success" it drops the ID from downloadedList, updates the row
	 * data and sends 1005; any other reply sends 1006.
	 */
	private void deleteExpression(final String ExpressionID) {
		new Thread(new Runnable() {
			public void run() {

				List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
				valuePairs.add(new BasicNameValuePair("method",
						"deleteMyExpressions"));
				valuePairs.add(new BasicNameValuePair("usercode",
						UserBean.getUser(getApplicationContext()).getUserCode()));
				valuePairs.add(new BasicNameValuePair("expressionsID",
						ExpressionID));
				String result = HttpConnectHelper.postQuest(
						IServerAddress.DONGTAI_PATH, valuePairs);

				if ("success".equals(result)) {

					for (int i = 0; i < downloadedList.size(); i++) {
						if (ExpressionID.equals(downloadedList.get(i))) {
							downloadedList.remove(i);
						}
					}
					// The row's isDownload from the server is cleared too, so a redraw shows it
					// as not downloaded.
					for (int i = 0; i < expressionList.size(); i++) {
						try {
							JSONObject ob = new JSONObject(expressionList.get(i));
							if (ExpressionID.equals(ob.getString("ID"))) {
								expressionList.set(i, ob.put("isDownload", "").toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					Message mg = new Message();
					mg.what = 1005;
					mHandle.sendMessage(mg);
				} else {
					Message mg = new Message();
					mg.what = 1006;
					mHandle.sendMessage(mg);
				}

			}
		}).start();
	}

	/**
	 * The settings icon flips isSetting and redraws, so downloaded rows switch between their two
	 * labels; the add area opens EditExpression.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.pubback_setting:
			if (isSetting) {
				isSetting = false;

			} else {
				isSetting = true;
			}
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.add_expression:
			Intent intent = new Intent();
			intent.setClass(this, EditExpression.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}
}
