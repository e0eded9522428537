/*
 * Hosts three swipeable pages in a ViewPager: a life web page, the chat list, and a
 * FriendsFragment with its map and people list. A two-tab header sits above the pages, with an
 * animated underline. Page changes from swiping or from tapping a header tab go through
 * onItemChange. It recolours the tabs, moves the underline, records currentItem and shows only the
 * bottom buttons that suit that page. On the friends page, the radio buttons switch the
 * FriendsFragment between its map and its web view, and the select button opens a filter dialog
 * tied to that fragment.
 */
package com.bravetor.kiden.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravetor.kiden.FriendListActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.SearchFriendActivity;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.view.SelectDialog;

import java.util.ArrayList;
import java.util.List;

public class MakeFriendsFragment extends Fragment implements View.OnClickListener {

    /** FragmentPager **/
    private ViewPager mViewPager;
    /**
     * Page order is index 0 life, 1 chat and 2 friends; both FragAdapter and getCurrentFragment
     * index into this list.
     */
    private List<Fragment> fragments;

    private Fragment makeFriendsFragment;
    private Fragment lifeFragment;
    private ChatFragment chatFragment;

    private ImageButton mImageButtonSelect;
    private ImageButton mImageButtonFriends;
    private ImageButton mImageButtonSearch;
    private TextView tvMessage;
    private TextView tvNearby;

