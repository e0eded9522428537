/*
 * onCreate binds the VideoView and starts streaming. Once the video is prepared, a 500 ms
 * main-thread tick shows position and duration. The button toggles between pause and play, and its
 * label tracks the state. Completion, errors and onPause all reset the label to play; onDestroy
 * stops the tick and playback.
 */
package com.bravetor.kiden.videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bravetor.kiden.R;

/**
 * Plays the online video in extra "path", with play/pause and position/duration.
 */
public class VideoPlayerActivity extends Activity {
    private VideoView mVideoView;
    private Button mPlay;
    private TextView mTime;
    private Handler mHandler = new Handler();
    /**
     * Reposts itself every 500 ms until onDestroy removes it.
     */
    private Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTime.setText(Strings.millisToString(mVideoView.getCurrentPosition()) + "/" + Strings.millisToString(mVideoView.getDuration()));
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mPlay = (Button) findViewById(R.id.video_play);
        mTime = (TextView) findViewById(R.id.video_time);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlay.setText("播放");
                } else {
                    mVideoView.start();
                    mPlay.setText("暂停");
                }
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The tick starts only after preparation, when the duration is known.
                mHandler.post(mTick);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlay.setText("播放");
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPlayerActivity.this, "视频播放失败", Toast.LENGTH_SHORT).show();
                mPlay.setText("播放");
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("path")));
        // Called before preparation finishes; VideoView holds the start request and begins
        // playback once the video is prepared.
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            // Nothing resumes playback in onResume; after returning, playback continues only
            // through the button.
            mPlay.setText("播放");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the tick stops it from touching the views after destruction, since it never
        // ends on its own.
        mHandler.removeCallbacks(mTick);
        mVideoView.stopPlayback();
    }
}
