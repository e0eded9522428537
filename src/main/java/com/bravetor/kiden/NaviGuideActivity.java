/*
 * Hosts the route guide view that BNRouteGuideManager builds for the running guidance session. The
 * manager's end callback finishes the activity, and the activity then drops itself from the shared
 * list.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.adapter.BNRouteGuideManager;

/**
 * 导航引导界面：显示导航设备的引导视图，打开时登记到 NaviLineActivity.activityList，结束时移除
 */
public class NaviGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NaviLineActivity.activityList.add(this);
        setContentView(BNRouteGuideManager.getInstance().onCreate(this, new BNRouteGuideManager.OnNavigationListener() {
            @Override
            public void onNaviGuideEnd() {
                finish();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the shared list holds no reference to this screen
        // once it is destroyed.
        NaviLineActivity.activityList.remove(this);
        super.onDestroy();
    }
}
