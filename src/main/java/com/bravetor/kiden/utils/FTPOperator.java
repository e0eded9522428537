/*
 * Provides a shared FTPOperator that deletes a video file from the server's card-video folder over
 * FTP.
 */
package com.bravetor.kiden.utils;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import ty.utils.Constants;

public class FTPOperator {
	private Context mContext;
	public static FTPOperator ftpobj;

	/**
	 * Double-checked locking creates one instance, which keeps the context of the first call and
	 * ignores the arguments of later calls.
	 */
	public static FTPOperator getInstance(Context mContext) {
		if (ftpobj == null) {
			synchronized (FTPOperator.class) {
				if (ftpobj == null) {
					ftpobj = new FTPOperator(mContext);
				}
			}
		}
		return ftpobj;

	}

	public FTPOperator(Context context) {
		this.mContext = context;
	}

	public void uploadFTP() {

	}

	/**
	 * Connects and logs in on every call. videoPath is resolved against /KD/CardVideo/ and deleted
	 * only when that directory can be entered. IO errors are printed, not thrown.
	 */
	public void deleteFTP(String videoPath){
		FTPClient mFtp = new FTPClient();
		try {
			mFtp.connect(InetAddress.getByName(IServerAddress.SOCKET_IP));
			mFtp.login(Constants.FTP_user, Constants.FTP_pwd);
			mFtp.setFileType(FTP.BINARY_FILE_TYPE);
			mFtp.setBufferSize(1024 * 1024);
			mFtp.enterLocalPassiveMode();
			// 视频所在的FTP目录
			String url = "/KD/CardVideo/";
			mFtp.setControlEncoding("UTF-8");
			boolean isdir = mFtp.changeWorkingDirectory(url);
			if (isdir) {
				mFtp.deleteFile(videoPath);
			}
			mFtp.logout();
			mFtp.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void copyFTP() {

	}
}
