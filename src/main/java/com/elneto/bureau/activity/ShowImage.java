/*
 * Full-screen pager over images passed as ImageInfo parcelables in the launching intent, opened at
 * a requested position and showing an "n / total" counter. ImagePagerAdapter builds each page on
 * demand, loading a local or remote image into a zoomable PhotoView through the shared Universal
 * Image Loader instance with the options built in onCreate. The current position is saved in the
 * instance state so a recreated activity reopens on the same image.
 */
package com.elneto.bureau.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.views.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ShowImage extends AppCompatActivity {

    ViewPager pager;
    private static final String STATE_POSITION = "STATE_POSITION";
    DisplayImageOptions options;
    TextView imgStat;
    LinearLayout activity_show_image;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        Bundle bundle = getIntent().getExtras();
        ArrayList<ImageInfo> imgList = bundle.getParcelableArrayList("com.elneto.group.IMAGES");
        // The start position defaults to 0, and a position saved by an earlier instance overrides
        // it.
        int pagerPosition = bundle.getInt("com.elneto.group.IMAGE_POSITION", 0);
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        // Empty URIs and failed loads show placeholder drawables, downloads are cached on disk,
        // and RGB_565 uses two bytes per pixel instead of the four of ARGB_8888; images fade in
        // over 300 ms.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).
                resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).
                displayer(new FadeInBitmapDisplayer(300)).build();
        imgStat = (TextView) findViewById(R.id.imgStat);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(imgList));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so position 2 of five images reads "3 / 5".
                imgStat.setText(String.format("%d / %d", position + 1, pager.getAdapter().getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        pager.setCurrentItem(pagerPosition);
        // ViewPager fires onPageSelected only when the page changes, so starting at position 0
        // would leave the counter unset; it is filled in here.
        if (pagerPosition == 0) {
            imgStat.setText(String.format("%d / %d", 1, pager.getAdapter().getCount()));
        }
    }

    public void back(View v) {
        this.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity reopens on the same image.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each page's layout is its own key object: instantiateItem adds and returns it,
     * isViewFromObject compares by equality and destroyItem removes it. The adapter saves no
     * state, since the activity saves the position itself.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<ImageInfo> images;
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList<ImageInfo> images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching so it can be added to the pager explicitly once the image
            // load is set up.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            // Zoom is limited to between 1x and 5x.
            imageView.setMinScale(1);
            imageView.setMaxScale(5);
            final ProgressBar loadingBar = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);

            ImageInfo imageInfo = images.get(position);
            // Local entries use the prefixed local path and all others their URL.
            String imgPath = imageInfo.getPrefixLocalPath();
            if (!imageInfo.isLocal()) {
                imgPath = imageInfo.getUrl();
            }
            // The progress bar appears when loading starts and hides on completion or failure; on
            // failure the options show the error drawable instead.
            ImageLoader.getInstance().displayImage(
                    imgPath,
                    imageView,
                    options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            loadingBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
