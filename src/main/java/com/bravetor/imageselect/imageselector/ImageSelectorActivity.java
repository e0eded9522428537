package com.bravetor.imageselect.imageselector;

import android.content.Intent;
import android.os.Bundle;

import com.bravetor.photopicker.PhotoPickerActivity;

import java.util.ArrayList;

/**
 * The social picker: one picture from the device grid, or the camera tile, is handed to
 * PictureUploadActivity with the caller's resetPath (where the upload goes), then this closes.
 */
public class ImageSelectorActivity extends PhotoPickerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_CAMERA, true);
        super.onCreate(savedInstanceState);
    }

    /** PictureUploadActivity takes the photo itself when IsPicture is "false". */
    @Override
    protected void takePhoto() {
        upload("false", "");
    }

    @Override
    protected void done(ArrayList<String> paths) {
        upload("true", paths.get(0));
    }

    private void upload(String isPicture, String url) {
        Intent intent = new Intent(this, PictureUploadActivity.class);
        intent.putExtra("IsPicture", isPicture);
        intent.putExtra("url", url);
        intent.putExtra("resetPath", getIntent().getStringExtra("resetPath"));
        startActivity(intent);
        finish();
    }
}
