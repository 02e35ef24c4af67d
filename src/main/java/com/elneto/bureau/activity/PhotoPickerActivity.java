/*
 * Lets the user tick device images, grouped into folders, and returns the ticked list to the
 * caller. A background task reads every image path from MediaStore into an all-images folder plus
 * one folder per parent-directory name, and shows the first folder when it finishes. photos holds
 * the shown folder's images and feeds the grid, floders feeds the folder list, and selectedImgs is
 * the running choice, capped at maxPic and matched by file path. Done hands selectedImgs back with
 * RESULT_OK; back finishes with no result set.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.FloderAdapter;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.PhotoFloder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks up to "maxpic" of the device's images, by folder. The "selectedImgs" passed in start
 * ticked; the result carries the ticked ones under "selectedImgs".
 */
public class PhotoPickerActivity extends BaseActivity {
    private GridView gvPhotos;
    private ListView lvFloders;
    private TextView tvFloder;
    private Button btDone;
    /**
     * Cap on the number of ticked images; defaults to 1 when the caller passes no "maxpic".
     */
    private int maxPic;
    /**
     * Holds the choice across folder switches, because selection is kept by path and not per
     * folder.
     */
    private ArrayList<ImageInfo> selectedImgs;
    /**
     * Filled only when the load task finishes; index 0 is then the all-images folder.
     */
    private List<PhotoFloder> floders = new ArrayList<PhotoFloder>();
    /**
     * The photos of the folder shown.
     */
    private List<ImageInfo> photos = new ArrayList<ImageInfo>();
    private PhotoAdapter photoAdapter;
    private FloderAdapter floderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        maxPic = getIntent().getIntExtra("maxpic", 1);
        // A caller that sends no list starts with an empty one, so later code uses selectedImgs
        // without null checks.
        selectedImgs = getIntent().getParcelableArrayListExtra("selectedImgs");
        if (selectedImgs == null) {
            selectedImgs = new ArrayList<ImageInfo>();
        }
        gvPhotos = (GridView) findViewById(R.id.photo_picker_grid);
        lvFloders = (ListView) findViewById(R.id.photo_picker_floders);
        tvFloder = (TextView) findViewById(R.id.photo_picker_floder);
        btDone = (Button) findViewById(R.id.photo_picker_done);

        photoAdapter = new PhotoAdapter();
        gvPhotos.setAdapter(photoAdapter);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(photos.get(position));
            }
        });
        floderAdapter = new FloderAdapter(this, floders);
        lvFloders.setAdapter(floderAdapter);
        lvFloders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFloder(floders.get(position));
            }
        });
        tvFloder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder label toggles the folder list; picking a folder also hides it.
                lvFloders.setVisibility(lvFloders.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra("selectedImgs", selectedImgs);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Runs before loading so the button already counts the images passed in. For example, with
        // two preselected and maxpic 9 it reads "完成(2/9)".
        updateDone();
        // Runs on the thread pool so the scan does not wait behind AsyncTasks queued on the
        // default serial executor.
        new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Compares by local path because loaded photos are new ImageInfo objects, so an image passed
     * in as selected is still found in the grid. Returns -1 when the image is not selected.
     */
    private int indexOfSelected(ImageInfo photo) {
        for (int i = 0; i < selectedImgs.size(); i++) {
            if (photo.getLocalPath().equals(selectedImgs.get(i).getLocalPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A ticked photo is unticked, and an unticked one is added only while below the cap. With
     * maxpic 3 and three ticked, tapping a fourth only shows the toast and changes nothing;
     * tapping a ticked one drops the count to 2/3.
     */
    private void toggle(ImageInfo photo) {
        int index = indexOfSelected(photo);
        if (index >= 0) {
            selectedImgs.remove(index);
        } else if (selectedImgs.size() >= maxPic) {
            Toast.makeText(this, "最多选择" + maxPic + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selectedImgs.add(photo);
        }
        updateDone();
        // Redraws the grid so each checkbox, which getView sets from selectedImgs, matches the new
        // choice.
        photoAdapter.notifyDataSetChanged();
    }

    private void updateDone() {
        btDone.setText("完成(" + selectedImgs.size() + "/" + maxPic + ")");
    }

    private void showFloder(PhotoFloder floder) {
        for (PhotoFloder f : floders) {
            // Identity comparison marks only the passed folder as selected for FloderAdapter.
            f.setSelected(f == floder);
        }
        // Refills the same list rather than replacing it, because PhotoAdapter reads the photos
        // field.
        photos.clear();
        photos.addAll(floder.getPhotoList());
        tvFloder.setText(floder.getName());
        lvFloders.setVisibility(View.GONE);
        floderAdapter.notifyDataSetChanged();
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the images from MediaStore, newest first: one folder with all of them, then one per
     * directory.
     */
    private class LoadPhotosTask extends AsyncTask<Void, Object, List<PhotoFloder>> {

        @Override
        protected List<PhotoFloder> doInBackground(Void... params) {
            PhotoFloder all = newFloder("所有图片");
            Map<String, PhotoFloder> byDir = new LinkedHashMap<String, PhotoFloder>();
            Cursor cursor = null;
            try {
                // Reads only the DATA column (the file path), newest-modified first, so each
                // folder lists newer images ahead of older ones.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, null,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Skips rows with no path and rows whose file no longer exists on disk.
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    ImageInfo photo = new ImageInfo();
                    photo.setLocalPath(path);
                    // The same ImageInfo goes into both the all-images folder and its directory
                    // folder.
                    all.getPhotoList().add(photo);
                    // Folders are keyed by the parent directory's bare name, so two directories
                    // both named "Camera" share one folder. LinkedHashMap keeps the folders in the
                    // order their first, and so newest, image was met.
                    String dir = new File(path).getParentFile().getName();
                    if (!byDir.containsKey(dir)) {
                        byDir.put(dir, newFloder(dir));
                    }
                    byDir.get(dir).getPhotoList().add(photo);
                }
            } catch (Exception e) {
                // If the query fails partway, the rows read before the error are kept.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            List<PhotoFloder> result = new ArrayList<PhotoFloder>();
            // FloderAdapter shows each folder's first photo, so no empty folder is listed.
            if (!all.getPhotoList().isEmpty()) {
                result.add(all);
                result.addAll(byDir.values());
            }
            return result;
        }

        private PhotoFloder newFloder(String name) {
            PhotoFloder floder = new PhotoFloder();
            floder.setName(name);
            return floder;
        }

        @Override
        protected void onPostExecute(List<PhotoFloder> result) {
            // Replaces the folder list in place, because FloderAdapter was built over this same
            // list.
            floders.clear();
            floders.addAll(result);
            if (floders.isEmpty()) {
                Toast.makeText(PhotoPickerActivity.this, "没有图片", Toast.LENGTH_SHORT).show();
                floderAdapter.notifyDataSetChanged();
            } else {
                // Opens the all-images folder first; showFloder also notifies both adapters.
                showFloder(floders.get(0));
            }
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(PhotoPickerActivity.this)
                        .inflate(R.layout.item_photo_picker, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.photo_picker_img);
                holder.check = (CheckBox) convertView.findViewById(R.id.photo_picker_check);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            ImageInfo photo = photos.get(position);
            // Set on every bind because a recycled cell may still carry another photo's checked
            // state.
            holder.check.setChecked(indexOfSelected(photo) >= 0);
            ImageLoader.getInstance().displayImage(photo.getPrefixLocalPath(), holder.image,
                    GroupApplication.galleryOptions);
            return convertView;
        }

        private class Holder {
            private ImageView image;
            private CheckBox check;
        }
    }
}
