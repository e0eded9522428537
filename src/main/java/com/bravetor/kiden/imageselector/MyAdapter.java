/*
 * Fills each cell of an image picker grid with a placeholder, then loads the picture found at the
 * folder path plus the item name. A tap starts PictureUploadActivity and finishes the host
 * activity. The folder path and the context are static, so the most recently built adapter sets
 * them for every instance. Position 0 opens the uploader without a picture, and any other position
 * passes its file path. Both branches pass NetUrlConfig.pictype as "resetPath".
 */
package com.bravetor.kiden.imageselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravetor.imageselect.imageselector.PictureUploadActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.config.NetUrlConfig;

import java.util.List;

public class MyAdapter extends CommonAdapter<String> {
    /**
     * 图片的文件夹路径
     */
    public static String mDirPath;
    public static int currentselectedposition=-1;
    public static String currentselectedpath="";
    /**
     * The click handler casts this to Activity, so the adapter must be built with an Activity
     * context.
     */
    public static Context mContext;
    public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
                     String dirPath) {
        super(context, mDatas, itemLayoutId);

        mContext=context;
        MyAdapter.mDirPath = dirPath;

    }

    @Override
    public void convert(final ViewHolder helper, final String item, final int position)
    {



        //设置no_pic
        helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        //设置no_selected
        helper.setImageResource(R.id.id_item_select,
                R.drawable.picture_unselected);
        //设置图片
        helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item,position);

        final ImageView mImageView = helper.getView(R.id.id_item_image);
        final ImageView mSelect=helper.getView(R.id.id_item_select);

        // Removes any color filter left on this ImageView from earlier use.
        mImageView.setColorFilter(null);


        mImageView.setOnClickListener(new View.OnClickListener()
        {

                @Override
                public void onClick(View v) {
                    // Position 0 opens the uploader with no picture: IsPicture is "false" and url
                    // is empty.
                    if(position==0)
                    {
                        Intent intent =new Intent();
                        intent.putExtra("IsPicture","false");
                        intent.putExtra("url","");
                        intent.putExtra("resetPath", NetUrlConfig.pictype);
                        intent.setClass(mContext, PictureUploadActivity.class);
                        ((Activity)mContext).startActivity(intent);

                        ((Activity)mContext).finish();
                    }else
                    {
                        Intent intent =new Intent();
                        intent.putExtra("IsPicture","true");
                        // The url is the full path: for example, folder /sdcard/DCIM and item
                        // a.jpg give /sdcard/DCIM/a.jpg. The host finishes right after, so the
                        // picker leaves the back stack.
                        intent.putExtra("url",mDirPath + "/" + item);
                        intent.putExtra("resetPath", NetUrlConfig.pictype);
                        intent.setClass(mContext, PictureUploadActivity.class);
                        ((Activity)mContext).startActivity(intent);

                        ((Activity)mContext).finish();
                    }

                }

        });

    }
}
