/*
 * Pages through a list of image paths, one zoomable PhotoView per page, with Glide loading each
 * image. Tap events go to an optional listener, and a confirmed single tap dismisses any open
 * popup and then calls ShowPhotoActivity.finishActivity. A long press builds a popup whose four
 * buttons call back into the hosting ShowPhotoActivity, or open AttentionListActivity, with the
 * page's bitmap and path. The popup is stored in one field shared by every page, so whichever
 * popup was opened last is the one a single tap dismisses.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.photopicker.adapter.PhotoPagerAdapter;
import com.bravetor.kiden.R;
import com.bravetor.kiden.ShowPhotoActivity;
import com.bravetor.kiden.chat.AttentionListActivity;
import com.bravetor.kiden.dynamic.DelChatMsgPopupWindow;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoAdapter extends PagerAdapter {

    public interface PhotoViewClickListener {
        void OnPhotoTapListener(View view, float x, float y);
        void OnPhotoOnLongListener(View view, String path);
    }

    /**
     * May be null, in which case taps and long presses are handled only by the code in this class.
     */
    public  PhotoPagerAdapter.PhotoViewClickListener listener;

    public void setPhotoViewClickListener(PhotoPagerAdapter.PhotoViewClickListener listener){
        this.listener=listener;
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The constructor replaces this empty list with the caller's list itself, so getCount follows
     * that list. Any change to it needs notifyDataSetChanged before the pager sees it.
     */
    private   List<String> paths = new ArrayList<>();
    public PhotoAdapter(Context context, List<String> paths){
        this.mContext = context;
        this.paths = paths;
        mLayoutInflater = LayoutInflater.from(mContext);
    }
    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its inflated view, returned from instantiateItem, so an identity
        // check is enough.
        return view == object;
    }
    /**
     * Shared across pages and replaced on every long press that produces a bitmap.
     */
    private  DelChatMsgPopupWindow popupwidow=null;
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false because the view is added to the container explicitly
        // just before it is returned.
        final View view = mLayoutInflater.inflate(R.layout.new_frm_ast_contract_chat_item_preview, container, false);
        final PhotoView imageView = (PhotoView)view.findViewById(R.id.iv_pager);
        final String path = paths.get(position) ;
        // Caches the original download on disk (SOURCE) and shows the loader_fail drawable when
        // loading fails.
        Glide
                .with(mContext)
                .load(path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.loader_fail)
                .into(imageView);



        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if ( listener != null) {
                    listener.OnPhotoTapListener(view, x, y);
                }
            }
        });

        // All three callbacks return false, so none of them consumes the event.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
            /**
             * A confirmed single-tap event has occurred. Only called when the detector has
             * determined that the first tap stands alone, and is not part of a double tap.

             * @param e The down motion event of the single-tap.
             * @return true if the event is consumed, else false
             */
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Dismisses the open popup first, so it is not left showing when the viewer
                // closes.
                Log.e("setOnDoubleTapListener","0001");
                if (popupwidow!=null){
                    popupwidow.dismiss();
                }
                ShowPhotoActivity.finishActivity();


                return false;
            }
            /**
             * The given motion event occurred within a double-tap gesture.
             * @param e The motion event that occurred during the double-tap gesture.
             * @return true if the event is consumed, else false
             */
            public boolean onDoubleTapEvent(MotionEvent e) {
                Log.e("setOnDoubleTapListener","0002");
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.e("setOnDoubleTapListener","0003");
                return false;
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if ( listener != null) {
                    listener.OnPhotoOnLongListener(v, paths.get(position));
                }

                // The popup and its actions appear only when the drawing cache yields a bitmap. On
                // null, only the listener call above happens.
                final Bitmap bitmap=v.getDrawingCache();

                if (bitmap!=null) {


                        // A new popup is built on each long press, and its handlers capture this
                        // page's bitmap and path.
                        popupwidow = new DelChatMsgPopupWindow(mContext, 2);
                        popupwidow.setBackgroundDrawable(new BitmapDrawable());
                        popupwidow.setOutsideTouchable(true);


                    int[] location=new int[2];
                    imageView.getLocationInWindow(location);
                    popupwidow.showAtLocation(imageView, Gravity.CENTER,0,0);

                    // Each action casts mContext to ShowPhotoActivity, so this adapter must be
                    // created with that activity as its context or these clicks throw
                    // ClassCastException.
                    popupwidow.getDelTextView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ShowPhotoActivity)mContext).sharePicture(bitmap,path);
                            popupwidow.dismiss();
                        }
                    });
                    popupwidow.getmCopyView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ShowPhotoActivity)mContext).shareWechatMoment(bitmap,path);
                            popupwidow.dismiss();
                        }
                    });
                    popupwidow.getSendView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ShowPhotoActivity)mContext).savePic(bitmap,path);
                            popupwidow.dismiss();
                        }
                    });
                    // Opens the contact list in "share" mode, passing the name that
                    // ShowPhotoActivity.getPicPath derives from this page's path.
                    popupwidow.getShareCon().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent();
                            intent.setClass(mContext,AttentionListActivity.class);
                            intent.putExtra("type","share");
                            intent.putExtra("picname",((ShowPhotoActivity)mContext).getPicPath(path));
                            mContext.startActivity(intent);
                            popupwidow.dismiss();
                        }
                    });
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and re-create every page on notifyDataSetChanged,
        // so edits to paths show immediately.
        return POSITION_NONE;
    }

}
