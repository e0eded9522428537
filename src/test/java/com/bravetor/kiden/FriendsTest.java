/*
 * Drives the make-friends tab of MainActivity under Robolectric and checks several behaviours:
 * page switching by tab and by swipe, the map of nearby users and its chat entry, the filter
 * dialog's query string, a tab rebuilt after a failed server answer, the friend list's order,
 * index bar, chat and delete, and name search. Every test first runs openTab, which resets the
 * user singleton, stores login credentials, launches the app, opens the tab and waits for the
 * friend list. The helpers v, friends, swipe and settle read the fields mff and pager that openTab
 * sets, so they work only after it.
 */
package com.bravetor.kiden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.fragment.FriendsFragment;
import com.bravetor.kiden.fragment.MakeFriendsFragment;
import com.bravetor.kiden.fragment.WebViewFragment;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.SpUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tab 2 of the main screen (make friends), logged in as seed user 10005, whose friends are 阿美, Jack, Lily and 9号. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * The Robolectric application; it holds the shared preferences that are written here and
     * records the activities that were started.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the end of openTab, after the app has logged in; tests read its friend list and move
     * its position.
     */
    UserBean ub;
    /**
     * The last MakeFriendsFragment that was found among MainActivity's fragments; it is found
     * again after a test rebuilds the tab.
     */
    MakeFriendsFragment mff;
    ViewPager pager;

    @Before
    public void openTab() throws Exception {
        // Sets the static uniqueInstance to null, which drops any UserBean an earlier test left in
        // the same JVM, so that getUser below builds from this login.
        Field f = UserBean.class.getDeclaredField("uniqueInstance");
        f.setAccessible(true);
        f.set(null, null);
        // The credentials go into the "userinfo" preferences before launch, so the app signs in as
        // 10005 by itself.
        SpUtils.set(app, "userinfo", "usercode", "10005");
        SpUtils.set(app, "userinfo", "password", "123456");
        AppRun.launch();
        // AppRun.runUntil waits up to the given milliseconds for the condition and reports whether
        // it held; here the next started activity is taken to be MainActivity.
        AppRun.runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) AppRun.next();
        main.findViewById(R.id.btn_make_friends).performClick();
        // A condition that never holds turns runUntil into a plain 500 ms wait, which lets the
        // tab's fragment be attached before the fragments are scanned.
        AppRun.runUntil(500, () -> false);
        for (Fragment fr : main.getSupportFragmentManager().getFragments())
            if (fr instanceof MakeFriendsFragment) mff = (MakeFriendsFragment) fr;
        pager = (ViewPager) v(R.id.vp_make_friends);
        ub = UserBean.getUser(app);
        // Setup fails here if no friends have arrived within 10 s, so every test can rely on a
        // loaded friend list.
        assertTrue(AppRun.runUntil(10000, () -> !ub.getFriendList().isEmpty()));
    }

    /**
     * Looks inside the tab fragment's own view, not the whole activity.
     */
    View v(int id) {
        return mff.getView().findViewById(id);
    }

    /**
     * tv_1 selects pager item 2, the page hosting FriendsFragment, which the cast then needs.
     */
    FriendsFragment friends() {
        v(R.id.tv_1).performClick();
        return (FriendsFragment) mff.getCurrentFragment();
    }

    /** The chat screen that the app started last, with the friend it was given. */
    String chatWith() {
        // getNextStartedActivity consumes the intent, so each call checks a newer start than the
        // previous call did.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        return ((FriendBean) i.getSerializableExtra("friend")).getAccount();
    }

    /**
     * A drag along the middle line of the view: a down event, ten moves 30 ms apart, then an up
     * event at 330 ms. For example, with a width of 480, from 48 to 432 moves 38.4 px per step.
     * Settling before and after makes sure no earlier scroll is still running and that this one
     * has finished.
     */
    void swipe(View view, float from, float to) throws Exception {
        settle();
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, y, 0));
        settle();
    }

    /** Runs the pager's scroll animation frames (Robolectric draws no frames). */
    void settle() throws Exception {
        // Twenty rounds of 50 ms make about one second, and each computeScroll advances the
        // pager's scroller by one step.
        for (int i = 0; i < 20; i++) {
            AppRun.runUntil(50, () -> false);
            pager.computeScroll();
        }
    }

    @Test
    public void pagesSwitchByTabAndSwipe() throws Exception {
        // Item 0 is a WebViewFragment on MAKE_FRIEND_LIFE; tv_2 selects item 1 and tv_1 selects
        // item 2, and each page shows its own toolbar buttons.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(IServerAddress.MAKE_FRIEND_LIFE, ((WebViewFragment) mff.getCurrentFragment()).getWebView().getUrl());
        v(R.id.tv_2).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, v(R.id.ib_friends).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.ib_search).getVisibility());
        v(R.id.tv_1).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, v(R.id.ib_select).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.rb_map).getVisibility());
        assertEquals(View.GONE, v(R.id.ib_friends).getVisibility());
        int w = pager.getWidth();
        // Dragging from 10% to 90% of the width pulls the content right, back one page; the
        // opposite drag at the end goes forward again.
        swipe(pager, w * 0.1f, w * 0.9f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, v(R.id.ib_search).getVisibility());
        swipe(pager, w * 0.1f, w * 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, v(R.id.ib_search).getVisibility());
        swipe(pager, w * 0.9f, w * 0.1f);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void mapShowsNearbyUsersAndListPageChats() throws Exception {
        FriendsFragment ff = friends();
        assertEquals(IServerAddress.MAKE_FRIEND, ff.getWebView().getUrl());
        v(R.id.rb_map).performClick();
        assertEquals(View.VISIBLE, ff.getMapView().getVisibility());
        assertEquals(View.GONE, ff.getWebView().getVisibility());
        BaiduMap map = ff.getMapView().getMap();
        // Waits until the nearby users' answer has put at least three markers on the map.
        assertTrue(AppRun.runUntil(10000, () -> map.overlays.size() >= 3));
        Marker lily = null;
        for (Marker m : map.overlays) {
            // Each marker must lie within 0.05 degrees of one fixed point; the marker whose "name"
            // extra matches is kept for the click below.
            assertTrue(Math.abs(m.position.latitude - 22.566) < 0.05 && Math.abs(m.position.longitude - 113.127) < 0.05);
            if ("Lily".equals(m.getExtraInfo().getString("name"))) lily = m;
        }
        // Calls the map's registered marker listener directly instead of touching the map, which
        // then shows the info panel for that user.
        map.onMarkerClickListener.onMarkerClick(lily);
        assertEquals(View.VISIBLE, ff.getView().findViewById(R.id.ll_userinfo).getVisibility());
        assertEquals("Photography", ((TextView) ff.getView().findViewById(R.id.map_friend_sign)).getText().toString());
        ff.getView().findViewById(R.id.map_friend_message).performClick();
        assertEquals("10002", chatWith());
        // the map asks again (10 s after a non-empty answer), with the user's new position
        ub.setLatitude(22.5801);
        // Asks the server as user 10004 and waits until 10005's entry carries the new latitude,
        // which proves the map's repeated request sent the updated position. The 15 s limit covers
        // that repeat.
        assertTrue(AppRun.runUntil(15000, () -> {
            List<BasicNameValuePair> p = Arrays.asList(new BasicNameValuePair("method", "getOnLineUser"), new BasicNameValuePair("usercode", "10004"));
            JSONArray a = new JSONArray(HttpConnectHelper.postQuest(IServerAddress.ON_LINE_USER, p));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getString("usercode").equals("10005")) return a.getJSONObject(i).getDouble("latitude") == 22.5801;
            return false;
        }));
        v(R.id.rb_message).performClick();
        assertEquals(View.VISIBLE, ff.getWebView().getVisibility());
        assertEquals(View.GONE, ff.getMapView().getVisibility());
        // The bridge is created directly and its methods are called the way the page's script
        // would call them.
        Object bridge = bridge(ff);
        call(bridge, "loadUserList");
        AppRun.runUntil(500, () -> false);
        // loadUserList answers by loading an addItems script URL whose first arguments are the
        // user code and the latitude set above.
        assertTrue(ff.getWebView().getUrl(), ff.getWebView().getUrl().startsWith("javascript:addItems('10005','22.5801"));
        call(bridge, "chatTo", "10003", "Jack", "Racing", "10003.png");
        assertEquals("10003", chatWith());
    }

    Object bridge(FriendsFragment ff) throws Exception {
        // JsCallNativeMethod is a non-static inner class, so its constructor takes the outer
        // FriendsFragment, and reflection reaches it even if it is private.
        Class<?> c = Class.forName(FriendsFragment.class.getName() + "$JsCallNativeMethod");
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(FriendsFragment.class);
        k.setAccessible(true);
        return k.newInstance(ff);
    }

    /**
     * Invokes every declared method of that name; the String array is spread so each string
     * becomes one argument, and invoke throws if the count does not match the method.
     */
    static void call(Object o, String name, String... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(o, (Object[]) args);
            }
    }

    @Test
    public void filterReloadsTheListPage() throws Exception {
        FriendsFragment ff = friends();
        v(R.id.ib_select).performClick();
        // The panel is the second to last dialog shown, because one more dialog opens on top of
        // it. Pressing back on that top dialog must also close the panel.
        Dialog panel = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        ShadowDialog.getLatestDialog().onBackPressed();
        AppRun.runUntil(100, () -> false);
        assertFalse(panel.isShowing());
        panel.show(); // the same panel again
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View age = d.findViewById(R.id.dialog_chooseage);
        d.findViewById(R.id.dialog_sex_man).performClick();
        d.findViewById(R.id.dialog_time_b).performClick();
        d.findViewById(R.id.dialog_hascar).performClick();
        AppRun.runUntil(300, () -> false);
        // The age bar is treated as 22 equal steps across its width less 100 px. A drag from x=50
        // by 4.5 steps (with a width of 540, per is 20 and the move goes to 140) must give the
        // range (22-40).
        float per = (age.getWidth() - 100) / 22f, y = age.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        age.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        age.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50 + per * 4.5f, y, 0));
        age.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50 + per * 4.5f, y, 0));
        assertEquals("(22-40)", ((TextView) d.findViewById(R.id.dialog_age)).getText().toString());
        d.findViewById(R.id.btn_select_ok).performClick();
        // Choosing male, time option b and has-car, then confirming, reloads the list page with
        // these values as query parameters.
        assertEquals(IServerAddress.MAKE_FRIEND + "?sex=1&upage=40&lowage=22&time=2&hascar=1", ff.getWebView().getUrl());
    }

    @Test
    public void tabOpenedAgainAfterClearAsksAgainAfterAFailedAnswer() throws Exception {
        FriendsFragment old = friends();
        BaiduMap oldMap = old.getMapView().getMap();
        MainActivity main = (MainActivity) mff.getActivity();
        main.findViewById(R.id.btn_myself).performClick();
        AppRun.runUntil(500, () -> false);
        // After clear, tapping the tab again must build a new MakeFriendsFragment, which is looked
        // up again below.
        main.clear(); // the login changed: hidden tabs are dropped
        String online = IServerAddress.ON_LINE_USER;
        // ON_LINE_USER is a static field, so the finally block puts it back even if the click
        // fails, and later tests see the real address.
        IServerAddress.ON_LINE_USER = IServerAddress.SERVER_ADDRESS + "/none"; // the nearby users' answer fails once
        try {
            main.findViewById(R.id.btn_make_friends).performClick();
            AppRun.runUntil(2000, () -> false);
        } finally {
            IServerAddress.ON_LINE_USER = online;
        }
        for (Fragment fr : main.getSupportFragmentManager().getFragments())
            if (fr instanceof MakeFriendsFragment) mff = (MakeFriendsFragment) fr;
        FriendsFragment ff = friends();
        v(R.id.rb_map).performClick();
        assertEquals(View.VISIBLE, ff.getMapView().getVisibility());
        // The old map is emptied here, so any marker that shows up on it later would come from the
        // dropped fragment.
        oldMap.clear();
        BaiduMap map = ff.getMapView().getMap();
        // The new map still fills after its first request failed, which shows that it asks again.
        assertTrue(AppRun.runUntil(15000, () -> map.overlays.size() >= 3));
        assertFalse(AppRun.runUntil(2000, () -> !oldMap.overlays.isEmpty())); // the dropped page asks no more
        assertFalse(((LocationClient) field(old, "locationClient")).isStarted());
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void friendListSortsOpensChatAndDeletes() throws Exception {
        v(R.id.tv_2).performClick();
        v(R.id.ib_friends).performClick();
        FriendListActivity a = (FriendListActivity) AppRun.next();
        ListView lv = a.findViewById(R.id.listView);
        AppRun.runUntil(3000, () -> false);
        // Each row reads as its catalog letter, shown on the first row of a group, followed by the
        // name.
        assertEquals(Arrays.asList("A阿美", "JJack", "LLily", "#9号"), rows(lv)); // no letter: last, under #
        View bar = a.findViewById(R.id.side_bar);
        long t = SystemClock.uptimeMillis();
        // A touch at the middle of the twelfth of 27 equal bands of the side bar must select row
        // 2, the first row under L.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 11.5f / 27, 0));
        assertEquals(2, lv.getSelectedItemPosition());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("10006", chatWith());
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        List<Runnable> reload = new ArrayList<>(); // the reload comes back before the list is redrawn
        // Queued AsyncTasks are captured here instead of run, so the deletion's reload can be held
        // back until the stale list has been clicked.
        ShadowPausedAsyncTask.overrideExecutor(reload::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(15000, () -> !reload.isEmpty()));
        // The default executor is restored before the captured tasks run, so whatever they start
        // runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        reload.forEach(Runnable::run);
        // Row 2 still maps to the row that is shown, 10002, before the reload redraws the list;
        // after that the deleted row disappears.
        lv.performItemClick(lv.getChildAt(2), 2, 2); // Lily, as the list still shows
        assertEquals("10002", chatWith());
        assertTrue(AppRun.runUntil(15000, () -> rows(lv).equals(Arrays.asList("A阿美", "LLily", "#9号"))));
    }

    List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so the result does not depend on which
            // rows are laid out on screen.
            View r = lv.getAdapter().getView(i, null, lv);
            TextView c = r.findViewById(R.id.catalog);
            l.add((c.getVisibility() == View.VISIBLE ? c.getText() : "") + ((TextView) r.findViewById(R.id.tv_name)).getText().toString());
        }
        return l;
    }

    @Test
    public void searchFindsFriendsByName() throws Exception {
        v(R.id.tv_2).performClick();
        v(R.id.ib_search).performClick();
        SearchFriendActivity a = (SearchFriendActivity) AppRun.next();
        EditText e = a.findViewById(R.id.edit_search_friend);
        ListView lv = a.findViewById(R.id.search_friend_listview);
        e.setText("L");
        // Typing "L" matches one friend, an empty query hides the list, and a match shows it
        // again.
        assertEquals(1, lv.getAdapter().getCount());
        e.setText("");
        assertEquals(View.GONE, lv.getVisibility());
        e.setText("阿");
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals("阿美", ((FriendBean) lv.getAdapter().getItem(0)).getName());
        lv.performItemClick(null, 0, 0);
        assertEquals("10006", chatWith());
    }
}
