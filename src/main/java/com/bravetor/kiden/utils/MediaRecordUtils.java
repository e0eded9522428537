/*
 * Records video with sound from the first camera into a file in a directory chosen by the caller,
 * while showing a preview on a SurfaceView. setSurfaceView registers the instance as the holder
 * callback; surfaceCreated opens the camera, and startCameraPreView picks the video size and focus
 * mode and starts the preview. record then toggles between preparing and starting a MediaRecorder
 * and stopping it. As an orientation listener it tracks device rotation into cameraOriention,
 * which prepareRecord turns into the file's rotation hint and freezes for that recording;
 * surfaceDestroyed stops and keeps any recording and frees camera and recorder.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaRecordUtils extends OrientationEventListener implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener {

    private static final String TAG = "MediaRecordUtils";
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaRecorder mMediaRecord;
    /**
     * Opened in surfaceCreated or startCameraPreView, and held locked except while a prepared
     * recorder uses it.
     */
    private Camera mCamera;

    private File mTargetDir;
    /**
     * Static, so the last file path is shared by every instance and outlives any one of them.
     */
    private static File mTargetFile;
    private String mTargetName;

    private boolean isRecording;

    private Context mContext;

    private CamcorderProfile mProfile;
    private int displayOrientation = 90;                       //设置预览旋转角度
    private int width;                                        //传入的宽
    private int height;                                      //传入的高
    private int cameraOriention = 1;                        //设备方向，决定录制视频的旋转角度
    private boolean mOrientationFlag = true;               //为 false 时不再随设备方向更新 cameraOriention
    private int previewWidth;                             //方便录制中方便获取Mediarecorder的宽
    private int previewHeight;                           //方便录制中方便获取Mediarecorder的高
    Camera.Parameters parameter;
    /**
     * Filled when the camera opens; prepareRecord reads the first entry, and videoSizeList gets
     * sorted in place by bestVideoSize.
     */
    private List<Camera.Size> prviewSizeList;
    private List<Camera.Size> videoSizeList;

    /**
     * Arguments come height first, then width. Orientation callbacks arrive only while the
     * listener is enabled.
     */
    public MediaRecordUtils(Context context,int height, int width) {

        super(context);
        this.width = width;
        this.height = height;
        mContext = context;
    }

    public void setTargetName(String name) {
        mTargetName = name;
    }

    public void setTargetDir(File dir) {
        mTargetDir = dir;
    }

    public String getTargetFilePath() {
        if (mTargetFile != null) {
            return mTargetFile.getPath();
        }
        return null;
    }

    /**
     * Needs a recording to have been prepared first, since mTargetFile is set only in
     * prepareRecord.
     */
    public boolean deleteTargetFile() {
        if (mTargetFile.exists()) {
            return mTargetFile.delete();
        }
        return false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Toggles: a running recording is stopped, its file deleted if stop fails, the recorder freed
     * and the camera locked back, since prepareRecord unlocked it for the recorder; otherwise a
     * new recording is prepared and started.
     */
    public void record() {
        Log.e("startvideo", "startvideo");
        if (isRecording) {
            try {
                mMediaRecord.stop();
            } catch (Exception e) {
                Log.e("exception","MediaRecordUtils.record"+e.toString());
                mTargetFile.delete();
            }
            releaseMediaRecorder();
            mCamera.lock();
            isRecording = false;
        } else {
            startRecorderThread();
        }
    }

    /**
     * start can throw right after a stop; then the recorder is freed and isRecording stays false.
     */
    private void startRecorderThread() {

        if (prepareRecord()) {
            try {
                mMediaRecord.start();
                isRecording = true;
                Log.d("Recorder", "Start Record");
            } catch (Exception e) {
                releaseMediaRecorder();
                Log.d("Recorder", "RuntimeException: start() is called immediately after stop()");
            }
        }
    }

    /**
     * The setters run in the order MediaRecorder requires: camera and sources, then output format,
     * then encoders, output file and preview. Any failure in this setup shows a toast, frees the
     * recorder and returns false.
     */
    private boolean prepareRecord() {
    try {
        mMediaRecord = new MediaRecorder();
        mMediaRecord.setOnErrorListener(this);
        mCamera.unlock();
        mMediaRecord.setCamera(mCamera);
        // Bit rate is the frame area times 15: 1280 by 720 gives 921,600 pixels and 13,824,000.
        mMediaRecord.setVideoEncodingBitRate(previewWidth*previewHeight*15);
        mMediaRecord.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecord.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecord.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mMediaRecord.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        mMediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // setTargetDir and setTargetName must be called first, since the path is built from them
        // here.
        mTargetFile = new File(mTargetDir, mTargetName);
        mMediaRecord.setOutputFile(mTargetFile.getPath());

        //预览surfaceView
        mMediaRecord.setPreviewDisplay(mSurfaceHolder.getSurface());
        // Device states map to rotation hints: 1 gives 90, 2 gives 0, 3 gives 270, 4 gives 180;
        // any other value sets no hint.
        if (cameraOriention == 2) {
            mMediaRecord.setOrientationHint(0);
        } else if (cameraOriention == 1) {
            mMediaRecord.setOrientationHint(90);
        } else if (cameraOriention == 3) {
            mMediaRecord.setOrientationHint(270);
        } else  if (cameraOriention == 4) {
            mMediaRecord.setOrientationHint(180);
        }
        // Sorts videoSizeList by width, largest first, as a side effect.
        bestVideoSize(prviewSizeList.get(0).width);

        // previewWidth and previewHeight were fixed by startCameraPreView: either the chosen size
        // when both sides are below 1920, or 1920 by 1080.
        mMediaRecord.setVideoSize(previewWidth,previewHeight);   //设置录像尺寸
        // Freezes the rotation choice for this recording; releaseMediaRecorder sets the flag back to
        // true, so the next recording follows the device again.
        mOrientationFlag = false;
    }catch (Exception e){

        Toast.makeText(mContext,"摄像头设置异常，异常信息："+e.toString(),Toast.LENGTH_SHORT).show();
        Log.e("exception","MediaRecordUtils.prepareRecord"+e.toString());
        releaseMediaRecorder();
        return false;

    }

        // prepare runs apart from the setup, so its failure also frees the recorder and returns
        // false.
        try {
            mMediaRecord.prepare();
            return true;
        } catch (IllegalSelectorException e) {
            Log.e("exception","MediaRecordUtils.prepareRecord"+e.toString());
            releaseMediaRecorder();
            return false;
        }catch (Exception e){
            Log.e("exception","MediaRecordUtils.prepareRecord"+e.toString());
            releaseMediaRecorder();
            return false;
        }
    }

    /*
    按宽度从大到小排序，返回第一个宽度小于 maxWidth 的下标，没有则返回 0
     */
    public int bestVideoSize(int maxWidth){
        // The list is sorted in place, so its new order stays for every later reader.
        Collections.sort(videoSizeList,new Comparator<Camera.Size>(){
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if(lhs.width > rhs.width){
                    return -1;
                }else if(lhs.width == rhs.width){
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // Zero doubles as the no-match result and the index of the widest size. Example: widths
        // 1280, 1920, 640 sort to 1920, 1280, 640; maxWidth 1920 gives 1, and maxWidth 640 gives
        // 0.
        int index = 0;
        for (int i = 0;i<videoSizeList.size();i++){
            if (videoSizeList.get(i).width<maxWidth){
                index = i;
                break;
            }
        }

        return index;
    }



    /**
     * Reset before release. Clearing the field lets later null checks treat the recorder as gone.
     * The rotation hint follows the device again until the next recording.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecord != null) {
            mMediaRecord.reset();
            mMediaRecord.release();
            mMediaRecord = null;
            mOrientationFlag = true;
            Log.d("Recorder", "release Recorder");
        }
    }

    /**
     * Frees the camera for other apps; clearing the field makes surfaceCreated open it again.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            Log.d("Recorder", "release Camera");
        }
    }

    /**
     * Must run before the surface is created: it registers this object as the holder's callback,
     * and startCameraPreView reads the view's size. setFixedSize takes previewWidth and
     * previewHeight as they stand at this call.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        //设置surface尺寸，
        mSurfaceHolder.setFixedSize(previewWidth, previewHeight);

        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setKeepScreenOn(true);
    }

    /**
     * Stops and keeps the file. Listeners and preview are detached and the flag cleared before
     * stop, so a second call does nothing; a failed stop is only logged, and the recorder is freed
     * in every case.
     */
    public void stopRecordSave() {
        Log.d("Recorder", "stopRecordSave");
        if (isRecording) {
            mMediaRecord.setOnErrorListener(null);
            mMediaRecord.setOnInfoListener(null);
            mMediaRecord.setPreviewDisplay(null);
            isRecording = false;
            try {
                mMediaRecord.stop();

                Log.d("Recorder",mTargetFile.getPath());
            } catch (RuntimeException e) {
                Log.e("exception","MediaRecordUtils.stopRecordSave"+e.toString());
            } finally {
                releaseMediaRecorder();

            }
        }
    }

    /**
     * Stops and removes the file: it is deleted when stop fails and again after release, so no
     * partial video is left behind.
     */
    public void stopRecordUnSave() {
        Log.d("Recorder", "stopRecordSave");
        if (isRecording) {
            isRecording = false;
            try {
                mMediaRecord.stop();
            } catch (RuntimeException e) {
                Log.e("exception","MediaRecordUtils.stopRecordUnSave"+e.toString());
                if (mTargetFile.exists()) {
                    mTargetFile.delete();
                }
            } finally {
                releaseMediaRecorder();

            }
            if (mTargetFile.exists()) {
                mTargetFile.delete();
            }
        }
    }

    //设置预览的宽高参数
    private void startCameraPreView(SurfaceHolder holder){
        Log.d(TAG, "Camera Preview start");
        // Opens the first camera if surfaceCreated has not; when the device lists no separate
        // video sizes, the preview sizes stand in.
        if(mCamera == null){
            mCamera = Camera.open(0);
            parameter = mCamera.getParameters();
            prviewSizeList = parameter.getSupportedPreviewSizes();
            videoSizeList = parameter.getSupportedVideoSizes() != null ? parameter.getSupportedVideoSizes() : prviewSizeList;
            parameter.setPreviewSize(prviewSizeList.get(0).height, prviewSizeList.get(0).width);
        }
        if (mCamera != null) {

            mCamera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizePreviewList = parameters.getSupportedPreviewSizes();
            List<Camera.Size> sizeVideoList = parameters.getSupportedVideoSizes();
            Camera.Size videoSize = CameraHelper.getOptimalVideoSize(sizeVideoList,
                    sizePreviewList, mSurfaceView.getWidth(), mSurfaceView.getHeight());

            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            // Sizes below 1920 on both sides are kept; any other is replaced by 1920 by 1080.
            // Example: 1280 by 720 is kept, while 1920 by 1080 takes the else branch with the same
            // numbers.
            if (videoSize.width <1920&&videoSize.height <1920){
                previewWidth = videoSize.width;
                previewHeight = videoSize.height;
                mProfile.videoFrameWidth = videoSize.width;
                mProfile.videoFrameHeight = videoSize.height;
                Log.e("fsgdsfsdfg", "startCameraPreView: "+videoSize.width+"&&"+videoSize.height);
            }else {
                mProfile.videoFrameWidth = 1920;
                mProfile.videoFrameHeight =1080;
                previewWidth = 1920;
                previewHeight =1080;
            }

            // Uses the chosen size rather than the clamped one, at 15 per pixel like
            // prepareRecord.
            mProfile.videoBitRate = videoSize.width*15*videoSize.height;

            //支持时使用连续对焦
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null) {
                for (String mode : modes) {
                    // Continuous video focus keeps the picture sharp while recording, and is set
                    // only when the camera lists it.
                    if (mode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }
            }
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
    }


    /**
     * The holder must be attached with setPreviewDisplay before the preview starts. A
     * RuntimeException from Camera.open, such as a busy camera, is only logged: no preview, and
     * recording then fails in prepareRecord.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;

        //初始化Camera相机，并打开预览
        try {
            if (mCamera == null) {
                mCamera = Camera.open(0);
                parameter = mCamera.getParameters();
                prviewSizeList = parameter.getSupportedPreviewSizes();
                // null when the camera has no separate video sizes: then the preview sizes serve
                videoSizeList = parameter.getSupportedVideoSizes() != null ? parameter.getSupportedVideoSizes() : prviewSizeList;
                parameter.setPreviewSize(prviewSizeList.get(0).height, prviewSizeList.get(0).width);
            }
            mCamera.setPreviewDisplay(holder);
            startCameraPreView(holder);
        } catch (IOException | RuntimeException e) {
            Log.e("exception","MediaRecordUtils.surfaceCreated"+e.toString());
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * A recording in progress is stopped and kept first; then the camera is released before the
     * recorder. The next surfaceCreated opens the camera again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecordSave();
        if (mCamera != null) {
            Log.d(TAG, "surfaceDestroyed: ");
            releaseCamera();
        }
        if (mMediaRecord != null) {
            releaseMediaRecorder();
        }
    }

    /**
     * Returns the recorder to its idle state after a recording error; a reset in an illegal state
     * is only logged.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        try {
            if (mMediaRecord != null) {
                mMediaRecord.reset();
            }
        } catch (IllegalStateException e) {
            Log.e("exception","MediaRecordUtils.onError"+e.toString());
        }
    }

    /**
     * Device angle in degrees maps to four states: 315 to 45 is 1, 45 to 135 is 4, 135 to 225 is
     * 3, 225 to 315 is 2. While a recording is prepared the flag is false and the state stays
     * frozen. An unknown angle of -1 matches no branch and leaves the state unchanged.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if ((orientation >= 0 && orientation < 45) || orientation >= 315) {
            if (mOrientationFlag) {
                cameraOriention = 1;
            }
        } else if (orientation >= 225 && orientation < 315) {
            if (mOrientationFlag) {
                cameraOriention = 2;
            }
        } else if (orientation >= 135 && orientation < 225) {
            if (mOrientationFlag) {
                cameraOriention = 3;
            }
        } else if (orientation >= 45 && orientation < 135) {
            if (mOrientationFlag) {
                cameraOriention = 4;
            }
        }
    }
}
