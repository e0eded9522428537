/*
 * Shows the signed-in user's friends in a sorted list, with a side index bar that jumps to a
 * letter and item taps that open a chat. initData first shows the friend list already held by
 * UserBean. It then refreshes that list from the server on a background task and swaps in the new
 * list only if its contents changed. A long-press delete sends its request on a plain thread and
 * then posts to the handler, which reruns initData on the main thread.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.FriendListAdapter;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendListActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private ListView listView;
	private List<FriendBean> list;
	private UserBean ub = null;
	private SideBar sideBar;
	
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there.
	 * The delete thread uses it to get back to the main thread before initData touches the list
	 * view, and the message content is ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			initData();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		
		ub = UserBean.getUser(getApplicationContext());
		initView();
		initData();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(0xff131313);
			}
		} catch (Exception e) {
			Log.e("exception", "FriendListActivity.onCreate" + e.toString());
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		sideBar = (SideBar) findViewById(R.id.side_bar);
		sideBar.setOnStrSelectCallBack(new SideBar.ISideBarSelectCallBack() {
			
			@Override
			public void onSelectStr(int index, String selectStr) {
				// Scans the current list in order and scrolls to the first entry whose first
				// letter equals the selected string, ignoring case; a letter with no match leaves
				// the list where it is.
				for (int i = 0; i < list.size(); i++) {
					if (selectStr.equalsIgnoreCase(list.get(i).getFirstLetter())) {
						listView.setSelection(i); // 选择到首字母出现的位置
						return;
					}
				}
			}
		});
	}

	private void initData() {
		/**
		 * 如果与上次请求的列表不同，则更新，否则不更新
		 */
		list = ub.getFriendList();
		// Sorting happens in place, using FriendBean's own ordering, before the adapter is built,
		// so positions in list match the rows shown and click handlers can index into it directly.
		Collections.sort(list);
		final FriendListAdapter adapter = new FriendListAdapter(this, list);
		listView.setAdapter(adapter);
		// 异步更新
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// 旧表
				List<FriendBean> list_old = new ArrayList<>();
				// Copies the entries one by one before the refresh, so the comparison still sees
				// the old contents even if the refresh rewrites the same list object.
				for (FriendBean ele : ub.getFriendList()) {
					list_old.add(ele);
				}
				ub.initFriendList(ub.getUserCode(), ub.getPassword());
				List<FriendBean> list_new = ub.getFriendList();
				// Returns true only when the sizes match and every old entry is contained in the
				// new list, by equals. For example, old {A,B} and new {A,C} give false and trigger
				// the adapter update.
				if (list_old.size() != list_new.size()) {
					return false;
				} else {
					for (FriendBean ele : list_old) {
						if (!list_new.contains(ele)) {
							return false;
						}
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result == false) {
					list = ub.getFriendList();
					Collections.sort(list); // 升序排列
					adapter.update(list);
					LogUtils.show("update");
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final FriendBean friend = list.get(position);
		if (friend.getAccount().equals(ub.getUserCode())) {
			return;
		}
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("friend", friend);
		intent.putExtras(mBundle);
		
		startActivity(intent);
	}

	public void back(View v) {
		this.finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final FriendBean friend = list.get(position);
		// Returning true consumes the long press, so the user's own entry gets no delete dialog.
		if (friend.getAccount().equals(ub.getUserCode())) {
			return true;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("删除好友" + friend.getName());
		alert.setNegativeButton("取消", null);
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String url = IServerAddress.ON_LINE_USER
								+ "?method=deleteFriend&usercode=" + ub.getUserCode()
								+ "&friendcode=" + friend.getAccount();
						// The server response is not read, and the handler message is sent either
						// way, so the reload and its server comparison decide what the list then
						// shows.
						HttpConnectHelper.postQuest(url, null);
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
		alert.show();
		return true;
	}
}
