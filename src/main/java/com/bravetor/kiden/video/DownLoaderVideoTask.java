/*
 * Downloads a named video from a fixed FTP folder into the local video directory on a background
 * thread, then notifies the caller's Handler. doInBackground runs downloaderFile, and
 * onPostExecute then runs on the main thread and posts the finish message. The progress view is
 * made visible and given buffering text only when progress values are delivered.
 */
package com.bravetor.kiden.video;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ty.utils.Constants;

public class DownLoaderVideoTask extends AsyncTask<Void, Integer, Void> {

	private TextView mProgressView;
	private String videoName;
	private Handler _handler;

	public DownLoaderVideoTask(Handler handler, String videoName,
			TextView mProgressView) {
		this.mProgressView = mProgressView;
		this.videoName = videoName;
		_handler = handler;
	}

	protected Void doInBackground(Void... params) {

		downloaderFile();

		return null;
	}

	protected void onProgressUpdate(Integer... values) {
		// Set the new value of the text view
		super.onProgressUpdate(values);
		mProgressView.setVisibility(View.VISIBLE);
		mProgressView.setText("正在缓冲：" + values[0] + "%");

	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Message msg = new Message();
		// The same code is sent whether the download succeeded, failed or was skipped, so
		// receivers cannot tell the outcome from this message.
		msg.what = FTPsuccess;
		_handler.sendMessage(msg);

	}

	private static final int FTPsuccess = 1000;

	/**
	 * Returns true only when the file was fetched during this call. A file that already exists
	 * locally is not downloaded again and yields false.
	 */
	private boolean downloaderFile() {

		String localPath = Utils.VIDEOPATH;
		String localFile = localPath + "/" + videoName;
		File videoFilePath = new File(localFile);
		boolean success = false;
		// Rejects names whose canonical path leaves the video folder, for example "../x.mp4".
		if (!isInsideFolder(new File(localPath + "/"), videoFilePath)) {
			Log.e("exception", "DownLoaderVideoTask.downloaderFile invalid name: "
					+ videoName);
			return success;
		}
		if ((!videoFilePath.exists())) {
			try {
				FTPClient ftpClient = new FTPClient();
				ftpClient.connect(InetAddress.getByName(IServerAddress.SOCKET_IP));
				ftpClient.login(Constants.FTP_user, Constants.FTP_pwd);
				boolean createdir = ftpClient
						.changeWorkingDirectory("/TSXT/MsgVideo/");
				if (createdir) {
					ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
					// Binary mode keeps video bytes unaltered, and passive mode has the client
					// open the data connection.
					ftpClient.setBufferSize(1024 * 1024);
					ftpClient.enterLocalPassiveMode();
					// 开始下载
					String filePath = localPath + "/" + videoName;
					FTPFile[] files = ftpClient.listFiles(videoName);
					// An empty remote listing skips retrieval, leaving success false.
					if (files.length > 0) {
						File f = new File(filePath);
						FileOutputStream fos = new FileOutputStream(f);
						success = ftpClient.retrieveFile(videoName, fos);
						fos.flush();
						fos.close();
					}
					ftpClient.logout();
					ftpClient.disconnect();
				} else {
					Log.d("切换目录出错", "切换目录出错");
				}

			} catch (Exception e) {
				Log.e("exception", "DownLoaderVideoTask.downloaderFile"
						+ e.toString());
			}
			// A transfer that failed or threw leaves no broken file for the exists check to keep.
			if (!success) {
				videoFilePath.delete();
			}
		}

		return success;
	}

	/**
	 * Adding the trailing separator stops "/data/video" from matching "/data/videos/a.mp4". Any
	 * IOException while resolving paths counts as outside the folder.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
}
