/*
 * One process-wide loader, created lazily under a lock, that starts asynchronous Glide loads of a
 * URL into an ImageView.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads remote images into views (Glide, async).
 */
public class RequestManager {
    private static RequestManager instance;
    private final Context context;

    private RequestManager(Context context) {
        // Keeps the application context, so the singleton never holds an Activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) instance = new RequestManager(context);
        return instance;
    }

    public void imageLoad(ImageView iv, String url) {
        Glide.with(context).load(url).into(iv);
    }
}
