/*
 * A PagerAdapter whose pages are built in instantiateItem from the shared paths list. Each page
 * builds a PhotoView, starts a Glide load, and wires tap and long press to the optional listener.
 * It then adds the view to the container; the view also serves as the page key. getCount reads the
 * list live, so callers change the list and then call notifyDataSetChanged.
 */
package com.photopicker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/** One zoomable PhotoView per path (file or URL); taps and long presses go to the listener. */
public class PhotoPagerAdapter extends PagerAdapter {

    public interface PhotoViewClickListener {
        void OnPhotoTapListener(View view, float x, float y);
        void OnPhotoOnLongListener(View view, String path);
    }

    private Context context;
    /**
     * Held, not copied, so the pager reflects changes the caller makes to the list.
     */
    private List<String> paths;
    private PhotoViewClickListener listener;

    public PhotoPagerAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    public void setPhotoViewClickListener(PhotoViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Final so the long-press listener reports the path of this page.
        final String path = paths.get(position);
        PhotoView view = new PhotoView(context);
        // No cross-fade: PhotoView scales the drawable it is given, not a transition.
        Glide.with(context).load(path).dontAnimate().into(view);
        view.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {
                if (listener != null) {
                    listener.OnPhotoTapListener(v, x, y);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.OnPhotoOnLongListener(v, path);
                }
                // The long press is consumed only when a listener is set.
                return listener != null;
            }
        });
        // The pager shows only views that are added to the container here.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Every page is rebuilt on notifyDataSetChanged, so a replaced path shows at once. */
    @Override
    public int getItemPosition(Object object) {
        // Costs a rebuild and reload of every live page on each change.
        return POSITION_NONE;
    }
}
