package com.bravetor.kiden.widget;

import android.widget.PopupWindow;

/**
 * The "take photo / choose from album" popup. Only a field of ShopCartWebAppInterface names it.
 */
public class SelectPicPopupWindow extends PopupWindow {
}
