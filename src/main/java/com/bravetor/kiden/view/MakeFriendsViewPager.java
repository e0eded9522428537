/*
 * A ViewPager subclass whose constructors and canScroll override only delegate, so it pages and
 * scrolls exactly as ViewPager does.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MakeFriendsViewPager extends ViewPager {
    /**
     * 重写构造方法
     */
    public MakeFriendsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 重写构造方法
     */
    public MakeFriendsViewPager(Context context) {
        // Delegates with null attributes.
        this(context, null);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }
}
