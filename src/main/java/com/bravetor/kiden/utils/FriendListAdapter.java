/*
 * Feeds a list view with friends: each row shows the friend's name, signature and head image, the
 * image fetched by Glide, and a letter header on the row that opens its first-letter group.
 * getView asks getPositionForSection for the first row whose letter matches, so the header shows
 * only there, and the search-mode flag hides every header. update swaps in a new list and redraws.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.FriendBean;

import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private Context mContext;
	private List<FriendBean> list = null;
	private boolean isSearch = false;

	public FriendListAdapter(Context mContext, List<FriendBean> list) {
		this.mContext = mContext;
		this.list = list;
	}
    public FriendListAdapter(Context mContext, List<FriendBean> list,boolean isSearch) {
        this.mContext = mContext;
        this.list = list;
        this.isSearch=isSearch;
    }

	/**
	 * Keeps the caller's list itself, without copying, and notifies the view so every row is
	 * rebuilt.
	 */
	public void update(List<FriendBean> mlist){
		this.list = mlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A fresh row is inflated on every call and convertView is not reused. Example: first letters
	 * a, A, b give the header "A" on row 0 and "B" on row 2, since matching ignores case; row 1
	 * matches section 0 and gets none.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendBean mContent = list.get(position);
		final ViewHolder viewHolder;
		View view;
		viewHolder = new ViewHolder();
		view = LayoutInflater.from(mContext).inflate(R.layout.activity_friend_list_item, null);
		viewHolder.name = (TextView) view.findViewById(R.id.tv_name);
		viewHolder.sign = (TextView) view.findViewById(R.id.tv_sign);
		viewHolder.catalog = (TextView) view.findViewById(R.id.catalog);
		viewHolder.headImg = (ImageView) view.findViewById(R.id.img);
		// With no context no image is requested and the row keeps the layout's default image; a
		// failed load shows the fallback drawable.
		if(mContext!=null) {
			Glide.with(mContext).load(mContent.getHeadImg())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.error(R.drawable.motor)
					.into(viewHolder.headImg);
		}
		view.setTag(viewHolder);

		int section = getPositionForSection(list.get(position).getFirstLetter());
		if(position == section){
			viewHolder.catalog.setVisibility(View.VISIBLE);
			viewHolder.catalog.setText(mContent.getFirstLetter().toUpperCase());
		}else{
			viewHolder.catalog.setVisibility(View.GONE);
		}
		viewHolder.name.setText(mContent.getName());
		viewHolder.sign.setText(mContent.getSign());
		if (isSearch){
            viewHolder.catalog.setVisibility(View.GONE);
        }
		return view;

	}

	/**
	 * Returns the first row whose letter equals the given one ignoring case, or -1 if none;
	 * firstLetter must not be null, or equalsIgnoreCase throws.
	 */
	public int getPositionForSection(String firstLetter) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getFirstLetter();
			if (firstLetter.equalsIgnoreCase(sortStr)) {
				return i;
			}
		}
		return -1;
	}


	final class ViewHolder {
		TextView catalog;
		TextView name;
		TextView sign;
		ImageView headImg;

	}


}
