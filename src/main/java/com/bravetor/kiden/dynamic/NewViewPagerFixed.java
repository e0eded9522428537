package com.bravetor.kiden.dynamic;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class NewViewPagerFixed extends ViewPager {
	private boolean isMove = true;

	public NewViewPagerFixed(Context context) {

		super(context);
	}

	public NewViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// An IllegalArgumentException from the pager's touch handling is logged, and the event
			// counts as not consumed.
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException ex) {
			Log.e("exception", "NewViewPagerFixed.onTouchEvent" + event.toString());
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// When true, the pager intercepts as a ViewPager does (a swipe), so taps still reach its
			// children. When false, it never intercepts, so it cannot be swiped.
			return isMove && super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			Log.e("exception", "NewViewPagerFixed.onInterceptTouchEvent" + e.toString());
			return false;
		}
	}

	public void setMoveable(boolean isMove) {
		this.isMove = isMove;
	}
}
