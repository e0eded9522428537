/*
 * Plays one audio file at a time through a single MediaPlayer held in static state and shared by
 * all callers. pause and resume pair through a flag, and release frees the player so the next
 * playSound builds a new one.
 */
package com.bravetor.kiden.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class MediaManager {

    private static MediaPlayer mMediaPlayer;
    private static boolean isPause;

    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        // On first use the player gets an error listener that resets it; on later calls it is
        // reset so a new data source can be set.
        if(mMediaPlayer == null){
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mMediaPlayer.reset();
                    return false;
                }
            });
        }else{
            mMediaPlayer.reset();
        }

        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // prepare blocks until the file is ready; any failure is only logged and nothing
            // plays.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        }catch (Exception e){
            Log.e("exception","MediaManager.playSound"+e.toString());
        }
    }

    public static void pause() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void stop() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }
    }

    public static void resume() {
        // Only a player paused by pause is restarted.
        if(mMediaPlayer != null && isPause){
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
