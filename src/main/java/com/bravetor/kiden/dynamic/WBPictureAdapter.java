/*
 * Backs a grid of picked image paths with at most nine cells: each path gets a thumbnail cell, and
 * while fewer than nine are held, one trailing "add" cell follows them. The list is kept by
 * reference, so delete clicks change the caller's list and report it through the handler. Picture
 * and add-cell clicks go through itemclick, which opens either the photo picker or the preview
 * activity. Both are started on the context cast to the host activity named by flag.
 */
package com.bravetor.kiden.dynamic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.photopicker.bean.SelectModel;
import com.photopicker.intent.PhotoPickerIntent;
import com.bravetor.kiden.EditExpression;
import com.bravetor.kiden.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 *
 * 图片适配器
 */
public class WBPictureAdapter extends BaseAdapter {
    /**
     * Must be non-null before the grid first draws, because getCount reads its size without a
     * check.
     */
    private ArrayList<String> mImagePathList = null;       // 存放图片路径列表
    private Context context;
    /**
     * Request code under which the photo picker's result comes back to the host activity.
     */
    private static final int REQUEST_CAMERA_CODE = 11;
    public static final int REQUEST_PREVIEW_CODE = 12;     // 图片预览请求Code
    private Handler _handler;

    /**
     * Selects host-specific behaviour: the add-cell icon, whether tapping the add cell opens the
     * picker, the picker's maximum, and which activity class context is cast to.
     */
    private String flag = "";   // 是类型

