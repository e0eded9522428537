/*
 * Wraps one MediaRecorder session at a time. startRecord creates the output file and the recorder
 * and starts a tick that reposts itself on the main thread. Each tick, updateMicStatus reads the
 * peak amplitude and reports it with the elapsed time. stopRecord cancels the tick, stops and
 * releases the recorder, and hands the finished file to the listener. The recorder field doubles
 * as the recording flag, so stopRecord and the tick do nothing unless startRecord succeeded.
 */
package com.bravetor.kiden.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone with MediaRecorder to Utils.AUDIOPATH + &lt;time&gt;.mp3 (the name the
 * uploads and chat messages give audio). While recording it reports the volume (0..100) and the
 * elapsed milliseconds every 100 ms; stopRecord reports the file and its duration. Callbacks run
 * on the main thread.
 */
public class AudioRecoder {
    private static final int SPACE = 100;
    /**
     * Non-null only between a successful startRecord and the next stopRecord.
     */
    private MediaRecorder mMediaRecorder;
    private String filePath;
    private long startTime;
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    /**
     * Bound to the main looper, so the ticks and their listener calls run on the main thread
     * whichever thread called startRecord.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        audioStatusUpdateListener = listener;
    }

    public void startRecord() {
        new File(Utils.AUDIOPATH).mkdirs();
        filePath = Utils.AUDIOPATH + System.currentTimeMillis() + ".mp3";
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            startTime = System.currentTimeMillis();
            // Sends the first report immediately; each report schedules the next one SPACE ms
            // later.
            updateMicStatus();
        } catch (Exception e) {
            Log.e("exception", "AudioRecoder.startRecord" + e.toString());
            // Released and cleared so a later stopRecord or tick sees no recording.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        // Cancels the pending tick first; a tick that still ran would find the recorder null and
        // stop reposting.
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        long time = System.currentTimeMillis() - startTime;
        boolean saved = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no data: the file is not valid.
            saved = false;
            new File(filePath).delete();
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        if (saved && audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onStop(filePath, time);
        }
    }

    private void updateMicStatus() {
        if (mMediaRecorder == null) {
            return;
        }
        int amplitude = mMediaRecorder.getMaxAmplitude();
        // Amplitudes of 0 and 1 give 0, which avoids taking the log of zero; an amplitude of 1000
        // gives 20 × 3 = 60.
        double db = amplitude > 1 ? Math.min(100, 20 * Math.log10(amplitude)) : 0;
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
        }
        mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
    }

    public interface OnAudioStatusUpdateListener {
        void onUpdate(double db, long time);

        void onStop(String filePath, long time);
    }
}
