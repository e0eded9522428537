package com.bravetor.kiden.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WaterMarkUtil {
    public Bitmap createWaterMaskImage(Context context, Bitmap bm, HashMap<Integer, HashMap<String, Object>> map, double size){
        Log.d("createBitmap", "create a new bitmap");
        if (null == bm) {
            return null;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();

        Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBmp);
        // 在这里可以在给图片位置Canvas的地方上设置文字和图片
        cv.drawBitmap(bm, 0, 0, null);// 在 0，0坐标开始画入原图
        for (Map.Entry<Integer, HashMap<String, Object>> entry : map.entrySet()){
            Bitmap watermark = (Bitmap) map.get(entry.getKey()).get("img");
            int watermarkWidth = watermark.getWidth();// 获得水印图片的宽
            int watermarkHeight = watermark.getHeight();// 获得水印图片的高
            Matrix matrix = new Matrix();
            matrix.postScale((float)size, (float)size);
            watermark = Bitmap.createBitmap(watermark,0,0,watermarkWidth,watermarkHeight,matrix,true);
            cv.drawBitmap(watermark, (int)(((int) map.get(entry.getKey()).get("left")) * size),
                    (int)(((int) map.get(entry.getKey()).get("top")) * size), null);// 按缩放后的left、top位置画入水印
        }
        cv.save();// 保存
        cv.restore();// 恢复
        IServerAddress.map.clear();
        return newBmp;
    }


    /**
     * 保存到本地,图片储存于filePath目录中
     *
     * @param bm
     * @param filePath
     * @return
     */
    public static File saveImage(Bitmap bm, String filePath) {
        File tmpFilepath = new File(filePath);
        if (!tmpFilepath.exists())
            tmpFilepath.mkdir();
        String filename = System.currentTimeMillis() + ".png";

        File picture = new File(tmpFilepath, filename);
        try {
            FileOutputStream out = new FileOutputStream(picture);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("exception", "WaterMarkUtil.saveImage"+e.toString());
        } catch (IOException e) {
            Log.e("exception", "WaterMarkUtil.saveImage"+e.toString());
        }
        return picture;
    }
}
