package com.bravetor.kiden.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The popup that shows the given content view (the recording indicator) while the record button is held.
 */
public class PopupWindowFactory {
    private PopupWindow mPop;

    public PopupWindowFactory(Context context, View view) {
        mPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mPop.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        mPop.dismiss();
    }
}
