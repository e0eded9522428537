package com.bravetor.kiden.imageselector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.bravetor.kiden.R;
import com.bravetor.photopicker.PhotoPickerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop picker: a camera tile, then every image on the device, newest first. MyAdapter opens
 * PictureUploadActivity for the tapped one and closes this.
 */
public class ImageSelectorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selector);
        List<String> items = new ArrayList<String>();
        items.add(""); // position 0: the camera tile
        // Paths kept relative to the root: MyAdapter rebuilds them as mDirPath + "/" + item.
        for (String path : PhotoPickerActivity.media(this, false)) {
            items.add(path.substring(1));
        }
        ((GridView) findViewById(R.id.image_selector_grid)).setAdapter(
                new MyAdapter(this, items, R.layout.image_selector_item, ""));
    }
}
