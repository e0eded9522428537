/*
 * Uploads one or more local images in the background, one POST per path, and reports the collected
 * server file names to the Handler on the UI thread. doInBackground splits the semicolon-separated
 * path list and reads each file into memory through getByte and toByteArray. It Base64-encodes the
 * bytes and posts them with savePath and type. onPostExecute then sends the accumulated string as
 * message what 501.
 */
package com.bravetor.kiden.dynamic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.bravetor.kiden.utils.IServerAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpUploadPic extends AsyncTask<Void, Void, String> {

	private Context mContext;
	private Handler handler;
	private String imgPathList;
	private String savePath;
	/**
	 * Collects the returned file names, each followed by a semicolon, so two successes give
	 * "x;y;". A failed upload adds nothing, so entries stop lining up with the input paths.
	 */
	private String backList = "";
	private String type;
	/**
	 * 图片上传
	 *
	 * @param imgPathList
	 *            图片路径，以;分隔
	 */
	public HttpUploadPic(Context context, Handler handler, String imgPathList,
			String savePath, String type) {
		super();
		this.mContext = context;
		this.imgPathList = imgPathList;
		this.savePath = savePath;
		this.handler = handler;
		this.type = type;
	}

	@Override
	protected String doInBackground(Void... voids) {
		String[] temp = imgPathList.split(";");
		for (int i = 0; i < temp.length; i++) {
			String imgData = "";
			List<BasicNameValuePair> para = new ArrayList<BasicNameValuePair>();
			try {
				// If the file cannot be read, the exception is dropped and imgData stays empty, so
				// the request below is still sent with empty image data.
				imgData = Base64.encodeToString(getByte(temp[i]),
						Base64.DEFAULT);
			} catch (IOException e0) {
			}
			try {
				para.add(new BasicNameValuePair("method", "publicUploadFileNew"));
				para.add(new BasicNameValuePair("url", savePath));
				para.add(new BasicNameValuePair("imgdata", imgData));
				para.add(new BasicNameValuePair("type", type));
				String backJson = HttpConnectHelper.postQuest(
						IServerAddress.ON_LINE_USER, para);

				JSONObject obj = new JSONObject(backJson);
				// Only a result of exactly "success" counts. Any parse or network exception is
				// logged and the loop moves on to the next path.
				if ("success".equals(obj.get("result"))) {
					backList += obj.get("fileName").toString() + ";";
				}
			} catch (Exception e) {
				Log.d("Exception",e.toString());
			}
		}
		return backList;
	}

	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		msg.what = 501;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * 图片转为二进制数组
	 */
	private byte[] getByte(String fileName) throws IOException {
		byte[] data = null;
		File file = new File(fileName);
		FileInputStream input = new FileInputStream(file);
		data = toByteArray(input);
		input.close();

		return data;
	}

	private byte[] toByteArray(InputStream inputStream) throws IOException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		// Reads 4096-byte chunks until read returns -1, so the whole file is buffered in memory
		// before encoding.
		while (-1 != (n = inputStream.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

}
