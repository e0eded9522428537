/*
 * Shows the strings in the static locationData list and hands back the tapped one through the
 * static chooseAddress field, closing itself on the tap. Callers fill locationData before starting
 * it and read chooseAddress after it finishes. The adapter holds the same list object that the
 * static field refers to.
 */
package com.bravetor.kiden.dynamic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetor.kiden.R;

import java.util.ArrayList;

public class LocationListActivity extends Activity{
	private ListView locationList;
	private LocationAdapter mAdapter;
	
	public static String chooseAddress;
	public static ArrayList<String> locationData = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list_view);
		locationList = (ListView)findViewById(R.id.location_list);
		
		mAdapter = new LocationAdapter(getApplicationContext(), locationData);
		locationList.setAdapter(mAdapter);
	}
	
	private class LocationAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> data;

		public LocationAdapter(Context mContext, ArrayList<String> data) {
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			ViewHold hold;
			// Rows are recycled, so a row is inflated and its views cached in a ViewHold tag only
			// when no old row is passed in.
			if (view == null) {
				hold = new ViewHold();
				view = LayoutInflater.from(mContext).inflate(R.layout.location_detail_view,
						null);
				hold.tv =(TextView)view.findViewById(R.id.location_detail);
				hold.mView = view.findViewById(R.id.signview);
				view.setTag(hold);
			} else {
				hold = (ViewHold) view.getTag();
			}
			// Text and click listener are set on every call, because a recycled row may last have
			// shown a different index.
			hold.tv.setText(data.get(i));
			//单击事件
			hold.tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					chooseAddress = data.get(i);
					finish();
				}
			});
			return view;
		}
	}
	public class ViewHold {
		TextView tv;
		View mView;
	}
	
}
