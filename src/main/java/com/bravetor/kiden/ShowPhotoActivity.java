/*
 * Shows a swipeable pager of photos whose paths arrive in the "photolist" extra, starting at the
 * "position" extra. It also offers helpers to share a bitmap to the com.tencent.mm app or save it
 * to external storage. Sharing first writes the bitmap as a JPEG under Utils.VIDEOTHUMBPATH, then
 * passes it as EXTRA_STREAM. A static weak reference lets other code close the current instance
 * without keeping it alive.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.bravetor.kiden.utils.PhotoAdapter;
import com.bravetor.kiden.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Function:  动态图片放大
 */
public class ShowPhotoActivity extends Activity {

	private PhotoAdapter mAdapter;
	private ViewPager viewPager;
	private ArrayList<String> photolist;

	/**
	 * The reference is weak so this static field does not keep a finished activity in memory. Each
	 * onCreate replaces it with the newest instance.
	 */
	private static WeakReference<ShowPhotoActivity> sActivityRef;

	public static void finishActivity() {
		if (sActivityRef != null && sActivityRef.get() != null)
			sActivityRef.get().finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo_viewpager);
		sActivityRef = new WeakReference<ShowPhotoActivity>(this);
		photolist = this.getIntent().getStringArrayListExtra("photolist");
		// Without a "position" extra, the pager opens on the first photo.
		int position = this.getIntent().getIntExtra("position", 0);
		mAdapter = new PhotoAdapter(ShowPhotoActivity.this, photolist);
		viewPager = (ViewPager) findViewById(R.id.show_phtot_viewpager);
		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(position);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void sharePicture(Bitmap bmp, String path) {
		// sharePicture wraps the intent in a chooser, while shareWechatMoment launches its
		// ShareToTimeLineUI target directly. Otherwise they build the intent the same way.
		if (isInstallApp(getApplicationContext(), "com.tencent.mm")) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareImgUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			Uri uri = null;
			if (bmp != null) {
				// The shared copy reuses the source file's name, so sharing the same path twice
				// overwrites the earlier copy.
				String name = path.substring(path.lastIndexOf("/") + 1);
				File file = saveBitmapFile(bmp, Utils.VIDEOTHUMBPATH + "/"
						+ name);
				// saveBitmapFile returns the File even when writing failed. This check leaves
				// EXTRA_STREAM unset in that case.
				if (file.isFile() && file.exists()) {
					int currentapiVersion = Build.VERSION.SDK_INT;
					if (currentapiVersion >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(
								getApplicationContext(),
								"com.bravetor.kiden.provider", file);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
			// NEW_TASK is set as a flag on the intent; with a null bmp, the intent is sent with no
			// stream attached.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "Share"));
		} else {
			Toast.makeText(getApplicationContext(), "您需要安装微信客户端", Toast.LENGTH_LONG).show();
		}
	}

	public void shareWechatMoment(Bitmap bmp, String path) {
		if (isInstallApp(getApplicationContext(), "com.tencent.mm")) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			Uri uri = null;
			if (bmp != null) {
				String name = path.substring(path.lastIndexOf("/") + 1);
				File file = saveBitmapFile(bmp, Utils.VIDEOTHUMBPATH + "/"
						+ name);
				if (file.isFile() && file.exists()) {
					int currentapiVersion = Build.VERSION.SDK_INT;
					if (currentapiVersion >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(
								getApplicationContext(),
								"com.bravetor.kiden.provider", file);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "您需要安装微信客户端", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes a full-quality JPEG to the given path, creating parent directories first. An
	 * IOException is printed, and the possibly missing file is still returned.
	 */
	public File saveBitmapFile(Bitmap bitmap, String upLoadPath) {
		File file = new File(upLoadPath);
		file.getParentFile().mkdirs();
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Scans every installed package for an exact package-name match. The flag value 0 asks for no
	 * extra package details.
	 */
	private boolean isInstallApp(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				if (packageName.equals(packageInfos.get(i).packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Saves into "savedpics" on external storage under the source's last path segment. It then
	 * asks the media scanner to index the file so it shows in galleries, and returns the absolute
	 * path, or null if any IOException occurs.
	 */
	public String savePic(Bitmap b, String strFileName) {
		FileOutputStream fos = null;
		File file = null;
		try {
			String fileName = strFileName.substring(strFileName
					.lastIndexOf("/") + 1);
			file = new File(Environment.getExternalStorageDirectory() + "/savedpics/" + fileName);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			getApplicationContext().sendBroadcast(
					new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + file.getPath())));
			Toast.makeText(getApplicationContext(),
					"保存路径：" + file.getAbsolutePath(), Toast.LENGTH_SHORT)
					.show();
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	public String getPicPath(String newPath) {
		// "/a/b/c.jpg" gives "c.jpg". A string without '/' comes back whole, because lastIndexOf
		// returns -1 and -1 + 1 = 0.
		String path = newPath.substring(newPath.lastIndexOf("/") + 1);
		return path;
	}
}
