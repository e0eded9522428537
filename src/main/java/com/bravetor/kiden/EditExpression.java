/*
 * Lets the user name a sticker pack, pick images and upload them. The send button starts a worker
 * thread that asks the server whether the name is taken. A free name (reply "0") gets an FTP
 * folder under /KD/Expression/, then message 100 on mHandle uploads the images there through
 * HttpUploadPic. Message 501 posts the pack name, user code and image count, and a reply of "1"
 * ends the screen. mImagePathList is shared with the grid adapter and refilled from picker and
 * preview results.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.CustomProgressDialog;
import com.bravetor.kiden.dynamic.HttpUploadPic;
import com.bravetor.kiden.dynamic.WBPictureAdapter;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.photopicker.PhotoPickerActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.message.BasicNameValuePair;

import ty.utils.Constants;

public class EditExpression extends Activity implements OnClickListener{
	/**
	 * 摄像头CODE
	 */
	private static final int REQUEST_CAMERA_CODE = 11;
	/**
	 * 预览页返回CODE
	 */
	public static final int REQUEST_PREVIEW_CODE = 12;
	/**
	 * 图片适配器
	 */
	private WBPictureAdapter mAdapter;
	/**
	 * 图片List
	 */
	private ArrayList<String> mImagePathList;
	/**
	 * 已选择图片
	 */
	private GridView mSelectedGridView;
	private TextView sendBtn;
	/**
	 * Null whenever no progress dialog is showing; StopProgressDialog resets it.
	 */
	private CustomProgressDialog progressDialog = null;
	private EditText edit;
	/**
	 * Message 101 reports a taken name. 100 uploads the chosen images after the remote folder
	 * exists. 501 registers the pack with the server when pictures were uploaded. This handler is passed to HttpUploadPic in
	 * case 100.
	 */
	public Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 501:
				// No picture uploaded (an empty reply): the pack is not registered.
				if (msg.obj.toString().length() == 0) {
					StopProgressDialog();
					Toast.makeText(getApplicationContext(), "表情包上传失败，请重试！！", Toast.LENGTH_SHORT).show();
					break;
				}
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("method", "addExpressions"));
						params.add(new BasicNameValuePair(
								"stickerName", edit
								.getText().toString().trim()));
						params.add(new BasicNameValuePair("usercode", UserBean
								.getUser(getApplicationContext()).getUserCode()));
						// The count is the number of selected paths, so three picked images send
						// "3".
						params.add(new BasicNameValuePair("stickerSum", mImagePathList.size()+""));
						String post = HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, params);
						// The toast and the dialog belong to the main thread, so the reply is
						// shown there and this worker thread ends.
						if("1".equals(post)){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finishView();
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									StopProgressDialog();
									Toast.makeText(getApplicationContext(), "表情包上传失败，请重试！！", Toast.LENGTH_SHORT).show();
								}
							});
						}
						
					}
				}).start();
				
				break;
			case 100:		
				StartProgressDialog("");
				String path = "";
				// Joins the paths with a trailing separator, so ["a.jpg","b.jpg"] gives
				// "a.jpg;b.jpg;".
				for(int i=0;i<mImagePathList.size();i++){
					path += mImagePathList.get(i) + ";";
				}
				if(path.length() > 0){
					path.substring(0, path.length()-1);
				}
				// The remote folder matches the one mkDir created under /KD/Expression/ for the
				// same trimmed name.
				new HttpUploadPic(getApplicationContext(), mHandle, path, "/KD/Expression/" + edit.getText().toString().trim()+"/", "jpg").execute();				
				break;
			case 101:
				Toast.makeText(EditExpression.this.getApplicationContext(), "表情包名称相同，请修改！！", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	/**
	 * Runs on the worker thread, because FTP calls block. It returns true only if the name passes
	 * isSingleDirName, the base folder /KD/Expression/ can be entered, and makeDirectory succeeds.
	 * An IOException leaves the result false. The finally block logs out and disconnects even on
	 * the early return.
	 */
	private boolean mkDir(String dir){
		boolean isSucces = false;
		// Keeps the new folder a direct child of /KD/Expression/, so a name such as "../x" or
		// "a/b" is refused before connecting.
		if (!isSingleDirName(dir)) {
			return false;
		}
		FTPClient mFTPClient = null;
		String ip = IServerAddress.SOCKET_IP;
		try {
			mFTPClient = new FTPClient();
			mFTPClient.connect(InetAddress.getByName(ip));
			mFTPClient.login(Constants.FTP_user, Constants.FTP_pwd);
			mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			mFTPClient.setBufferSize(1024 * 1024);
			// 被动模式
			mFTPClient.enterLocalPassiveMode();
			mFTPClient.setControlEncoding("UTF-8");
			if (!mFTPClient.changeWorkingDirectory("/KD/Expression/")) {
				return false;
			}
			// The name's bytes in the default charset are read back as ISO-8859-1, which gives one
			// char per byte.
			isSucces = mFTPClient.makeDirectory(new String(dir.getBytes(), "ISO-8859-1"));
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			try {
				mFTPClient.logout();
				mFTPClient.disconnect();
			} catch (IOException e) {
				Log.e("exception", "UploaderTask.uploadfile" + e.toString());
			}
		}

		return isSucces;
	}

	/**
	 * True only for a non-null, non-empty name other than "." or ".." with no '/' or '\\'. "cats"
	 * passes; "cats/dogs" does not.
	 */
	private static boolean isSingleDirName(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_editexpress_view);
		mImagePathList = new ArrayList<String>();
		mAdapter = new WBPictureAdapter(this, mImagePathList, null,
				"EditExpression");
		mSelectedGridView =(GridView) findViewById(R.id.select_image);
		mSelectedGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mSelectedGridView.setAdapter(mAdapter);
		sendBtn = (TextView) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(this);
		edit = (EditText) findViewById(R.id.dynamic_title);
	}
	/**
	 * Reached on the main thread through runOnUiThread. It shows the toast, pauses 500 ms, then
	 * closes the dialog and the activity.
	 */
	public void finishView(){
		Toast.makeText(getApplicationContext(), "表情包上传成功，请等待管理员审核！！", Toast.LENGTH_SHORT).show();
		try {
			Thread.sleep(500);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		StopProgressDialog();
		finish();
	}
	/**
	 * The dialog is built once and reused until StopProgressDialog clears it. The message is set
	 * only when the dialog is built.
	 */
	private void StartProgressDialog(String mess) {
		if (progressDialog == null) {

			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(mess);
		}
		progressDialog.show();
	}

	public void StopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data is ignored, so the current selection stays.
		if (data == null) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CAMERA_CODE:
			// The picker's full selection replaces the list.
			ArrayList<String> list = data.getStringArrayListExtra("select_result");
			showSelectedImage(list);
			break;
		case REQUEST_PREVIEW_CODE:
			// The preview page returns the selection that remains after editing.
			ArrayList<String> ListExtra = data.getStringArrayListExtra("selectPathList");
			updateSelectedImage(ListExtra);
			break;			
		}
	}
	/**
	 * 摄像头
	 * 
	 * @param list
	 */
	private void showSelectedImage(ArrayList<String> list) {
		// A new list replaces the old one, so the adapter sees it only after setData, which it
		// gets also when empty: the grid shows what will be uploaded.
		mImagePathList = new ArrayList<String>();
		try {
			mImagePathList.addAll(list);
			if(mImagePathList.size() > 0){
				mSelectedGridView.setVisibility(View.VISIBLE);
			}	
		} catch (Exception e) {
			Log.e("exception",
					"CommentDetailActivity.showSelectedImage" + e.toString());
			mImagePathList.clear();
		}
		mAdapter.setData(mImagePathList);
		
	}

	/**
	 * 预览页面返回数据
	 * 
	 * @param imageList
	 */
	private void updateSelectedImage(ArrayList<String> imageList) {
		mImagePathList.clear();
		mImagePathList.addAll(imageList);
		if(mImagePathList.size() > 0){		
		if("".equals(mImagePathList.get(0))){
			mImagePathList.clear();
		}
		PhotoPickerActivity.resultList.clear();
		PhotoPickerActivity.resultList.addAll(mImagePathList);
		mAdapter.setData(mImagePathList);
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.send_btn){
			// An empty or blank name stops here with a toast, so no request is sent.
			if(edit.getText().toString().trim().length() > 0){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("method", "checkRepeatExpressions"));
						params.add(new BasicNameValuePair(
								"stickerName", edit
								.getText().toString().trim()));
						String isRepeat = HttpConnectHelper.postQuest(IServerAddress.DONGTAI_PATH, params);
						// Any reply other than "0" counts as a taken name. If mkDir fails, no
						// message is sent and nothing further happens.
						if(isRepeat.equals("0")){
							if(mkDir(edit.getText().toString().trim())){
								Message msg = new Message();
								msg.what = 100;
								mHandle.sendMessage(msg);
							}
						}else{
							
							Message msg = new Message();
							msg.what = 101;
							mHandle.sendMessage(msg);
						}
						
					}
				}).start();				
			}else{
				Toast.makeText(getApplicationContext(), "请输入表情包名称！！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
