/*
 * Downloads a video over FTP into Utils.AUDIOPATH under videoName and, on success, posts the local
 * path to a Handler. doInBackground hands straight to downloaderFile, which skips the download
 * when the local file already exists, refuses names that resolve outside Utils.AUDIOPATH, then
 * connects, enters the remote directory, lists the name and retrieves it. onPostExecute sends a
 * message with what set to 1000 and obj set to the local path only when downloaderFile returned
 * true, so a file that was already present produces no message.
 */
package com.bravetor.kiden.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ty.mob.utils.UrlConstants;
import ty.utils.Constants;

public class DownloadVideoTask extends AsyncTask<Void, Integer, Boolean> {
    private TextView mProgressView;
    private String videoName;
    private Handler _handler;
    private String filePath;

    public DownloadVideoTask(Handler _handler,String videoName,TextView mProgressView,String filePath) {
        super();
        this.mProgressView=mProgressView;
        this.videoName=videoName;
        this._handler=_handler;
        this.filePath=filePath;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return downloaderFile();

    }
    @Override
    protected void onProgressUpdate(Integer... values) {
         super.onProgressUpdate(values);
         mProgressView.setVisibility(View.VISIBLE);
         mProgressView.setText("正在缓冲："+values[0]+"%");
    }

    @Override
    protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
          if(result){
              Message msg=new Message();
              msg.what=1000;
              msg.obj= Utils.AUDIOPATH+videoName;
              _handler.sendMessage(msg);
          }

    }

    private boolean downloaderFile() {
        LogUtils.show("开始下载视频文件");
        // filePath here is the remote FTP directory; a local copy shadows the field so a null
        // field can fall back to the default directory without being changed.
        String filePath = this.filePath;
        if(filePath==null) {
            filePath="/KD/ChatMessage/";
        }
        boolean result = false;

        if (!new File(Utils.AUDIOPATH + videoName).exists()) {

            try {
                // Names such as ../x whose canonical path leaves Utils.AUDIOPATH are refused
                // before any connection, so the download cannot write elsewhere; getCanonicalPath
                // can throw IOException, which the catch below logs.
                if (!isInsideDir(Utils.AUDIOPATH, new File(Utils.AUDIOPATH + videoName))) {
                    LogUtils.show("文件名无效:" + videoName);
                    return false;
                }
                FTPClient client = new FTPClient();
                String s = UrlConstants.TYEIP_ADDRESS_FTPimg;
                // Same host rule as the other download tasks: the configured address with its
                // first 7 and last 8 characters removed, or IServerAddress.SOCKET_IP when that
                // address is empty.
                client.connect(InetAddress.getByName(s.length() > 0 ? s.substring(7, s.length() - 8) : IServerAddress.SOCKET_IP));
                client.login(Constants.FTP_user,Constants.FTP_pwd);
                if (client.changeWorkingDirectory(filePath)){
                    LogUtils.show("转到MsgVideo目录成功");
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.setBufferSize(1024 * 1024);
                    client.enterLocalPassiveMode();

                    String localPath = Utils.AUDIOPATH + videoName;

                    FTPFile[] ftpFiles = client.listFiles(videoName);

                    if (ftpFiles.length > 0) {
                        LogUtils.show("目录下所有文件总数:"+ftpFiles.length);
                        File file = new File(localPath);
                        FileOutputStream os = new FileOutputStream(file);
                        // The boolean from retrieveFile is what doInBackground finally returns,
                        // and so decides whether the Handler is notified.
                        result = client.retrieveFile(videoName, os);
                        os.flush();
                        os.close();
                        LogUtils.show("下载文件" + file + "成功");
                    }

                    client.logout();
                    client.disconnect();
                }else{
                    LogUtils.show("切换目录出错");
                }

            } catch (Exception e) {
                Log.e("exception", "DownloadVideoTask.downloaderFile" + e.toString());
            }
            if (!result) {
                // A failed download leaves no partial file behind, so a later run tries again.
                new File(Utils.AUDIOPATH + videoName).delete();
            }

        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended to
     * the base so a sibling with a longer name fails: base /data/audio accepts /data/audio/a.mp4
     * but not /data/audiox/a.mp4. The base directory itself also fails, since its path lacks the
     * trailing separator.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
