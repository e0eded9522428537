/*
 * Shows a swipeable gallery of the images passed in the launching Intent, opening at a given
 * position, with a "current/total" counter. setView builds one page view per image into viewList,
 * and MyPager hands those same views to the ViewPager. A page's picture is set only when that page
 * is shown first or selected later. Addresses in the "pictures" extra are filled through
 * RequestManager, while file paths in "pathImage" are decoded from disk by getDiskBitmap.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.bravetor.kiden.utils.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends Activity {
    private ImageButton btnreturn;
    private TextView mTitleTextView;//标题

    /**
     * Zero-based page to open first, from the "index" extra; defaults to 0 and must be below the
     * list size, because it is used directly as a list index.
     */
    private int index;
    private ViewPager viewPager;
    private TextView count;
    /**
     * One page view per image, in the same order as the active list; shared by MyPager and both
     * loaders, and rebuilt when the "pathImage" list is present.
     */
    private List<View> viewList;
    /**
     * Holds only the photo view of the page loaded most recently; each load overwrites it.
     */
    private ImageView image;
    private List<String> imageList;
    private List<String> bitMapList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        
        btnreturn=(ImageButton) findViewById(R.id.btn_return);
        mTitleTextView=(TextView) findViewById(R.id.text_title);
        mTitleTextView.setText("图片查看");

        btnreturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ImageDetailActivity.this.finish();
            }
        });
        // Runs after setContentView because setView looks up the pager and counter views.
        setView();
    }

    private void setView(){
        Intent intent=getIntent();
        index=intent.getIntExtra("index",0);
        imageList=intent.getStringArrayListExtra("pictures");
        bitMapList=(List<String>)intent.getSerializableExtra("pathImage");

        viewPager=(ViewPager) findViewById(R.id.vp_image);
        count=(TextView) findViewById(R.id.vp_count);

        // The two lists are handled independently: if both extras are present, the second block
        // rebuilds viewList, the adapter and the listener, so the local paths win.
        if (imageList!=null) {
            //标题头显示信息
            count.setText((index + 1) + "/" + imageList.size());

            //设置页面内容
            viewList = new ArrayList<>();
            // Every page is inflated up front, so the adapter never creates views; only the image
            // content is loaded later.
            for (int i = 0; i < imageList.size(); i++) {
                View view = getLayoutInflater().inflate(R.layout.item_photo, null);
                Log.e("--Main--", "------view-----------" + view);
                viewList.add(view);
            }

            viewPager.setAdapter(new MyPager());
            // The start page is loaded here because the listener is attached only after
            // setCurrentItem, so opening on it never reaches onPageSelected. Example: index 2 with
            // 5 pictures shows "3/5" and loads picture 2.
            loadImage(index);
            viewPager.setCurrentItem(index);//去那个页面

            //ViewPager的事件监听
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    Log.e("--Main--", "----------arg0-------=" + arg0);
                    count.setText((arg0 + 1) + "/" + imageList.size());
                    // A null entry leaves that page empty, but the counter still updates.
                    if (imageList.get(arg0) != null){
                        loadImage(arg0);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }
            });
        }
        // Same flow as above, but each page's image is decoded from a local file path instead of
        // being requested by address.
        if (bitMapList!=null) {
            Log.e("bitMapList","=======bitMapList==========");
            //标题头显示信息
            count.setText((index + 1) + "/" + bitMapList.size());

            //设置页面内容
            viewList = new ArrayList<>();
            for (int i = 0; i < bitMapList.size(); i++) {
                View view = getLayoutInflater().inflate(R.layout.item_photo, null);
                viewList.add(view);
            }

            viewPager.setAdapter(new MyPager());
            loadImageNew(index);
            viewPager.setCurrentItem(index);//去那个页面

            //ViewPager的事件监听
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    count.setText((arg0 + 1) + "/" + bitMapList.size());
                    if (bitMapList.get(arg0) != null){
                        loadImageNew(arg0);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }
            });
        }
    }

    /**
     * Serves the pre-built views in viewList; each page object is the View itself, so adding,
     * removing and matching all work on the same instance.
     */
    class MyPager extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position,Object object) {//container 相当于viewPager, position第几个, object传入实例
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {//实例化
            container.addView(viewList.get(position));//实例的View
            return viewList.get(position);
        }

        /**
         * The identity check holds because instantiateItem returns the very view it added.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {// 判断arg0指定的view是否由arg1创建，相同为true
            return arg0==arg1;
        }
    }

    /**
     * Finds the page's photo view and asks RequestManager to fill it from the address at that
     * position.
     */
    private void loadImage(int arg0){
        image=(ImageView) viewList.get(arg0).findViewById(R.id.photo);
        RequestManager.getInstance(this).imageLoad(image, imageList.get(arg0));
    }

    /**
     * Returns null when the file does not exist, when decoding fails, or when an exception is
     * thrown; the caller hands that null straight to the photo view.
     */
    private Bitmap getDiskBitmap(String pathString)
    {
        Bitmap bitmap = null;
        try
        {
            File file = new File(pathString);
            if(file.exists())
            {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes the file at the page's position on the calling thread; a null bitmap leaves the
     * photo view without an image.
     */
    private void loadImageNew(int arg0){
        image=(ImageView) viewList.get(arg0).findViewById(R.id.photo);
        image.setImageBitmap(getDiskBitmap(bitMapList.get(arg0)));
    }
}
