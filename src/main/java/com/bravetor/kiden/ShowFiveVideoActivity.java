/*
 * Collects up to five videos, recorded through VideoActivity or chosen with a document picker,
 * shows a watermarked frame thumbnail for each in a grid, and uploads them together.
 * onActivityResult turns each choice into a file path, adds it to mVideoPathList and calls
 * saveThumb. saveThumb grabs a frame and hands it to savePic, which stamps a centered play icon
 * and appends the image to tempPiclist, the list the adapter shows. The send button joins the
 * paths with ';' and starts HttpUploadPic with the handler. The handler's 501 case broadcasts the
 * returned text locally, deletes the named files and the thumbnails, and closes the screen.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravetor.kiden.dynamic.HttpUploadPic;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.ShowFiveVideoAdapter;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.utils.WaterMarkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Function:实现动态五个视频的上传
 */
public class ShowFiveVideoActivity extends Activity implements OnClickListener
{
	private GridView showVideoGrid;

	private ImageView videotape;
	private ImageView addVideo;
	private ShowFiveVideoAdapter mAdapter;
	/**
	 * Screen height divided by width, e.g. 1920 / 1080 ≈ 1.78. It is public and static, so it can
	 * be read without an instance, and it is overwritten each time initView runs.
	 */
	public static float rate;

	private ImageButton back;
	/**
	 * Grows by one file name plus ';' for every listed video on each send tap, and is never reset.
	 */
	private String broadcast = "";
	private LocalBroadcastManager broadcastManager;
	private ProgressBar mprogress;
	
	/**
	 * Filled only from recorder results in onActivityResult.
	 */
	private ArrayList<String> tempVideolist;
	/**
	 * Absolute paths of the watermarked thumbnails. The adapter holds this same list, so adding to
	 * it and then calling notifyDataSetChanged refreshes the grid. Its size is what the five-video
	 * limit counts.
	 */
	private ArrayList<String> tempPiclist;
	/**
	 * Local paths to upload, in the order they were added. The adapter receives this same
	 * instance.
	 */
	private ArrayList<String> mVideoPathList;
	/**
	 * Name of the current thumbnail: its last path segment with the leading '/' and without the
	 * last four characters. saveThumb writes it and savePic reads it, so the two must run in that
	 * order.
	 */
	private String ThumbName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_video_five);
		initView();
	}

	private void initView()
	{
		broadcastManager=LocalBroadcastManager.getInstance(this);
		videotape = (ImageView) findViewById(R.id.videotape);
		addVideo = (ImageView) findViewById(R.id.add_video);
		showVideoGrid = (GridView) findViewById(R.id.show_video);

		mVideoPathList = new ArrayList<String>();
		tempVideolist = new ArrayList<String>();
		tempPiclist = new ArrayList<String>();
		
		mAdapter = new ShowFiveVideoAdapter(getApplicationContext(), tempPiclist, handler,mVideoPathList);
		showVideoGrid.setAdapter(mAdapter);

		videotape.setOnClickListener(this);
		addVideo.setOnClickListener(this);
		back=(ImageButton) findViewById(R.id.btn_return);
		back.setOnClickListener(this);
		mprogress=(ProgressBar) findViewById(R.id.progress_abo);
		
		TextView title=(TextView) findViewById(R.id.title_tvw);
		title.setText("上传视频");
		TextView send=(TextView) findViewById(R.id.send_btn);
		send.setText("上传");
		send.setOnClickListener(this);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels; 
		int screenHeight = dm.heightPixels;
		 rate=(float)screenHeight/screenWidth;
		 Log.e("tared", rate+"$$"+screenWidth+"###"+screenHeight);
	}
