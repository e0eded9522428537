/*
 * A full-screen, press-and-hold video recorder. Pressing the button starts MediaRecordUtils
 * recording and a thread that advances mProgress every 150 ms. Releasing the button, or the thread
 * passing 100, posts to the handler, which runs stopView on the main thread. Clips under 10 ticks
 * are discarded. Otherwise the new file is returned to the caller as "result" when the "activity"
 * extra was given, or opened in PlayVideoActivity.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravetor.kiden.utils.MediaRecordUtils;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.view.RoundProgressButton;

import java.io.File;
import java.util.UUID;

/**
 * Funcation:自定义录像机
 */
public class VideoActivity extends Activity implements OnTouchListener {
	private SurfaceView mSurfaceView;
	private RoundProgressButton mRoundBtn;
	private MediaRecordUtils mMediaUtils;
	/**
	 * Ticks of 150 ms since recording began: 10 ticks ≈ 1.5 s is the shortest clip kept, and 101
	 * ticks ≈ 15.2 s ends recording automatically.
	 */
	private int mProgress = 0;
	/**
	 * Set to 1 once stopView has acted, so the second stop trigger (release plus the timer) does
	 * nothing.
	 */
	private int gotoFlag = 0;
	/**
	 * True when the caller passed an "activity" extra, which means the path must be returned
	 * through setResult.
	 */
	private boolean flags = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);
		if (getIntent().getStringExtra("activity") != null) {
			flags = true;
		}
		initView();
		initMediaUtils();
		onClick();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		mRoundBtn = (RoundProgressButton) findViewById(R.id.mVideobtn);
	}

	private void initMediaUtils() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int surHei = dm.heightPixels;
		int surWid = dm.widthPixels;

		mMediaUtils = new MediaRecordUtils(getApplicationContext(), surHei,
				surWid);
		File vdir = new File(Utils.AUDIOPATH);
		vdir.mkdirs();
		// Each launch records to a new random "<uuid>.mp4" in Utils.AUDIOPATH.
		mMediaUtils.setTargetDir(vdir);
		mMediaUtils.setTargetName(UUID.randomUUID() + ".mp4");
		mMediaUtils.setSurfaceView(mSurfaceView);
	}

	// 按钮触摸事件
	private void onClick() {
		mRoundBtn.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// enable() and disable() are paired with the activity's resume and pause.
		mMediaUtils.enable();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMediaUtils.disable();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean falg = false;
		switch (event.getAction()) {
		// Returning true for ACTION_DOWN makes the view keep receiving this gesture, so the later
		// ACTION_UP reaches this listener.
		case MotionEvent.ACTION_DOWN:
			mMediaUtils.record();
			startView();
			falg = true;
			break;
		case MotionEvent.ACTION_UP:
			Message m = new Message();
			// Goes through the handler, like the timer thread does, so stopView always runs on the
			// main thread.
			handler.sendMessage(m);
			break;
		}
		return falg;
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			stopView();
		}
	};

	/**
	 * 停止录制
	 */
	private void stopView() {
		if (gotoFlag == 0) {
			if (mProgress < 10) {
				gotoFlag = 1;
				// 录制时间太短,舍弃录制文件
				mMediaUtils.stopRecordUnSave();
				Toast.makeText(getApplicationContext(), "录像时长太短，请重新录制~_~",
						Toast.LENGTH_SHORT).show();
				finish();

			} else {
				mMediaUtils.stopRecordSave();
				File f = new File(mMediaUtils.getTargetFilePath());

				if (f.exists()) {
					if (!flags) {
						Intent intent = new Intent(VideoActivity.this,
								PlayVideoActivity.class);
						intent.putExtra("recordtype", "RecorderPlay");
						intent.putExtra("videopath",
								mMediaUtils.getTargetFilePath());
						startActivity(intent);
						finish();
						gotoFlag = 1;
					} else {
						if (mProgress < 10) {
							Intent intent = new Intent();
							intent.putExtra("result", "");
							VideoActivity.this.setResult(RESULT_OK, intent);
							finish();
							gotoFlag = 1;
						} else {
							Intent intent = new Intent();
							intent.putExtra("result",
									mMediaUtils.getTargetFilePath());
							VideoActivity.this.setResult(RESULT_OK, intent);
							finish();
							gotoFlag = 1;
						}
					}

				} else {
					Toast.makeText(getApplicationContext(), "保存录像失败，重新录制！",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	/**
	 * 录制进度计时，满进度后停止录制
	 */
	private void startView() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop exits right after posting once mProgress reaches 101. A release before
				// then has already run stopView, and gotoFlag blocks this second call.
				while (mProgress <= 100) {
					mProgress++;
					mRoundBtn.setProgress(mProgress, true);
					try {
						Thread.sleep(150);
					} catch (Exception e) {
						Log.e("exception", "VideoActivity.startView" + e.toString());
					}
					if (mProgress > 100) {
						Message m = new Message();
						handler.sendMessage(m);
					}
				}
			}
		}).start();
	}

}
