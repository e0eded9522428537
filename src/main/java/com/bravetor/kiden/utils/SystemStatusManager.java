/*
 * The constructor adds a hidden full-width strip to the top of the decor view, as tall as the
 * platform status bar. The two setters then show or hide the strip and set its background.
 */
package com.bravetor.kiden.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Paints a view of the status bar's height at the top of the window, for a window whose status
 * bar is translucent (FLAG_TRANSLUCENT_STATUS).
 */
public class SystemStatusManager {
    private View mStatusBarTintView;

    public SystemStatusManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to a zero-height strip when the platform dimension is not found.
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP);
        mStatusBarTintView = new View(activity);
        mStatusBarTintView.setVisibility(View.GONE);
        // Added last, so it draws over the window content that lies beneath the translucent bar.
        decorView.addView(mStatusBarTintView, params);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int res) {
        mStatusBarTintView.setBackgroundResource(res);
    }
}