    public WBPictureAdapter(final Context context,ArrayList<String> mImagePathLists, Handler _handle, String flag) {
        this.context = context;
        this.mImagePathList = mImagePathLists;
        _handler = _handle;
        this.flag = flag;
    }
    // 通知UI适配器更新
    public void setData(final ArrayList<String> mImagePathLists) {
        // Only the reference is replaced; the redraw then rebinds every visible cell from the new
        // list.
        this.mImagePathList = mImagePathLists;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Reserves one extra cell for adding while under nine paths; for example, 3 paths give 4
        // cells, with position 3 as the add cell, and 9 paths give exactly 9 cells.
        return (mImagePathList.size() < 9) ? (mImagePathList.size()+1) : mImagePathList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImagePathList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.frm_weibo_gridview_adapter, null);
            viewHolder.mImage = (ImageView) convertView.findViewById(R.id.add_image);
            viewHolder.delete = (ImageView) convertView.findViewById(R.id.deleteout);
            viewHolder.edit = (Button) convertView.findViewById(R.id.edit_dynamic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Positions past the last path take the add-cell branch. A list whose first entry is empty
        // is treated as holding no pictures, so every cell renders as an add cell.
        if(mImagePathList!= null && position < mImagePathList.size()
                && !"".equals(mImagePathList.get(0))) {
            if(context != null) {
                try {
                    File file = new File(getItem(position).toString());
                        // 获取所选图片并显示出来
                        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
                        // Decodes at one eighth of each side, for example 4000x3000 to 500x375,
                        // about 1/64 of the pixels. RGB_565 uses two bytes per pixel.
                        bfoOptions.inSampleSize = 8;// 样品大小可以按需求修改
                        bfoOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        bfoOptions.inPurgeable = true;
                        bfoOptions.inInputShareable = true;
                        // From API 24 the file is read through the app's FileProvider content Uri.
                        // A decode returning null fails on getHeight, so that case also lands in
                        // the Glide fallback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Uri imageUri = FileProvider.getUriForFile(context, "com.bravetor.kiden.provider", file);
                                Bitmap bitmapHaha = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, bfoOptions);
                                Bitmap resizedBitmap = null;

                                // Crops a square from the top-left corner using the shorter side,
                                // for example 500x375 to 375x375.
                                if (bitmapHaha.getHeight() > bitmapHaha.getWidth()) {
                                    resizedBitmap = Bitmap.createBitmap(bitmapHaha, 0, 0, bitmapHaha.getWidth(), bitmapHaha.getWidth());
                                } else {
                                    resizedBitmap = Bitmap.createBitmap(bitmapHaha, 0, 0, bitmapHaha.getHeight(), bitmapHaha.getHeight());
                                }

                                viewHolder.mImage.setImageBitmap(resizedBitmap);
                            } catch (Exception e) {
                                // 解码失败时改用Glide加载
                                Glide.with(context)
                                        .load(file)
                                        .error(R.drawable.default_error)
                                        .crossFade().into(viewHolder.mImage);
                            }
                        } else {
                            // Before API 24 the file is opened by a plain file Uri. A missing file
                            // throws FileNotFoundException, which is caught below, and the image
                            // view is left untouched.
                            Uri imageUri = Uri.fromFile(file);
                            Bitmap bitmapHaha = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, bfoOptions);
                            Bitmap resizedBitmap = null;

                            // A null decode leaves resizedBitmap null, so setImageBitmap(null)
                            // clears the view.
                            if (bitmapHaha == null) {
                                // 无法解码时不显示图片
                            } else if (bitmapHaha.getHeight() > bitmapHaha.getWidth()) {
                                resizedBitmap = Bitmap.createBitmap(bitmapHaha, 0, 0, bitmapHaha.getWidth(), bitmapHaha.getWidth());
                            } else {
                                resizedBitmap = Bitmap.createBitmap(bitmapHaha, 0, 0, bitmapHaha.getHeight(), bitmapHaha.getHeight());
                            }

                            viewHolder.mImage.setImageBitmap(resizedBitmap);
                        }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // 内存不足时不显示该图片
                }
            }
            // Delete and edit are re-shown here because a recycled view may come from the add
            // cell, where they were hidden.
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured at this bind. The list is the caller's own
                    // instance, so removal changes it in place. The handler then gets the same
                    // list under what 666.
                    mImagePathList.remove(position);
                    notifyDataSetChanged();
                    // The list carried in obj is the same instance the adapter still holds.
                    Message msg = new Message();
                    msg.what = 666;
                    msg.obj = mImagePathList;
                    _handler.sendMessage(msg);
                }
            });
            viewHolder.edit.setVisibility(View.VISIBLE);
            viewHolder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previewImage(position);
                }
            });

            viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemclick(position);
                }
            });
        } else {  //当图片位置为空的时候显示为选择图片
            // A flag outside these three leaves whatever image the recycled view already had.
            if(context != null && ("ReportNewsActivity".equals(flag))) {  //发布的时候显示图号，评论的时候不显示
                Glide.with(context).load(R.drawable.add_pic).into(viewHolder.mImage);
            } else if(context != null && ("CommentDetailActivity".equals(flag))) {
                Glide.with(context).load(0x00000000).into(viewHolder.mImage);
            } else if(context != null && ("EditExpression".equals(flag))) {
                Glide.with(context).load(R.drawable.add_pic).into(viewHolder.mImage);
            }
            // Hidden because a recycled view may come from a picture cell where these were
            // visible.
            viewHolder.edit.setVisibility(View.GONE);
            viewHolder.delete.setVisibility(View.GONE);
            viewHolder.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemclick(position);
                }
            });
        }

        return convertView;
    }

    /**
     * For ReportNewsActivity and EditExpression, a tap at position == size while under nine paths
     * is the add cell and opens the picker; with 3 paths, position 3 opens it and positions 0 to 2
     * preview. For CommentDetailActivity, the add cell does nothing and only picture cells
     * preview. Any other flag ignores the tap.
     */
    private void itemclick(int position) {
        if("ReportNewsActivity".equals(flag)) {
            if (position == mImagePathList.size() && mImagePathList.size() < 9) {
                openAblum();
            } else {
                previewImage(position);
            }
        } else if("CommentDetailActivity".equals(flag)) {  //评论详情直接点图片 进行图片预览
            if( position != mImagePathList.size()) {
                previewImage(position);
            }
        } else if("EditExpression".equals(flag)) {
            if (position == mImagePathList.size() && mImagePathList.size() < 9) {
                openAblum();
            } else {
                previewImage(position);
            }
        }

    }

    private void previewImage(int position) {
        // With no paths there is nothing to show, so no activity starts.
        if ((mImagePathList.size()) > 0) {
            // Sends the tapped index and the whole path list. The result returns under
            // REQUEST_PREVIEW_CODE to the host activity matching flag, and context must be an
            // instance of that activity.
            Intent intent = new Intent(context, ShowChatPictureActivity.class);
            intent.putExtra("mCurrentIndex", position);
            intent.putExtra("mSelectPictureUrl", mImagePathList);
            intent.putExtra("showDeleteBtn", "YES");
            if("ReportNewsActivity".equals(flag)) {
                ((ReportNewsActivity)context).startActivityForResult(intent, REQUEST_PREVIEW_CODE);
            } else if("CommentDetailActivity".equals(flag)) {
                ((CommentDetailActivity)context).startActivityForResult(intent, REQUEST_PREVIEW_CODE);
            } else if("EditExpression".equals(flag)) {
                ((EditExpression)context).startActivityForResult(intent, REQUEST_PREVIEW_CODE);
            }
        }
    }

    //打开图片库进行选择图片
    public void openAblum() {
        try {
            // Multi-select with a camera entry.
            PhotoPickerIntent intent = new PhotoPickerIntent(context);
            intent.setSelectModel(SelectModel.MULTI);
            intent.setShowCarema(true);

            if("ReportNewsActivity".equals(flag)) {
                // Caps the picker at 9 for ReportNewsActivity and 8 for EditExpression.
                // CommentDetailActivity sets no cap, so the picker's own default applies.
                intent.setMaxTotal(9);
                ((ReportNewsActivity)context).startActivityForResult(intent, REQUEST_CAMERA_CODE);
            } else if("CommentDetailActivity".equals(flag)) {
                ((CommentDetailActivity)context).startActivityForResult(intent, REQUEST_CAMERA_CODE);
            } else if("EditExpression".equals(flag)) {
                intent.setMaxTotal(8);
                ((EditExpression)context).startActivityForResult(intent, REQUEST_CAMERA_CODE);
            }

        }  catch (Exception e) {
            // Any failure, including context not being the activity named by flag, is logged and
            // shown as a toast instead of propagating.
            Log.e("exception","WBPictureAdapter.openAblum" + e.toString());
            Toast.makeText(context, "打开图片库出错，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds a cell's three child views in its tag, so a recycled cell is rebound without looking
     * them up again.
     */
    public class ViewHolder {
        ImageView mImage;
        ImageView delete;
        Button    edit;
    }

}