Handler handler=new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// obj holds a video path, which is opened in PlayFiveVideoActivity.
			case 777:
				Intent intent=new Intent(ShowFiveVideoActivity.this,PlayFiveVideoActivity.class);
				intent.putExtra("recordtype","RecorderPlay");
				intent.putExtra("videopath",msg.obj.toString());
				startActivity(intent);
				break;
			case 666:
				
				break;
			// obj is read as a ';'-separated list of names. The broadcast gets it minus its last
			// character, e.g. "a.mp4;b.mp4;" becomes "a.mp4;b.mp4". deleteVideoFile then resolves
			// each name under Utils.AUDIOPATH.
			case 501:
				Intent itn=new Intent();
				itn.setAction("thisbackvideopath");
				itn.putExtra("data", msg.obj.toString().substring(0, msg.obj.toString().length()-1));
				broadcastManager.sendBroadcast(itn);
				deleteVideoFile(msg.obj.toString());
				deletePicFile(tempPiclist);
				mprogress.setVisibility(View.GONE);
				finish();
				break;
			}
		};
	};
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_return:
			finish();
			break;
		case R.id.videotape:
			// The limit counts thumbnails, not paths. A video whose frame could not be read adds
			// no thumbnail, so it does not count toward the five.
			if(tempPiclist.size()<5){
				Intent intent = new Intent(this, VideoActivity.class);
				intent.putExtra("activity", "ShowFiveVideoActivity");
				startActivityForResult(intent,5551);
			}else {
				Toast.makeText(getApplicationContext(), "最多只能上传五个视频~", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.add_video:
			if(tempPiclist.size()<5){
				// This is the GET_CONTENT action string. OPENABLE restricts the picker to items
				// that can be opened as a stream.
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("video/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 5552);
			}else {
				Toast.makeText(getApplicationContext(), "最多只能上传五个视频~", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.send_btn:
			if (mVideoPathList!=null&&mVideoPathList.size()>0) {
				String Allvideopath="";
				for (int i = 0; i < mVideoPathList.size(); i++) {
					Allvideopath+=mVideoPathList.get(i) + ";";
					broadcast+=mVideoPathList.get(i)
							.subSequence(mVideoPathList.get(i).lastIndexOf("/") + 1, mVideoPathList.get(i).length())
							+ ";";
				}
				Allvideopath=Allvideopath.substring(0, Allvideopath.length()-1);				
				mprogress.setVisibility(View.VISIBLE);
				// The progress bar stays visible until the handler's 501 case hides it.
				new HttpUploadPic(getApplicationContext(),handler,Allvideopath,"/KD/QualityFeed/","mp4").execute();
			}
			break;
		}
	}

	private void deleteVideoFile(String AudioNames) {
		String path = Utils.AUDIOPATH;
		// Input without a ';' is skipped entirely, so a single name with no separator deletes
		// nothing.
		if (AudioNames.length() > 0 && AudioNames.contains(";")) {
			String[] audios =AudioNames.split(";");
			for (int i = 0; i < audios.length; i++) {
				File file = new File(path + audios[i]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	private void deletePicFile(ArrayList<String> lists) {
		String path = Utils.VIDEOTHUMBPATH+"/";
		if (lists.size() > 0 && lists.toString()!="[]") {
			for (int i = 0; i < lists.size(); i++) {
				File file = new File(path + lists.get(i));
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path = null;
		// Cancelled or failed picks fall through without changing any list.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 5551:
				path = data.getStringExtra("result");
				// Only non-empty results are kept, so an empty "result" from the recorder adds
				// nothing.
				if (!"".equals(path) && path != null) {
					mVideoPathList.add(data.getStringExtra("result"));
					tempVideolist.add(data.getStringExtra("result"));
					saveThumb(data.getStringExtra("result"));
				}
				break;
			case 5552:
				
				Uri uri = data.getData();
				// 将选取结果的Uri解析为文件的真实路径
				if (uri != null) {
					if (DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
						String docId = DocumentsContract.getDocumentId(uri);
						if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
							// A media document id has the form "type:number", e.g. "video:1234",
							// which gives the selection "_id=1234".
							String id = docId.split(":")[1];
							String selection = "_id=" + id;
							// The video table is queried only when the URI text contains "video".
							// Any other URI is looked up in the images table.
							if (uri.toString().contains("video")) {
								path = getImagePath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection);
							} else {
								path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
							}
						} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
							// Numeric download document ids are appended to the public downloads
							// URI; newer systems give "raw:" and the file's path, or another id
							// that leaves path null.
							if (docId.startsWith("raw:")) {
								path = docId.substring(4);
							} else if (TextUtils.isDigitsOnly(docId)) {
								Uri contentUri = ContentUris.withAppendedId(
										Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
								path = getImagePath(contentUri, null);
							}
						} else {
							String uriPath = uri.getPath();
							// Keeps everything from the second slash of the first "//" onward,
							// e.g. "/x//storage/a.mp4" becomes "/storage/a.mp4". Without any "//",
							// indexOf gives -1, so the whole path is kept.
							path = uriPath.subSequence(uriPath.indexOf("//") + 1, uriPath.length()).toString();
						}
					} else if (uri.toString().contains("media")) {
						String[] projection = { "_data" };
						Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
						if (cursor != null) {
							int column = cursor.getColumnIndex(projection[0]);
							if (cursor.moveToFirst() && column >= 0) {
								path = cursor.getString(column);
							}
							cursor.close();
						}
					} else {
						path = uri.getPath();
					}
					if (path == null) {
						LogUtils.toast(getApplicationContext(), "无法读取所选视频");
						break;
					}
					path.substring(path.lastIndexOf("/") + 1);
				}
				// The size is divided in whole megabytes before the conversion to float. A 10.9 MB
				// file therefore gives 10 and is accepted, while 15,000,000 bytes gives 14 and is
				// rejected.
				float size = (new File(path).length()) / 1024 / 1024;
				if (size > 10) {
					LogUtils.toast(getApplicationContext(), "请选取小于10M的文件");
				} else {
					mVideoPathList.add(path);
					saveThumb(path);
				}
				Log.e("backresult", path);
				break;
			}
		}
	}

	/**
	 * Returns null when the query yields no cursor, no row or no DATA column. The DATA column name is shared by
	 * image and video tables.
	 */
	public String getImagePath(Uri uri, String selection) {
		String path = null;
		// 通过Uri和selection来获取真实的图片路径
		Cursor cursor = getContentResolver().query(uri, null, selection, null,
				null);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst() && column >= 0) {
				path = cursor.getString(column);
			}
			cursor.close();
		}
		return path;
	}
	
	private void saveThumb(String newPath){
		File file=new  File(newPath);
		if (file.exists()) {
			// getFrameAtTime() with no time lets the retriever choose the frame. A null bitmap
			// means no thumbnail is made, but the path stays in mVideoPathList.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getAbsolutePath());
			Bitmap bitmap=retriever.getFrameAtTime();
			// For "/sd/v/abc.mp4", the name becomes "/abc", so the file is Utils.VIDEOTHUMBPATH +
			// "/abc.png".
			ThumbName=newPath.substring(newPath.lastIndexOf("/"), newPath.length()-4);
			File thumbfile=new File(Utils.VIDEOTHUMBPATH+ThumbName+".png");
			thumbfile.getParentFile().mkdirs();
			FileOutputStream fos=null;
			try {
				fos=new FileOutputStream(thumbfile);
			} catch (FileNotFoundException e) {
				Log.e("PlayVideoActivity", e.toString());
			}
			if (bitmap!=null && fos!=null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			// If opening failed, fos is null. The flush and close then throw, and these catch
			// blocks log the error.
			try {
				fos.flush();
			} catch (Exception e) {
				Log.e("PlayVideoActivity", e.toString());
			}
			try {
				fos.close();
			} catch (Exception e) {
				Log.e("PlayVideoActivity", e.toString());
			}
			if (bitmap!=null) {
				savePic(bitmap);
			}
		}
	}
	private void savePic(Bitmap bitmap){
		// The plain frame written by saveThumb is removed here. Only the watermarked copy from
		// WaterMarkUtil.saveImage is kept.
		File file=new  File(Utils.VIDEOTHUMBPATH+ThumbName+".png");
		if (file.exists()) {
			file.delete();
		}
		Bitmap wmark = BitmapFactory.decodeResource(getResources(), R.drawable.play_big1);
		
		// IServerAddress.map is static shared state. It is cleared before and after use so that
		// only this one entry, key 0, reaches createWaterMaskImage.
		IServerAddress.map.clear();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Centers the icon. For a 640×360 frame and a 120×120 icon, left = 260 and top = 120.
		hashMap.put("left", (bitmap.getWidth()-wmark.getWidth())/2);
		hashMap.put("top", (bitmap.getHeight()-wmark.getHeight())/2);
		hashMap.put("img", wmark);
		IServerAddress.map.put(0, hashMap);

	
		 WaterMarkUtil waterUtil = new WaterMarkUtil();
		
		  
		 Bitmap desBitmap = waterUtil.createWaterMaskImage(ShowFiveVideoActivity.this, bitmap, IServerAddress.map, 1.0);     
		 
		 File file1=WaterMarkUtil.saveImage(desBitmap,Utils.VIDEOTHUMBPATH);
		 String path=file1.getAbsolutePath();
		 tempPiclist.add(path);
		 mAdapter.notifyDataSetChanged();
		 // After this, ThumbName names the saved watermarked file rather than the plain frame.
		 ThumbName=file1.getPath().substring(file1.getPath().lastIndexOf("/"), file1.getPath().length()-4);
		 IServerAddress.map.clear();
	}
}
