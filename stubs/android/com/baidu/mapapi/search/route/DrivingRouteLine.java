// Stand-in for the Baidu search SDK's DrivingRouteLine: straight legs between points, length in metres.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.Arrays;
import java.util.List;

public class DrivingRouteLine {
    public final List<LatLng> points;
    public final int distance;

    DrivingRouteLine(LatLng... points) {
        this.points = Arrays.asList(points);
        double d = 0;
        for (int i = 1; i < points.length; i++) {
            d += points[i - 1].distanceTo(points[i]);
        }
        distance = (int) Math.round(d);
    }
}
