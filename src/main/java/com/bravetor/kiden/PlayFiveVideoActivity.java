/*
 * Plays a local video, taken from the "videopath" intent extra, full screen on a SurfaceView.
 * onCreate creates one MediaPlayer with the activity as its listener before the surface callback
 * is registered and before playback first starts. Once the surface exists, the callback prepares
 * the player again. onPause saves the playback position and surfaceChanged seeks back to it. A
 * "recordtype" of "RecorderPlay" makes onCompletion replay the file; tapping selectView closes the
 * activity, and onDestroy releases the player.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravetor.kiden.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayFiveVideoActivity extends Activity implements View.OnClickListener, 
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
	MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener 
{

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlay;
	private String mVideoPath = "";
	/**
	 * Playback offset in milliseconds, saved in onPause and used by seekTo in surfaceChanged; it
	 * starts at 0, the beginning.
	 */
	private int position = 0;
	private static ProgressDialog processDia; 
	private TextView mProgressView;
	/**
	 * Only the value "RecorderPlay" enables replay in onCompletion.
	 */
	private String mPlayType = "";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reacts only to message code 1000, which hides the progress text and plays mVideoPath; other
	 * codes are ignored.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			  if(msg.what==1000)
			  {
				  initVideo();
			  }
	   }
	};

	protected void initVideo() {
		mProgressView.setVisibility(View.GONE);
		processDia.dismiss();
		playVideo(mVideoPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.frm_ast_chat_playvideo);
		initView();
		// The player must exist before the surface callback is registered and before initVideoPath
		// plays, because both use mMediaPlay.
		init();
		initSurfaceView();
		initVideoPath();
	}
	
	private void init(){
		mMediaPlay = new MediaPlayer();
		mMediaPlay.setOnCompletionListener(this);
		mMediaPlay.setOnErrorListener(this);
		mMediaPlay.setOnInfoListener(this);
		mMediaPlay.setOnPreparedListener(this);
		mMediaPlay.setOnSeekCompleteListener(this);
		mMediaPlay.setOnVideoSizeChangedListener(this);
		
	}
	
	private void initVideoPath() {
		mVideoPath = getIntent().getStringExtra("videopath");
		mPlayType = getIntent().getStringExtra("recordtype");
		// If the file is missing, only a toast is shown and no playback is attempted here.
		if(new File(mVideoPath).exists()) {
			playVideo(mVideoPath);
		} else {
			Toast.makeText(getApplicationContext(), "本地视频被删除，请重新选择~_~", Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		broadcastManager=LocalBroadcastManager.getInstance(this);
		mProgressView = (TextView)findViewById(R.id.progress);
		View unSelect = findViewById(R.id.unselectView);
		unSelect.setVisibility(View.GONE);
		
		ImageView select = (ImageView)findViewById(R.id.selectView);
		RelativeLayout trueOK = (RelativeLayout)findViewById(R.id.the_true_ok);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trueOK.getLayoutParams();
		// CENTER_HORIZONTAL is an on/off rule, and any non-zero subject turns it on, so passing
		// the view id acts as TRUE.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, select.getId());
		trueOK.setLayoutParams(params);
		select.setOnClickListener(this);
	}

	private void initSurfaceView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.fullSurfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(new MyCallback());
	}
	
	
	private void playVideo(String viedoPath){

		// reset returns the player to the idle state, so setDataSource is legal even after an
		// earlier playback or stop.
		mMediaPlay.reset();
		mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mMediaPlay.setDataSource(viedoPath);
			mMediaPlay.setDisplay(mSurfaceHolder);
			// prepare is synchronous and blocks the UI thread until the file is ready; any failure
			// is only logged.
			mMediaPlay.prepare();
			mMediaPlay.start();
			Log.d("播放视频路径", viedoPath);
		} catch (IllegalArgumentException e) {
			Log.e("exception", "PlayFiveVideoActivity.playVideo"+e.toString());
		} catch (SecurityException e) {
			Log.e("exception", "PlayFiveVideoActivity.playVideo"+e.toString());
		} catch (IllegalStateException e) {
			Log.e("exception", "PlayFiveVideoActivity.playVideo"+e.toString());
		} catch (IOException e) {
			Log.e("exception", "PlayFiveVideoActivity.playVideo"+e.toString());
		}
	}

	private class MyCallback implements SurfaceHolder.Callback {

		public void surfaceCreated(SurfaceHolder holder) {
            try {
				// Repeats reset, source, display and prepare once the surface exists, so the
				// player draws on a live surface; it does not call start itself.
				mMediaPlay.reset();
				mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlay.setDataSource(mVideoPath);
				mMediaPlay.setDisplay(mSurfaceHolder);
				mMediaPlay.prepare();
			} catch (IllegalStateException e) {
				Log.e("exception", "PlayFiveVideoActivity.surfaceCreated"+e.toString());
			} catch (IOException e) {
				Log.e("exception", "PlayFiveVideoActivity.surfaceCreated"+e.toString());
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			try {
				// Restores the offset saved in onPause, or 0 on first display; any exception is
				// only logged.
				mMediaPlay.seekTo(position);
			} catch(Exception e) {
				Log.e("exception", "PlayFiveVideoActivity.surfaceChanged"+e.toString());
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	}

	@Override
	protected void onPause() {
		if(mMediaPlay.isPlaying()) {
			// The position is saved only while playing. stop leaves the player in the stopped
			// state, which needs a reset and prepare (done in surfaceCreated) before it can play
			// again.
			position = mMediaPlay.getCurrentPosition();
			mMediaPlay.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(mMediaPlay.isPlaying()) {
			mMediaPlay.stop();
		}
		// After release the player cannot be used, so this runs last, after stopping.
		mMediaPlay.release();
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		// Returning false tells MediaPlayer the error was not handled, so it calls onCompletion.
		// For "RecorderPlay" that restarts playback.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
		
	    // Forces portrait, then, for landscape video only, lets the surface fill the parent minus
	    // top and bottom margins of a third of the screen height. With a height of 1920 the
	    // margins are 640 each, leaving a 640-pixel band. Portrait or square videos keep their
	    // layout.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenHeight = dm.heightPixels;// 获得屏幕分辨率高度
        
	    if(videoWidth > videoHeight) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, screenHeight/3, 0, screenHeight/3);
            mSurfaceView.setLayoutParams(lp);
	    }
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.selectView) {
			finish();
		}
	}
	
	private void saveThumb() {
		
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		media.setDataSource(mVideoPath);
		Bitmap bit = media.getFrameAtTime();
		// The name runs from the last "/" (kept) to four characters before the end:
		// "/sdcard/v/clip.mp4" gives "/clip", so the frame is written to Utils.AUDIOPATH +
		// "/clip.png".
		String add = mVideoPath.substring(mVideoPath.lastIndexOf("/"), mVideoPath.length() - 4);
		File testFile = new File(Utils.AUDIOPATH + add + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(testFile);
		} catch (FileNotFoundException e) {
			Log.e("exception", "PlayFiveVideoActivity.saveThumb"+e.toString());
		}
		
		if(bit != null) {
			// A PNG is written only when a frame was returned, and quality 100 has no effect on
			// PNG output.
			bit.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try {
			out.flush();
		} catch (Exception e) {
			Log.e("exception", "PlayFiveVideoActivity.saveThumb"+e.toString());
		}
		try {
			out.close();
		} catch (Exception e) {
			Log.e("exception", "PlayFiveVideoActivity.saveThumb"+e.toString());
		}
	}
	
	/**
	 * 循环播放
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// playVideo resets the player and starts again from the beginning, so "RecorderPlay" loops
		// endlessly.
		if("RecorderPlay".equals(this.mPlayType)) {
			playVideo(mVideoPath);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback once the player reports it is prepared.
		mMediaPlay.start();
	}
    
}
