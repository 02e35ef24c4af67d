/*
 * Shows a swipeable, zoomable viewer over a list of ImageInfo entries passed in the launching
 * intent, and can save the current image to external storage. onCreate reads the list and the
 * starting index, builds the pager and its page counter, and then opens the requested page.
 * Tapping save goes through onClick to downloadImg, which shows a blocking progress dialog and
 * runs download on a background thread. When that thread finishes, it posts a fixed message code
 * to handler, which dismisses the dialog and shows a toast on the main thread. The current page
 * index is kept across recreation through onSaveInstanceState.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.views.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ShowImage3 extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle key for the pager index; onCreate reads it back, and the saved value takes priority
     * over the index in the intent.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    ViewPager pager;
    /**
     * 显示当前进度和总页数
     */
    TextView imgStat;// 图片查看器头部

    LinearLayout activity_show_image;
    EditText editText;
    Button confirm;
    Button cancel;
    private String from;// 从哪个activity跳转过来的

    DisplayImageOptions options;
    /**
     * Backs the pager: its size is the page count and each pager index maps directly to an
     * element, so it must be non-null before the adapter is queried.
     */
    ArrayList<ImageInfo> imageUrls;
    private ImageView collectBtn;
    private ImageView saveBtn;

    String title;
    private ListView chooseChildList;
    PopupWindow popupWindow;
    private View popView;
    private ProgressDialog progressDialog;
    private String albumId;

    /**
     * Time in milliseconds of the last save tap that was accepted, used by onClick to ignore rapid
     * repeat taps.
     */
    long lastClick;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_show_image3);
            activity_show_image = (LinearLayout) findViewById(R.layout.activity_show_image3);
            Bundle bundle = getIntent().getExtras();
            albumId= getIntent().getStringExtra("albumId");
            from = getIntent().getStringExtra("from");
            imageUrls = bundle.getParcelableArrayList("com.elneto.group.IMAGES");
            // If the intent carries no index, the viewer starts on the first page (index 0).
            int pagerPosition = bundle.getInt("com.elneto.group.IMAGE_POSITION", 0);
            // After a configuration change, the saved index replaces the intent's index, so the
            // user stays on the page they were viewing.
            if (savedInstanceState != null) {
                pagerPosition = savedInstanceState.getInt(STATE_POSITION);
            }
            // Display options shared by every page: placeholder drawables for an empty or failed
            // URI, disk caching, EXIF orientation, exact scaling, a 300 ms fade-in, and RGB_565 at
            // 2 bytes per pixel instead of 4 for ARGB_8888.
            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .resetViewBeforeLoading(true).cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();


            imgStat = (TextView) findViewById(R.id.imgStat);

            saveBtn = (ImageView) findViewById(R.id.save);
            saveBtn.setOnClickListener(this);
            pager = (ViewPager) findViewById(R.id.pager);
            // Pages are built on demand; instantiateItem returns the view itself as the page key,
            // so isViewFromObject compares by identity and destroyItem can remove the key directly
            // as a view.
            pager.setAdapter(new PagerAdapter() {
                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public Object instantiateItem(ViewGroup view, int position) {
                    // Each page gets a new PhotoView that starts fitted and centered, with zoom
                    // limited to between 1x and 4.5x.
                    PhotoView photoView = new PhotoView(ShowImage3.this);
                    ImageLoader.getInstance().displayImage(imageUrls.get(position).getUrl(), photoView, options);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoView.setMinScale(1.f);
                    photoView.setMaxScale(4.5f);
                    view.addView(photoView);
                    return photoView;
                }

                @Override
                public int getCount() {
                    return imageUrls.size();
                }
            });

            // setScaleX and setScaleY need API 11, so older devices page without the scaling
            // effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pager.setPageTransformer(false, new ViewPager.PageTransformer() {
                    @SuppressLint("NewApi")
                    @Override
                    public void transformPage(View view, float position) {
                        // Shrinks pages as they move off center: position 0 gives |0-1| = 1 and
                        // scale 1.0; position -0.5 gives 0.5 and scale 0.75; position 1 gives 0
                        // and scale 0.5.
                        float nPosition = Math.abs(Math.abs(position) - 1);
                        view.setScaleX(nPosition / 2 + 0.5f);
                        view.setScaleY(nPosition / 2 + 0.5f);
                    }
                });
            }
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    // The counter is one-based: page index 2 of 5 shows "3 / 5".
                    String stat = String.format("%d / %d", arg0 + 1, pager.getAdapter().getCount());
                    imgStat.setText(stat);

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

            });
            // Moving to index 0 does not change the current item, so no page-selected callback
            // fires; the block below sets the counter by hand in that case.
            pager.setCurrentItem(pagerPosition);

            if(pagerPosition == 0){
                String stat = String.format("%d / %d", 1, pager.getAdapter().getCount());
                imgStat.setText(stat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // A tap counts only if more than 1000 ms have passed since the last accepted tap.
                // For example, taps at 0, 600 and 1200 ms run the save at 0 and 1200 only.
                if(System.currentTimeMillis()-lastClick>1000){
                    lastClick=System.currentTimeMillis();
                    // Saves whichever image the pager is showing at the moment of the tap.
                    ImageInfo imageInfo = imageUrls.get(pager.getCurrentItem());
                    downloadImg(imageInfo);
                }

                break;
            case R.id.collect:
            if (!popupWindow.isShowing()) {
                if (title != null) {
                    editText.setText(title);
                }
                popupWindow.showAtLocation(pager, Gravity.CENTER, 0, 0);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread. The download thread posts code 20151118 after a successful save;
     * that code dismisses the progress dialog and shows a completion toast. Any other code is
     * ignored.
     */
    public final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 20151118) {
                progressDialog.dismiss();
                Toast.makeText(ShowImage3.this, "下载完成,图片已保存到图库", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void downloadImg(final ImageInfo imageInfo) {
        // The dialog cannot be cancelled, so it stays up until handler or the worker's catch block
        // dismisses it.
        progressDialog = new ProgressDialog(ShowImage3.this);
        progressDialog.setMessage("下载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String url = imageInfo.getUrl();
                    // The file name is the current time in milliseconds, so each save creates a
                    // new file in a fixed folder under the external storage root.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SunnyImages/" + System.currentTimeMillis() + ".jpg";
                    download(url, path);
                    // Success is reported through handler, so the dialog and toast are handled on
                    // the main thread rather than this worker thread.
                    Message msg = handler.obtainMessage();
                    msg.what = 20151118;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, the dialog is dismissed and no toast is shown.
                    progressDialog.dismiss();
                }

            }
        }).start();
    }


    /**
     * Streams the resource at url into the file at path, then broadcasts a media-scan request so
     * the file appears in the gallery. If the file already exists, it returns without writing
     * anything. Exceptions are logged and rethrown so that downloadImg's catch block sees them,
     * and the finally block closes each stream separately.
     */
    public void download(String url, String path) throws Exception {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL aURL = new URL(url);
            is = ((HttpURLConnection) aURL.openConnection()).getInputStream();
            File bmpFile = new File(path);
            if (bmpFile.exists()) {
                return;
            }
            // Creates any missing parent folders before the empty file is created.
            bmpFile.getParentFile().mkdirs();
            bmpFile.createNewFile();
            fos = new FileOutputStream(bmpFile);
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }
            fos.flush();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(bmpFile));
            ShowImage3.this.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the viewer; it takes a View so it has the shape of a click handler.
     */
    public void back(final View view) {
        finish();
    }

}
