/*
 * Prepares a list of local images off the main thread and sends one semicolon-separated string of
 * output paths to a Handler with what 601. For most users, each image is decoded at a power-of-two
 * sample size and rotated by its EXIF orientation. It is then re-encoded as JPEG, with quality
 * lowered while the output exceeds 100 KB, and written to the external cache directory under an
 * MD5-based name. For two listed user codes the file is copied byte for byte instead. An exception
 * in the compression path ends the whole batch with an empty string, while errors in the copy path
 * are only printed.
 */
package com.bravetor.kiden.dynamic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bravetor.kiden.bean.UserBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 压缩图片的线程
 */
public class CompressImageTask extends AsyncTask<Void, Void, String> {
    private Handler _handler;
    /**
     * For the compression path this must be an Activity, because that branch casts it to read
     * display metrics.
     */
    private Context mActivity;
    private ArrayList<String> mImagePathList;
    private String srcPath = "";
    /**
     * Static and shared by all instances; it is set to the cache directory before each write.
     */
    private static String TEMP_IMAGE_SAVE_PATH = "";//压缩后图片暂时保存的位置

    public CompressImageTask(Context activity, Handler h,
                             ArrayList<String> mImagePathList) {
        _handler = h;
        this.mImagePathList = mImagePathList;
        this.mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        return CompressImage(mImagePathList);
    }

    @Override
    protected void onPostExecute(String result) {

        Message msg = new Message();
        msg.obj = result;
        msg.what = 601;
        _handler.sendMessage(msg);
    }

    /**
     * Each output adds "path;", so the result ends with a semicolon; for example, two images give
     * "dir/a.png;dir/b.png;".
     */
    private String picResult = "";// 返回保存照片的地址

    // 压缩图
    private String CompressImage(ArrayList<String> mImagePathList) {
        String usercode = UserBean.getUser(mActivity).getUserCode();
        for (int i = 0; i < mImagePathList.size(); i++) {
            srcPath = mImagePathList.get(i);
            // Only these two user codes take the copy branch; any other code, including null, goes
            // through compression.
            if (!("Z201810150005".equals(usercode) || "Z201802250010".equals(usercode))) {// 非指定用户压缩图片
                DisplayMetrics dm = new DisplayMetrics();
                // 获取屏幕信息
                ((Activity) mActivity).getWindowManager()
                        .getDefaultDisplay().getMetrics(dm);
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(srcPath, newOpts); // 只读取图片尺寸

                // Reset so that the second decodeFile call returns real pixels; outWidth and
                // outHeight keep the sizes read by the first call. An undecodable file gives 0
                // here and a null bitmap later.
                newOpts.inJustDecodeBounds = false;
                int width = newOpts.outWidth;
                int height = newOpts.outHeight;

                // 压缩图片尺寸到540*960
                int maxLen = Math.max(width, height);
                // The longer side is compared with 540 when it is the width and with 960 when it
                // is the height, which gives a 540x960 portrait target.
                int maxSize = (maxLen == width) ? 540 : 960;
                double ratio = maxLen / (double) maxSize; // 计算出需要缩放的比例

                double sampleSize = 1;
                // Example: a 3000x4000 photo has maxLen 4000 and maxSize 960, so the ratio is
                // about 4.17 and log2 is about 2.06. That makes sampleSize 2^3 = 8 and the decoded
                // size 375x500. A ratio of 1 or less keeps sampleSize at 1.
                if (ratio > 1) {
                    double log = Math.log(ratio) / Math.log(2.0); // 幂
                    sampleSize = Math.pow(2, Math.ceil(log)); // 向上取整
                }

                ByteArrayOutputStream out = null;
                try {
                    newOpts.inSampleSize = (int) sampleSize;
                    // 缩放的比例
                    Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts); // 按sampleSize大小从头读入

                    // 读取图像的旋转度
                    int oritation = 0;
                    // An unreadable EXIF block only prints a trace and leaves the rotation at 0;
                    // any orientation other than the three rotations listed also gives 0.
                    try {
                        ExifInterface exifInterface = new ExifInterface(
                                mImagePathList.get(i));
                        int rotation = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        switch (rotation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                oritation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                oritation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                oritation = 270;
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Matrix matrix = new Matrix();
                    matrix.setRotate(oritation);
                    // Builds the rotated copy with the matrix; filter true smooths the resampling.
                    // If the bitmap is null, the exception ends the batch.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    out = new ByteArrayOutputStream();

                    int quality = 100;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

                    System.out.println(out.toByteArray().length);

                    // Example: if the first encode is 300 KB, the loop encodes at 100 again, then
                    // at 90, 80 and so on, and stops after the first result of at most 100 KB.
                    while (out.toByteArray().length > 100 * 1024) {

                        out.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality,
                                out); // 按当前质量压缩，把压缩后的数据存放到out中

                        Log.e("quality", "CompressImage: " + quality + "length=" + out.toByteArray().length);
                        quality -= 10;

                    }
                    // The output is written into the cache root that hasSDCardMounted returns,
                    // under the md5File value of the source plus .png.
                    String filename = MD5Utils.md5File(srcPath) + ".png";
                    TEMP_IMAGE_SAVE_PATH = hasSDCardMounted();// 指定压缩图片暂时存放的地址
                    FileOutputStream os = new FileOutputStream(
                            TEMP_IMAGE_SAVE_PATH + "/" + filename);
                    out.writeTo(os);

                    picResult += TEMP_IMAGE_SAVE_PATH + "/" + filename + ";";

                } catch (Exception e) {
                    Log.e("exception", "CompressImageTask.CompressImage" + e.toString());
                    // Returning here drops the entries already collected for earlier images, so a
                    // single failure empties the result for the whole batch.
                    return "";
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e("exception", "CompressImageTask.CompressImage" + e.toString());
                    }
                }

            } else {// 指定用户不压缩，用md5重命名文件并带后缀
                // A missing source adds no entry, so the result can list fewer paths than the
                // input.
                if (new File(srcPath).exists()) {
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        String filename = MD5Utils.md5File(srcPath) + ".png";
                        fis = new FileInputStream(srcPath);
                        TEMP_IMAGE_SAVE_PATH = hasSDCardMounted();
                        fos = new FileOutputStream(TEMP_IMAGE_SAVE_PATH + "/" + filename);
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Copies in 1 KB chunks until read returns -1 at the end of the file.
                        while (-1 != (len = fis.read(buffer))) {
                            fos.write(buffer, 0, len);
                        }
                        picResult += TEMP_IMAGE_SAVE_PATH + "/" + filename + ";";
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (null != fis) {
                                fis.close();
                            }
                            if (null != fos) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return picResult;
    }

    /**
     * 创建缓存图片目录并返回缓存路径
     */
    private String hasSDCardMounted() {
        // Returns the cache root, not the picture subfolder it creates, so callers write straight
        // into the cache directory.
        String path = mActivity.getExternalCacheDir().getAbsolutePath();
        File file2 = new File(path + "/picture");
        Log.d("path", path + " " + file2.exists());
        if (!file2.exists())
            file2.mkdirs();

        return path;
    }
}
