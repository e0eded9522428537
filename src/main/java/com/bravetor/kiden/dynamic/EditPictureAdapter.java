/*
 * Shows a list of drawable resource ids in pairs and reports a tapped id to a Handler with what 1.
 * A row at an even position holds the item at that position and the one after it. A row at an odd
 * position hides both images, so items appear two to a visible row. The Context must be a
 * ShowChatPictureActivity, which the binder casts to size each image to a fifth of the screen
 * width.
 */
package com.bravetor.kiden.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravetor.kiden.R;

import java.util.List;

public class EditPictureAdapter extends RecyclerView.Adapter<EditPictureAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private Handler _handler;
    /**
     * Drawable resource ids: position indexes the first image of a row and position + 1 the
     * second.
     */
    private List<Integer> mDatas;

    public EditPictureAdapter(Context context, List<Integer> datas, Handler handler) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDatas = datas;
        this._handler = handler;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }

        /**
         * mImg1 shows the entry at the bound position and mImg2 the entry after it.
         */
        ImageView mImg1;//水印
        ImageView mImg2;// 水印
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Holds only the most recently inflated row; binding works through the holder instead.
     */
    private View view;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.frm_dynamic_editpicture,
                parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.mImg1 = (ImageView) view.findViewById(R.id.edit_water_mark1);
        holder.mImg2 = (ImageView) view.findViewById(R.id.edit_water_mark2);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        //给图片设置大小
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(holder.mImg1.getLayoutParams());
        // Example: on a 1080-pixel-wide display each image is 216 by 216. Both images share this
        // one LayoutParams object.
        layoutParams.width = ((ShowChatPictureActivity) mContext).getWindowManager().getDefaultDisplay().getWidth() / 5;
        layoutParams.height = ((ShowChatPictureActivity) mContext).getWindowManager().getDefaultDisplay().getWidth() / 5;

        holder.mImg1.setLayoutParams(layoutParams);
        holder.mImg2.setLayoutParams(layoutParams);

        holder.mImg1.setImageResource(mDatas.get(position));
        // The last position has no next entry, so this guard keeps position+1 from reading past
        // the end of a list of any length.
        if (position + 1 < mDatas.size()) {
            holder.mImg2.setImageResource(mDatas.get(position + 1));
        }


        // Example: with 4 ids, row 0 shows ids 0 and 1, row 2 shows ids 2 and 3, and rows 1 and 3
        // show nothing.
        if (position % 2 != 0) {
            holder.mImg1.setVisibility(View.GONE);
            holder.mImg2.setVisibility(View.GONE);
        } else {
            holder.mImg1.setVisibility(View.VISIBLE);
            holder.mImg2.setVisibility(View.VISIBLE);
        }

        holder.mImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = mDatas.get(position);
                _handler.sendMessage(msg);
            }
        });

        // Sends the id of the next entry; position is final, so each listener uses the position
        // its row was bound for.
        holder.mImg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = mDatas.get(position + 1);
                _handler.sendMessage(msg);
            }
        });

    }

}
