package com.bravetor.kiden.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravetor.kiden.dynamic.MD5Utils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class VideoCompressAsyncTask {
    private String videoPath;
    private String compressPath;
    Context mContext;
    private Handler _handler;
    private long startTime, endTime;

    public VideoCompressAsyncTask(Context context, Handler handler, String videoPath, String compressPath) {
        this.mContext = context;
        this._handler = handler;
        this.compressPath = compressPath;
        this.videoPath = videoPath;
        runFFmpegRxJava(videoPath);
    }

    private void runFFmpegRxJava(String videoPath) {
        MediaMetadataRetriever mdr = new MediaMetadataRetriever();
        mdr.setDataSource(videoPath);
        String height = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String degree = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);//角度
        //创建压缩文件的连接
        String md5 = MD5Utils.md5File(videoPath);
        final String compressVideo = md5 + ".mp4";

        int videoHeight = Integer.valueOf(height) / 10 * 10;
        int videoWidth = Integer.valueOf(width) / 10 * 10;
        String strCompress = "";
        if ("0".equals(degree) || "180".equals(degree)) {
            if (videoHeight <= videoWidth) {//横的
                strCompress = "ffmpeg -y -i " + videoPath + " -vf scale=960:540 -preset superfast -b:v 1200k -maxrate 1M -threads 4 -c:v libx264 -c:a copy " + compressPath + "/" + compressVideo;
            } else {//竖的
                strCompress = "ffmpeg -y -i " + videoPath + " -vf boxblur=1:1 -preset superfast -b:v 1200k -maxrate 1M -threads 4 -c:v libx264 -c:a copy " + compressPath + "/" + compressVideo;
            }

        } else {
            if (videoHeight <= videoWidth) {//横的
                strCompress = "ffmpeg -y -i " + videoPath + " -vf scale=540:960 -preset superfast -b:v 1200k -maxrate 1M -threads 4 -c:v libx264 -c:a copy " + compressPath + "/" + compressVideo;
            } else {//竖的
                strCompress = "ffmpeg -y -i " + videoPath + " -vf boxblur=1:1 -preset superfast -b:v 1200k -maxrate 1M -threads 4 -c:v libx264 -c:a copy " + compressPath + "/" + compressVideo;
            }
        }

        String[] commands = strCompress.split(" ");
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        Message msg = new Message();
                        msg.what = 8080;
                        msg.obj = compressPath+"/"+compressVideo;
                        _handler.sendMessage(msg);
                    }

                    @Override
                    public void onProgress(int progress) {
                        Message msg = new Message();
                        msg.what = 8081;
                        msg.obj =  progress;
                        _handler.sendMessage(msg);
                    }

                    @Override
                    public void onCancel() {
                        Log.e("--Main--","------onCancel-----------");
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("--Main--","------onError-----------");
                        // 压缩失败：把原视频作为结果交给调用方，照常上传
                        Message msg = new Message();
                        msg.what = 8080;
                        msg.obj = videoPath;
                        _handler.sendMessage(msg);
                    }
                });
    }
  }