    private RadioButton mRadioButtonMessage;
    private RadioButton mRadioButtonMap;
    /**
     * One-based page marker, equal to the pager index plus one; it starts at 1 for page 0, and the
     * tab clicks compare against it.
     */
    private int currentItem = 1;
    private View underline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_make_friends, null);

        /** FragmentPager **/
        initView(view);

        registerBroadcast();
        return view;
    }

    //听广播的私有方法
    private void registerBroadcast(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("motoshare.video.notice.rsp");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        }, filter );
    }

    /**
     * FragmentPager.
     * @param view view.
     **/
    private void initView(View view){
        mViewPager = (ViewPager) view.findViewById(R.id.vp_make_friends);

        // The friends page is given the MAKE_FRIEND address; onClick later casts this field back
        // to FriendsFragment.
        makeFriendsFragment = new FriendsFragment(IServerAddress.MAKE_FRIEND);
        chatFragment = new ChatFragment();
        lifeFragment = new WebViewFragment(IServerAddress.MAKE_FRIEND_LIFE);

        fragments = new ArrayList<Fragment>();
        fragments.add(lifeFragment);
        fragments.add(chatFragment);
        fragments.add(makeFriendsFragment);
        FragAdapter adapter = new FragAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 3 with three pages keeps every page's fragment alive off screen, so the
        // FriendsFragment views used by the radio buttons are not torn down.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Swiping takes the same path as tapping a tab.
                onItemChange(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        tvMessage = (TextView) view.findViewById(R.id.tv_2);
        tvNearby = (TextView) view.findViewById(R.id.tv_1);
        underline = view.findViewById(R.id.underline);
        mRadioButtonMessage = (RadioButton) view.findViewById(R.id.rb_message);
        mRadioButtonMap = (RadioButton) view.findViewById(R.id.rb_map);
        mImageButtonSelect = (ImageButton) view.findViewById(R.id.ib_select);
        mImageButtonFriends = (ImageButton) view.findViewById(R.id.ib_friends);
        mImageButtonSearch = (ImageButton) view.findViewById(R.id.ib_search);

        tvMessage.setOnClickListener(this);
        tvNearby.setOnClickListener(this);

        // Each tab and the underline get one sixth of the screen width, for example 180 px on a
        // 1080 px screen.
        int width = getScreenWidth(1)/6;

        initWidth(tvMessage, width);
        initWidth(tvNearby, width);
        initWidth(underline, width);

        mRadioButtonMessage.setOnClickListener(this);
        mRadioButtonMap.setOnClickListener(this);
        mImageButtonSelect.setOnClickListener(this);
        mImageButtonFriends.setOnClickListener(this);
        mImageButtonSearch.setOnClickListener(this);
    }


    private void initWidth(View view, int width){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The message tab leads to the chat page (index 1). When the chat page is already
            // showing (currentItem 2), only its background is reset.
            case R.id.tv_2:
                if(currentItem == 2){
                    tvMessage.setBackgroundColor(Color.WHITE);
                    break;
                }else{
                    onItemChange(1);
                    break;
                }
            // The nearby tab leads to the friends page (index 2). When it is already showing
            // (currentItem 3), only the background is reset.
            case R.id.tv_1:
                if(currentItem == 3){
                    tvNearby.setBackgroundColor(Color.WHITE);
                    break;
                }else{
                    onItemChange(2);
                    break;
                }
            case R.id.rb_map:
            case R.id.rb_message:
                // On the map button, the map shows and the web view hides; the clicked button
                // hides and the other one appears, so only the button for the other mode is
                // visible.
                boolean map = v == mRadioButtonMap;
                ((FriendsFragment) makeFriendsFragment).getMapView().setVisibility(map ? View.VISIBLE : View.GONE);
                ((FriendsFragment) makeFriendsFragment).getWebView().setVisibility(map ? View.GONE : View.VISIBLE);
                mRadioButtonMap.setVisibility(map ? View.GONE : View.VISIBLE);
                mRadioButtonMessage.setVisibility(map ? View.VISIBLE : View.GONE);
                break;
            case R.id.ib_select:
                // The dialog is given the FriendsFragment.
                new SelectDialog(getActivity(), makeFriendsFragment).show();
                break;
            case R.id.ib_friends:
                startActivity(new Intent(getActivity(), FriendListActivity.class));
                break;
            case R.id.ib_search:
                startActivity(new Intent(getActivity(), SearchFriendActivity.class));
                break;
        }
    }


    /**
     * Takes a pager index from 0 to 2; any other value only resets the colours and the chatting
     * flag. The underline x is 30, width/6+30 or width/3+30, which on a 1080 px screen is 30, 210
     * or 390.
     */
    private void onItemChange(int position){
        ViewPropertyAnimator vpa = underline.animate();
        tvMessage.setTextColor(0xFF666666);
        tvNearby.setTextColor(0xFF666666);

        tvMessage.setBackgroundColor(Color.WHITE);
        tvNearby.setBackgroundColor(Color.WHITE);

        UserBean ub = UserBean.getUser(this.getContext());
        // The chatting flag on the user record is cleared on every page change, including a change
        // to the chat page itself.
        ub.setChatting(false);

        switch (position){
            case 0:
                currentItem = 1;
                vpa.x(30).setDuration(500);
                mViewPager.setCurrentItem(0);

                mRadioButtonMessage.setVisibility(View.GONE);
                mRadioButtonMap.setVisibility(View.GONE);
                mImageButtonFriends.setVisibility(View.GONE);
                mImageButtonSelect.setVisibility(View.GONE);
                mImageButtonSearch.setVisibility(View.GONE);
                break;

            case 1:
                tvMessage.setTextColor(0xff000000);
                currentItem = 2;
                vpa.x(getScreenWidth(1)/6 + 30).setDuration(500);
                mViewPager.setCurrentItem(1);

                //底部按钮更新
                mRadioButtonMessage.setVisibility(View.GONE);
                mRadioButtonMap.setVisibility(View.GONE);
                mImageButtonFriends.setVisibility(View.VISIBLE);
                mImageButtonSelect.setVisibility(View.GONE);
                mImageButtonSearch.setVisibility(View.VISIBLE);
                //当切换到聊天窗时，刷新聊天框
                chatFragment.flush();
                break;

            case 2:
                tvNearby.setTextColor(0xFF000000);
                currentItem = 3;
                vpa.x(getScreenWidth(1)/3 + 30).setDuration(500);
                mViewPager.setCurrentItem(2);

                mImageButtonFriends.setVisibility(View.GONE);
                // Shows the button for the mode that is not currently checked, which matches the
                // swap in onClick.
                if(mRadioButtonMap.isChecked()){
                    mRadioButtonMessage.setVisibility(View.VISIBLE);
                }else{
                    mRadioButtonMap.setVisibility(View.VISIBLE);
                }
                mImageButtonSelect.setVisibility(View.VISIBLE);
                mImageButtonSearch.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * An argument of 1 returns the screen width in pixels; any other value returns the height.
     */
    private int getScreenWidth(int h_or_w) {
        /**
         * h_or_w:
         * 1:width
         * 其他:height
         */
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return h_or_w == 1 ? screenWidth : screenHeight;
    }

    /**
     * Returns the fragment at the pager's current index, using the same order as fragments.
     */
    public Fragment getCurrentFragment(){
        return fragments.get(mViewPager.getCurrentItem());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public ChatFragment getChatFragment(){
        return chatFragment;
    }

    /**
     *
     *Adapter of the ViewPager
     */
    public class FragAdapter extends FragmentPagerAdapter {

        /**
         * Built on the child fragment manager; pages come straight from fragments, so the count is
         * that list's size.
         */
        public FragAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
