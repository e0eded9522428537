/*
 * Shows a map centred on the user's stored location and offers two ways to look up places. A
 * keyword search in the current city fills a dropdown list, and nearby searches for two fixed
 * categories draw markers. showMark records which kind of search was last started, and the single
 * result listener reads it to choose between list and markers. The chosen place is kept in
 * mPopupView and becomes the destination, passed to NaviLineActivity when the popup is tapped or
 * to NaviSearchActivity through a static field. MapView lifecycle calls are forwarded from this
 * activity's own.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.view.PopupView;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航
 */
public class NaviActivity extends Activity implements View.OnClickListener{
	private TextView naviLX,naviJYZ,naviTCC,naviMD;
	
	//要搜索的类型标记，“0”为全部，“1”为加油站，“2”为停车场
	private int showMark = 0;
	private EditText mSearchText;
	private ImageView mSearchTextClear;
	private ListView mListView;
	private List<PoiInfo> mSearchList;
	private MyListViewAdapter adapter = null;
	private PopupView mPopupView; 
	
	private PoiSearch mPoiSearch;
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	/**
	 * Centre for the own-location marker and for nearby searches; it is not changed after
	 * onCreate.
	 */
	private LatLng currentLL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navi);
		
		double latitude = UserBean.getUser(getApplicationContext()).getLatitude();
		double longtitude = UserBean.getUser(getApplicationContext()).getLongtitude();
		// A coordinate of exactly 0.0 counts as no stored position, so the fixed fallback point is
		// used if either value is zero.
		if(latitude != 0.0 && longtitude != 0.0){
			//通过用户记录的位置
			currentLL = new LatLng(latitude,longtitude);
		}else{
			//默认位置
			currentLL = new LatLng(22.566165579,113.1265005936);
		}
		
		// Order matters here: currentLL must be set before initMap draws the own-location marker,
		// and initView must run first because the map listeners use mPopupView.
		initView();
		initMap();
		initPOI();
	}
	
	private void initMap() {
		mMapView = (MapView) findViewById(R.id.map_navi);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		
		// Dragging the map hides the popup; other touch actions leave it as it is.
		mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					mPopupView.setVisibility(View.GONE);
				}
			}
		});
		
		// Acts on the POI already held by the popup rather than on the tapped marker, and does
		// nothing when none is held. The overlay replaces this listener once a category search
		// draws markers.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				PoiInfo poi = mPopupView.getPoi();
				if(poi == null){
					return false;
				}
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(poi.location);
				mBaiduMap.animateMapStatus(u);
				mPopupView.setPopupText(poi.name+"  ");
				mPopupView.setVisibility(View.VISIBLE);
				return false;
			}
		});
		
		showMyAddress();
	}
	
	/**
	 * Resets the map type and zoom, pans to currentLL and adds the own-location marker. Callers
	 * that clear the map call it again to put that marker back.
	 */
	private void showMyAddress() {
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		//设置缩放比例
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0f));
		
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(currentLL);
		mBaiduMap.animateMapStatus(u);
		
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.buy_car_select);
		MarkerOptions option = new MarkerOptions().position(currentLL).icon(
				bitmap);
		mBaiduMap.addOverlay(option);
	}

	private void initView() {
		mPopupView = (PopupView) findViewById(R.id.navi_popupview);
		
		naviLX = (TextView) findViewById(R.id.navi_lx);
		naviLX.setOnClickListener(this);
		
		naviJYZ = (TextView) findViewById(R.id.navi_jyz);
		naviJYZ.setOnClickListener(this);

		naviTCC = (TextView) findViewById(R.id.navi_tcc);
		naviTCC.setOnClickListener(this);
		
		naviMD = (TextView) findViewById(R.id.navi_md);
		naviMD.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.navi_search_listview);
		
		mSearchTextClear = (ImageView) findViewById(R.id.edit_search_clear);
        mSearchTextClear.setOnClickListener(this);
        
        mSearchText = (EditText) findViewById(R.id.edit_search);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Any editor action switches to keyword mode and searches the first page in the
				// user's current city. Returning false lets the default action handling continue.
				showMark = 0;
				mPoiSearch.searchInCity((new PoiCitySearchOption()).city(UserBean.getUser(getApplicationContext()).getCurrentCity())
						.keyword(mSearchText.getText().toString()).pageNum(0));
				return false;
			}
		});
        
        mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					mSearchTextClear.setVisibility(View.INVISIBLE);
				} else {
					mSearchTextClear.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        findViewById(R.id.navi_myaddress).setOnClickListener(this);
        
        // Reads the POI stored by the list or marker handlers that made the popup visible. Type 1
        // together with the end coordinates is what NaviLineActivity receives as the destination.
        mPopupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PoiInfo poi = mPopupView.getPoi();
				Intent intent = new Intent(NaviActivity.this, NaviLineActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putString("name", poi.name);
				bundle.putString("address", poi.address);
				bundle.putDouble("endLat", poi.location.latitude);
				bundle.putDouble("endLon", poi.location.longitude);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void initPOI() {
		mPoiSearch = PoiSearch.newInstance();
		OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult result) {
				// A null result or a not-found error shows a toast. Any other error code that is
				// not success falls through both checks and is ignored.
				if (result == null
						|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
					LogUtils.toast(getApplicationContext(), "未查询到位置信息");
					return;
				}
				if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					// showMark is read when the result arrives, so the most recently started
					// search decides whether the result becomes markers or a list.
					if (showMark != 0) {
						// 绘制地图覆盖物
						mBaiduMap.clear();
						showMyAddress();
						MyPoiOverlay poiOverlay = new MyPoiOverlay(mBaiduMap, showMark);
						// The overlay becomes the marker click handler, so from now on taps on its
						// markers go to onPoiClick.
						mBaiduMap.setOnMarkerClickListener(poiOverlay);
						poiOverlay.setData(result);
						poiOverlay.addToMap();
						// zoomToSpan fits the camera to the markers just added.
						poiOverlay.zoomToSpan();
					} else {
						mSearchList = result.getAllPoi();
						adapter = new MyListViewAdapter(getApplicationContext(), R.layout.navi_search_listview_item, mSearchList);
						mListView.setAdapter(adapter);
						mListView.setVisibility(View.VISIBLE);
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Reads the list that the dropdown shows, from the latest keyword
								// search.
								PoiInfo poi = mSearchList.get(position);
								mSearchText.setText(poi.name); // 赋值显示在检索框上
								mListView.setVisibility(View.GONE); // 搜索列表框隐藏

								// turnToCurrentAddress clears the map, so category markers and the
								// own-location marker disappear and only the chosen place stays
								// marked.
								turnToCurrentAddress(poi.location);
								
								// 显示详细信息
								mPopupView.setPopupText(poi.name+"  ");
								mPopupView.setVisibility(View.VISIBLE);
								mPopupView.setPoi(poi);
							}
						});
					}
				}
			}
			@Override
			public void onGetPoiIndoorResult(PoiIndoorResult arg0) {}
			@Override
			public void onGetPoiDetailResult(PoiDetailResult arg0) {}
		};
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
	}

	private class MyPoiOverlay extends PoiOverlay {

		private List<OverlayOptions> markerList;
		/**
		 * Copy of the mode at creation, used only to pick the marker icon: navi_icon_jyz for 1,
		 * navi_icon_tcc for any other value.
		 */
		private int showMark;
		
		public MyPoiOverlay(BaiduMap baiduMap, int showMark) {
			super(baiduMap);
			this.showMark = showMark;
		}

		@Override
		public boolean onPoiClick(int index) {
			super.onPoiClick(index);
			
			// index is a position in the full result list. It matches the "index" stored with each marker,
			// which keeps the original position even when entries without a location were skipped.
			PoiInfo poi = getPoiResult().getAllPoi().get(index);
			mPopupView.setPopupText(poi.name+"  ");
			mPopupView.setVisibility(View.VISIBLE);
			mPopupView.setPoi(poi);
			MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(poi.location);
			mBaiduMap.animateMapStatus(mapStatus);
			// Returning true marks the tap as handled after the POI is shown in the popup and the
			// map pans to it.
			return true;
		}

		@Override
		public List<OverlayOptions> getOverlayOptions() {
			final PoiResult result = getPoiResult();// 获取搜索结果
			if (result != null && result.getAllPoi() != null){
				BitmapDescriptor markerIcon;
				if(showMark == 1){
					markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.navi_icon_jyz);
				}else{
					markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.navi_icon_tcc);
				}
				markerList = new ArrayList<OverlayOptions>();
				int count = 0;
				// Adds at most 20 markers, skips entries with no location, and stores each
				// marker's position i in the full list. Example: with 25 results where 0 and 3
				// lack a location, markers carry indices 1, 2 and 4 to 21, and entries 22 to 24
				// are not drawn.
				for (int i = 0; i < result.getAllPoi().size() && count<20; i++) {
					if (result.getAllPoi().get(i).location == null) {
						continue;
					}else{
						// 生成MarkerOption对象
						count++;
						Bundle bundle = new Bundle();
		                bundle.putInt("index", i);
		                OverlayOptions option = new MarkerOptions().icon(markerIcon).extraInfo(bundle).position(result.getAllPoi().get(i).location);
						markerList.add(option);
					}
				}
				return markerList;
			}
			// Null is returned when there is no result or no POI list.
			return null;
		}
		
	}

	/**
	 * Used for a choice from the keyword list: clears every overlay, pans to the point and marks
	 * it with its own icon.
	 */
	private void turnToCurrentAddress(LatLng mCurrentAddress) {
		mBaiduMap.clear();
		// 移动到搜索点
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mCurrentAddress);
		mBaiduMap.animateMapStatus(u);

		// 绘制一个Marker，代表搜索点
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.make_friend_select);
		MarkerOptions option = new MarkerOptions().position(mCurrentAddress).icon(
				bitmap);
		mBaiduMap.addOverlay(option);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navi_jyz:
			mPopupView.setVisibility(View.GONE);
			showMark = 1;
			// The pressed category button gets the darker background and the other is reset, which
			// shows the active mode.
			naviJYZ.setBackgroundColor(Color.parseColor("#eeeeee"));
			naviTCC.setBackgroundColor(Color.parseColor("#ffffff"));
			// Nearby search around currentLL, nearest first, with radius 30000 and the first page
			// only. The result reaches onGetPoiResult with showMark already set to 1.
			PoiNearbySearchOption jyzOption = new PoiNearbySearchOption()
			.keyword("加油站")
			.sortType(PoiSortType.distance_from_near_to_far)
			.location(currentLL)//设置周边检索的中心点
			.radius(30000)
			.pageNum(0);
			mPoiSearch.searchNearby(jyzOption);
			break;
		case R.id.navi_tcc:
			mPopupView.setVisibility(View.GONE);
			showMark = 2;
			naviJYZ.setBackgroundColor(Color.parseColor("#ffffff"));
			naviTCC.setBackgroundColor(Color.parseColor("#eeeeee"));
			PoiNearbySearchOption tccOption = new PoiNearbySearchOption()
			.keyword("停车场")
			.sortType(PoiSortType.distance_from_near_to_far)
			.location(currentLL)//设置周边检索的中心点
			.radius(30000)
			.pageNum(0);
			mPoiSearch.searchNearby(tccOption);
			break;
		case R.id.navi_lx:
			// The route search button opens its own screen without changing the mode; the popup's POI is the destination.
			NaviSearchActivity.endPoi = mPopupView.getPoi();
			startActivity(new Intent(this,NaviSearchActivity.class));
			break;
		case R.id.navi_myaddress:
			mPopupView.setVisibility(View.GONE);
			// Clears all search markers before the own-location marker is redrawn.
			mBaiduMap.clear();
			showMyAddress();
			break;
		case R.id.edit_search_clear:
			mSearchText.setText("");
			mSearchText.setFocusable(true);
			mSearchTextClear.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	private class MyListViewAdapter extends ArrayAdapter<PoiInfo>{
		private int resource;

		public MyListViewAdapter(Context context, int resource,
				List<PoiInfo> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoiInfo poi = getItem(position); 
	        // A new row view is inflated for every position and convertView is not reused. head
	        // shows the name and content shows the address.
	        View view = LayoutInflater.from(getApplicationContext()).inflate(resource, null);
	        ((TextView)view.findViewById(R.id.head)).setText(poi.name);
	        ((TextView)view.findViewById(R.id.content)).setText(poi.address);
			return view;
		}
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();

		try {
			// Finishes each activity recorded in NaviLineActivity.activityList and removes it from
			// that list. Any exception stops the loop and is only logged.
			for (Activity activity : NaviLineActivity.activityList) {
				activity.finish();
				NaviLineActivity.activityList.remove(activity);
			}
		} catch (Exception e) {
			Log.e("exception", "NaviActivity.onResume" + e.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}
}
