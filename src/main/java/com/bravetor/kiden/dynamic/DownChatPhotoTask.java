/*
 * Downloads one file from an FTP server into a local pictures directory on a worker thread and
 * posts a Boolean success flag with what 4096. doInBackground wraps downChatPhotoToFTP and turns
 * any IOException it throws into false. That includes the method's own exceptions for a path that
 * resolves outside the base directory and for a failed transfer.
 */
package com.bravetor.kiden.dynamic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ty.utils.Constants;

/**
 * 下载聊天图片
 *
 */
public class DownChatPhotoTask extends AsyncTask<Void, Void, Boolean> {

    private String path = null;
    private Handler _handler = null;


    public DownChatPhotoTask(Handler _handler, String path) {
        this.path = path;
        this._handler = _handler;}

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean b = false;
        try {
            downChatPhotoToFTP(path);
            b = true;
        } catch (SocketException e) {
            b = false;
            Log.e("exception", "DownChatPhotoTask.doInBackground" + e.toString());
        } catch (UnknownHostException e) {
            b = false;
            Log.e("exception", "DownChatPhotoTask.doInBackground" + e.toString());
        } catch (IOException e) {
            b = false;
            Log.e("exception", "DownChatPhotoTask.doInBackground" + e.toString());
        }

        return b;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Message msg = new Message();
        msg.what = 4096;
        msg.obj = result;

        _handler.sendMessage(msg);

    }

    public void downChatPhotoToFTP(String path) throws SocketException,
            UnknownHostException, IOException {

        FTPClient ftpClient = new FTPClient();
        ftpClient.connect(InetAddress.getByName("IP"));
        ftpClient.login(Constants.FTP_user, Constants.FTP_pwd);

        String FTP_FILEDIR = "目录";// FTP当前路径
        ftpClient.changeWorkingDirectory(FTP_FILEDIR);
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        ftpClient.setBufferSize(1024 * 1024);
        ftpClient.enterLocalPassiveMode(); // 设置传输模式，带被动模式

        // listFiles serves as an existence check; an empty array skips the download.
        FTPFile files[] = ftpClient.listFiles(path);
        if (files.length > 0) {
            File file = new File("/mnt/sdcard/android/data/ty.ast/Message/pictures");
            if (!file.exists()) {

                file.mkdirs();

            }

            // path is appended directly to the base, so it should start with a separator. The
            // canonical-path check rejects any path that resolves outside the base, such as one
            // with .. segments, before a local file is created.
            File file2 = new File("/mnt/sdcard/android/data/ty.ast/Message/pictures" + path);
            if (!file2.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                ftpClient.logout();
                ftpClient.disconnect();
                throw new IOException("Invalid file path: " + path);
            }
            FileOutputStream fos = new FileOutputStream(file2);
            // Starts as false so that an exception from retrieveFile also counts as a failure in
            // the finally block and the local file is removed.
            boolean b = false;
            try {
                b = ftpClient.retrieveFile(path, fos);
            } finally {
                fos.close();
                // 传输失败或中途出错时删掉不完整的图片
                if (!b) {
                    file2.delete();
                }
            }
            if (b) {
                Log.i("Netparameter", "/mnt/sdcard/android/data/ty.ast/Message/pictures" + path);
            } else {
                // Closes the connection before throwing, since doInBackground only logs the
                // exception.
                ftpClient.logout();
                ftpClient.disconnect();
                throw new IOException("Download failed: " + path);
            }

        } else {
            ftpClient.logout();
            ftpClient.disconnect();
        }
        ftpClient.logout();
        ftpClient.disconnect();
    }

}
