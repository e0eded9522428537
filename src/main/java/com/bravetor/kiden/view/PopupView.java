/*
 * A map bubble for route planning that inflates navi_popup_view into itself and shows one line of
 * text. It also carries a PoiInfo that callers set and read back through getPoi.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.bravetor.kiden.R;

//路线规划的地图气泡
public class PopupView extends LinearLayout {

    private TextView popupText;
    private PoiInfo poi;

    public PoiInfo getPoi() {
        return poi;
    }

    public void setPoi(PoiInfo poi) {
        this.poi = poi;
    }

    public PopupView(Context context) {
        super(context);
        initView(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the layout to the bubble, and the found text view
        // is kept for setPopupText.
        popupText = (TextView) inflate(context, R.layout.navi_popup_view, this).findViewById(R.id.popup_text);
    }

    /**
     * 设置文字
     */
    public void setPopupText(String txt) {
        popupText.setText(txt);
    }

}
