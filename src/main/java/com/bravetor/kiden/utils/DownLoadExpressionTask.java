/*
 * Downloads one expression folder from the FTP server into the local expression directory, on a
 * thread the constructor starts at once, then reports the outcome to the handler. downloaderFile
 * does the transfer and sets downNum to the number of remote entries. On success the thread sends
 * the folder name, tempID and that count joined by commas; on failure it sends only a message
 * code. isInside keeps every local path inside the expected directory.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ty.utils.Constants;

public class DownLoadExpressionTask {
	private Context mContext;
	private String downName;
	private Handler _mHandle;
	private String tempID;
	/**
	 * Stays "0" unless the remote folder lists more than one entry.
	 */
	private String downNum = "0";

	public DownLoadExpressionTask(Context context, String downName,
			String tempID, Handler mHandle) {
		this.mContext = context;
		this.downName = downName;
		this.tempID = tempID;
		this._mHandle = mHandle;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean down = downloaderFile();
				Message msg = new Message();
				if (down) {
					msg.what = 1999;
					msg.obj = downName + "," + tempID + "," + downNum;

				} else {
					msg.what = 2000;
				}
				_mHandle.sendMessage(msg);
			}
		}).start();

	}

	private boolean downloaderFile() {
		boolean result = false;
		String path = "";
		String saveLocation = "";
		path = Utils.EXPRESSION;
		FTPClient mFtp = new FTPClient();

		try {
			try {
				mFtp.connect(InetAddress.getByName(IServerAddress.SOCKET_IP));
				mFtp.login(Constants.FTP_user, Constants.FTP_pwd);
				mFtp.setFileType(FTP.BINARY_FILE_TYPE);
				mFtp.setBufferSize(1024 * 1024);
				mFtp.enterLocalPassiveMode();
				// 表情所在的FTP目录
				String url = "/KD/Expression/" + downName;
				mFtp.setControlEncoding("UTF-8");
				// The path's default-charset bytes are re-read as an ISO-8859-1 string before
				// changing directory; a false return skips the download and leaves result false.
				boolean isdir = mFtp.changeWorkingDirectory(new String(url.getBytes(), "ISO-8859-1"));
				if (isdir) {
					FTPFile[] files = mFtp.listFiles();
					// A folder with one entry or none is treated as nothing to download, leaving
					// result false.
					if (files.length > 1) {
						downNum = "" + files.length;
						for (int i = 0; i < files.length; i++) {
							File folder1 = new File(path + "/" + downName + "/");
							// Skips the entry when the folder name would resolve outside the
							// expression directory, for example a downName of "../x".
							if (!isInside(new File(path + "/"), folder1)) {
								continue;
							}
							if (!folder1.exists()) {
								// 创建文件夹
								folder1.mkdir();
							}
							File file1 = new File(path + "/" + downName + "/"+ files[i].getName());
							// Files already present locally are not fetched again, and they count
							// as success below.
							if (!file1.exists()) {
								saveLocation = path + "/" + downName + "/" + files[i].getName();

								if (files[i].getType() == FTPFile.FILE_TYPE
										&& isInside(folder1, new File(saveLocation))) {
									if (mFtp.listFiles().length > 1) {
										File localFile = new File(saveLocation);
										OutputStream ios = new FileOutputStream(localFile);
										Boolean down = false;
										try {
											down = mFtp.retrieveFile(files[i].getName(), ios);
										} finally {
											ios.flush();
											ios.close();
											// 下载失败或出错时删除不完整的文件，下次重新下载
											if (!down) {
												localFile.delete();
											}
										}
										// A failed transfer stops the loop with result false, even
										// if earlier files succeeded.
										if (down) {
											result = true;
										} else {
											result = false;
											break;
										}
									}
								}
							}
							if (file1.exists()) {
								result = true;
							}

						}

					}

				} else {
					Log.d("切换目录出错", "切换目录出错");
				}

			} catch (Exception e) {
				result = false;
				Log.e("exception","DownLoadExpressionTask.downloaderFile"+e.toString());
			}
		} finally {
			try {
				mFtp.logout();
				mFtp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * Compares canonical paths with a trailing separator, so "/a/b" accepts "/a/b/c" but not the
	 * sibling "/a/bc". The canonical form also resolves ".." segments.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

}
