/*
 * Shows nearby online users as markers on a Baidu map next to a web page of people, both inside
 * one fragment. onCreateView wires up the map and location client, starts the first marker refresh
 * and starts location updates. Each refresh is an AsyncTask that posts the stored user coordinates
 * to the server, redraws every marker from the JSON reply, and asks the handler to run the next
 * refresh ten seconds later; this loop runs until onDestroyView drops pending messages and cancels
 * the task. Tapping a marker fills the user info panel, whose tag carries a FriendBean that the
 * message button hands to ChatActivity. The web view is set up and loaded in onStart, and its page
 * calls back into the fragment through JsCallNativeMethod.
 */
package com.bravetor.kiden.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.bean.FilterBean;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {

    /**
     * Created in onCreateView and set up in onStart; it stays null until onCreateView runs, which
     * is why update checks it.
     */
    private WebView mWebView;

    private BDLocationListener locationListener;
    private LocationClient locationClient;
    /**
     * Map controller taken from mMapView; each successful refresh clears it and adds the markers
     * again.
     */
    private BaiduMap mBDMap;
    /**
     * Passed as the location icon to MyLocationConfiguration in turnToCurrentAddress.
     */
    private BitmapDescriptor bitDesc;

    private MapView mMapView;
    /**
     * Signed-in user record loaded in onCreateView; its stored coordinates go with every refresh
     * request, and a null user code blocks greeting.
     */
    private UserBean ub = null;

    private ProgressBar mProgressBar;

    /**
     * Base page address: loaded as is in onStart, and extended with the filter query in update.
     */
    private String url;

    /**
     * Panel shown when a marker is tapped; its tag holds the FriendBean of the last tapped user,
     * which the message button reads.
     */
    private LinearLayout llUserInfo;
    private ImageView headImg;
    private TextView txtName;
    private TextView txtSign;

    /**
     * Each message starts a new refresh. onPostExecute posts message 0 with a 10000 ms delay, so
     * every finished refresh schedules the next one.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            addOverlay();
        }
    };

    /**
     * When true, the next location fix centres the camera on the stored user coordinates instead
     * of the fix, and the flag is cleared; it starts false.
     */
    private boolean isFirstIn = false;

    /**
     * Latest refresh task; each addOverlay call replaces it, and it is kept so onDestroyView can
     * cancel it.
     */
    private AsyncTask<Void, Integer, String> overlayTask;

    public FriendsFragment() {
        this(IServerAddress.MAIN_BUY_CAR);
    }
    public FriendsFragment(String url) {
            this.url = url;
    }


    /**
     * Order matters here: initMap creates locationClient and mBDMap before initLocation sets
     * options on the client and before the location layer is enabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friends, null);
        ub = UserBean.getUser(getContext());
        //初始化webView
        mWebView = (WebView) view.findViewById(R.id.frg_webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_webview);
        mMapView = (MapView) view.findViewById(R.id.map_friends);

        llUserInfo = (LinearLayout) view.findViewById(R.id.ll_userinfo);
        headImg = (ImageView) view.findViewById(R.id.map_friend_headimg);
        txtName = (TextView) view.findViewById(R.id.map_friend_name);
        txtSign = (TextView) view.findViewById(R.id.map_friend_sign);
        //初始化地图
        initMap();

        //初始化定位参数
        initLocation();

        // First refresh; later ones are chained through the handler.
        addOverlay();

        //开启定位图层
        mBDMap.setMyLocationEnabled(true);
        // The isStarted guard keeps a client that is already running from being started a second
        // time.
        if (!locationClient.isStarted()) {
            locationClient.start();
        }

        return view;

    }

    //初始化百度地图
    private void initMap(){
        // Zoom level 15 is applied before any fix arrives; later camera moves change only the
        // centre.
        mBDMap = mMapView.getMap();
        mBDMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0F));
        // The listener is registered here and unregistered in onDestroyView, and each view
        // creation builds a fresh client.
        locationListener = new MyLocationListener();
        locationClient = new LocationClient(getActivity().getApplicationContext());
        locationClient.registerLocationListener(locationListener);
    }

    //获得周围用户信息，设置标记覆盖物，每10秒刷新一次
    private void addOverlay(){

        // doInBackground does the network call off the main thread, and onPostExecute touches the
        // map and views on the main thread.
        overlayTask = new AsyncTask<Void, Integer, String>(){

            @Override
            protected String doInBackground(Void... params) {
                // When no user is signed in, "00000" is sent as the user code, so the request
                // still has the field.
                String userCode = (ub.getUserCode() == null ? "00000" : ub.getUserCode());
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("method", "getOnLineUser"));
                param.add(new BasicNameValuePair("usercode", userCode));
                // The coordinates come from the stored user record, not from the latest location
                // fix; + "" turns each double into text.
                param.add(new BasicNameValuePair("latitude", ub.getLatitude() + ""));
                param.add(new BasicNameValuePair("longitude", ub.getLongtitude() + ""));

                return HttpConnectHelper.postQuest(IServerAddress.ON_LINE_USER, param);
            }

            @Override
            protected void onPostExecute(String result){
                // An empty reply skips the redraw and leaves the old markers in place, but the
                // next refresh is still scheduled below.
                if(result.length() > 0){

                    // Clearing first makes each reply fully replace the markers instead of adding
                    // to them.
                    mBDMap.clear();
                    try {
                        JSONArray ja = new JSONArray(result);
                        for(int i = 0; i < ja.length(); i++){
                            // Each element is read as text and parsed again into a JSONObject, so
                            // it must be a JSON object.
                            String strJsonObject = ja.getString(i);
                            JSONObject item = new JSONObject(strJsonObject);
                            LogUtils.show(item.toString());
                            // A missing or non-numeric key throws JSONException. That ends the
                            // loop and skips the listener setup below for this pass, while the
                            // markers added so far stay on the map.
                            LatLng point = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));
                            //构建Marker图标
                            BitmapDescriptor bitmap = BitmapDescriptorFactory
                                    .fromResource(R.drawable.motor);
                            //构建MarkerOption，用于在地图上添加Marker
                            MarkerOptions option = new MarkerOptions()
                                    .position(point)
                                    .icon(bitmap);
                            //在地图上添加Marker，并显示
                            Marker mk = (Marker) mBDMap.addOverlay(option);

                            // The marker's extra info carries what the click listener needs; the
                            // server field "interst" is stored under "sign".
                            Bundle b = new Bundle();
                            b.putString("usercode",item.getString("usercode"));
                            b.putDouble("latitude",item.getDouble("latitude"));
                            b.putDouble("longitude",item.getDouble("longitude"));
                            b.putString("photo",item.getString("photo"));
                            b.putString("name",item.getString("name"));
                            b.putString("sign",item.getString("interst"));

                            mk.setExtraInfo(b);
                        }

                        // Set again after each successful parse, replacing the previous listener.
                        mBDMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                Bundle extraInfo = marker.getExtraInfo();

                                // Moves the camera to the tapped user.
                                turnToCurrentAddress(extraInfo.getDouble("latitude"), extraInfo.getDouble("longitude"));

                                // The photo URL is HEAD_IMG_PATH followed by the server's photo
                                // value, the same rule chatTo uses.
                                FriendBean fb = new FriendBean(getContext(), extraInfo.getString("usercode"),
                                        extraInfo.getString("name"), extraInfo.getString("sign"),
                                        IServerAddress.HEAD_IMG_PATH + extraInfo.getString("photo"));
                                llUserInfo.setTag(fb);
                                txtName.setText(extraInfo.getString("name"));
                                txtSign.setText(extraInfo.getString("sign"));

                                // A tap can arrive after the fragment is detached, when
                                // getActivity is null and Glide has no activity to bind to.
                                if(getActivity() != null) {
                                    Glide.with(FriendsFragment.this.getActivity())
                                        .load(IServerAddress.HEAD_IMG_PATH + extraInfo.getString("photo"))
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .error(R.drawable.motor)
                                        .into(headImg);
                                }

                                llUserInfo.setVisibility(View.VISIBLE);
                                return false;
                            }
                        });

                        // Dragging the map (ACTION_MOVE) hides the panel. Because location fixes
                        // only recentre while the panel is hidden, this also lets the camera
                        // follow the fixes again.
                        mBDMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
                            @Override
                            public void onTouch(MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                                    llUserInfo.setVisibility(View.GONE);
                                }
                            }
                        });

                        llUserInfo.findViewById(R.id.map_friend_message).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // A null user code means no one is signed in, so a toast asks the
                                // user to log in before greeting.
                                if(ub.getUserCode() == null){
                                    LogUtils.toast(getActivity(), "登录后才能打招呼");
                                }else {
                                    // The tag was set by the last marker tap.
                                    FriendBean fb = (FriendBean) llUserInfo.getTag();
                                    Intent it = new Intent(getActivity(), ChatActivity.class);
                                    Bundle b = new Bundle();
                                    b.putSerializable("friend", fb);
                                    it.putExtras(b);
                                    startActivity(it);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        // The parse error is only logged; the chain continues because the delayed
                        // message is sent after this block.
                        Log.e("exception", "FriendsFragment.addOverlay" + e.toString());
                    }
                }
                //请求失败或无内容时也在10秒后再次刷新
                handler.sendEmptyMessageDelayed(0, 10000);
            }

        }.execute();
    }

    /**
     * 初始化定位参数配置
     */
    private void initLocation(){

        // A fix every 15000 ms while the client runs, in bd09ll coordinates, the system the map
        // markers and camera use.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(15000);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//设置需要地址信息
        option.setOpenGps(true);//设置使用gps
        option.setLocationNotify(true);//设置当gps有效时输出GPS结果
        option.setIsNeedLocationDescribe(true);//设置需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//设置需要POI结果
        option.setIgnoreKillProcess(false);//设置在stop的时候杀死定位进程
        option.SetIgnoreCacheException(false);//设置收集CRASH信息
        option.setEnableSimulateGps(false);//设置过滤GPS仿真结果

        locationClient.setLocOption(option);

        BitmapFactory.Options factory = new BitmapFactory.Options();
        factory.inSampleSize = 4;
    }

    /**
     * 百度地图定位
     */
    class MyLocationListener implements BDLocationListener {

        /**
         * Turns the location type into a label that is printed, then feeds the fix to the map's
         * location layer and may recentre the camera.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            String locationInfo = "";
            if(location.getLocType() == BDLocation.TypeGpsLocation){
                locationInfo = "GPS";
            }else if(location.getLocType() == BDLocation.TypeNetWorkLocation){
                locationInfo = "Internet";
            }else if(location.getLocType() == BDLocation.TypeOffLineLocation){
                locationInfo = "Outline";
            }else if(location.getLocType() == BDLocation.TypeServerError){
                locationInfo = "ServerError";
            }else if(location.getLocType() == BDLocation.TypeNetWorkException){
                locationInfo = "InternetError";
            }else if(location.getLocType() == BDLocation.TypeCriteriaException) {
                locationInfo = "Error";
            }

            // Types not listed above print an empty string.
            System.out.println(locationInfo);
            double des_lat = location.getLatitude();
            double des_long = location.getLongitude();
            // Accuracy 0 gives the location layer no accuracy radius to draw.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            mBDMap.setMyLocationData(locData);

            if(isFirstIn){
                isFirstIn = false;
                turnToCurrentAddress(ub.getLatitude(), ub.getLongtitude());
            }else {
                // Leaves the camera alone while a tapped user's panel is open, so a fix does not
                // pull the view away from that user.
                if (llUserInfo.getVisibility() != View.VISIBLE){
                    turnToCurrentAddress(des_lat, des_long);
                }
            }

        }


    }

    public WebView getWebView(){
        return mWebView;
    }

    /**
     * Reloads the page with the current filter values. For example, with a filter of sex 1, ages
     * 20 to 30 and hasCar true, the URL gets "?sex=1&upage=30&lowage=20&time=…&hascar=1".
     */
    public void update(){
        if(mWebView != null){
            FilterBean fb =FilterBean.newInstance();
            mWebView.loadUrl(url + "?sex=" + fb.getSex() + "&upage=" + fb.getUpAge() + "&lowage=" + fb.getLowAge() + "&time=" + fb.getTime() + "&hascar=" + (fb.isHasCar() ? 1 : 0));
        }
    }

    public MapView getMapView(){
        return mMapView;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Runs on every onStart, so coming back to the fragment sets up the web view again and
        // reloads the base url without filter parameters.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("GBK");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes loadUserList and chatTo to page script under the name
        // IServerAddress.JS_CALL_NATIVE.
        mWebView.addJavascriptInterface(new JsCallNativeMethod(), IServerAddress.JS_CALL_NATIVE);
        mWebView.setWebViewClient(new WebViewClient(){

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Every link the page follows opens in WebViewActivity; returning true stops this web
            // view from leaving the current page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("url", url);
                getActivity().startActivity(i);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Shows the bar during loading and hides it at 99 or above. For example, progress
                // 40 shows it if it was hidden, and 99 or 100 hides it.
                if( newProgress < 100 && mProgressBar.getVisibility() == View.GONE ){
                    mProgressBar.setVisibility(View.VISIBLE);
                }else if( newProgress >= 99 ){
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        mWebView.loadUrl(url);
    }

    //地图控制方法
    @Override
    public void onPause() {
        // The MapView must get the host lifecycle calls passed on by hand.
        super.onPause();
        //暂停时同时暂停地图控件
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //恢复时同时恢复地图控件
        mMapView.onResume();

    }

    //视图销毁时停止刷新周围用户和定位，重建视图时再开始
    @Override
    public void onDestroyView() {
        // Removing all handler messages drops the pending refresh, and a cancelled AsyncTask does
        // not run onPostExecute, so no new refresh is queued. The location client is stopped as
        // well; onCreateView starts both again.
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        overlayTask.cancel(false);
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
    }

    @Override
    public void onDestroy() {
        // After the map is destroyed, all web cookies are removed; createInstance has to come
        // before CookieSyncManager.getInstance.
        super.onDestroy();
        //执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        CookieSyncManager.createInstance(this.getActivity().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }


    /**
     * 将镜头移至指定位置
     */
    private void turnToCurrentAddress(double latitude, double longtitude){
        // Animates the camera to the point, keeping the zoom, then sets the location layer to
        // NORMAL mode with direction on and the bitDesc icon.
        LatLng ll = new LatLng(latitude, longtitude);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(ll);
        mBDMap.animateMapStatus(mapStatusUpdate);

        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, bitDesc);
        mBDMap.setMyLocationConfiguration(config);
    }


    /**
     * webView JavaScript 调用Native方法
     * 与普通类中的方法相比， 需要@JavascriptInterface
     */
    class JsCallNativeMethod{
        /**
         * Page script calls this and may run off the UI thread, so the web view call is posted. It
         * calls the page's addItems with the user code, stored latitude and longitude, and the
         * avatar base path, each as a quoted string.
         */
        @JavascriptInterface
        public void loadUserList(){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:addItems('" + ub.getUserCode() +
                            "','" + ub.getLatitude() + "','" + ub.getLongtitude() + "','" + IServerAddress.HEAD_IMG_PATH + "')");
                }
            });
        }

        /**
         * 打开与该用户的聊天界面
         */
        @JavascriptInterface
        public void chatTo(String usercode, String name, String interst, String photo){

            // Builds the FriendBean the same way as the marker path and opens ChatActivity with it
            // under "friend".
            FriendBean item = new FriendBean(getContext(), usercode, name, interst, IServerAddress.HEAD_IMG_PATH + photo);
            Intent i = new Intent(getActivity(), ChatActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("friend", item);
            i.putExtras(b);
            startActivity(i);
        }
    }
}
