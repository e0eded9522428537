/*
 * Plays a video full-screen on a SurfaceView, first downloading it when the file is not yet under
 * Utils.AUDIOPATH. onCreate builds the views, creates one MediaPlayer that reports to this
 * activity's listeners, and registers a surface callback. It then resolves the path from the
 * intent extras and either plays at once or shows a progress dialog and starts DownloadVideoTask,
 * whose handler message 1000 leads to initVideo and playback. In "RecorderPlay" mode the save and
 * discard buttons show and playback loops; otherwise a play button appears after each completion.
 * Saving writes a PNG thumbnail beside the video and broadcasts the file name locally before
 * closing.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.bravetor.kiden.chat.DownloadVideoTask;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayVideoActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlay;
    private String mVideoPath = "";
    private String VideoName = "";
    /**
     * Playback offset in milliseconds, saved by onPause and handed to seekTo in surfaceChanged; 0
     * on first display, so playback starts from the beginning.
     */
    private int position = 0;
    /**
     * Holds the "recordtype" extra; only "RecorderPlay" is tested, and because the comparisons
     * call equals on the literal, a null value simply selects the non-recorder branch.
     */
    private String mPlayType = "";

    private ImageView mUnSaveView, mSaveView, mPlayBtn;
    private TextView mProgressView;
    private LocalBroadcastManager broadcastManager;
    private ImageView mVideoThumbView;

    /**
     * Static, so it is shared by every instance of this activity; it is only assigned in the
     * download branch of initVideoPath.
     */
    private static ProgressDialog processDia;

    /**
     * Created while the activity is constructed on the main thread, so it runs initVideo on the UI
     * thread even when the download reports from elsewhere.
     */
    private Handler _handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 视频下载完成
            if (msg.what == 1000) {
                initVideo();
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉信息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.frm_ast_chat_playvideo);
        // The order is required: initView must run before initVideoPath, which touches mPlayBtn
        // and mVideoThumbView; init must run before any playVideo call; initViewVisiable must run
        // last because it reads mPlayType, which initVideoPath sets.
        this.initView();
        this.init();
        this.initSurfaceView();
        this.initVideoPath();
        this.initViewVisiable();
    }

    /**
     * Reached only after a download, so processDia was created in the download branch of
     * initVideoPath. A download that ends after the user left the screen is not played: the
     * dialog's window and the released player are gone.
     */
    protected void initVideo() {
        if (isFinishing()) {
            return;
        }
        mProgressView.setVisibility(View.GONE);
        mVideoThumbView.setVisibility(View.GONE);
        // Rebuilds the path from VideoName so that the freshly downloaded file in AUDIOPATH is the
        // one played.
        mVideoPath = Utils.AUDIOPATH + VideoName;
        processDia.dismiss();
        playVideo(mVideoPath);
    }

    private void initViewVisiable() {
        if ("RecorderPlay".equals(mPlayType)) {
            mPlayBtn.setVisibility(View.GONE);
        } else {
            mSaveView.setVisibility(View.GONE);
            mUnSaveView.setVisibility(View.GONE);
        }
    }

    private void init() {
        // A single player serves the whole activity lifetime; onDestroy releases it.
        mMediaPlay = new MediaPlayer();
        mMediaPlay.setOnCompletionListener(this);
        mMediaPlay.setOnErrorListener(this);
        mMediaPlay.setOnInfoListener(this);
        mMediaPlay.setOnPreparedListener(this);
        mMediaPlay.setOnSeekCompleteListener(this);
        mMediaPlay.setOnVideoSizeChangedListener(this);
    }

    //初始化video路径
    private void initVideoPath() {
        VideoName = getIntent().getStringExtra("videopath");
        mPlayType = getIntent().getStringExtra("recordtype");
        //获取视频文件名
        if (VideoName.startsWith("/mnt") || VideoName.contains("audio")) {
            VideoName = VideoName.substring(VideoName.lastIndexOf("/") + 1);
        }
        mVideoPath = Utils.AUDIOPATH + VideoName;
        File file = new File(mVideoPath);
        LogUtils.show("PlayVideoActivity:" + mVideoPath + " " + VideoName + " " + file.exists());
        // When the file is already present, playback is attempted immediately; surfaceCreated
        // later resets the player and prepares the same path again on the real surface.
        if (file.exists()) {
            playVideo(mVideoPath);
        } else {
            processDia = new ProgressDialog(this, R.style.dialog);
            processDia.setCanceledOnTouchOutside(false);
            processDia.setCancelable(true);
            processDia.setIndeterminate(true);
            processDia.setMessage("正在缓冲。。。");
            processDia.show();
            mPlayBtn.setVisibility(View.GONE);
            mVideoThumbView.setVisibility(View.VISIBLE);
            // Derives the thumbnail name by replacing the last four characters, e.g. "abc.mp4"
            // becomes "abc.png"; decodeFile returns null when no such image exists, which leaves
            // the view empty.
            mVideoThumbView.setImageBitmap(BitmapFactory.decodeFile(mVideoPath.substring(0, mVideoPath.length() - 4) + ".png"));
            LogUtils.show("开始下载视频文件：" + VideoName);
            // The task receives the handler and the progress text view; the handler's 1000 message
            // is what later triggers initVideo.
            new DownloadVideoTask(_handler, VideoName, mProgressView, null).execute();
        }
    }


    private void initView() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mUnSaveView = (ImageView) findViewById(R.id.unselectView);
        mSaveView = (ImageView) findViewById(R.id.selectView);
        mPlayBtn = (ImageView) findViewById(R.id.playBtn);
        mProgressView = (TextView) findViewById(R.id.progress);
        mVideoThumbView = (ImageView) findViewById(R.id.videoThumb);

        mUnSaveView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
    }

    private void initSurfaceView() {
        mSurfaceView = (SurfaceView) findViewById(R.id.fullSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(new MyCallback());
    }

    private class MyCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // reset returns the player to its idle state from any state, so setDataSource is
                // legal even after playVideo has already configured it; failures are only logged
                // and playback does not start.
                mMediaPlay.reset();
                mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlay.setDataSource(mVideoPath);
                mMediaPlay.setDisplay(mSurfaceHolder);
                mMediaPlay.prepare();
            } catch (IllegalStateException e) {
                Log.e("exception", "PlayVideoActivity.surfaceCreated" + e.toString());
            } catch (IOException e) {
                Log.e("exception", "PlayVideoActivity.surfaceCreated" + e.toString());
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            try {
                // Restores the offset saved in onPause, so returning to the screen resumes where
                // the video was stopped.
                mMediaPlay.seekTo(position);
            } catch (Exception e) {
                Log.e("exception", "PlayVideoActivity.surfaceChanged" + e.toString());
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts whenever the player reports that it is prepared, and the play button is
        // hidden so it does not cover the video.
        if (mPlayBtn.getVisibility() == View.VISIBLE) mPlayBtn.setVisibility(View.GONE);
        mMediaPlay.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        //重置为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //全屏
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screeHeight = dm.heightPixels;

        if (width > height) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            int margin = screeHeight / 3;
            lp.setMargins(0, margin, 0, margin);
            mSurfaceView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onPause() {
        // The position is saved only while playing, so if playback has already completed, the
        // previous value is kept; after stop the player must be prepared again, which
        // surfaceCreated or playVideo does.
        if (mMediaPlay.isPlaying()) {
            position = mMediaPlay.getCurrentPosition();
            mMediaPlay.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMediaPlay.isPlaying()) {
            mMediaPlay.stop();
        }
        // After release the player cannot be used again, which is why initVideo returns early once
        // the activity is finishing.
        mMediaPlay.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectView:               //保存按钮
                // Writes the thumbnail and broadcasts the video name before the screen closes.
                sendBroadcastMsg();
                finish();
                playVideo(mVideoPath);
                mPlayBtn.setVisibility(View.GONE);
                break;
            case R.id.unselectView:             //不保存按钮
                //删除录像
                File file = new File(mVideoPath);
                if (file.exists()) {
                    file.delete();
                }
                //返回录像界面
                Intent intent = new Intent(this, VideoActivity.class);
                startActivity(intent);
                //关闭播放界面
                finish();
                break;
            case R.id.playBtn:
                playVideo(mVideoPath);
                mPlayBtn.setVisibility(View.GONE);
                break;
        }
    }

    //将刚录制的视频发送出去
    private void sendBroadcastMsg() {
        // The thumbnail is written first so that the PNG already exists when receivers act on the
        // broadcast name.
        saveThumb();
        Intent intent = new Intent();
        intent.setAction("com.bravetor.action.video.finish");
        intent.putExtra("videoName", VideoName);
        broadcastManager.sendBroadcast(intent);
    }

    //保存视频缩略图
    private void saveThumb() {
        // getFrameAtTime() may return null, and the file may not open; then no image data is written.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mVideoPath);
        Bitmap b = retriever.getFrameAtTime();
        // Takes the text from the last "/" up to the name without its four-character extension,
        // e.g. "/abc" for a path ending in "/abc.mp4"; the slash is kept and joined to AUDIOPATH
        // as given.
        String filePath = mVideoPath.substring(mVideoPath.lastIndexOf("/"), mVideoPath.length() - 4);
        File file = new File(Utils.AUDIOPATH + filePath + ".png");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("exception", "PlayVideoActivity.saveThumb" + e.toString());
        }
        if (b != null && fOut != null) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }
        try {
            fOut.flush();
        } catch (Exception e) {
            Log.e("exception", "PlayVideoActivity.saveThumb" + e.toString());
        }
        try {
            fOut.close();
        } catch (Exception e) {
            Log.e("exception", "PlayVideoActivity.saveThumb" + e.toString());
        }
    }


    //播放结束：录制预览时循环播放，否则显示播放按钮
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ("RecorderPlay".equals(mPlayType)) {
            playVideo(mVideoPath);
        } else {
            mPlayBtn.setVisibility(View.VISIBLE);
        }
    }

    //播放视频方法
    private void playVideo(String videoPath) {
        // The prepare call is synchronous, so it blocks the UI thread until the file is ready; any
        // failure is logged and leaves the player unstarted.
        mMediaPlay.reset();
        mMediaPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlay.setDataSource(videoPath);
            mMediaPlay.setDisplay(mSurfaceHolder);
            mMediaPlay.prepare();
            mMediaPlay.start();
            Log.d("播放视频路径", videoPath);
        } catch (IllegalArgumentException e) {
            Log.e("exception", "PlayVideoActivity.playVideo" + e.toString());
        } catch (SecurityException e) {
            Log.e("exception", "PlayVideoActivity.playVideo" + e.toString());
        } catch (IllegalStateException e) {
            Log.e("exception", "PlayVideoActivity.playVideo" + e.toString());
        } catch (IOException e) {
            Log.e("exception", "PlayVideoActivity.playVideo" + e.toString());
        }
    }
}
