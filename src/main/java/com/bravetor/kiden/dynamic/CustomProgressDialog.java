package com.bravetor.kiden.dynamic;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The modal "loading" dialog shown while an upload or save runs.
 */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
