/*
 * Runs a full-screen hold-to-record screen for short videos. Pressing the round button starts
 * MediaRecordUtils recording to a UUID-named .mp4 in Utils.VIDEOPATH. It also starts a thread that
 * advances mProgress every 150 ms. Releasing the button, or the thread passing step 100, sends a
 * message to _handler, whose stopView either discards the clip or saves it and opens it in
 * PlayVideoActivity. The recorder is built in onCreate and enabled and disabled with resume and
 * pause.
 */
package com.bravetor.kiden.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravetor.kiden.R;
import com.bravetor.kiden.utils.MediaRecordUtils;
import com.bravetor.kiden.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*录制*/
public class VideoMainActivity extends Activity implements View.OnTouchListener {
	private MediaRecordUtils mMediaUtils;

	private SurfaceView mSurfaceView;

	private RoundProgressButton mRoundBtn;
	/**
	 * Shared by the progress thread, which raises it, and stopView, which reads it; one step is
	 * 150 ms, so 10 steps are about 1.5 s.
	 */
	private int mProgress = 0;
	/**
	 * Set to 1 once a recording has been discarded or handed to playback; stopView ignores calls
	 * while it is 1.
	 */
	private int gotoFlag = 0;
	public static final String RECORDTYPE = "recordtype";
	public static final String NORMALPLAY = "NormalPlay";
	public static final String RECORDERPLAY = "RecorderPlay";
	public static final String CHATVIDEOPATH = "videopath";
	public static final String ACTION_RECEIVE_VIDEO_MSG_RSP = "motoshare.video.notice.rsp";

	// 定义权限
	String[] permission = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去除状态栏
		setContentView(R.layout.frm_chat_video);
		this.initView();
		this.initMediaUtils();
		this.onClick();

		checkPermission();

	}

	/**
	 * From API 23 on, collects which of storage, camera and microphone are not granted. If any is
	 * missing, it asks with request code 100 for the permission field's entries, microphone and
	 * camera. Earlier versions grant at install, so nothing is asked.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission() {
		// 版本判断。当手机系统不低于 23 时，才有必要去判断权限是否获取
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 检查该权限是否已经获取
			List<String> mustRequirePermissions = new ArrayList<>();

			int i = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// 权限是否已经授权 GRANTED---授权 DINIED---拒绝
			if (i != PackageManager.PERMISSION_GRANTED) {
				// 如果没有授予该权限，就去提示用户请求
				mustRequirePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			int j = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			// 权限是否已经授权 GRANTED---授权 DINIED---拒绝
			if (j != PackageManager.PERMISSION_GRANTED) {
				// 如果没有授予该权限，就去提示用户请求
				mustRequirePermissions.add(Manifest.permission.CAMERA);
			}
			int k = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			if (k != PackageManager.PERMISSION_GRANTED) {
				mustRequirePermissions.add(Manifest.permission.RECORD_AUDIO);
			}

			if (mustRequirePermissions.size() > 0) {
				requestPermissions(permission, 100);
			}
		}
	}

	/**
	 * 监听权限申请结果，并做出处理
	 **/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a grant of every requested permission sets up the view, recorder and touch listener
		// again; any other answer closes the screen.
		if (requestCode == 100) {
			// An empty result, as when the request is interrupted, counts as refused.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted = granted && result == PackageManager.PERMISSION_GRANTED;
			}
			if (granted) {
				// This builds a new MediaRecordUtils with a new random file name in place of the
				// one made in onCreate.
				this.initView();
				this.initMediaUtils();
				this.onClick();
			} else {
				finish();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void initView() {
		/* 控件实例化 */
		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		mRoundBtn = (RoundProgressButton) findViewById(R.id.mVideobtn);
	}

	private void initMediaUtils() {
		File targetFolder = new File(Utils.VIDEOPATH);
		File thumbFolder = new File(Utils.VIDEOTHUMBPATH);
		if (!targetFolder.exists()) {
			targetFolder.mkdirs();
		}
		if (!thumbFolder.exists()) {
			thumbFolder.mkdirs();
		}
		DisplayMetrics dispMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);
		// Screen height goes in as the recorder's width: a 1080x1920 display yields 1920 by 1080.
		int mWidth = dispMetrics.heightPixels;
		int mHeight = dispMetrics.widthPixels;

		mMediaUtils = new MediaRecordUtils(getApplicationContext(), mWidth,
				mHeight);
		mMediaUtils.setTargetDir(targetFolder);
		mMediaUtils.setTargetName(UUID.randomUUID() + ".mp4");
		mMediaUtils.setSurfaceView(mSurfaceView);
	}

	private void onClick() {
		mRoundBtn.setOnTouchListener(this);
	}

	protected void onResume() {
		super.onResume();
		mMediaUtils.enable();
	}

	protected void onPause() {
		super.onPause();
		mMediaUtils.disable();
	}

	/**
	 * Returning true on press keeps the button's later events, including the release, coming here;
	 * a release routes stopView through _handler, the same path the progress thread uses.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final Message msgmes = new Message();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMediaUtils.record();
			startView();
			return true;
		case MotionEvent.ACTION_UP:
			_handler.sendMessage(msgmes);
			break;
		}
		return false;
	}

	/**
	 * Made on the main thread during construction, so stopView runs on the UI thread even when the
	 * progress thread sends the message.
	 */
	Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			stopView();
		}
	};

	/**
	 * Example: a release at step 9, about 1.35 s, drops the clip unsaved and closes; at step 10 or
	 * later the clip is saved and, if the file exists, played in RECORDERPLAY mode.
	 */
	private void stopView() {
		if (gotoFlag == 0) {
			if (mProgress < 10) {
				gotoFlag = 1;
				mMediaUtils.stopRecordUnSave();
				Toast.makeText(getApplicationContext(), "拍摄时长太短，请重新录制~_~",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mMediaUtils.stopRecordSave();
				File targetFile = new File(mMediaUtils.getTargetFilePath());// 保存的短视频文件目录
				if (targetFile.exists()) {// 已经保存视频
					Intent intent = new Intent(VideoMainActivity.this,
							PlayVideoActivity.class);
					intent.putExtra(RECORDTYPE, RECORDERPLAY);
					intent.putExtra(CHATVIDEOPATH, mMediaUtils.getTargetFilePath());
					startActivity(intent);
					finish();
					gotoFlag = 1;
				} else {
					Toast.makeText(getApplicationContext(), "保存录像失败，重新录制！",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		}
	}

	/**
	 * Each press starts a new thread that steps mProgress from its current value up to 101, one
	 * step per 150 ms, about 15 s from zero.
	 */
	private void startView() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mProgress <= 100) {
					mProgress = mProgress + 1;
					mRoundBtn.setProgress(mProgress, true);
					try {
						Thread.sleep(150);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Checked after the sleep, so each thread sends exactly one stop message, on
					// the step that reaches 101 and ends the loop.
					if (mProgress > 100) {
						final Message msgmes = new Message();
						_handler.sendMessage(msgmes);
					}
				}
			}
		});
		td.start();
	}

}
