/*
 * Fetches one file over FTP into localPath when that path does not exist yet, then runs the
 * callback on the UI thread. doInBackground checks the local file and calls downloaderFile, which
 * connects, logs in, enters urlPath, lists fileName and streams it into localPath in binary
 * passive mode. The boolean from downloaderFile is not used: doInBackground returns true on every
 * path, so onPostExecute calls initView whether or not the download worked.
 */
package com.bravetor.kiden.chat;

import android.os.AsyncTask;

import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ty.mob.utils.UrlConstants;
import ty.utils.Constants;

public class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {
	private String urlPath = null;

	private String localPath = null;
	private String fileName = null;
	private InitView initView = null;

	public interface InitView {
		void initView();
	}

	public DownloadFileTask(String urlPath, String localPath, String fileName,
			InitView initView) {
		this.urlPath = urlPath;
		this.localPath = localPath;
		this.fileName = fileName;
		this.initView = initView;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			if (!new File(localPath).exists()) {
				LogUtils.show("下载文件" + localPath);
				downloaderFile();
			}
		} catch (Exception e) {
			Log.e("exception", "DownloadFileTask.doInBackground" + e.toString());
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			initView.initView();
		}

	}

	private boolean downloaderFile() {

		boolean result = false;

		if (!new File(localPath).exists()) {

			try {
				FTPClient client = new FTPClient();
				// The host is UrlConstants.TYEIP_ADDRESS_FTPimg with its first 7 and last 8
				// characters cut off, or IServerAddress.SOCKET_IP when that string is empty; a
				// non-empty value shorter than 15 characters makes substring throw, which the
				// catch below logs.
				String s = UrlConstants.TYEIP_ADDRESS_FTPimg;
				client.connect(InetAddress.getByName(s.length() > 0 ? s
						.substring(7, s.length() - 8)
						: IServerAddress.SOCKET_IP));
				client.login(Constants.FTP_user, Constants.FTP_pwd);

				// If the directory cannot be entered, nothing is downloaded and result stays
				// false.
				if (client.changeWorkingDirectory(urlPath)) {
					client.setFileType(FTP.BINARY_FILE_TYPE);
					client.setBufferSize(1024 * 1024);
					client.enterLocalPassiveMode();

					FTPFile[] files = client.listFiles(fileName);

					// An empty listing means the file is not on the server, so result stays false
					// and the delete below runs.
					if (files.length > 0) {
						File file = new File(localPath);
						FileOutputStream os = new FileOutputStream(file);
						result = client.retrieveFile(fileName, os);
						os.flush();
						os.close();
						LogUtils.show("DownloadAudioTask" + "下载文件" + localPath
								+ "成功");
					}

					client.logout();
					client.disconnect();
				}

			} catch (Exception e) {
				Log.e("exception",
						"DownloadFileTask.downloaderFile" + e.toString());
			}
			if (!result) {
				// A failed download leaves no partial file behind, so a later run tries again.
				new File(localPath).delete();
			}

		}
		return result;
	}
}
