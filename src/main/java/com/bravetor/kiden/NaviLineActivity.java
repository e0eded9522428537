/*
 * Lets the user compare up to three driving routes between two points on a Baidu map, then hands
 * the start and end points to the Baidu navigation engine. onCreate wires the views and a
 * RoutePlanSearch, reads coordinates from the intent extras and starts a driving search.
 * onGetDrivingRouteResult stores the returned lines and draws the first one; the three line
 * buttons redraw another one through changeRoute. In parallel, onCreate prepares a folder on
 * external storage and, once the base permissions are granted, initializes the navigation engine,
 * whose success callback sets hasInitSuccess. The navigate button only proceeds after that flag is
 * set, and the engine's route-plan callback then opens NaviGuideActivity, checking the static
 * activityList first.
 */
package com.bravetor.kiden;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNRoutePlanNode.CoordinateType;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 功能：导航线路选择界面
 */
public class NaviLineActivity extends Activity implements View.OnClickListener,
        OnGetRoutePlanResultListener {
    /**
     * Static, so it is shared by all instances: each instance adds itself in onCreate and removes
     * itself in onDestroy, and DemoRoutePlanListener scans it before opening the guide screen.
     */
    public static List<Activity> activityList = new LinkedList<>();

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Stays null until the first successful driving search; changeRoute relies on the click
     * guards, because routeLines is non-empty only after this overlay has been created.
     */
    private DrivingRouteOverlay drivingOverlay;
    private ProgressBar mProgressBar;
    private Button btnToNavi;
    private TextView head, from, to;
    private TextView lineA, lineB, lineC;

    private RoutePlanSearch mSearch;
    private DrivingRouteLine route;
    private List<DrivingRouteLine> routeLines;
    /**
     * Index of the line currently drawn, or -1 before any result; it lets onClick ignore a tap on
     * the button that is already shown.
     */
    private int currentNode = -1;

    private String mSDCardPath = null;
    private static final String APP_FOLDER_NAME = "DemoNavi";
    /**
     * Set only by the engine's initSuccess callback; routeplanToNavi refuses to navigate while it
     * is false.
     */
    private boolean hasInitSuccess = false;
    /**
     * Makes the phone-state permission request happen at most once per instance; later presses
     * only show a toast.
     */
    private boolean hasRequestComAuth = false;

    /**
     * The request codes tell the two permission requests apart in onRequestPermissionsResult,
     * where only the base code leads to another engine init.
     */
    private static final int authBaseRequestCode = 1;
    private static final int authComRequestCode = 2;
    private static final String[] authBaseArr = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] authComArr = {
            Manifest.permission.READ_PHONE_STATE};

    /**
     * 1 means the trip starts from the user's stored location; any other value, including a
     * missing extra (getInt gives 0), reads the start from the extras.
     */
    private int type = 0;
    private String toPlace = null;
    private String fromPlace = null;
    /**
     * Kept as fields because routeplanToNavi builds the navigator nodes from them, not from the
     * selected route line.
     */
    LatLng startLL = null;
    LatLng endLL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityList.add(this);
        setContentView(R.layout.activity_navi_line);
        initView();
        // Must follow initView, since initData writes to the text views and calls mSearch.
        initData();
        // The navigation engine is only initialized when the storage folder is available.
        if (initDirs()) {
            initNavi();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        // The caller must supply extras; every value below is read from this bundle.
        Bundle bundle = intent.getExtras();
        type = bundle.getInt("type");
        if (type == 1) {
            toPlace = bundle.getString("name");
            head.setText(toPlace);
            from.setText("我的位置");
            to.setText(toPlace);
            double startLat = UserBean.getUser(getApplicationContext()).getLatitude(); //出发地纬度
            double startLon = UserBean.getUser(getApplicationContext()).getLongtitude(); //出发地经度
            double endLat = bundle.getDouble("endLat"); //目的地纬度
            double endLon = bundle.getDouble("endLon"); //目的地经度
            // getDouble gives 0.0 for a missing key, so a zero in either value counts as unknown:
            // latitude 22.5 with longitude 0.0 still falls back to the default start.
            if (startLat == 0.0 || startLon == 0.0) {
                //没有出发地坐标时使用默认起点
                startLL = new LatLng(22.566165579, 113.1265005936);
            } else {
                startLL = new LatLng(startLat, startLon);
            }
            // The end coordinates have no such fallback and are used as given.
            endLL = new LatLng(endLat, endLon);
            PlanNode startNode = PlanNode.withLocation(startLL);
            PlanNode endNode = PlanNode.withLocation(endLL);

            // The search runs asynchronously; its result arrives in onGetDrivingRouteResult
            // because initView registered this activity as the listener.
            mSearch.drivingSearch((new DrivingRoutePlanOption())
                    .from(startNode)
                    .to(endNode));
        } else {
            // fromPlace is only set in this branch; with type 1 it stays null and the navigator
            // start node gets a null name.
            fromPlace = bundle.getString("startName");
            toPlace = bundle.getString("name");
            head.setText(toPlace);
            from.setText(fromPlace);
            to.setText(toPlace);
            double startLat = bundle.getDouble("startLat"); //出发地纬度
            double startLon = bundle.getDouble("startLon"); //出发地经度
            double endLat = bundle.getDouble("endLat"); //目的地纬度
            double endLon = bundle.getDouble("endLon"); //目的地经度
            if (startLat == 0.0 || startLon == 0.0) {
                //没有出发地坐标时使用默认起点
                startLL = new LatLng(22.566165579, 113.1265005936);
            } else {
                startLL = new LatLng(startLat, startLon);
            }
            endLL = new LatLng(endLat, endLon);
            PlanNode startNode = PlanNode.withLocation(startLL);
            PlanNode endNode = PlanNode.withLocation(endLL);

            mSearch.drivingSearch((new DrivingRoutePlanOption())
                    .from(startNode)
                    .to(endNode));
        }
    }

    private void initView() {
        head = (TextView) findViewById(R.id.txt_toplace);
        from = (TextView) findViewById(R.id.txt_from);
        to = (TextView) findViewById(R.id.txt_to);
        lineA = (TextView) findViewById(R.id.navi_line_a);
        lineA.setOnClickListener(this);
        lineB = (TextView) findViewById(R.id.navi_line_b);
        lineB.setOnClickListener(this);
        lineC = (TextView) findViewById(R.id.navi_line_c);
        lineC.setOnClickListener(this);
        btnToNavi = (Button) findViewById(R.id.btn_to_navi);
        btnToNavi.setOnClickListener(this);

        mMapView = (MapView) findViewById(R.id.map_navi_line);
        mBaiduMap = mMapView.getMap();

        //初始化路线规划
        mSearch = RoutePlanSearch.newInstance();
        // Registers this activity for the search results, so the driving search in initData can
        // only run after this line.
        mSearch.setOnGetRoutePlanResultListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.pb_navi);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_to_navi:
                // The progress bar is hidden again in routeplanToNavi when the engine is not
                // ready, or in onJumpToNavigator.
                mProgressBar.setVisibility(View.VISIBLE);
                routeplanToNavi(CoordinateType.BD09LL);
                break;
            case R.id.navi_line_a:
                // Each line button checks that enough lines exist: with two routes, a tap on line
                // C does nothing.
                if (routeLines != null && routeLines.size() > 0 && currentNode != 0) {
                    currentNode = 0;
                    changeRoute(0);
                }
                break;
            case R.id.navi_line_b:
                if (routeLines != null && routeLines.size() > 1 && currentNode != 1) {
                    currentNode = 1;
                    changeRoute(1);
                }
                break;
            case R.id.navi_line_c:
                if (routeLines != null && routeLines.size() > 2 && currentNode != 2) {
                    currentNode = 2;
                    changeRoute(2);
                }
                break;
        }
    }

    private void routeplanToNavi(CoordinateType coType) {
        // Navigation needs the engine init that initNavi started; until initSuccess fires, the
        // press is rejected.
        if (!hasInitSuccess) {
            LogUtils.toast(getApplicationContext(), "还未初始化!");
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        // 权限申请
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On the first press without phone-state permission it asks and returns; on later
            // presses it shows a toast and still goes on to launch.
            if (!hasCompletePhoneAuth()) { // 没有权限
                if (!hasRequestComAuth) {
                    hasRequestComAuth = true;
                    this.requestPermissions(authComArr, authComRequestCode);
                    return;
                } else {
                    LogUtils.toast(getApplicationContext(), "没有完备的权限!");
                }
            }
        }

        // BNRoutePlanNode takes longitude before latitude; BD09LL comes from the button handler.
        BNRoutePlanNode sNode = new BNRoutePlanNode(startLL.longitude, startLL.latitude, fromPlace, null, coType);
        BNRoutePlanNode eNode = new BNRoutePlanNode(endLL.longitude, endLL.latitude, toPlace, null, coType);
        List<BNRoutePlanNode> list = new ArrayList<>();
        list.add(sNode);
        list.add(eNode);

        // The start node is given to the listener so it can pass it on to the guide screen.
        BaiduNaviManager.getInstance().launchNavigator(this, list, 1, true, new DemoRoutePlanListener(sNode), eventListerner);
    }

    /**
     * Receives the engine's route-plan outcome and opens the guide screen on success.
     */
    public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {
        private BNRoutePlanNode mBNRoutePlanNode = null;

        public DemoRoutePlanListener(BNRoutePlanNode node) {
            mBNRoutePlanNode = node;
        }

        @Override
        public void onJumpToNavigator() {
            // If any registered activity's class name ends with NaviGuideActivity, no new guide
            // screen is started.
            for (Activity ac : activityList) {
                if (ac.getClass().getName().endsWith("NaviGuideActivity")) {
                    return;
                }
            }

            // With no live instance registered, there is nothing to start the screen from.
            if (activityList.size() < 1) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);//隐藏圆形进度条
            Intent intent = new Intent(NaviLineActivity.this, NaviGuideActivity.class);
            Bundle bundle = new Bundle();
            // The start node is serialized under "route_plan_node" for NaviGuideActivity to read.
            bundle.putSerializable("route_plan_node", mBNRoutePlanNode);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @Override
        public void onRoutePlanFailed() {
            LogUtils.toast(getApplicationContext(), "算路失败");
        }

    }

    /**
     * 切换路线，刷新地图使其生效
     */
    private void changeRoute(int index) {
        // The same overlay is reused: old lines are removed before the new data is drawn, and the
        // view is zoomed to fit it.
        drivingOverlay.removeFromMap();
        drivingOverlay.setData(routeLines.get(index));
        drivingOverlay.addToMap();
        drivingOverlay.zoomToSpan();
        // All three labels are reset to grey first, so only the chosen one ends up dark.
        lineA.setTextColor(Color.parseColor("#999999"));
        lineB.setTextColor(Color.parseColor("#999999"));
        lineC.setTextColor(Color.parseColor("#999999"));
        switch (index) {
            case 0:
                lineA.setTextColor(Color.parseColor("#111111"));
                break;
            case 1:
                lineB.setTextColor(Color.parseColor("#111111"));
                break;
            case 2:
                lineC.setTextColor(Color.parseColor("#111111"));
                break;
        }
    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
        // This toast covers both a null result and any error code, before the cases below are
        // split.
        if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            LogUtils.toast(getApplicationContext(), "抱歉，未找到结果");
        }
        if (drivingRouteResult == null) {
            return;
        }
        // An ambiguous start or end stops here without drawing anything.
        if (drivingRouteResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            LogUtils.toast(getApplicationContext(), "起终点有歧义，请重试");
            return;
        }
        if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
            // Replaces any earlier list; the buttons index into this list.
            routeLines = drivingRouteResult.getRouteLines();
            if (routeLines.size() < 1) {
                LogUtils.toast(getApplicationContext(), "抱歉，未查询到路线");
                return;
            }
            route = routeLines.get(0);
            // A new overlay is made for each successful result and shows the first line.
            drivingOverlay = new MyDrivingRouteOverlay(mBaiduMap);
            drivingOverlay.setData(route);
            drivingOverlay.addToMap();
            drivingOverlay.zoomToSpan();
            // Marks line A as shown so a tap on it does not redraw.
            currentNode = 0;
        }
    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

    }

    @Override
    public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

    }

    @Override
    protected void onPause() {
        // The MapView has to get the activity's lifecycle calls forwarded to it.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mSearch != null) {
            // Releases the search object created in initView.
            mSearch.destroy();
        }
        mMapView.onDestroy();
        // Removing the instance keeps the static list to live activities only.
        activityList.remove(this);
        super.onDestroy();
    }

    //定制RouteOverly
    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

        /**
         * Draws driving routes with the app's own start and end icons.
         */
        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            // Start point icon.
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            // End point icon.
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }
    }

    /**
     * Returns false when external storage is not mounted or folder creation throws; otherwise it
     * ensures the DemoNavi folder exists under the storage root.
     */
    private boolean initDirs() {
        mSDCardPath = getSdcardDir();
        if (mSDCardPath == null) {
            return false;
        }
        File f = new File(mSDCardPath, APP_FOLDER_NAME);
        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (Exception e) {
                Log.e("exception", "NaviGuideActivity.initDirs" + e.toString());
                return false;
            }
        }
        return true;
    }

    private String getSdcardDir() {
        // Only a mounted external storage gives a path; any other state returns null.
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * On M and later, missing base permissions trigger a request and an early return;
     * onRequestPermissionsResult calls this again once they are granted.
     */
    private void initNavi() {
        // 权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查缺少权限
            if (!hasBasePhoneAuth()) {
                this.requestPermissions(authBaseArr, authBaseRequestCode);
                return;
            }
        }
        // The engine is given the storage path and folder set by initDirs, plus the TTS handler
        // and play-state listener defined below.
        BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
            @Override
            public void onAuthResult(int status, String msg) {
                NaviLineActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void initStart() {
                //初始化开始
            }

            @Override
            public void initSuccess() {
                // 初始化成功
                hasInitSuccess = true;
                initSetting();
            }

            @Override
            public void initFailed() {
                // 初始化失败
                LogUtils.toast(NaviLineActivity.this.getApplicationContext(), "百度导航引擎初始化失败");
            }
        }, null, ttsHandler, ttsPlayStateListener);
    }

    // 导航TTS回调
    private Handler ttsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    // TTS播放状态监听
    private BaiduNaviManager.TTSPlayStateListener ttsPlayStateListener = new BaiduNaviManager.TTSPlayStateListener() {
        @Override
        public void playStart() {
        }

        @Override
        public void playEnd() {
        }
    };

    //导航页面事件回调
    BaiduNaviManager.NavEventListener eventListerner = new BaiduNaviManager.NavEventListener() {

        @Override
        public void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle) {
        }
    };

    /**
     * Runs only from initSuccess, so the settings are applied once the engine is ready.
     */
    private void initSetting() {
        // 设置是否开启路况光柱条
        BNaviSettingManager.setShowTotalRoadConditionBar(1);
        // 设置声音模式
        BNaviSettingManager.setVoiceMode(1);
        // 设置线路实时拥堵对比
        BNaviSettingManager.setRealRoadCondition(1);
        // 设置到达时是否自动退出
        BNaviSettingManager.setIsAutoQuitWhenArrived(true);
        Bundle bundle = new Bundle();
        // 设置TTS的APPID
        bundle.putString("tts_app_id", "YOUR_TTS_APP_ID");
        // Passes the TTS app id bundle to the navigation SDK.
        BNaviSettingManager.setNaviSdkParam(bundle);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void showToastMsg(final String msg) {
        NaviLineActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.toast(getApplicationContext(), msg);
            }
        });
    }

    // 基础权限获准后再初始化导航引擎
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the base request re-runs the engine init, and only if every base permission is now
        // granted; the phone-state result needs another button press.
        if (requestCode == authBaseRequestCode && hasBasePhoneAuth()) {
            initNavi();
        }
    }

    //基础权限是否申请完全
    private boolean hasBasePhoneAuth() {
        // Returns false at the first base permission not granted to this package, true if all are
        // granted.
        PackageManager pm = NaviLineActivity.this.getPackageManager();
        for (String auth : authBaseArr) {
            if (pm.checkPermission(auth, NaviLineActivity.this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //完备权限是否申请完全
    private boolean hasCompletePhoneAuth() {
        // Same check as hasBasePhoneAuth, over the phone-state permission used before launching
        // navigation.
        PackageManager pm = NaviLineActivity.this.getPackageManager();
        for (String auth : authComArr) {
            if (pm.checkPermission(auth, NaviLineActivity.this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
