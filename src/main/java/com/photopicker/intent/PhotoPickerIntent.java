package com.photopicker.intent;

import android.content.Context;
import android.content.Intent;

import com.bravetor.photopicker.PhotoPickerActivity;
import com.photopicker.bean.SelectModel;

/** Starts PhotoPickerActivity with its options as extras. */
public class PhotoPickerIntent extends Intent {
    public PhotoPickerIntent(Context context) {
        super(context, PhotoPickerActivity.class);
    }

    public void setSelectModel(SelectModel model) {
        putExtra(PhotoPickerActivity.EXTRA_MODEL, model);
    }

    /** Lists videos beside the images, and the camera tile records a video. */
    public void setSelectVideo(boolean video) {
        putExtra(PhotoPickerActivity.EXTRA_VIDEO, video);
    }

    public void setShowCarema(boolean show) {
        putExtra(PhotoPickerActivity.EXTRA_CAMERA, show);
    }

    public void setMaxTotal(int max) {
        putExtra(PhotoPickerActivity.EXTRA_MAX, max);
    }
}
