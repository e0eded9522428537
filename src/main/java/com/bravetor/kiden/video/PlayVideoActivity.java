/*
 * Plays a recorded or downloaded video on a SurfaceView and lets the user publish it with a title,
 * text, location and visibility setting. One MediaPlayer, created in init, is shared by playVideo,
 * the surface callback and the lifecycle methods, and the activity itself receives all of its
 * player events. Publishing is a chain driven by _handler: the send button grabs and watermarks a
 * frame, compression and upload tasks report back by message code, and each result starts the next
 * step until the final reply closes the screen. ThumbName, compressPic and imgVidePath carry state
 * between those steps.
 */
package com.bravetor.kiden.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.Address;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.CompressImageTask;
import com.bravetor.kiden.dynamic.HttpUploadPic;
import com.bravetor.kiden.dynamic.SaveWbNewsTask;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.utils.VideoCompressAsyncTask;
import com.bravetor.kiden.utils.WaterMarkUtil;
import com.bravetor.kiden.view.CompletedView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayVideoActivity extends Activity implements OnClickListener,
		OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener,
		OnSeekCompleteListener, OnVideoSizeChangedListener{
	/**
	 * Full path of the video being played and uploaded; set by initVideoPath or initVideo before
	 * the surface callback prepares the player from it.
	 */
	private String mVideoPath = "";
	private String VideoName= "";
	private String ThumbName ;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlay;
	/**
	 * Playback offset in milliseconds, saved by onPause and restored by surfaceChanged.
	 */
	private int position = 0;
	/**
	 * Copied from the recordtype extra; the value RecorderPlay makes onCompletion replay the video
	 * in a loop.
	 */
	private String mPlayType = "";
	/*界面菜单布局*/
	private View mTitleView;
	private Button changePower;
	private TextView mSendBtn;
	private ImageButton mReturnBtn;
	private CompletedView aProgressBar;
	private LocalBroadcastManager broadcastManager;
	private EditText titleEdit;
	private EditText contentEdit;
	private CheckBox saveLocation;
	private TextView mProgressView;
	//视频地址拼接
	private String imgVidePath = "";
	/**
	 * Visibility value sent with the post; the power button toggles it between 1 and 3.
	 */
	private String iView = "1";
	/**
	 * Buffering dialog, created only when the video file is not yet on disk; initVideo dismisses
	 * it.
	 */
	private static ProgressDialog processDia;

	/**
	 * Path of the compressed video received with code 8080; it is uploaded as the mp4 and removed
	 * by deleteVideo.
	 */
	private String compressPic = "";

	private LinearLayout lin;
	private Address address;
	private double Latitude, Longtitude;

	/**
	 * Fills the location row from the stored user address. A null field turns into the text null
	 * when concatenated, so such an address falls back to the placeholder prompt. Only the first
	 * three characters are shown with an ellipsis, so ABCDEFG becomes ABC..., while four
	 * characters or fewer hide the row.
	 */
	private void getLocation() {
		UserBean user = UserBean.getUser(getApplicationContext());
		if(user.getAddress()!=null){
			String location = user.getAddress().city + user.getAddress().district + user.getAddress().street + user.getAddress().streetNumber;
			if (location.contains("null"))
				location = "你在哪里？";
			Latitude = user.getLatitude() ;
			Longtitude = user.getLongtitude();
			lin = (LinearLayout) findViewById(R.id.choose_location_linear);
			TextView chooseLocation = (TextView) findViewById(R.id.choose_location);
			ImageView cancelLinear = (ImageView) findViewById(R.id.delete_location);
			cancelLinear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					lin.setVisibility(View.GONE);
				}
			});
			if(location.length()>4){
				lin.setVisibility(View.VISIBLE);
				chooseLocation.setText(location.subSequence(0,3).toString()+"...");
			}else{
				lin.setVisibility(View.GONE);
			}
		}else{
			lin = (LinearLayout) findViewById(R.id.choose_location_linear);
			lin.setVisibility(View.VISIBLE);
			TextView chooseLocation = (TextView) findViewById(R.id.choose_location);
			chooseLocation.setText("你在哪里？");
		}
	}

 	/**
 	 * Order matters: views and the player must exist before the surface callback is registered,
 	 * and initVideoPath sets mVideoPath before surfaceCreated, which runs once the surface exists,
 	 * prepares the player from it.
 	 */
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_chat_playvideo);
		initView();
		init();
		initSurfaceView();
		initVideoPath();
		getLocation();
	}

	/**
	 * Runs on message 1000 once a video that was missing at start is present under
	 * Utils.VIDEOPATH; it relies on processDia having been created by the missing-file branch of
	 * initVideoPath.
	 */
	public void initVideo(){
		mProgressView.setVisibility(View.GONE);
		mVideoPath = Utils.VIDEOPATH + "/" + VideoName;
		processDia.dismiss();
		playVideo(mVideoPath);
	}

	/**
	 * Opens the file in a separate MediaPlayer, prepares it synchronously and returns the duration
	 * in milliseconds as text, or 0 when the path is empty or preparing throws.
	 */
	private String getVideoTime(String fileurl){
        if(fileurl!="" ) {
			MediaPlayer mp = new MediaPlayer();
        	try {
				mp.setDataSource(fileurl);
				mp.prepare();
				return (""+mp.getDuration());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        
        }
		return "0";
}
    
	/**
	 * Registers this activity for every player event; playback depends on onPrepared starting the
	 * player and onCompletion deciding whether to loop.
	 */
	private void init(){
		mMediaPlay = new MediaPlayer();
		mMediaPlay.setOnCompletionListener(this);
		mMediaPlay.setOnErrorListener(this);
		mMediaPlay.setOnInfoListener(this);
		mMediaPlay.setOnPreparedListener(this);
		mMediaPlay.setOnSeekCompleteListener(this);
		mMediaPlay.setOnVideoSizeChangedListener(this);
	}

	private void initVideoPath(){
		VideoName = getIntent().getStringExtra("videopath");
		mPlayType = getIntent().getStringExtra("recordtype");
		// Names that look like absolute paths are used as given; anything else is treated as a
		// file name under Utils.VIDEOPATH.
		if(VideoName.startsWith("/mnt")||VideoName.contains("video")||VideoName.contains("/storage/")){
			mVideoPath = VideoName;
			playVideo(mVideoPath);
		}else{
			mVideoPath = Utils.VIDEOPATH + "/" + VideoName;
			File file = new File(mVideoPath);
			Log.d("aaaaaaaaa",mVideoPath+" "+VideoName+" "+file.exists());
			// If the file has not arrived yet, playback waits behind a buffering dialog until
			// message 1000 calls initVideo.
			if (file.exists()){
				playVideo(mVideoPath);
			} else {
				processDia = new ProgressDialog(this, R.style.dialog);

				processDia.setCanceledOnTouchOutside(false);
				processDia.setCancelable(true);
				processDia.setIndeterminate(true);
				processDia.setMessage("正在缓冲。。。");
				processDia.show();
			}
		}
	}

	private void initView() {
		aProgressBar = (CompletedView) findViewById(R.id.tasks_view);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		mProgressView = (TextView)findViewById(R.id.progress);

		changePower = (Button) findViewById(R.id.show_dynamic_power);
		changePower.setOnClickListener(this);

		mTitleView = findViewById(R.id.reportnews_title);
		mSendBtn = (TextView) mTitleView.findViewById(R.id.send_btn);
		mReturnBtn = (ImageButton) mTitleView.findViewById(R.id.btn_return);
		mSendBtn.setOnClickListener(this);
		mReturnBtn.setOnClickListener(this);
		saveLocation = (CheckBox)findViewById(R.id.bool_save_location);
		saveLocation.setOnClickListener(this);
		titleEdit = (EditText) findViewById(R.id.video_title);
		contentEdit = (EditText) findViewById(R.id.video_content);
	}

	private void initSurfaceView(){

		mSurfaceView = (SurfaceView) findViewById(R.id.fullSurfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(new MyCallback());
	}

	/**
	 * Binds the shared player to the surface. surfaceCreated resets and re-prepares from
	 * mVideoPath, which also revives a player that onPause stopped, and surfaceChanged then seeks
	 * back to the saved position.
	 */
	private class MyCallback implements SurfaceHolder.Callback{

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mMediaPlay.reset();
				mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlay.setDataSource(mVideoPath);
				mMediaPlay.setDisplay(mSurfaceHolder);
				mMediaPlay.prepare();
			} catch(IllegalStateException e) {
				Log.e("exception", "PlayVideoActivity.surfaceCreated" + e.toString());
			} catch(IOException e) {
				Log.e("exception", "PlayVideoActivity.surfaceCreated" + e.toString());
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			try{
				mMediaPlay.seekTo(position);
			}catch(Exception e){
				Log.e("exception", "PlayVideoActivity.surfaceChanged" + e.toString());
			}
		}


		public void surfaceDestroyed(SurfaceHolder holder){

		}

	}
	/**
	 * The offset is saved before stopping because a stopped player has to be prepared again and
	 * would otherwise resume from the start.
	 */
	protected void onPause() {
		if(mMediaPlay.isPlaying()){
			position = mMediaPlay.getCurrentPosition();
			mMediaPlay.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(mMediaPlay.isPlaying()){
			mMediaPlay.stop();
		}
		// After release the player cannot be used again, so this must be the last call on it.
		mMediaPlay.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		deleteVideo();
		finish();
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		if("RecorderPlay".equals(mPlayType)){
			playVideo(mVideoPath);
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion,
		// which replays only in RecorderPlay mode.
		return false;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlay.start();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/**
	 * Keeps the screen in portrait. For a landscape video the surface fills the container with top
	 * and bottom margins of a third of its height, leaving the middle third: a container 900 px
	 * high gets margins of 300 and a 300 px band. Portrait or square videos keep the existing
	 * layout.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		RelativeLayout rela = (RelativeLayout)findViewById(R.id.surfaceview_relative);
		int relaHeight = rela.getHeight();
		if(width > height){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			int top = relaHeight/3;
			int bottom = relaHeight/3;
			params.setMargins(0, top, 0, bottom);
			mSurfaceView.setLayoutParams(params);
		} 
	}

	/**
	 * Reset returns the player to the idle state first, so this can be called repeatedly, as
	 * onCompletion does; prepare runs synchronously before start.
	 */
	private void playVideo(String path){
		mMediaPlay.reset();
		mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try{
			Uri uri = Uri.fromFile(new File(path));
			mMediaPlay.setDataSource(this, uri);
			mMediaPlay.setDisplay(mSurfaceHolder);
			mMediaPlay.prepare();
			mMediaPlay.start();
			Log.d("播放视频路径",path);
		}catch (Exception e) {
			Log.e("exception", "PlayVideoActivity.playVideo" + e.toString());
			mMediaPlay.stop();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bool_save_location:
				if (saveLocation.isChecked()) {
					saveLocation.setButtonDrawable(R.drawable.circle_checked);
				} else {
					saveLocation.setButtonDrawable(R.drawable.circle);
				}
				break;
			// The progress ring doubles as a busy flag: the publishing chain starts only while the
			// ring is hidden, so repeated taps do not start it twice.
			case R.id.send_btn:
				if (aProgressBar.getVisibility() == View.GONE) {
					saveThumb(mVideoPath);
				}
				aProgressBar.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_return:
				deleteVideo();
				finish();
				break;
			case R.id.show_dynamic_power: {
				if (changePower.getText().toString().contains("仅自己可见")) {
					changePower.setText("所有人可见");
					iView = "1";
				} else {
					changePower.setText("仅自己可见");
					iView = "3";
				}
			}
			break;
		}
	}

	/**
	 * Receives the compressed video path. With a thumbnail name, the watermarked thumbnail is
	 * compressed first and the chain continues through _handler; without one, the video is
	 * uploaded directly.
	 */
	private void saveFirstPic(String s) {
		if (ThumbName != null && ThumbName != "") {
			ArrayList<String> list = new ArrayList<>();
			list.add(Utils.VIDEOTHUMBPATH + ThumbName + ".png");
			new CompressImageTask(this, _handler, list).execute();
		} else {
			new HttpUploadPic(getApplicationContext(),_handler,mVideoPath,"/KD/CardVideo/","mp4").execute();
		}
	}

	/**
	 * Takes a representative frame and names the thumbnail after the video: for /sdcard/v/abc.mp4
	 * the substring keeps the slash and drops the four-character extension, so ThumbName is /abc
	 * and the file is Utils.VIDEOTHUMBPATH plus /abc.png.
	 */
	private void saveThumb(String path){
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		media.setDataSource(path);
		Bitmap videoThumb = media.getFrameAtTime();
		ThumbName = path.substring(path.lastIndexOf("/"),path.length() - 4);
		File file = new File(Utils.VIDEOTHUMBPATH + ThumbName+".png");
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e("PlayVideoActivity",e.toString());
		}

		// Only a frame that was actually retrieved is written and watermarked; getFrameAtTime can
		// return null, and the file may not open.
		if(videoThumb != null){
			if (fOut != null) videoThumb.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			savePic(videoThumb);
		}

		try {
			fOut.flush();
		} catch (Exception e1) {
			Log.e("PlayVideoActivity",e1.toString());
		}
		try {
			fOut.close();
		} catch (Exception e) {
			Log.e("PlayVideoActivity",e.toString());
		}

	}

	/**
	 * Replaces the plain PNG with a watermarked copy, then starts video compression. The play icon
	 * is centred on the frame: a 640 by 480 frame with a 120 px square icon gives left 260 and top
	 * 180. The static IServerAddress.map holds the watermark under key 0 and is cleared before and
	 * after, so no other entry reaches this image.
	 */
	private void savePic(Bitmap tp){
		File file = new File(Utils.VIDEOTHUMBPATH + ThumbName+".png");
		if(file.exists()){
			file.delete();
		}
		HashMap<String, Object> watermap ;
		Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.play_big) ;
		IServerAddress.map.clear();
		watermap = new HashMap<String, Object>() ;
		int left = (tp.getWidth() - watermark.getWidth())/2;
		int top = (tp.getHeight() - watermark.getHeight())/2;
		watermap.put("left",left) ;
		watermap.put("top",top) ;
		watermap.put("img", watermark) ;
		IServerAddress.map.put(0, watermap);

		WaterMarkUtil watermarkutil = new WaterMarkUtil();
		//生成带水印的照片
		Bitmap bpmp = watermarkutil.createWaterMaskImage(this,tp,IServerAddress.map,1) ;
		//保存带有水印的图片到文件中
		file =  watermarkutil.saveImage(bpmp, Utils.VIDEOTHUMBPATH) ;
		// ThumbName now follows the file saveImage wrote, by the same slash-kept,
		// extension-dropped rule, so later steps and deleteVideo find the watermarked image.
		ThumbName = file.getPath().substring(file.getPath().lastIndexOf("/"),file.getPath().length() - 4);
		IServerAddress.map.clear() ;

		// mkdir creates only the last directory level, so this relies on the external storage root
		// existing.
		file = new File(Environment.getExternalStorageDirectory() + "/示例视频压缩缓存/");
		if (!file.exists()) {
			file.mkdir();
		}


		// The output directory must exist before compression writes into it; the task gets
		// _handler, which shows progress on code 8081 and continues with the compressed path on
		// code 8080.
		new VideoCompressAsyncTask(this, _handler, mVideoPath, Environment.getExternalStorageDirectory() + "/示例视频压缩缓存/");
	}

	/**
	 * Drives the publishing chain on the main thread; msg.what selects the step and msg.obj
	 * carries its data as text.
	 */
	private Handler _handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 8081:
					aProgressBar.setProgress(Integer.valueOf(msg.obj.toString()));
					break;
				case 8080:
					findViewById(R.id.the_transcoding_text).setVisibility(View.VISIBLE);
					compressPic = msg.obj.toString();
					saveFirstPic(compressPic);
					break;
				case 601: {
					// drop the trailing separator before uploading the compressed thumbnail
					String picPath = msg.obj.toString().substring(0, msg.obj.toString().length() - 1);
					new HttpUploadPic(getApplicationContext(),_handler,picPath,"/KD/Friend/","png").execute();
					break;
				}
				case 1000:
					initVideo();
					// falls through to the upload result handling
				case 501:
					// Separators are stripped from the returned URL. A png result is stored first
					// and triggers the video upload; an mp4 result completes the payload as
					// image;video;duration, for example a.png;b.mp4;12000.
					String urls = msg.obj.toString().replace(";", "");
					if(urls.contains(".png")){

						imgVidePath += urls ;

						new HttpUploadPic(getApplicationContext(),_handler,compressPic,"/KD/CardVideo/","mp4").execute();

					}else if(urls.contains(".mp4")){
						String videoTime = getVideoTime(mVideoPath);

						imgVidePath += ";"+urls + ";"+videoTime ;
						// A payload containing exception is treated as a failed upload: the post
						// is abandoned, the dynamic list is still flagged for refresh and the
						// screen closes.
						if(imgVidePath.contains("exception")){
							Toast.makeText(getApplicationContext(), "视频上传异常，请检查网络重试~_~", Toast.LENGTH_SHORT).show();
							IServerAddress.updateDynamic = true;
							finish();
						} else {
							new SaveWbNewsTask(_handler,contentEdit.getText().toString(), "",titleEdit.getText().toString() ,getApplicationContext(), null ,imgVidePath,"",iView).execute();
							// The local video is kept only when the save checkbox is ticked.
							if (!saveLocation.isChecked()) {
								deleteVideo();
							}
						}

					}
					break;

				// Final reply: hides the progress UI, flags IServerAddress.updateDynamic and
				// closes the screen.
				case 401:
					aProgressBar.setVisibility(View.GONE);
					findViewById(R.id.the_transcoding_text).setVisibility(View.GONE);
					IServerAddress.updateDynamic = true;
					finish();
					break;
			}
		}
	};

	/**
	 * Deletes the video, its thumbnail and any compressed copy unless the deleteVideo extra is
	 * exactly false; a missing extra therefore deletes them.
	 */
	private void deleteVideo(){
		if(!"false".equals(getIntent().getStringExtra("deleteVideo"))){
			File file = new File(mVideoPath);
			if(file.exists()){
				file.delete();
			}
			file = new File(Utils.VIDEOTHUMBPATH + ThumbName +".png");
			if(file.exists()){
				file.delete();
			}
			if(compressPic.length() > 0){
				file = new File(compressPic);
				if(file.exists()){
					file.delete();
				}
			}

		}
	}
}
