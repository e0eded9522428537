/*
 * Uploads one local file to an FTP server off the main thread and reports the outcome to a
 * Handler. uploadfile first calls initFtpDir, which sets fileKind from the file extension, may
 * replace fileLocalName with an MD5-based name and sets a default directory. It then connects and
 * logs in, picks the directory from type or upLoadpath, and stores the file. onPostExecute turns
 * fileKind into the message code and passes on the name that uploadfile returned. FTP_FILEDIR is
 * static, so every instance shares it.
 */
package com.bravetor.kiden.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravetor.kiden.dynamic.MD5Utils;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTPClient;

import ty.mob.utils.UrlConstants;
import ty.utils.Constants;

public class UploaderTask extends AsyncTask<Void, Void, String> {

    private String fileLocalName = "";
    /**
     * Shared by all instances; each upload overwrites it in initFtpDir, then in the type switch,
     * and possibly again with upLoadpath.
     */
    private static String FTP_FILEDIR;// FTP当前路径
    private String fileLocalPath;// 文件路径
    private Handler _handler;
    private Context mContext;
    private String upLoadpath;
    /**
     * Written only by initFtpDir during the upload, and read by onPostExecute to pick the message
     * code.
     */
    private int fileKind = 0;// 2 语音 3 图片 4 视频
    /**
     * Only 0 and 1 are handled by the switch in uploadfile; for any other value it neither
     * connects nor logs in.
     */
    private int type = 0;// 0 聊天消息目录 1 CardVideo目录
    /**
     * When non-null, its contents are sent instead of the data read from fileLocalPath.
     */
    private byte[] bytes = null;

    /**
     * fileName is the name used on the server unless initFtpDir replaces it for .amr or .mp3
     * files; a non-empty upLoadpath overrides the directory chosen by type.
     */
    public UploaderTask(Context c, Handler h, String fileLocalPath,
                        String fileName, int type, String upLoadpath) {
        _handler = h;
        this.fileLocalPath = fileLocalPath;
        this.fileLocalName = fileName;
        this.mContext = c;
        this.upLoadpath = upLoadpath;
        this.type = type;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on the worker thread and returns either the stored name or an empty string.
        return uploadfile();
    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        // 2 maps to 1001, 3 to 1002, 4 to 1003, and anything else (an unmatched extension) to
        // 1004. msg.obj is the uploaded name on success, or an empty string when the directory
        // change, the transfer or the connection fails, so receivers must check obj, not what, to
        // detect failure.
        switch (fileKind) {
            case 2:
                msg.what = 1001;
                break;
            case 3:
                msg.what = 1002;
                break;
            case 4:
                msg.what = 1003;
                break;
            default:
                msg.what = 1004;
        }

        msg.obj = result;
        _handler.sendMessage(msg);
    }

    public String uploadfile() {
        String result = "";
        // Runs before connecting so that fileKind and any MD5-based rename are in place before
        // storeFile; the directory it sets is replaced below for types 0 and 1.
        initFtpDir(fileLocalName);
        FTPClient ftpClient = new FTPClient();

        try {
            String ip = UrlConstants.TYEIP_ADDRESS_FTPimg;
            switch (type) {
                case 0:// 上传到聊天消息目录下
                    // The host is the ip constant with its first 7 and last 8 characters cut off;
                    // when the constant is empty, IServerAddress.SOCKET_IP is used instead.
                    ftpClient.connect(InetAddress.getByName(ip.length() > 0 ? ip
                            .substring(7, ip.length() - 8) : IServerAddress.SOCKET_IP));
                    ftpClient.login(Constants.FTP_user, Constants.FTP_pwd);
                    FTP_FILEDIR = "/KD/ChatMessage/";
                    break;
                case 1:// 上传到CardVideo目录下
                    ftpClient.connect(InetAddress.getByName(ip.length() > 0 ? ip
                            .substring(7, ip.length() - 8) : IServerAddress.SOCKET_IP));
                    ftpClient.login(Constants.FTP_user, Constants.FTP_pwd);
                    FTP_FILEDIR = "/KD/CardVideo/";
                    break;
            }

            // Binary mode keeps media bytes unaltered, and passive mode has the client open the
            // data connection; both apply to the storeFile call below.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.setBufferSize(1024 * 1024);
            ftpClient.enterLocalPassiveMode(); // 设置传输模式，带被动模式
            ftpClient.setControlEncoding("UTF-8");

            if (upLoadpath != null && !"".equals(upLoadpath)) {// 指定了上传目录时使用该目录
                FTP_FILEDIR = upLoadpath;
            }

            // If the directory change fails, result stays empty and nothing is sent.
            boolean b = ftpClient.changeWorkingDirectory(FTP_FILEDIR);
            if (b) {
                // Set before the transfer and cleared again below if storeFile reports that the
                // server did not keep the file.
                result = fileLocalName;
                BufferedInputStream buffIn;
                buffIn = new BufferedInputStream(new FileInputStream(
                        fileLocalPath));
                if (null != bytes) {// 有内存数据时改为上传该数据
                    ByteArrayInputStream bytesInputStream = new ByteArrayInputStream(
                            bytes);
                    buffIn = new BufferedInputStream(bytesInputStream);
                }

                // The name is resolved relative to the working directory set above.
                if (!ftpClient.storeFile(fileLocalName, buffIn)) {
                    result = "";// 服务器未存下文件
                }
                buffIn.close();
            } else {
                Log.e("目录切换出错", b + "");
            }
        } catch (Exception e) {
            Log.e("exception", "UploaderTask.uploadfile" + e.toString());
            // Any exception, such as an unknown host or a refused connection, returns an empty
            // string; the finally block still runs.
            return "";
        } finally {
            // Runs on every path. An IOException here is only logged and does not change the
            // returned value.
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.e("exception", "UploaderTask.uploadfile" + e.toString());
            }
        }
        return result;
    }

    // 初始化目录
    private void initFtpDir(String name) {

        // Checks are case-sensitive and independent, and the last match wins. An unmatched name
        // leaves fileKind at 0. The "jpg" check has no dot.
        if (name.endsWith(".mp4")) {
            FTP_FILEDIR = "/KD/ChatMessage/";
            fileKind = 4;
        }
        if (name.endsWith(".amr")) {
            // The new name is the value MD5Utils.md5File gives for fileLocalPath plus the same
            // extension; .mp4 and image names keep the caller's name.
            this.fileLocalName = MD5Utils.md5File(fileLocalPath) + ".amr";
            FTP_FILEDIR = "/KD/ChatMessage/";
            fileKind = 2;
        }
        if (name.endsWith(".mp3")) {
            this.fileLocalName = MD5Utils.md5File(fileLocalPath) + ".mp3";
            FTP_FILEDIR = "/KD/ChatMessage/";
            fileKind = 2;
        }
        if (name.endsWith(".png") || name.endsWith(".jpeg")
                || name.endsWith("jpg")) {
            FTP_FILEDIR = "/KD/ChatMessage/";
            fileKind = 3;
        }

        Log.d("初始化ftp上传路径", FTP_FILEDIR);
        LogUtils.show("上传文件:" + fileLocalPath + "---" + name + "---" + fileKind);
    }
}
