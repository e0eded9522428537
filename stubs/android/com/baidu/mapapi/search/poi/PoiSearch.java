// Stand-in for the Baidu search SDK's PoiSearch: searches a small local table of places; answers on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike the SDK, which queries Baidu's online service, this filters the fixed PLACES table and
 * posts one page of up to 10 results on the main thread; detail and indoor callbacks never come.
 */
public class PoiSearch {
    /** name|address|city|latitude|longitude|type; a keyword matches name, address or type. */
    public static final String[] PLACES = {
            "蓬江加油站|江门市蓬江区建设路8号|江门市|22.5791|113.0921|加油站",
            "江海加油站|江门市江海区五邑路32号|江门市|22.5602|113.1370|加油站",
            "新会加油站|江门市新会区会城大道15号|江门市|22.5204|113.0385|加油站",
            "白沙停车场|江门市蓬江区白沙大道20号|江门市|22.5905|113.0805|停车场",
            "东湖停车场|江门市蓬江区东华路6号|江门市|22.5870|113.0960|停车场",
            "五邑停车场|江门市江海区五邑路58号|江门市|22.5630|113.1310|停车场",
            "江门汽车站|江门市蓬江区迎宾大道88号|江门市|22.5975|113.0850|交通设施",
            "五邑商场|江门市蓬江区港口路12号|江门市|22.5850|113.0890|购物",
            "天河加油站|广州市天河区天河路100号|广州市|23.1365|113.3310|加油站",
            "越秀停车场|广州市越秀区中山五路20号|广州市|23.1290|113.2700|停车场"};
    private static final int PAGE = 10;
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public void searchInCity(PoiCitySearchOption option) {
        search(option.keyword, option.city, null, 0, false, option.pageNum);
    }

    public void searchNearby(PoiNearbySearchOption option) {
        search(option.keyword, null, option.location, option.radius,
                option.sortType == PoiSortType.distance_from_near_to_far, option.pageNum);
    }

    private void search(String keyword, String city, final LatLng at, int radius, boolean nearFirst, int page) {
        List<PoiInfo> found = new ArrayList<>();
        for (String row : PLACES) {
            String[] f = row.split("\\|");
            PoiInfo poi = new PoiInfo();
            poi.name = f[0];
            poi.address = f[1];
            poi.city = f[2];
            poi.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            if ((keyword == null || (f[0] + f[1] + f[5]).contains(keyword))
                    && (city == null || city.isEmpty() || f[2].contains(city) || city.contains(f[2]))
                    && (at == null || at.distanceTo(poi.location) <= radius)) {
                found.add(poi);
            }
        }
        if (nearFirst && at != null) {
            found.sort(Comparator.comparingDouble(p -> at.distanceTo(p.location)));
        }
        int from = Math.min(found.size(), page * PAGE);
        final PoiResult result = new PoiResult(new ArrayList<>(found.subList(from, Math.min(found.size(), from + PAGE))));
        final OnGetPoiSearchResultListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onGetPoiResult(result));
        }
    }
}
