/*
 * Shows up to five video thumbnails in a grid, plus one trailing empty slot while there are fewer
 * than five. The thumbnail list and the video list run in parallel by index. Delete removes the
 * same index from both, removes local recording files, and sends message 666 carrying the
 * thumbnail list to the handler. Tapping a thumbnail sends message 777 with the matching video
 * path. The handler's owner must react to these two codes.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bravetor.kiden.R;
import com.bravetor.kiden.ShowFiveVideoActivity;

import java.io.File;
import java.util.ArrayList;

public class ShowFiveVideoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> mImagePathList = new ArrayList<String>();
    /**
     * Must stay the same length and order as the thumbnail list, because both deletion and the tap
     * handler use the same position in each.
     */
    private ArrayList<String> mVideoPathList;

    private Handler _handler;

    public ShowFiveVideoAdapter(Context context, ArrayList<String> imagePathList, Handler _handler, ArrayList<String> mVideoPathList) {
        this.context = context;
        this.mImagePathList = imagePathList;
        this._handler = _handler;

        this.mVideoPathList = mVideoPathList;
    }

    @Override
    public int getCount() {

        // With 3 thumbnails this returns 4, and position 3 becomes the spare slot that getView
        // hides. With 5 or more it returns the list size.
        if (mImagePathList.size() < 5) {
            return mImagePathList.size() + 1;
        }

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
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.frm_weibo_gridview_adapter, null);

            holder.mImage = (ImageView) view.findViewById(R.id.add_image);
            holder.delete = (ImageView) view.findViewById(R.id.deleteout);
            holder.edit = (Button) view.findViewById(R.id.edit_dynamic);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();

        }

        // Cell height is the layout width times ShowFiveVideoActivity.rate. For example, width 200
        // and rate 0.75 give height 150, and it is recomputed on every bind.
        RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) holder.mImage.getLayoutParams();
        pp.height = (int) (pp.width * ShowFiveVideoActivity.rate);
        holder.mImage.setLayoutParams(pp);

        // Visibility is reset on every bind because recycled cells keep whatever state their last
        // position left them in.
        holder.edit.setVisibility(View.GONE);
        holder.delete.setVisibility(View.GONE);

        final int size = mImagePathList.size();
        // Positions below size are real thumbnails. The spare slot, and every cell when the first
        // path is empty, fall to the else branch and are hidden.
        if (mImagePathList != null && position < size && (!"".equals(mImagePathList.get(0)))) {
            holder.mImage.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);

            if (this.context != null)
                Glide.with(context).load((String) getItem(position)).into(holder.mImage);

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only paths containing Utils.AUDIOPATH count as local recordings. The video
                    // file name comes from replacing ".png" with ".mp4", so "/x/clip.png" maps to
                    // "/x/clip.mp4".
                    if( mImagePathList.get(position).contains(Utils.AUDIOPATH)) {
                        // delete the locally recorded thumbnail and video
                        File file=new File( mImagePathList.get(position));
                        if(file.exists())
                            file.delete();

                        File mp4=new File( mImagePathList.get(position).replace(".png",".mp4"));
                        if(mp4.exists())
                            mp4.delete();

                    }

                    // Uses the position captured at bind time. notifyDataSetChanged then rebinds
                    // every cell, so listeners pick up the shifted positions.
                    mImagePathList.remove(position);
                    mVideoPathList.remove(position);
                    notifyDataSetChanged();

                    // obj is the adapter's own list, not a copy, so the receiver sees its later
                    // changes.
                    Message msg = new Message();
                    msg.what = 666;
                    msg.obj=mImagePathList;
                    _handler.sendMessage(msg);
                }
            });

            holder.mImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the video path at this position, not the thumbnail path, so the
                    // receiver gets the playable file.
                    Message msg = new Message();
                    msg.what = 777;
                    msg.obj= mVideoPathList.get(position);
                    _handler.sendMessage(msg);
                }
            });

        } else {
            holder.edit.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.GONE);
        }

        return view;
    }

    public class ViewHolder {
        ImageView mImage, delete;
        Button edit;
    }

}
