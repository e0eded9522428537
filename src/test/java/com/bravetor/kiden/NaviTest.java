/*
 * Tests navigation and location under Robolectric. A server page in WebViewActivity calls the
 * JavaScript bridge to open NaviActivity, whose station and place searches lead to
 * NaviLineActivity and then guidance. Other tests cover the post editor's place picker, the city
 * handed to the rental tab, and uploading a map screenshot. UserBean, NaviSearchActivity,
 * NaviLineActivity and LocationListActivity keep static state across tests, so reset() clears it
 * before every test. The helpers reach private fields and the bridge by reflection.
 */
package com.bravetor.kiden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.chat.UploaderTask;
import com.bravetor.kiden.dynamic.LocationListActivity;
import com.bravetor.kiden.dynamic.ReportNewsActivity;
import com.bravetor.kiden.utils.IServerAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NaviTest {

    /**
     * Each static value or list is cleared so that a choice made in one test cannot feed another.
     * UserBean is nulled so the next launch builds it anew.
     */
    @Before
    public void reset() throws Exception {
        Field f = UserBean.class.getDeclaredField("uniqueInstance");
        f.setAccessible(true);
        f.set(null, null);
        NaviSearchActivity.endPoi = null;
        NaviLineActivity.activityList.clear();
        LocationListActivity.chooseAddress = null;
        LocationListActivity.locationData.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where the engine keeps its folder
    }

    /**
     * Reads an instance field declared on the object's own class. A field inherited from a
     * superclass is not found by getDeclaredField and throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The page's bridge object (tykd201701) on a screen's X5 WebView, and the system WebView behind it. */
    static android.webkit.WebView web(Object host) throws Exception {
        // Each host passed must declare an X5 WebView field named mWebView. getView gives the
        // system WebView, whose shadow holds the bridge and the last loaded URL.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) field(host, "mWebView")).getView();
    }

    /**
     * Calls the first public bridge method with this name whatever its argument count, so a
     * mismatched count fails in invoke with IllegalArgumentException.
     */
    static Object js(Object host, String method, Object... args) throws Exception {
        Object js = shadowOf(web(host)).getJavascriptInterface(IServerAddress.JS_CALL_NATIVE);
        for (java.lang.reflect.Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A server page in WebViewActivity, as WebViewFragment opens one. */
    static WebViewActivity page() throws Exception {
        // Opens WebViewActivity on the road page of the configured server.
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", IServerAddress.SERVER_ADDRESS + "/Friends/road.html"));
    }

    static NaviActivity navi() throws Exception {
        // The page's turnToNavi call starts NaviActivity, which next() returns.
        js(page(), "turnToNavi");
        return (NaviActivity) AppRun.next();
    }

    /**
     * Gets a MapView's BaiduMap by id. Tests read its overlays list and marker listener directly.
     */
    static BaiduMap map(Activity a, int id) {
        return ((MapView) a.findViewById(id)).getMap();
    }

    /** Robolectric's package manager grants the app each permission its manifest lists: one not yet granted is left off. */
    static void location(boolean granted) {
        android.content.pm.PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The list is copied because Arrays.asList is fixed-size. Fine location is removed, then
        // added back only when granted, so repeated calls never add it twice.
        java.util.List<String> p = new java.util.ArrayList<>(java.util.Arrays.asList(info.requestedPermissions));
        p.remove("android.permission.ACCESS_FINE_LOCATION");
        if (granted) p.add("android.permission.ACCESS_FINE_LOCATION");
        info.requestedPermissions = p.toArray(new String[0]);
    }

    @Test
    public void nearbyStationsShowAsMarkersAndTheTappedOneOpensItsRoute() throws Exception {
        location(false); // first launch: location not granted yet
        NaviActivity navi = navi();
        navi.findViewById(R.id.navi_jyz).performClick();
        BaiduMap map = map(navi, R.id.map_navi);
        // own position + the 3 stations within 30 km of it, nearest first
        assertTrue(AppRun.runUntil(2000, () -> map.overlays.size() == 4));
        // With the own position first and the stations nearest first, index 2 is the
        // second-nearest station. Its popup text carries trailing spaces that the route screen
        // drops.
        map.onMarkerClickListener.onMarkerClick(map.overlays.get(2));
        assertEquals("蓬江加油站  ", ((TextView) navi.findViewById(R.id.popup_text)).getText().toString());
        navi.findViewById(R.id.navi_popupview).performClick();
        // The started intent is built into NaviLineActivity by hand, so the test holds the
        // controller and can destroy the screen at the end.
        ActivityController<NaviLineActivity> c = Robolectric.buildActivity(NaviLineActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        NaviLineActivity line = c.get();
        assertEquals("蓬江加油站", ((TextView) line.findViewById(R.id.txt_to)).getText().toString());
        BaiduMap lineMap = map(line, R.id.map_navi_line);
        // Two overlays, and the second sits at the station's latitude.
        assertTrue(AppRun.runUntil(2000, () -> lineMap.overlays.size() == 2));
        assertEquals(22.5791, lineMap.overlays.get(1).position.latitude, 1e-6);
        // the engine starts once the location permission it asked for is granted
        ShadowActivity.PermissionsRequest asked = shadowOf(line).getLastRequestedPermission();
        // Cleared so the empty check after the first tap sees only what that tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        line.findViewById(R.id.btn_to_navi).performClick();
        AppRun.runUntil(300, () -> false);
        // Before the grant, the tap only shows a toast and starts nothing.
        assertEquals("还未初始化!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(line).peekNextStartedActivity());
        location(true);
        // The grant is replayed with the request code and permissions NaviLineActivity asked for;
        // 0 is PERMISSION_GRANTED for both.
        line.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        AppRun.runUntil(300, () -> false);
        line.findViewById(R.id.btn_to_navi).performClick();
        assertTrue(AppRun.runUntil(2000, () -> shadowOf(line).peekNextStartedActivity() != null));
        // Destroying the screen must remove it from the static activityList.
        c.pause().stop().destroy();
        assertTrue(NaviLineActivity.activityList.isEmpty());
    }

    @Test
    public void routeFromASearchedStartToTheChosenPlaceStartsGuidance() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE");
        NaviActivity navi = navi();
        ((TextView) navi.findViewById(R.id.edit_search)).setText("停车场");
        ((TextView) navi.findViewById(R.id.edit_search)).onEditorAction(3);
        // The 3 passed to onEditorAction is EditorInfo.IME_ACTION_SEARCH, the keyboard's search
        // key. The result list gets an adapter once the search answers.
        ListView results = navi.findViewById(R.id.navi_search_listview);
        assertTrue(AppRun.runUntil(2000, () -> results.getAdapter() != null));
        navi.findViewById(R.id.navi_jyz).performClick(); // the stations nearby go on the map, the list keeps the parks
        assertTrue(AppRun.runUntil(2000, () -> map(navi, R.id.map_navi).overlays.size() == 4));
        // The second parking result becomes the destination, and the route button then opens
        // NaviSearchActivity to pick the start.
        shadowOf(results).performItemClick(1);
        navi.findViewById(R.id.navi_lx).performClick();
        NaviSearchActivity search = (NaviSearchActivity) AppRun.next();
        ((TextView) search.findViewById(R.id.navi_search_text)).setText("汽车站");
        search.findViewById(R.id.navi_search_btn).performClick();
        ListView starts = search.findViewById(R.id.navi_search_list);
        // The start search must find exactly one place.
        assertTrue(AppRun.runUntil(2000, () -> starts.getAdapter() != null && starts.getCount() == 1));
        shadowOf(starts).performItemClick(0);
        NaviLineActivity line = (NaviLineActivity) AppRun.next();
        assertEquals("江门汽车站", ((TextView) line.findViewById(R.id.txt_from)).getText().toString());
        assertEquals("东湖停车场", ((TextView) line.findViewById(R.id.txt_to)).getText().toString());
        BaiduMap lineMap = map(line, R.id.map_navi_line);
        assertTrue(AppRun.runUntil(2000, () -> lineMap.overlays.size() == 2));
        line.findViewById(R.id.navi_line_b).performClick(); // second route: south first, then east
        // Route b adds a turning point, giving three overlays with the turn in the middle.
        assertEquals(3, lineMap.overlays.size());
        assertEquals(22.5870, lineMap.overlays.get(1).position.latitude, 1e-6);
        assertEquals(113.0850, lineMap.overlays.get(1).position.longitude, 1e-6);
        line.findViewById(R.id.btn_to_navi).performClick();
        assertTrue(AppRun.runUntil(2000, () -> shadowOf(line).peekNextStartedActivity() != null));
        Activity guide = AppRun.next();
        assertTrue(guide instanceof NaviGuideActivity);
        // The guidance screen registers itself in activityList, and its first content child shows
        // the start and destination.
        assertTrue(NaviLineActivity.activityList.contains(guide));
        assertEquals("江门汽车站 → 东湖停车场", ((TextView) ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void nearbyPlacePickedInThePostEditorShowsThere() throws Exception {
        assertTrue(AppRun.runUntil(5000, AppRun.launch()::isFinishing)); // located, then MainActivity started
        // Cleared so the next started activity is the editor that the page's addDynamic call
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        js(page(), "addDynamic");
        ActivityController<ReportNewsActivity> editor = Robolectric.buildActivity(ReportNewsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        editor.get().findViewById(R.id.choose_location_linear).performClick();
        LocationListActivity list = (LocationListActivity) AppRun.next();
        ListView rows = list.findViewById(R.id.location_list);
        // populateItems lays the rows out so getChildAt returns real views.
        shadowOf(rows).populateItems();
        // the places of the stand-in's table within 5 km of the located position, in table order
        assertEquals(5, rows.getCount());
        // Tapping the second row's detail picks that place and closes the list.
        rows.getChildAt(1).findViewById(R.id.location_detail).performClick();
        assertTrue(list.isFinishing());
        // The editor shows the choice only after a pause and resume, and a long name is cut with
        // an ellipsis.
        editor.pause().resume();
        assertEquals("江海加...", ((TextView) editor.get().findViewById(R.id.choose_location)).getText().toString());
    }

    @Test
    public void pageGetsTheCityTheStartLocated() throws Exception {
        // The city and its code come in through system properties, which finally clears so later
        // tests are not affected.
        System.setProperty("kiden.city", "广州市");
        System.setProperty("kiden.cityCode", "257");
        try {
            assertTrue(AppRun.runUntil(5000, AppRun.launch()::isFinishing));
            // The latitude located at start is stored on UserBean.
            assertEquals(22.566165579, UserBean.getUser(RuntimeEnvironment.getApplication()).getLatitude(), 1e-9);
            MainActivity main = (MainActivity) AppRun.next();
            main.findViewById(R.id.btn_renter_car).performClick();
            // tabs is a private array, and index 1 is filled only after the rental tab is clicked,
            // hence the wait.
            Object[] tabs = (Object[]) field(main, "tabs");
            assertTrue(AppRun.runUntil(2000, () -> tabs[1] != null && field(tabs[1], "mWebView") != null));
            Object tab = tabs[1];
            // initCurrentCity calls the named page function with the city name and its code.
            js(tab, "initCurrentCity", "showCity");
            assertTrue(AppRun.runUntil(2000, () -> "javascript:showCity('广州市','257')".equals(web(tab).getUrl())));
        } finally {
            System.clearProperty("kiden.city");
            System.clearProperty("kiden.cityCode");
        }
    }

    @Test
    public void searchesThatFindNothingSaySoAndARouteNeedsADestination() throws Exception {
        NaviActivity navi = navi();
        ((OnGetPoiSearchResultListener) field(field(navi, "mPoiSearch"), "listener")).onGetPoiResult(null); // no answer
        // A null result, as when no answer comes, shows the same toast as an empty search.
        assertEquals("未查询到位置信息", ShadowToast.getTextOfLatestToast());
        ((TextView) navi.findViewById(R.id.edit_search)).setText("火星基地");
        ((TextView) navi.findViewById(R.id.edit_search)).onEditorAction(3);
        // A search that finds nothing shows the toast and hides the result list.
        assertTrue(AppRun.runUntil(2000, () -> "未查询到位置信息".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(android.view.View.GONE, navi.findViewById(R.id.navi_search_listview).getVisibility());
        navi.findViewById(R.id.navi_lx).performClick(); // no place picked yet
        // Without a destination, the start search screen opens and finishes at once with a toast.
        assertTrue(AppRun.next().isFinishing());
        assertEquals("请先选择目的地", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapScreenshotIsUploadedToRoadAndReturnedToThePage() throws Exception {
        WebViewActivity wva = page();
        js(wva, "MapScreenShot", "60", "300", "360");
        ShadowActivity.IntentForResult capture = shadowOf(wva).getNextStartedActivityForResult();
        // The bridge call asks the system for screen capture through an activity-for-result with
        // request code 111.
        assertEquals(111, capture.requestCode);
        // The system's capture dialog says yes; the capture itself (MediaProjection into an ImageReader) has no
        // screen here, so the path stops there and the test plays its outcome: the cropped bitmap, saved and
        // uploaded as the code does after the capture.
        shadowOf(wva).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // savebitmap stores a 360×300 bitmap and returns its file name, which names both the
        // uploaded file and the page callback argument.
        String img = wva.savebitmap(Bitmap.createBitmap(360, 300, Bitmap.Config.ARGB_8888));
        // UploaderTask sends the saved file to /KD/Road/. On success the page must receive
        // screenShotReturn with the file name, and the backend's copy must not be empty.
        new UploaderTask(wva.getApplicationContext(), (android.os.Handler) field(wva, "_handler"),
                Environment.getExternalStorageDirectory() + "/路书地图截图保存/" + img, img, 0, "/KD/Road/").execute();
        assertTrue(AppRun.runUntil(5000, () -> ("javascript:screenShotReturn('" + img + "')").equals(web(wva).getUrl())));
        assertTrue(new File("target/backend-files/KD/Road/" + img).length() > 0);
    }
}
