package com.bravetor.kiden.imageselector;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravetor.kiden.R;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Holds one row of a CommonAdapter and caches the views found in it.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        return convertView == null ? new ViewHolder(context, parent, layoutId) : (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    /**
     * Loads the local image file into the ImageView; the drawable it shows now stays until the
     * image is loaded, and if it can't be. Position 0 is the camera tile.
     */
    public ViewHolder setImageByUrl(int viewId, String localPath, int position) {
        ImageView view = getView(viewId);
        if (position == 0) {
            Glide.clear(view);
            view.setImageResource(R.drawable.picture_camera);
        } else {
            Glide.with(view.getContext()).load(new File(localPath)).placeholder(view.getDrawable()).into(view);
        }
        return this;
    }
}
