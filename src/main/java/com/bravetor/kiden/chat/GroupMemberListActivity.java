/*
 * Shows the members of one group, whose code arrives as the "groupNum" intent extra, and lets the
 * user open a private chat with any member other than themselves. onCreate starts a worker thread
 * that makes two requests in order: first the member list, whose JSON entries feed
 * GroupMemberAdapter, then an admin check for the current user. The worker never touches views.
 * Instead it posts message 101 or 102 to mHandler, which attaches the adapter or reveals the
 * add-member button on the main thread. That button opens AttentionListActivity in group mode with
 * the same group code.
 */
package com.bravetor.kiden.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberListActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Built on the worker thread and attached to the list only when message 101 arrives, so the
	 * adapter is complete before the ListView reads it.
	 */
	private GroupMemberAdapter mAdapter;
	/**
	 * Each entry is one member as a raw JSON object string, which the adapter parses again on
	 * every getView call.
	 */
	private ArrayList<String> mData;
	private String groupNum;
	private ListView groupMemberList;

	/**
	 * Created during activity construction with the no-argument constructor, so it is bound to the
	 * main thread's looper and may change views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent only after mData and mAdapter are assigned, so the adapter set here is not
			// null.
			case 101:
				groupMemberList.setAdapter(mAdapter);
				break;
			//只有管理员可以对群成员进行操作
			case 102:
				findViewById(R.id.add_group_member).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_list);
		groupNum = getIntent().getStringExtra("groupNum");
		groupMemberList = (ListView) findViewById(R.id.group_member_list);
		findViewById(R.id.add_group_member).setOnClickListener(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				//获取群成员列表
				ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("method", "GroupMember"));
				list.add(new BasicNameValuePair("groupcode", groupNum));
				// The reply is expected to be a JSON array. Anything else raises JSONException,
				// which is logged and skips message 101, leaving the list empty, but the admin
				// check below still runs.
				String jsonString = HttpConnectHelper
						.postQuest(
								IServerAddress.GROUP_MEMBER, list);
				try {
					JSONArray jsonArray = new JSONArray(
							jsonString);
					mData = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						mData.add(jsonArray
								.getString(i));
					}
					mAdapter = new GroupMemberAdapter(
							getApplicationContext(), mData);
					//handler发送成功标识
					if (mData.toString() != "" && mData.size() > 0
							&& mData != null) {
						Message message = new Message();
						message.what = 101;
						mHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//查询个人是否是群管理员
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("method",
						"isGroupAdmin"));
				nameValuePairs.add(new BasicNameValuePair("usercode",
						UserBean.getUser(
								getApplicationContext()).getUserCode()));
				nameValuePairs.add(new BasicNameValuePair("groupcode", groupNum));
				String result = HttpConnectHelper.postQuest(
						IServerAddress.CHAT_SERVER,
						nameValuePairs);
				// A reply containing "true" reveals the add button. The text between the first
				// comma and the last character must parse as an integer, or NumberFormatException
				// ends the thread before message 102 is sent. For example, "[true,7]" yields the
				// substring "7".
				if (result.contains("true")) {
					Integer
							.parseInt(result
									.substring(
											result.indexOf(",") + 1,
											result.length() - 1));
					Message message = new Message();
					message.what = 102;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Turns the member JSON strings into rows. It keeps the list reference it is given rather than
	 * a copy.
	 */
	public class GroupMemberAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> mData;

		public GroupMemberAdapter(Context context, ArrayList<String> data) {
			mContext = context;
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and recycled through convertView, with their child views
			// cached in a ViewHolder stored as the row's tag.
			final String item = getItem(position).toString();
			View view = null;
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.group_member_detail, null);
				viewHolder.head = (ImageView) view
						.findViewById(R.id.group_member_img);
				viewHolder.name = (TextView) view
						.findViewById(R.id.group_member_text);
				viewHolder.linear = (LinearLayout) view
						.findViewById(R.id.linear_to_chat);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			try {
				// Each item must hold AvatarPath, Nickname and UserCode. A missing key throws
				// JSONException, which is logged and can leave a recycled row showing the previous
				// member's data.
				final JSONObject jo = new JSONObject(item);
				if (mContext != null) {
					// The avatar path is appended to a fixed image base. Glide caches the source
					// image on disk and shows R.drawable.motor if loading fails.
					Glide.with(mContext).load("https://images.example/feed/" + jo.getString("AvatarPath"))
							.diskCacheStrategy(DiskCacheStrategy.SOURCE)// 图片缓存
							.error(R.drawable.motor).into(viewHolder.head);
				}

				viewHolder.name.setText(jo.getString("Nickname"));
				// Compares the row against the logged-in user's code, so a member cannot open a
				// chat with themselves.
				if (!jo.getString("UserCode").equals(UserBean.getUser(getApplicationContext()).getUserCode())) {
					viewHolder.linear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The third argument is left empty, and the whole bean travels to
								// ChatActivity as the serializable "friend" extra.
								FriendBean friendBean = new FriendBean(getApplicationContext(),
										jo.getString("UserCode"),
										jo.getString("Nickname"),
										"",
										"https://images.example/feed/"+
										jo.getString("AvatarPath"));
								
								Intent intent = new Intent(GroupMemberListActivity.this,ChatActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("friend",
										friendBean);
								intent.putExtras(bundle);
								GroupMemberListActivity.this
										.startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// 复用的条目可能还带着其他成员的点击事件
					viewHolder.linear.setOnClickListener(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Holds the three child views that are looked up once per inflated row.
	 */
	final class ViewHolder {
		ImageView head;
		TextView name;
		LinearLayout linear;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// This button is the one that message 102 makes visible, and the opened screen receives
		// this group's code.
		case R.id.add_group_member:
			Intent intent = new Intent();
			intent.setClass(GroupMemberListActivity.this,
					AttentionListActivity.class);
			intent.putExtra("type", "group");
			intent.putExtra("groupNum", groupNum);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
}
