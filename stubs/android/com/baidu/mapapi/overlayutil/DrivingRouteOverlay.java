// Stand-in for the DrivingRouteOverlay helper of Baidu's map demo: marks a route's start, turns and end on a BaiduMap stand-in.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the demo helper, which draws the route as a polyline, this only adds one marker per route
 * point.
 */
public class DrivingRouteOverlay {
    private final BaiduMap map;
    private final List<Marker> markers = new ArrayList<>();
    private DrivingRouteLine line;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine line) {
        this.line = line;
    }

    public BitmapDescriptor getStartMarker() {
        return null;
    }

    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    public void addToMap() {
        if (line == null) {
            return;
        }
        int last = line.points.size() - 1;
        for (int i = 0; i <= last; i++) {
            BitmapDescriptor icon = i == 0 ? getStartMarker() : i == last ? getTerminalMarker() : null;
            markers.add(map.addOverlay(new MarkerOptions().position(line.points.get(i)).icon(icon)));
        }
    }

    public void removeFromMap() {
        map.overlays.removeAll(markers);
        markers.clear();
    }

    public void zoomToSpan() {
        if (line != null) {
            PoiOverlay.zoomToSpan(map, line.points);
        }
    }
}
