/*
 * onCreate reads the options and loads the media list once with media. In multi mode it seeds
 * selected from resultList, then binds the grid to the inline adapter, which shifts positions by
 * one when the camera tile is on. Taps go through onItemClick: first the limit check, then the
 * camera path through takePhoto and onActivityResult, then either a single return or multi
 * toggling. Every return goes through done, which copies the set into resultList in multi mode and
 * finishes with the paths.
 */
package com.bravetor.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravetor.kiden.R;
import com.bumptech.glide.Glide;
import com.photopicker.bean.SelectModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's images (and videos when asked), newest first, in a grid; options come from
 * PhotoPickerIntent. SINGLE returns the tapped file at once. MULTI starts from resultList, checks up
 * to the max and returns on 完成, leaving the set in resultList. The camera tile returns the new file
 * with the set. The result is the ArrayList extra "select_result"; back returns no data.
 */
public class PhotoPickerActivity extends Activity {
    /**
     * Intent extra keys; the max defaults to 9 when it is absent.
     */
    public static final String EXTRA_MODEL = "select_model", EXTRA_VIDEO = "select_video",
            EXTRA_CAMERA = "show_camera", EXTRA_MAX = "max_total", EXTRA_RESULT = "select_result";
    /** The MULTI selection the caller shows; checked when the picker opens. */
    public static List<String> resultList = new ArrayList<String>();
    /**
     * Request code of the camera intent.
     */
    private static final int TAKE = 1;

    /**
     * Paths in the order they were checked; done returns this list in that order.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private List<String> media;
    private boolean multi, video, camera;
    private int max;
    /**
     * The file handed to the last camera launch, read back in onActivityResult.
     */
    private File capture;
    private Button done;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // When the camera tile is on, it adds one extra cell in front.
            return media.size() + (camera ? 1 : 0);
        }

        /** null is the camera tile. */
        @Override
        public String getItem(int position) {
            // With the camera tile on, position 3 maps to media index 2.
            return camera ? (position == 0 ? null : media.get(position - 1)) : media.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                // Square cells, each a third of the screen width.
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                view = new ImageView(PhotoPickerActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            String path = getItem(position);
            // Cancels any load still pending for a recycled cell, so an earlier image cannot land
            // after this one.
            Glide.clear(view);
            if (path == null) {
                view.setImageResource(android.R.drawable.ic_menu_camera);
            } else {
                Glide.with(PhotoPickerActivity.this).load(new File(path)).centerCrop().into(view);
            }
            // Checked cells are tinted green.
            if (path != null && selected.contains(path)) {
                // The 0x88 alpha makes the green tint about half transparent.
                view.setColorFilter(0x8800AA00);
            } else {
                view.clearColorFilter();
            }
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker);
        Intent intent = getIntent();
        // Enum constants keep their identity through a Serializable extra, so == works; an absent
        // extra gives null, which means single mode.
        multi = intent.getSerializableExtra(EXTRA_MODEL) == SelectModel.MULTI;
        video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        camera = intent.getBooleanExtra(EXTRA_CAMERA, false);
        max = intent.getIntExtra(EXTRA_MAX, 9);
        media = media(this, video);
        if (multi) {
            // Only multi mode starts from resultList; single mode always starts empty.
            selected.addAll(resultList);
        }
        done = (Button) findViewById(R.id.photo_picker_done);
        done.setVisibility(multi ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done(selected);
            }
        });
        showCount();
        GridView grid = (GridView) findViewById(R.id.photo_picker_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) adapter.getItem(position);
                boolean checked = path != null && selected.contains(path);
                // The limit is checked first. So once max items are checked in multi mode, the
                // camera tile and unchecked cells only show the toast, while checked cells can
                // still be unchecked. With max 9 and 9 chosen, tapping an unchecked image just
                // warns.
                if (multi && !checked && selected.size() >= max) {
                    Toast.makeText(PhotoPickerActivity.this, "最多选择" + max + "个", Toast.LENGTH_SHORT).show();
                } else if (path == null) {
                    takePhoto();
                } else if (!multi) {
                    // selected starts empty in single mode, so exactly one path is returned.
                    selected.add(path);
                    done(selected);
                } else {
                    if (checked) {
                        selected.remove(path);
                    } else {
                        selected.add(path);
                    }
                    // Redraws the grid so the tint follows the toggle.
                    adapter.notifyDataSetChanged();
                    showCount();
                }
            }
        });
    }

    private void showCount() {
        done.setText("完成(" + selected.size() + "/" + max + ")");
    }

    /** Paths of the device's images, and videos too when video is set, newest first. */
    public static ArrayList<String> media(Context context, boolean video) {
        ArrayList<String> list = new ArrayList<String>();
        // media_type 1 = image, 3 = video.
        Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.Files.FileColumns.MEDIA_TYPE + (video ? " IN (?,?)" : "=?"),
                video ? new String[]{"1", "3"} : new String[]{"1"},
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (c != null) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
            c.close();
        }
        return list;
    }

    /** Opens the camera (video recorder in video mode) on a new file of this app. */
    protected void takePhoto() {
        // Named by the current time and placed in the app's external pictures dir, with .mp4 or
        // .jpg to match the mode.
        capture = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "com.bravetor.kiden.provider", capture));
        // Lets the camera app write the capture through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the picker open with the selection unchanged.
        if (requestCode == TAKE && resultCode == RESULT_OK) {
            if (!multi) {
                selected.clear();
            }
            // In multi mode the capture joins the set; the limit check before takePhoto keeps the
            // total within max.
            selected.add(capture.getPath());
            done(selected);
        }
    }

    /** Returns the chosen paths to the caller. */
    protected void done(ArrayList<String> paths) {
        if (multi) {
            // resultList is replaced, not merged, so it mirrors the returned set.
            resultList.clear();
            resultList.addAll(paths);
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
        finish();
    }
}
