// Stand-in for the Baidu navigation SDK's BaiduNaviManager: a navigation device whose init and route planning succeed on the main thread.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduNaviManager {
    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
    /** The nodes of the last route launched, start first. */
    public List<BNRoutePlanNode> route = new ArrayList<>();

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    public interface TTSPlayStateListener {
        void playStart();

        void playEnd();
    }

    public interface NavEventListener {
        void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle);
    }

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String sdcardRoot, String appFolder, final NaviInitListener listener,
                     Object ttsCallback, Handler ttsHandler, TTSPlayStateListener ttsListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.initStart();
            listener.onAuthResult(0, "");
            listener.initSuccess();
        });
    }

    /** Plans when given a start and an end; the guidance screen is the caller's (see BNRouteGuideManager). */
    public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean realGps,
                                   final RoutePlanListener listener, NavEventListener eventListener) {
        final boolean ok = nodes != null && nodes.size() >= 2;
        if (ok) {
            route = new ArrayList<>(nodes);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                listener.onJumpToNavigator();
            } else {
                listener.onRoutePlanFailed();
            }
        });
        return ok;
    }
}
