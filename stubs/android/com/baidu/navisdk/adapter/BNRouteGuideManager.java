// Stand-in for the Baidu navigation SDK's BNRouteGuideManager: the guidance view is a plain text View of the last route.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

public class BNRouteGuideManager {
    private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();

    public interface OnNavigationListener {
        void onNaviGuideEnd();
    }

    public static BNRouteGuideManager getInstance() {
        return INSTANCE;
    }

    /** Shows "start → end" of the route launched last; the listener would hear the end of guidance, which never comes here. */
    public View onCreate(Activity activity, OnNavigationListener listener) {
        List<BNRoutePlanNode> r = BaiduNaviManager.getInstance().route;
        TextView view = new TextView(activity);
        view.setText(r.isEmpty() ? "" : Objects.toString(r.get(0).name, "") + " → " + r.get(r.size() - 1).name);
        return view;
    }
}
