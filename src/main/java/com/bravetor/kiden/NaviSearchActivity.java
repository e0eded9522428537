/*
 * Lets the user search for a starting point by keyword in the current city, then opens
 * NaviLineActivity with that start and the destination held in the static endPoi. Without endPoi
 * the screen shows a toast and closes at once. Each successful PoiSearch result replaces
 * mSearchList and rebuilds the list rows from it, so a row's position maps directly to the PoiInfo
 * that the click handler reads. The route is passed as a Bundle carrying type 2, both names and
 * both coordinate pairs.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线：搜索并选择出发地，目的地是导航页选中的地点，然后打开线路页
 */
public class NaviSearchActivity extends Activity {
    /** 目的地：导航页打开本页前设为气泡中的地点 */
    public static PoiInfo endPoi;
    /**
     * Holds the latest successful search's results in the same order as the list rows; a failed
     * search leaves both this list and the rows unchanged.
     */
    private List<PoiInfo> mSearchList = new ArrayList<PoiInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // endPoi is static and must be set by the caller before launch, because this screen has no
        // destination of its own; the return stops setup after finish().
        if (endPoi == null) {
            LogUtils.toast(getApplicationContext(), "请先选择目的地");
            finish();
            return;
        }
        setContentView(R.layout.activity_navi_search);
        ((TextView) findViewById(R.id.navi_search_end)).setText("目的地：" + endPoi.name);
        final EditText searchText = (EditText) findViewById(R.id.navi_search_text);
        final ListView listView = (ListView) findViewById(R.id.navi_search_list);
        final PoiSearch poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // On any error the previous list stays on screen, and the only feedback is the
                // toast.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    LogUtils.toast(getApplicationContext(), "未查询到位置信息");
                    return;
                }
                // Replaced as a whole so that its indexes stay aligned with the rows built below,
                // e.g. the row at position 2 is getAllPoi().get(2).
                mSearchList = result.getAllPoi();
                List<String> rows = new ArrayList<String>();
                for (PoiInfo poi : mSearchList) {
                    rows.add(poi.name + "  " + poi.address);
                }
                listView.setAdapter(new ArrayAdapter<String>(NaviSearchActivity.this, android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult arg0) {}

            @Override
            public void onGetPoiDetailResult(PoiDetailResult arg0) {}
        });
        findViewById(R.id.navi_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first result page (pageNum 0) is requested, limited to the city stored
                // in UserBean, which Welcome writes from a location fix; the result arrives
                // asynchronously in onGetPoiResult.
                poiSearch.searchInCity(new PoiCitySearchOption()
                        .city(UserBean.getUser(getApplicationContext()).getCurrentCity())
                        .keyword(searchText.getText().toString()).pageNum(0));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiInfo start = mSearchList.get(position);
                Bundle bundle = new Bundle();
                // The selected start and the fixed endPoi are packed as separate
                // latitude/longitude doubles; this screen is not finished, so the user can come
                // back and pick another start.
                bundle.putInt("type", 2);
                bundle.putString("startName", start.name);
                bundle.putString("name", endPoi.name);
                bundle.putDouble("startLat", start.location.latitude);
                bundle.putDouble("startLon", start.location.longitude);
                bundle.putDouble("endLat", endPoi.location.latitude);
                bundle.putDouble("endLon", endPoi.location.longitude);
                startActivity(new Intent(NaviSearchActivity.this, NaviLineActivity.class).putExtras(bundle));
            }
        });
    }
}
