/*
 * Shows the user's followed accounts as a checkable list and keeps the picks in the static lists
 * tempCheck and selectPersonName. The "type" extra decides what the picks are used for. "group"
 * posts them to the server as new group members. "share" sends a picture message to each pick
 * through the bound SocketService. "dynamicShare" first copies the picture between FTP folders and
 * then sends. For any other type the save button only sets isFromAttention and closes, leaving the
 * picks in the static lists. initData loads the list off the main thread and then builds the
 * adapter; both adapters read and change the shared tempCheck.
 */
package com.bravetor.kiden.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.TimeUtils;
import com.tencent.mm.opensdk.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ty.utils.Constants;

public class AttentionListActivity extends Activity implements OnClickListener {
	/**
	 * One map per followed user with keys userName, userCode and headImg. It is filled only in
	 * onPostExecute and is the data behind both the list and the grid.
	 */
	private List<HashMap<String, String>> attentionMap = new ArrayList<HashMap<String, String>>();
	private ImageButton back;
	private TextView title;
	private ListView mList;
	private GridView headImageGrid;
	private GridVideAdapter gridAdapter;
	/**
	 * Codes of the picked users, in the order they were picked. The list is static, so it can
	 * still be read after this screen finishes, and onCreate replaces it on every launch.
	 */
	public static List<String> tempCheck;
	/**
	 * Names of the picks; every add and remove that changes tempCheck changes this list too.
	 */
	public static List<String> selectPersonName;
	private AttentionAdapter mAdapter;
	private ProgressBar pro;
	private TextView uploading;
	private Button save_success;
	private TextView succ;
	private String groupNum;
	private String type;
	/**
	 * Set to true only when the save button closes the screen; nothing in this class sets it back
	 * to false.
	 */
	public static boolean isFromAttention;
	/**
	 * Cap on tempCheck's size, checked by both click handlers. It stays 5 unless the type is
	 * group, share or dynamicShare.
	 */
	private int limitNum = 5;
	/**
	 * Built on the main thread, so it runs there. Message 1002 from the moveFile worker brings
	 * sendPhotoMsg back onto this thread, because sendPhotoMsg changes views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002:// 发送消息
				sendPhotoMsg(msg.obj.toString());
				break;
			}
		}
	};
	/**
	 * Raw response text of the group member request. Followed users whose code occurs in it are
	 * left out of the list.
	 */
	private String aboutGroupMember = "";// 群成员
	private LinearLayout atWidget;
	/**
	 * Assigned in onServiceConnected once SocketService connects; only share and dynamicShare bind
	 * to the service.
	 */
	private SocketService.SocketServiceBinder binder;
	private ServiceConnection conn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before anything else because it decides which widgets are shown and which send
		// action is wired.
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.attention_list);
		succ = (TextView) findViewById(R.id.btn_success);
		if ("group".equals(type)) {
			atWidget = (LinearLayout) findViewById(R.id.at_widget);
			atWidget.setVisibility(View.GONE);
			succ.setVisibility(View.VISIBLE);
			// Example: with ChatActivity.groupNumNow at 3, limitNum becomes Integer.MAX_VALUE - 3.
			limitNum = Integer.MAX_VALUE - ChatActivity.groupNumNow;
			// groupNum must be set here, before initData runs below, because the group member
			// request sends it.
			groupNum = getIntent().getStringExtra("groupNum");
			succ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addGroup();
				}
			});
		} else if ("share".equals(type)) {
			pro = (ProgressBar) findViewById(R.id.pb_splash);
			uploading = (TextView) findViewById(R.id.the_download_text);
			conn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}

				@Override
				public void onServiceConnected(final ComponentName name,
						final IBinder service) {
					binder = (SocketService.SocketServiceBinder) service;
				}
			};
			Intent local = new Intent();
			local.setClass(this, SocketService.class);
			// BIND_AUTO_CREATE starts SocketService if it is not already running; the binder
			// arrives later through conn.
			bindService(local, conn, Context.BIND_AUTO_CREATE);
			atWidget = (LinearLayout) findViewById(R.id.at_widget);
			atWidget.setVisibility(View.GONE);
			limitNum = 9;
			succ.setVisibility(View.VISIBLE);
			succ.setText("发送");
			succ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tempCheck.size() > 0) {
						// The picture path comes from the "picname" extra and is read at click
						// time.
						sendPhotoMsg(getIntent().getStringExtra("picname"));
					} else {
						Toast.makeText(getApplicationContext(), "至少选择一人~_~",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if ("dynamicShare".equals(type)) {
			pro = (ProgressBar) findViewById(R.id.pb_splash);
			uploading = (TextView) findViewById(R.id.the_download_text);
			conn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}

				@Override
				public void onServiceConnected(final ComponentName name,
						final IBinder service) {
					binder = (SocketService.SocketServiceBinder) service;
				}
			};
			Intent local = new Intent();
			local.setClass(this, SocketService.class);
			bindService(local, conn, Context.BIND_AUTO_CREATE);
			atWidget = (LinearLayout) findViewById(R.id.at_widget);
			atWidget.setVisibility(View.GONE);
			limitNum = 9;
			succ.setVisibility(View.VISIBLE);
			succ.setText("发送");
			succ.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tempCheck.size() > 0) {
						moveFile(getIntent().getStringExtra("picname"));
					} else {
						Toast.makeText(getApplicationContext(), "至少选择一人~_~",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		title = (TextView) findViewById(R.id.pubtitle_tvw);
		title.setText("选择联系人");
		back = (ImageButton) findViewById(R.id.pubback_imgbtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initData starts before tempCheck, headImageGrid and save_success are set up. This still
		// works because onPostExecute runs on the main thread and can only run after onCreate
		// returns.
		initData();
		// New lists on each launch, so picks from an earlier visit to this screen do not carry
		// over.
		tempCheck = new ArrayList<String>();
		selectPersonName = new ArrayList<String>();
		headImageGrid = (GridView) findViewById(R.id.at_somebody_select);
		save_success = (Button) findViewById(R.id.save_success);
		save_success.setOnClickListener(this);
	}

	/**
	 * Copies the file named by the last path segment of picName between two FTP folders, holding
	 * the whole file in memory. For example, "a/b/p.jpg" is read from "/KD/Friend/p.jpg" and
	 * stored as "/KD/ChatMessage/p.jpg". The message is sent only when retrieveFile and storeFile
	 * both report success.
	 */
	private void moveFile(final String picName) {
		new Thread(new Runnable() {
			public void run() {
				FTPClient ftp = new FTPClient();
				ByteArrayOutputStream downloaded = null;
				ByteArrayInputStream toUpload = null;
				try {
					ftp.connect(InetAddress.getByName(IServerAddress.SOCKET_IP));
					ftp.login(Constants.FTP_user, Constants.FTP_pwd);
					// Passive mode makes the client open the data connections.
					ftp.enterLocalPassiveMode();
					ftp.setBufferSize(1024 * 1024);
					// Binary type keeps the image bytes unchanged in transfer, with no line-ending
					// translation.
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
					downloaded = new ByteArrayOutputStream();
					// 拷贝图片在动态
					boolean retrieved = ftp.retrieveFile(
							"/KD/Friend/"
									+ picName.substring(
											picName.lastIndexOf("/") + 1, picName
													.length()), downloaded);
					// If retrieveFile failed, the && below skips storeFile, so a partial buffer is
					// never uploaded.
					toUpload = new ByteArrayInputStream(downloaded.toByteArray());
					// 到聊天路径下
					boolean success = retrieved && ftp.storeFile("/KD/ChatMessage/"
							+ picName.substring(picName.lastIndexOf("/") + 1,
									picName.length()), toUpload);
					if (success) {
						// 发消息
						Message msg = new Message();
						msg.what = 1002;
						// The full path is passed on; sendPhotoMsg cuts it down to the last
						// segment again.
						msg.obj = picName;
						handler.sendMessage(msg);
					}
				} catch (final Exception e) {
					Log.e("exception", "AttentionListActivity.moveFile"
							+ e.toString());
					// The toast is shown on the main thread, so this worker goes on to the finally
					// block and ends.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"分享异常，请重试~_~" + e.toString(), Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					try {
						ftp.logout();
						ftp.disconnect();
						if (downloaded != null)
							downloaded.close();
						if (toUpload != null)
							toUpload.close();
					} catch (IOException e) {
						Log.e("exception", "AttentionListActivity.logout"
								+ e.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Runs its requests one after another in doInBackground, so for group, aboutGroupMember is
	 * filled before onPostExecute filters the follow list with it.
	 */
	private void initData() {
		new AsyncTask<Void, Integer, String>() {

			@Override
			protected String doInBackground(Void... params) {
				if ("group".equals(type)) {
					List<NameValuePair> listNameValue = new ArrayList<NameValuePair>();
					listNameValue.add(new BasicNameValuePair("method",
							"GroupMember"));
					listNameValue
							.add(new BasicNameValuePair("groupcode", groupNum));
					aboutGroupMember = HttpConnectHelper.postQuest(
							IServerAddress.SERVER_ADDRESS
									+ "/ashx/makefriends/userinfo.ashx",
							listNameValue);
				}
				// Every type fetches the current user's follow list.
				List<NameValuePair> listNameValue1 = new ArrayList<NameValuePair>();
				listNameValue1.add(new BasicNameValuePair("method",
						"people_concern"));
				listNameValue1.add(new BasicNameValuePair("code", UserBean
						.getUser(getApplicationContext()).getUserCode()));
				// Returns the raw response text; it is parsed in onPostExecute on the main thread.
				return HttpConnectHelper.postQuest(
						IServerAddress.SERVER_ADDRESS
								+ "/rbook/dynamic.ashx", listNameValue1);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					JSONObject json = new JSONObject(result);
					// followList is read as text and then parsed as a JSON array.
					JSONArray jarry = new JSONArray(json
							.getString("followList"));
					for (int i = 0; i < jarry.length(); i++) {
						JSONObject jsob = jarry.getJSONObject(i);
						// A followed user is skipped when their code appears anywhere in the
						// member response text; for other types that text stays empty.
						if (!aboutGroupMember.contains(jsob
								.getString("usercode"))) {
							String userName = jsob.getString("username");
							String headImg = jsob.getString("photo");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("userName", userName);
							map.put("userCode", jsob.getString("usercode"));
							map.put("headImg", headImg);
							attentionMap.add(map);
						}
					}
				} catch (JSONException e) {
					Log.e("exception", "AttentionListActivity.initData"
							+ e.toString());
				} finally {
					// In finally, so the list is attached even when parsing fails, showing the
					// entries gathered so far, which may be none.
					initView();
				}
			}
		}.execute();
	}

	/**
	 * Builds the adapter once, after attentionMap is filled; the map is not changed afterwards.
	 */
	private void initView() {
		mList = (ListView) findViewById(R.id.attention0);
		mAdapter = new AttentionAdapter(getApplicationContext());
		mList.setAdapter(mAdapter);
	}

	/**
	 * One row per attentionMap entry. Each row's check state comes from tempCheck every time it is
	 * bound.
	 */
	public class AttentionAdapter extends BaseAdapter {
		private Context mContext;

		public AttentionAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return attentionMap.size();
		}

		@Override
		public Object getItem(int position) {
			return attentionMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored in the view's tag, so views are looked up only when a row
			// is first inflated.
			final ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(
						AttentionListActivity.this.getApplicationContext())
						.inflate(R.layout.attention_item, null);
				mHolder.mRelativeView = (RelativeLayout) convertView
						.findViewById(R.id.chat_relative);
				mHolder.headericon = (ImageView) convertView
						.findViewById(R.id.portrait);
				mHolder.username = (TextView) convertView
						.findViewById(R.id.username);
				mHolder.chexbos = (CheckBox) convertView
						.findViewById(R.id.chexbox_user);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> chatMapIndex = attentionMap
					.get(position);
			String userName = chatMapIndex.get("userName");
			final String headImg = chatMapIndex.get("headImg");
			mHolder.username.setText(userName);
			if (mContext != null) {
				Glide.with(mContext)
						.load(headImg)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.error(R.drawable.motor).into(mHolder.headericon);
			} else {
				return null;
			}
			// Set on every bind because a recycled row would otherwise keep the previous user's
			// check state.
			if (tempCheck != null) {
				mHolder.chexbos.setChecked(tempCheck.contains(chatMapIndex
						.get("userCode")));
			} else {
				mHolder.chexbos.setChecked(false);
			}
			// Three cases. An unpicked user is added while the list is below limitNum. A picked
			// user is removed. An unpicked user at the cap stays unchecked and gets a
			// type-specific toast. Example: with limitNum 9 and 9 picks, tapping a new user hits
			// the third case.
			mHolder.chexbos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!tempCheck.contains(chatMapIndex.get("userCode"))
							&& tempCheck.size() < limitNum) {
						mHolder.chexbos.setChecked(true);
						tempCheck.add(chatMapIndex.get("userCode"));
						selectPersonName.add(chatMapIndex.get("userName"));
						// A new grid adapter over tempCheck is set on each change; the grid then
						// shows one head image per pick.
						gridAdapter = new GridVideAdapter(
								getApplicationContext(), tempCheck);
						headImageGrid.setAdapter(gridAdapter);
					} else if (tempCheck
							.contains(chatMapIndex.get("userCode"))) {
						mHolder.chexbos.setChecked(false);
						tempCheck.remove(chatMapIndex.get("userCode"));
						// remove(Object) drops the first entry equal to this name.
						selectPersonName.remove(chatMapIndex.get("userName"));
						gridAdapter = new GridVideAdapter(
								getApplicationContext(), tempCheck);
						headImageGrid.setAdapter(gridAdapter);
					} else {
						mHolder.chexbos.setChecked(false);
						if ("at".equals(type)) {
							Toast.makeText(mContext, "最多可选择五个关注人！",
									Toast.LENGTH_SHORT).show();
						} else if ("group".equals(type)) {
							Toast.makeText(mContext, "此群最多添加三十位群成员~~",
									Toast.LENGTH_SHORT).show();
						} else if ("share".equals(type)
								|| "dynamicShare".equals(type)) {
							Toast.makeText(mContext, "最多选择9个关注人~_~",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// Tapping anywhere on the row toggles the pick the same way the checkbox does.
			mHolder.mRelativeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!tempCheck.contains(chatMapIndex.get("userCode"))
							&& tempCheck.size() < limitNum) {
						mHolder.chexbos.setChecked(true);
						tempCheck.add(chatMapIndex.get("userCode"));
						selectPersonName.add(chatMapIndex.get("userName"));
						gridAdapter = new GridVideAdapter(
								getApplicationContext(), tempCheck);
						headImageGrid.setAdapter(gridAdapter);
					} else if (tempCheck
							.contains(chatMapIndex.get("userCode"))) {
						mHolder.chexbos.setChecked(false);
						tempCheck.remove(chatMapIndex.get("userCode"));
						selectPersonName.remove(chatMapIndex.get("userName"));
						gridAdapter = new GridVideAdapter(
								getApplicationContext(), tempCheck);
						headImageGrid.setAdapter(gridAdapter);
					} else {
						mHolder.chexbos.setChecked(false);
						if ("at".equals(type)) {
							Toast.makeText(mContext, "最多可选择五个关注人！",
									Toast.LENGTH_SHORT).show();
						} else if ("group".equals(type)) {
							Toast.makeText(mContext, "此群最多添加三十位群成员~~",
									Toast.LENGTH_SHORT).show();
						} else if ("share".equals(type)
								|| "dynamicShare".equals(type)) {
							Toast.makeText(mContext, "最多选择9个关注人~_~",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// The label shows the pick count over 5 and is rewritten every time a row is bound.
			save_success.setText("完成(" + tempCheck.size() + "/" + 5 + ")");
			return convertView;
		}
	}

	public class ViewHolder {
		RelativeLayout mRelativeView;
		ImageView headericon;
		TextView username;
		CheckBox chexbos;
	}

	/**
	 * Keeps a reference to the list it is given, which is tempCheck. Each cell shows the head
	 * image of one pick.
	 */
	public class GridVideAdapter extends BaseAdapter {
		private List<String> headData;
		private Context mContext;

		public GridVideAdapter(Context mContext, List<String> strshead) {
			headData = strshead;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return headData.size();
		}

		@Override
		public Object getItem(int position) {
			return headData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHold hold;
			if (convertView == null) {
				hold = new ViewHold();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gridview_image, null);
				hold.headericon = (ImageView) convertView
						.findViewById(R.id.add_image);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			// Scans attentionMap for the entry whose code matches this pick, to get its image URL.
			for (int i = 0; i < attentionMap.size(); i++) {
				if (attentionMap.get(i).get("userCode") == tempCheck
						.get(position)) {
					Glide.with(mContext)
							.load(attentionMap.get(i).get("headImg"))
							.diskCacheStrategy(DiskCacheStrategy.SOURCE)
							.error(R.drawable.motor).into(hold.headericon);
				}
			}
			// Tapping a head image drops that pick from both lists at the same position, then
			// refreshes the list's checkboxes and this grid. Position i points to the same pick in
			// both lists because they are appended together.
			hold.headericon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tempCheck.remove(tempCheck.get(position));
					selectPersonName.remove(selectPersonName.get(position));
					mAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			save_success.setText("完成(" + tempCheck.size() + "/" + 5 + ")");
			return convertView;
		}
	}

	public class ViewHold {
		ImageView headericon;
	}

	/**
	 * Back clears the shared picks, so the caller sees none. The save button instead keeps them
	 * and sets isFromAttention.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		selectPersonName.clear();
		tempCheck.clear();
		this.finish();
	}

	@Override
	public void onClick(View v) {
		// Only the save button is routed here; the other buttons have their own listeners.
		switch (v.getId()) {
		case R.id.save_success:
			isFromAttention = true;
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Disables the buttons, then posts the picks from a worker thread. Codes are joined with ";"
	 * and the last one dropped, e.g. ["a","b"] becomes "a;b;" and then "a;b". The size check above
	 * keeps the substring from running on an empty string.
	 */
	public void addGroup() {
		if (tempCheck != null && tempCheck.size() > 0) {
			succ.setClickable(false);
			mList.setClickable(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String userCode = "";
					for (int i = 0; i < tempCheck.size(); i++) {
						userCode += tempCheck.get(i) + ";";
					}
					userCode = userCode.substring(0, userCode.length() - 1);
					List<NameValuePair> listNameValue = new ArrayList<NameValuePair>();
					listNameValue
							.add(new BasicNameValuePair("method", "addGroupMember"));
					listNameValue
							.add(new BasicNameValuePair("groupcode", groupNum));
					listNameValue
							.add(new BasicNameValuePair("admincode", UserBean
									.getUser(getApplicationContext())
									.getUserCode()));
					listNameValue.add(new BasicNameValuePair("usercode",
							userCode));
					String result = HttpConnectHelper.postQuest(
							IServerAddress.SERVER_ADDRESS
									+ "/ashx/makefriends/userinfo.ashx",
							listNameValue);
					// Only a response containing "success" shows the toast and finishes the
					// screen; any other answer is told and the buttons work again.
					if (result.contains("success")) {
						// The worker gets its own Looper so a Toast can be made on it.
						// Looper.loop() then keeps this thread running its message loop.
						Looper.prepare();
						Toast.makeText(getApplicationContext(), "添加成功~",
								Toast.LENGTH_SHORT).show();
						AttentionListActivity.this.finish();
						Looper.loop();
					} else {
						// The failure toast and re-enabling the buttons must run on the main
						// thread because they touch views.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "添加失败，请重试~_~",
										Toast.LENGTH_SHORT).show();
								succ.setClickable(true);
								mList.setClickable(true);
							}
						});
					}
				}
			}).start();
		} else {
			Toast.makeText(getApplicationContext(), "至少选择一人~_~",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends one message per picked user through the socket service. The Img element carries only
	 * the last path segment of the given path. When all sends are done, it starts GetMessageTask
	 * and closes this screen; if any send failed, it says so and the screen stays.
	 */
	private void sendPhotoMsg(final String picPath) {
		// Runs on the main thread: it shows the progress views and blocks further clicks until the
		// worker ends.
		pro.setVisibility(View.VISIBLE);
		uploading.setVisibility(View.VISIBLE);
		succ.setClickable(false);
		mList.setClickable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String myUserCode = UserBean.getUser(getApplicationContext())
						.getUserCode();
				boolean sent = true;
				for (int i = 0; i < AttentionListActivity.tempCheck.size(); i++) {
					// The user's own code must be longer than four characters. Otherwise no
					// recipient is sent anything, sent stays true and the screen closes.
					if (myUserCode != null && myUserCode != ""
							&& myUserCode.length() > 4) {
						try {
							String realContent = "<PrivateMsg><FromCode>"
									+ myUserCode + "</FromCode><ToCode>"
									+ AttentionListActivity.tempCheck.get(i)
									+ "</ToCode><Img>"
									+ picPath.substring(picPath
											.lastIndexOf("/") + 1)
									+ "</Img><Date>" + TimeUtils.getCurTime()
									+ "</Date></PrivateMsg>";
							// Waits one second before each send, so three picks take at least
							// three seconds.
							Thread.sleep(1000);
							// A false return from SendMsg counts as a failure, the same as an
							// exception; the loop still moves on to the next recipient.
							if (!binder.SendMsg(realContent, myUserCode,
									AttentionListActivity.tempCheck.get(i), "103")) {
								sent = false;
							}
						} catch (Exception e) {
							Log.e("exception", "ChatActivity.sendPhotoMsg"
									+ e.toString());
							sent = false;
						}
					}
				}
				// Runs after every recipient has been tried. A failed send keeps the screen open.
				if (!sent) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pro.setVisibility(View.GONE);
							uploading.setVisibility(View.GONE);
							succ.setClickable(true);
							mList.setClickable(true);
							Toast.makeText(getApplicationContext(), "发送失败，请重试~_~",
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				// Reached only when every attempted send succeeded.
				new GetMessageTask(AttentionListActivity.this
						.getApplicationContext()).execute();
				AttentionListActivity.this.finish();
			}
		}).start();
	}
}
