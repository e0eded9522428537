// Stand-in for the PoiOverlay helper of Baidu's map demo: puts a PoiResult's places on a BaiduMap stand-in as markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public abstract class PoiOverlay implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap map;
    private final List<Marker> markers = new ArrayList<>();
    private PoiResult result;

    public PoiOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(PoiResult result) {
        this.result = result;
    }

    public PoiResult getPoiResult() {
        return result;
    }

    /** The markers to add; each carries its place's index in getAllPoi() as extra info "index". */
    public abstract List<OverlayOptions> getOverlayOptions();

    public void addToMap() {
        List<OverlayOptions> options = getOverlayOptions();
        if (options != null) {
            for (OverlayOptions o : options) {
                markers.add(map.addOverlay(o));
            }
        }
    }

    public void zoomToSpan() {
        List<LatLng> points = new ArrayList<>();
        for (Marker m : markers) {
            points.add(m.position);
        }
        zoomToSpan(map, points);
    }

    public boolean onPoiClick(int index) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markers.contains(marker) && marker.getExtraInfo() != null && onPoiClick(marker.getExtraInfo().getInt("index"));
    }

    /** Centres the map on the points' bounds, at the zoom where the bounds fill about 512 px. */
    static void zoomToSpan(BaiduMap map, List<LatLng> points) {
        if (points.isEmpty()) {
            return;
        }
        double n = -90, s = 90, e = -180, w = 180;
        for (LatLng p : points) {
            n = Math.max(n, p.latitude);
            s = Math.min(s, p.latitude);
            e = Math.max(e, p.longitude);
            w = Math.min(w, p.longitude);
        }
        double span = Math.max(Math.max(n - s, e - w), 1e-4);
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng((n + s) / 2, (e + w) / 2)));
        map.setMapStatus(MapStatusUpdateFactory.zoomTo((float) Math.max(3, Math.min(21, Math.log(720 / span) / Math.log(2)))));
    }
}
