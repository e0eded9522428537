package com.bravetor.kiden.chat;

import android.media.MediaPlayer;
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

import ty.utils.Constants;

/**
 * Downloads the audio over FTP unless it is already at localPath, then prepares a MediaPlayer on
 * that file and passes its duration to the callback. If that fails, the callback is not called.
 */
public class DownloadAudioTask extends AsyncTask<Void, Void, Long> {
	private String urlPath = null;

	private String localPath = null;
	private String audioName = null;
	private InitView initView = null;
	private MediaPlayer player = null;

	public interface InitView {
		void initView(long length);
	}

	public DownloadAudioTask(String urlPath, String localPath, String audioName,
			InitView initView) {
		this.urlPath = urlPath;
		this.localPath = localPath;
		this.audioName = audioName;

		this.initView = initView;
	}

	@Override
	protected Long doInBackground(Void... params) {

		player = new MediaPlayer();
		try {
			if (!new File(localPath).exists()) {

				downloaderFile();
			}
			player.setDataSource(localPath);
			player.prepare();
		} catch (Exception e) {
			Log.e("exception", "DownloadAudioTask.doInBackground"
					+ e.toString());
			// The download or prepare failed: the player is released and no length is passed on.
			player.release();
			return null;
		}
		long duration = player.getDuration();
		player.release();
		return duration;
	}

	@Override
	protected void onPostExecute(Long result) {
		if (result != null) {
			initView.initView(result);
		}
	}

	private boolean downloaderFile() {

		boolean result = false;

		// Checked again so that an existing local file is never overwritten.
		if (!new File(localPath).exists()) {

			try {
				FTPClient client = new FTPClient();
				client.connect(InetAddress.getByName(IServerAddress.SOCKET_IP));
				client.login(Constants.FTP_user, Constants.FTP_pwd);

				if (client.changeWorkingDirectory(urlPath)) {
					client.setFileType(FTP.BINARY_FILE_TYPE);
					client.setBufferSize(1024 * 1024);
					client.enterLocalPassiveMode();

					// An empty listing means the name is not in urlPath. The download is then
					// skipped and result stays false.
					FTPFile[] files = client.listFiles(audioName);

					if (files.length > 0) {
						File file = new File(localPath);
						FileOutputStream os = new FileOutputStream(file);
						result = client.retrieveFile(audioName, os);
						os.flush();
						os.close();
						LogUtils.show("DownloadAudioTask" + "下载文件" + localPath
								+ "成功");
					}

					client.logout();
					client.disconnect();
				}

			} catch (Exception e) {
				Log.e("exception", "DownloadAudioTask.downloaderFile"
						+ e.toString());
			}
			if (!result) {
				// A failed download leaves no partial file behind, so a later run tries again.
				new File(localPath).delete();
			}

		}
		return result;
	}
}
