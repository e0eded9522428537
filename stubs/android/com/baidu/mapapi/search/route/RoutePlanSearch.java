// Stand-in for the Baidu search SDK's RoutePlanSearch: plans driving routes from the two end points; answers on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /** The straight line, then the two ways round with one turn (north-south leg first, east-west leg first). */
    public void drivingSearch(DrivingRoutePlanOption option) {
        List<DrivingRouteLine> lines = new ArrayList<>();
        LatLng a = option.from == null ? null : option.from.location;
        LatLng b = option.to == null ? null : option.to.location;
        if (a != null && b != null) {
            lines.add(new DrivingRouteLine(a, b));
            if (a.latitude != b.latitude && a.longitude != b.longitude) {
                lines.add(new DrivingRouteLine(a, new LatLng(b.latitude, a.longitude), b));
                lines.add(new DrivingRouteLine(a, new LatLng(a.latitude, b.longitude), b));
            }
        }
        final DrivingRouteResult result = new DrivingRouteResult(lines);
        final OnGetRoutePlanResultListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onGetDrivingRouteResult(result));
        }
    }

    public void destroy() {
        listener = null;
    }
}
