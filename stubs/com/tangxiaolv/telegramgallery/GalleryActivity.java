// Stand-in for the telegram-gallery picker: a plain grid over the device's images that returns the ticked file paths under "PHOTOS".
package com.tangxiaolv.telegramgallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

    private static final String EXTRA_FILTER_MIME_TYPES = "filterMimeTypes";
    private static final String EXTRA_SINGLE_PHOTO = "singlePhoto";
    private static final String EXTRA_LIMIT = "limitPickPhoto";
    private static final int COLUMNS = 3;
    private static final int REQUEST_READ_STORAGE = 1;

    /**
     * Opens the picker. Images whose MIME type is in filterMimeTypes are left out; singlePhoto
     * returns at the first tap, otherwise up to limitPickPhoto images are ticked and returned with
     * the done button.
     */
    public static void openActivity(Activity activity, String[] filterMimeTypes, boolean singlePhoto,
                                    int limitPickPhoto, int requestCode) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra(EXTRA_FILTER_MIME_TYPES, filterMimeTypes);
        intent.putExtra(EXTRA_SINGLE_PHOTO, singlePhoto);
        intent.putExtra(EXTRA_LIMIT, limitPickPhoto);
        activity.startActivityForResult(intent, requestCode);
    }

    private final List<String> paths = new ArrayList<String>();
    private final ArrayList<String> picked = new ArrayList<String>();
    private boolean singlePhoto;
    private int limit;
    private Button done;
    private ThumbAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singlePhoto = getIntent().getBooleanExtra(EXTRA_SINGLE_PHOTO, false);
        limit = getIntent().getIntExtra(EXTRA_LIMIT, 1);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        adapter = new ThumbAdapter(getResources().getDisplayMetrics().widthPixels / COLUMNS);
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(paths.get(position));
            }
        });

        done = new Button(this);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        done.setVisibility(singlePhoto ? View.GONE : View.VISIBLE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateDone();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    /** The device's images, newest first, without the filtered MIME types. */
    private void loadImages() {
        String[] filter = getIntent().getStringArrayExtra(EXTRA_FILTER_MIME_TYPES);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        paths.clear();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && !isFiltered(cursor.getString(1), filter)) {
                        paths.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean isFiltered(String mimeType, String[] filter) {
        if (filter != null) {
            for (String type : filter) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void toggle(String path) {
        if (singlePhoto) {
            picked.clear();
            picked.add(path);
            returnPicked();
            return;
        }
        if (picked.contains(path)) {
            picked.remove(path);
        } else if (picked.size() < limit) {
            picked.add(path);
        } else {
            Toast.makeText(this, "At most " + limit + " photos", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        done.setText("Done (" + picked.size() + "/" + limit + ")");
        done.setEnabled(!picked.isEmpty());
    }

    private void returnPicked() {
        setResult(RESULT_OK, new Intent().putExtra("PHOTOS", picked));
        finish();
    }

    private class ThumbAdapter extends BaseAdapter {

        private final int size;
        // From memory after the first load, so ticking a cell doesn't reload every thumbnail.
        private final DisplayImageOptions thumbOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();

        ThumbAdapter(int size) {
            this.size = size;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(GalleryActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ImageView image = new ImageView(GalleryActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(size, size));
                TextView tick = new TextView(GalleryActivity.this);
                tick.setText("\u2713");
                tick.setTextColor(Color.WHITE);
                tick.setGravity(Gravity.CENTER);
                tick.setBackgroundColor(0xFF2E7D32);
                int tickSize = size / 4;
                cell.addView(tick, new FrameLayout.LayoutParams(tickSize, tickSize, Gravity.TOP | Gravity.END));
            }
            String path = paths.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            ImageLoader.getInstance().displayImage("file://" + path, image, thumbOptions);
            boolean selected = picked.contains(path);
            image.setAlpha(selected ? 0.6f : 1f);
            cell.getChildAt(1).setVisibility(selected ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
