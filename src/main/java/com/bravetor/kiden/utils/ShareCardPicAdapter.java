/*
 * Fills a grid with images from a list of paths, reusing the shared grid cell layout with its
 * delete and edit controls hidden. Tapping a cell opens ShowPhotoActivity with that cell's path as
 * the "photoUrl" extra. Cells are recycled through a ViewHolder stored as the view's tag.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bravetor.kiden.R;
import com.bravetor.kiden.ShowPhotoActivity;

import java.util.ArrayList;

public class ShareCardPicAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> mImagePathList;

	public ShareCardPicAdapter(Context context, ArrayList<String> mImagePathList) {
		this.context = context;
		this.mImagePathList = mImagePathList;
	}

	@Override
	public int getCount() {
		return mImagePathList.size();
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
		ViewHolder holder = null;
		// Only a newly inflated cell sets up the holder and hides the delete and edit controls.
		// Recycled cells keep those settings through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.frm_weibo_gridview_adapter, null);
			holder.mImage = (ImageView) convertView.findViewById(R.id.add_image);
			holder.delete = (ImageView) convertView.findViewById(R.id.deleteout);
			holder.edit= (Button) convertView.findViewById(R.id.edit_dynamic);
			holder.edit.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


        // A cell is bound only when its position is inside the list and the first path is not
        // empty. For example, with paths ["", "a.jpg"], neither cell gets an image or click
        // listener.
        if (mImagePathList != null && position < mImagePathList.size() && (!"".equals(mImagePathList.get(0)))) {
            if (this.context != null)
                Glide.with(context).load((String) getItem(position)).into(holder.mImage);

            holder.mImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    previewImage(position);
                }
            });

        }

		return convertView;
	}

	public class ViewHolder {
		ImageView mImage,delete;
		Button edit;
	}

	private void previewImage(int position) {
		Intent intent = new Intent(context, ShowPhotoActivity.class);
		// The path is passed as a string extra, and the activity loads it from there.
		intent.putExtra("photoUrl", (getItem(position)).toString());
		context.startActivity(intent);
	}

}
