/*
 * Shows the user's comment and reply notices as a list read from the local gx_comment_reply table.
 * onCreate fills the list from the database at once, then starts a CommentTask that is handed
 * _handler. When the handler receives its matching message, it reads the table again and installs
 * a fresh adapter. Each table row is kept in mapData as a JSON string, and CommentAdapter parses
 * that string again for every row it draws, rendering emoticon HTML, the avatar and media
 * thumbnails. Taps on a row open the reply screen, a web detail page for the post or comment, or
 * the commenter's profile page in WebViewActivity.
 */
package com.bravetor.kiden.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.R;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.dynamic.CommentDetailActivity;
import com.bravetor.kiden.utils.CommentTask;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.SqliteOpen;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论消息页面
 */
public class CommentActivity extends Activity {
	private ListView mListView;
	/**
	 * Holds one JSON string per table row. SelectComment replaces this with a new list on every
	 * call instead of clearing it, and the adapter built right after keeps its own reference to
	 * that list.
	 */
	private ArrayList<String> mapData;
	private CommentAdapter mAdapter;
	//获取评论列表数据的Handler
	Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Only this what code triggers a reload; any other message reaches default and is
				// ignored.
				case 6969:
					// 读取本地数据库数据
					SelectComment();
					break;
				default:
					break;

			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_comment_list);
		mListView = (ListView)this.findViewById(R.id.id_list_comment);
		// 读取本地数据库评论数据方法
		SelectComment();

		// Runs after the first local read, so stored rows are on screen at once; a reload happens
		// only if a message with the matching code later reaches _handler.
		new CommentTask(getApplicationContext(),_handler,"0").execute();
		//返回动态主界面
		findViewById(R.id.back_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 读取本地评论数据库中评论数据的方法
	 */
	private void SelectComment(){


		SqliteOpen mHelper = new SqliteOpen();
		SQLiteDatabase db = mHelper.openDatabase(getApplicationContext());
		// The query has no WHERE or ORDER BY, so every row is read in the table's own order.
		try {
			String sql = "select * from gx_comment_reply";
			Cursor c = db.rawQuery(sql, null);
			mapData = new ArrayList<String>();
			while (c.moveToNext()){
				JSONObject noticeObj = new JSONObject();
				// org.json's put removes the key when the value is null, so a NULL column leaves
				// that key out of the stored string, and getView's getString then throws for that
				// row.
				noticeObj.put("bycmComment", c.getString(c.getColumnIndex("bycmComment")));
				noticeObj.put("ifmycm", c.getString(c.getColumnIndex("ifmycm")));
				noticeObj.put("CommentType", c.getString(c.getColumnIndex("CommentType")));
				noticeObj.put("MotoMsgPicturePath", c.getString(c.getColumnIndex("MotoMsgPicturePath")));
				noticeObj.put("MotoMsgVideoPath", c.getString(c.getColumnIndex("MotoMsgVideoPath")));
				noticeObj.put("cmcmuserphoto", c.getString(c.getColumnIndex("cmcmuserphoto")));
				noticeObj.put("cmcmUserName", c.getString(c.getColumnIndex("cmcmUserName")));
				noticeObj.put("sendTime", c.getString(c.getColumnIndex("sendTime")));
				noticeObj.put("Comment", c.getString(c.getColumnIndex("Comment")));
				noticeObj.put("MotoMsgNickname", c.getString(c.getColumnIndex("MotoMsgNickname")));
				noticeObj.put("MotoMsgvcTile", c.getString(c.getColumnIndex("MotoMsgvcTile")));
				noticeObj.put("MotoMsgiContent", c.getString(c.getColumnIndex("MotoMsgiContent")));
				noticeObj.put("cmcmUserCode", c.getString(c.getColumnIndex("cmcmUserCode")));
				noticeObj.put("MotoMsgID", c.getString(c.getColumnIndex("MotoMsgID")));
				noticeObj.put("id", c.getString(c.getColumnIndex("id")));
				noticeObj.put("MotoMsgmType", c.getString(c.getColumnIndex("MotoMsgmType")));
				noticeObj.put("bycmCommentID", c.getString(c.getColumnIndex("bycmCommentID")));
				// Stored as text rather than as the object, so each row is parsed again whenever
				// getView draws it.
				mapData.add(noticeObj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new adapter is created on each call, so a reload swaps the whole data set at once.
		mAdapter = new CommentAdapter(getApplicationContext(),mapData);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Groups the views found in one row. A new instance is made on every getView call and is never
	 * stored as a view tag, so it only bundles locals.
	 */
	public class ViewHold {
		/**
		 * 头像
		 */
		ImageView head;
		/**
		 * 评论人名称
		 */
		TextView replyName;
		/**
		 * 评论时间
		 */
		TextView sendTime;
		/**
		 * 评论内容
		 */
		TextView replyContent;
		/**
		 * 论坛评论的二级评论内容
		 */
		TextView tv;
		/**
		 * 图片或者视频缩略图,视频播放标识
		 */
		ImageView image;
		/**
		 * 图层，跳到动态详情页的标识
		 */
		View view2,view3;
	}

	/**
	 * Adapts the list of JSON strings to rows inflated from frm_comment_detail.
	 */
	class CommentAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<String> mapData;
		public CommentAdapter(Context context, ArrayList<String> mapData) {
			mContext = context;
			this.mapData = mapData;
		}
		@Override
		public int getCount() {
			return mapData.size();
		}

		@Override
		public Object getItem(int position) {
			return mapData.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}
		/**
		 * Looks up a drawable by field name in R.drawable through reflection; a name with no such
		 * field, or any other failure, is logged and gives 0.
		 */
		protected int getResourceId(String pVariableName) {
			try {
				return Integer.parseInt(R.drawable.class.getField(pVariableName).get(null).toString());
			} catch (Exception e) {
				Log.e("exception", "MyChatListAdapter.getResourceId" + e.toString());
				return 0;
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHold viewHold = new ViewHold();
			// convertView is not used, so every call inflates a fresh row and sets all listeners
			// below again for that position.
			View view = LayoutInflater.from(mContext).inflate(R.layout.frm_comment_detail, null);
			try {
				// If a required key is missing, getString throws and the catch below logs it. The
				// row is then returned with only the steps done before the failure.
				JSONObject obj = new JSONObject(mapData.get(position));
				final	String CommentType = obj.getString("CommentType");//CommentType评论类型（1、论坛评论，2、评论回复）
				final   String MotoMsgPicturePath = obj.getString("MotoMsgPicturePath");//动态评论图片
				final   String MotoMsgVideoPath = obj.getString("MotoMsgVideoPath");//动态评论视频
				final   String cmcmuserphoto = obj.getString("cmcmuserphoto");//头像路径
				String cmcmUserName = obj.getString("cmcmUserName");//提交评论人
				String sendTime = obj.getString("sendTime");//评论时间
				String Comment = obj.getString("Comment");//评论内容
				String MotoMsgNickname = obj.getString("MotoMsgNickname");//被评论人的昵称
				final   String MotoMsgvcTile = obj.getString("MotoMsgvcTile");//论坛标题
				String MotoMsgiContent = obj.getString("MotoMsgiContent");//动态评论内容




				viewHold.head = (ImageView) view.findViewById(R.id.the_headpic_of_yourself);
				viewHold.replyName = (TextView) view.findViewById(R.id.the_name_of_yourself);
				viewHold.replyName.setText(cmcmUserName);
				viewHold.sendTime = (TextView) view.findViewById(R.id.the_time_of_reply);
				viewHold.sendTime.setText(sendTime);
				viewHold.replyContent = (TextView) view.findViewById(R.id.the_reply_content);
				// Rewrites emoticon image tags so that src becomes a bare drawable name. For
				// example, src=../images/drawable-mdpi/e1.png turns into src='e1', and the image
				// getter then receives e1.
				String commentHtml = Comment.replace("class=emoticon","").replace(".png","'").replace("../images/drawable-mdpi/","'");
				Spanned spanned = Html.fromHtml(commentHtml, new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						LogUtils.show("source:"+source);
						Drawable drawable = null;
						try {
							// getResourceId gives 0 for an unknown name; loading resource 0
							// throws, which is caught here and leaves drawable null. A found
							// emoticon is bounded to a 65 by 65 pixel square.
							drawable = getApplicationContext().getResources().getDrawable(getResourceId(source));
						} catch (Exception e) {
							Log.e("exception", "getDrawable: ");
						}
						//内容不为空
						if (drawable != null) {
							//设置图片大小
							drawable.setBounds(0, 0, 65 , 65 );
						}
						return drawable;
					}
				}, null);
				viewHold.replyContent.setText(spanned);

				// The avatar is loaded as a bitmap and the source image is cached on disk; a
				// failed load shows the motor drawable.
				Glide.with(getApplicationContext())
						.load(cmcmuserphoto)
						.asBitmap()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.error(R.drawable.motor)
						.into(viewHold.head);
				// 判断是评论论坛还是对评论的回复
				if ("1".equals(CommentType)){//1、论坛评论
					// Forum comments fill the_forum_content, and the title is shown instead of the
					// post text whenever it is non-empty.
					viewHold.tv = (TextView) view.findViewById(R.id.the_forum_content);
					if (!"".equals(MotoMsgvcTile)){// 如果要评论的论坛标题不为空显示
						viewHold.tv.setText("@" + MotoMsgNickname + "\n" + MotoMsgvcTile);
					}else{
						viewHold.tv.setText("@" + MotoMsgNickname + "\n" + MotoMsgiContent);
					}

					viewHold.image = (ImageView) view.findViewById(R.id.the_pic_forum);

					// A video path takes precedence over a picture path; if both are empty, the
					// image view keeps whatever visibility the layout gives it.
					if (!"".equals(MotoMsgVideoPath)){//视频
						viewHold.image.setVisibility(View.VISIBLE);
						// Only the part before the first ';' is loaded; a single name is loaded
						// whole, as a picture path below.
						String s = MotoMsgVideoPath;
						if(MotoMsgVideoPath.contains(";")){
							s = MotoMsgVideoPath.substring(0, MotoMsgVideoPath.indexOf(";"));
						}
						Glide.with(getApplicationContext())
								.load(IServerAddress.IMAGEPATH + "/KD/Friend/"+s)
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.error(R.drawable.motor)
								.into(viewHold.image);
					}else if (!"".equals(MotoMsgPicturePath)){//图片
						// As with video, only the first name of a ';'-separated list is used:
						// a.jpg;b.jpg loads a.jpg from the server image folder.
						String s =MotoMsgPicturePath;
						if(MotoMsgPicturePath.contains(";")){
							s = MotoMsgPicturePath.substring(0, MotoMsgPicturePath.indexOf(";"));
						}
						viewHold.image.setVisibility(View.VISIBLE);

						Glide.with(getApplicationContext())
								.load(IServerAddress.IMAGEPATH + "/KD/Friend/"+s)
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.error(R.drawable.motor)
								.into(viewHold.image);
					}
				}else if ("2".equals(CommentType)){//2、评论回复
					// Replies show the replied-to text as ifmycm, a colon, then bycmComment,
					// rendered with the same emoticon rewrite as the main comment.
					viewHold.tv = (TextView) view.findViewById(R.id.about_the_comment_reply);

					String content = obj.getString("ifmycm")+":"+obj.getString("bycmComment");

					content = content.replace("class=emoticon","").replace(".png","'").replace("../images/drawable-mdpi/","'");
					Spanned spanned1;
					spanned1 = Html.fromHtml(content, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							LogUtils.show("source:"+source);
							Drawable drawable = null;
							try {
								drawable = getApplicationContext().getResources().getDrawable(getResourceId(source));
							} catch (Exception e) {
								Log.e("exception", "getDrawable: ");
							}
							//内容不为空
							if (drawable != null) {
								//设置图片大小
								drawable.setBounds(0, 0, 65 , 65 );
							}
							return drawable;
						}
					}, null);
					viewHold.tv.setText(spanned1);
				}
				viewHold.tv.setVisibility(View.VISIBLE);


				// These keys are read after the text is set, so a missing key here leaves the row
				// drawn but without any of the click handlers below.
				final String cmcmUserCode = obj.getString("cmcmUserCode");//评论人usercode
				final String MotoMsgID = obj.getString("MotoMsgID");//动态评论的动态ID
				final String id = obj.getString("id");//动态的id
				//回复评论
				view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reply context travels in static fields of WebViewActivity, set just
						// before the start; the intent itself carries only the picture extra.
						WebViewActivity.byUsercode = cmcmUserCode;
						WebViewActivity.Uid = MotoMsgID;
						WebViewActivity.cmid = id;//cmid,动态id
						WebViewActivity.method = "cmcomment";
						Intent i = new Intent();
						i.setClass(CommentActivity.this, CommentDetailActivity.class);
						i.putExtra("picture", "评论回复");
						CommentActivity.this.startActivity(i);
					}
				});


				final String MotoMsgmType = obj.getString("MotoMsgmType");//动态的类型
				final String bycmCommentID = obj.getString("bycmCommentID");//被评论的评论id

				//跳转到动态详情页或者评论详情页
				view.findViewById(R.id.view2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Forum comments point at the post, with this row's id as location.
						// Replies also pass bycmCommentID as cid. Type 6 posts use the video page
						// in both cases.
						String path = "";
						if ("1".equals(CommentType)){//1、论坛评论
							if ("6".equals(MotoMsgmType)) {//视频
								path = "https://msm.moto-club.example/Friends/dynamicShow2.html?id=" + MotoMsgID+"&location="+id+"&type=1";
							}else {
								path = "https://msm.moto-club.example/Friends/dongtaidetail.html?id="+MotoMsgID+"&location="+id+"&type=1";
							}
						}else{//2、评论回复
							if ("6".equals(MotoMsgmType)) {//视频
								path = "https://msm.moto-club.example/Friends/dynamicShow2.html?id="+MotoMsgID+"&cid="+bycmCommentID+"&location="+id+"&type=1";
							}else {
								path = "https://msm.moto-club.example/Friends/dongtaicmdetail.html?id="+ MotoMsgID+"&cid="+bycmCommentID+"&location="+id+"&type=1";
							}
						}
						Intent intent3 = new Intent(CommentActivity.this, WebViewActivity.class);
						intent3.putExtra("url", path);
						CommentActivity.this.startActivity(intent3);
					}
				});

				//跳转到动态详情页或者评论详情页
				view.findViewById(R.id.view3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the same address rules as the view2 handler, so a tap on either
						// layer opens the same page; this one also logs the address.
						String path = "";
						if ("1".equals(CommentType)){//1、论坛评论
							if ("6".equals(MotoMsgmType)) {//视频
								path = "https://msm.moto-club.example/Friends/dynamicShow2.html?id="+MotoMsgID+"&location="+id+"&type=1";
							}else {
								path = "https://msm.moto-club.example/Friends/dongtaidetail.html?id="+MotoMsgID+"&location="+id+"&type=1";
							}
						}else{//2、评论回复
							if ("6".equals(MotoMsgmType)) {//视频
								path = "https://msm.moto-club.example/Friends/dynamicShow2.html?id="+MotoMsgID+"&cid="+bycmCommentID+"&location="+id+"&type=1";
							}else {
								path = "https://msm.moto-club.example/Friends/dongtaicmdetail.html?id="+MotoMsgID+"&cid="+bycmCommentID+"&location="+id+"&type=1";
							}
						}
						Log.e("onClick", "onClick: "+path );
						Intent intent3 = new Intent(CommentActivity.this, WebViewActivity.class);
						intent3.putExtra("url", path);
						CommentActivity.this.startActivity(intent3);
					}
				});

				//跳转到评论人主页
				view.findViewById(R.id.the_headpic_of_yourself).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = "";
						// The profile page is keyed only by the commenter's cmcmUserCode.
						path = "https://msm.moto-club.example/Friends/userinfo.html?usercode="+ cmcmUserCode;
						Intent intent3 = new Intent(CommentActivity.this, WebViewActivity.class);
						intent3.putExtra("url", path);
						CommentActivity.this.startActivity(intent3);
					}
				});

			}catch (JSONException e){
				e.printStackTrace();
			}

			// Returned even after a parse error, so a bad row still takes a slot in the list,
			// possibly blank.
			return view;
		}
	}
}
