/*
 * Shows a list of album posts. Each row has the sender, time, optional class name, title, note
 * text with smileys, and either a video player or a grid of up to three image thumbnails. getView
 * inflates a row once and caches its views in a Holder tag. A new row gets its own nested
 * ImagesGridAdapter built from its album; a recycled row keeps that adapter and repoints it with
 * setDetail and notifyDataSetChanged. Tapping a thumbnail or the row container starts AlbumDetail
 * for a result, passing the album id, list position and class name. The context must be an
 * AlbumActivity, and its application a GroupApplication, because both are cast.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.AlbumActivity;
import com.elneto.bureau.activity.AlbumDetail;
import com.elneto.bureau.bean.ClassAlbum;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.views.GridViewEx;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ClassAlbumListViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Replaced by the list given to the constructor. The adapter keeps that reference, so changes
     * the caller makes appear after notifyDataSetChanged.
     */
    private List<ClassAlbum> mAlbums = new LinkedList<ClassAlbum>();
    private ImageLoader imgLoader = ImageLoader.getInstance();
    /**
     * Holds the counter view of the most recently inflated row. Each row sets its own label
     * through holder.imgsCounter.
     */
    private TextView imgsCount;
    /**
     * Set to the current album's full image count on each getView. The label therefore shows the
     * total even though the grid shows at most three thumbnails.
     */
    private int imgsCounter = 0;

    public ClassAlbumListViewAdapter(Context context, List<ClassAlbum> albums) {
        mContext = context;
        mAlbums = albums;
    }

    @Override
    public int getCount() {
        return mAlbums.size();
    }

    public List<ClassAlbum> getNotices() {
        return mAlbums;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the album. The albums are available through getNotices.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ClassAlbum detail = mAlbums.get(position);
        // Counts every image of the album, before the grid cuts the list to three.
        imgsCounter = detail.getImgs().size();
        Holder holder;
        // Marks a freshly inflated row whose grid adapter was just built from this album, so the
        // rebind at the end is skipped for it.
        boolean reload = false;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_album, null);
            View line = convertView.findViewById(R.id.line);
            TextView sender = (TextView) convertView.findViewById(R.id.sender);
            TextView publishTime = (TextView) convertView.findViewById(R.id.publish_time);
            TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView note = (TextView) convertView.findViewById(R.id.note);
            imgsCount = (TextView) convertView.findViewById(R.id.imgsCounter);
            holder.className = (TextView) convertView.findViewById(R.id.tvClassName);
            GridViewEx imageGrid = (GridViewEx) convertView.findViewById(R.id.gvImages);
            RelativeLayout growContainer = (RelativeLayout) convertView.findViewById(R.id.grow_container);
            // Each inflated row owns one grid adapter. It is created here only, and reused through
            // setDetail when the row is recycled.
            ImagesGridAdapter imagesAdapter = new ImagesGridAdapter(mContext, detail);
            holder.videoPlayer = (JCVideoPlayerStandard) convertView.findViewById(R.id.albumVideoView);
            imageGrid.setAdapter(imagesAdapter);
            imageGrid.setOnTouchInvalidPositionListener(new GridViewEx.OnTouchInvalidPositionListener() {

                @Override
                public boolean onTouchInvalidPosition(int motionEvent) {
                    return false;
                }
            });
            holder.title = title;
            holder.note = note;
            holder.imageGrid = imageGrid;
            holder.publishTime = publishTime;
            holder.sender = sender;
            holder.imgsCounter = imgsCount;
            holder.growContainer = growContainer;
            holder.line = line;
            convertView.setTag(holder);
            reload = true;
        } else {
            holder = (Holder) convertView.getTag();
        }

        // A value of 1 marks a video post: the counter and grid are hidden, and the player gets
        // the video path and its thumbnail. Any other value hides the player and shows the grid.
        if (detail.getIsVideo() == 1) {
            holder.imgsCounter.setVisibility(View.GONE);
            holder.imageGrid.setVisibility(View.GONE);
            holder.videoPlayer.setVisibility(View.VISIBLE);
            holder.videoPlayer.setUp(detail.getVideoPath(), JCVideoPlayerStandard.SCREEN_LAYOUT_LIST, "");
            ImageLoader.getInstance().displayImage(detail.getVideoImg(), holder.videoPlayer.thumbImageView, GroupApplication.defaultVideoOptions);
        } else {
            holder.videoPlayer.setVisibility(View.GONE);
            holder.imgsCounter.setVisibility(View.VISIBLE);
            holder.imageGrid.setVisibility(View.VISIBLE);
        }

        // Set again on each bind so a tap uses this row's album and position, not those of the
        // album the view was first inflated for.
        holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int itemPosition, long id) {
                // This cast requires the adapter's context to be an AlbumActivity; any other
                // context throws ClassCastException on the first tap.
                AlbumActivity parentActivity = (AlbumActivity) mContext;

                Intent intent = new Intent();
                intent.setClass(parentActivity, AlbumDetail.class);
                intent.putExtra("albumId", detail.getId());
                intent.putExtra("position", position);
                intent.putExtra("className", detail.getClassName());
                // The result from the detail screen returns to AlbumActivity's onActivityResult
                // under this request code.
                parentActivity.startActivityForResult(intent, 2016);
            }
        });
        holder.imgsCounter.setText("共" + imgsCounter + "张");
        holder.position = position;
        holder.sender.setText(detail.getTeacherName());
        // This cast requires the application object to be a GroupApplication.
        GroupApplication app = ((GroupApplication) mContext.getApplicationContext());
        String curUserId = app.getCurrentUser().getUserId();
        holder.publishTime.setText(StringUtils.classNoticeTime(detail.getTime()));

        holder.album = detail;
        if (holder.album.getClassName() != null && !holder.album.getClassName().equals("")) {
            holder.className.setText(holder.album.getClassName());
            holder.className.setVisibility(View.VISIBLE);
        } else {
            holder.className.setVisibility(View.GONE);
        }
        // An empty title is made INVISIBLE, so it keeps its space in the layout. An empty note is
        // made GONE and takes no space.
        if (TextUtils.isEmpty(detail.getTitle())) {
            holder.title.setVisibility(View.INVISIBLE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(detail.getTitle());
        }
        if (TextUtils.isEmpty(detail.getNote())) {
            holder.note.setVisibility(View.GONE);
        } else {
            holder.note.setVisibility(View.VISIBLE);
            // SmileUtils turns the note into a Spannable. It is set as SPANNABLE so its spans are
            // kept.
            Spannable span = SmileUtils.getSmiledText(mContext, detail.getNote());
            holder.note.setText(span, TextView.BufferType.SPANNABLE);
        }

        // The holder is stored on the container so the click handler reads the album currently
        // bound to this row from the tag.
        holder.growContainer.setTag(holder);
        holder.growContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Holder holder = (Holder) view.getTag();
                AlbumActivity parentActivity = (AlbumActivity) mContext;

                Intent intent = new Intent();
                intent.setClass(parentActivity, AlbumDetail.class);
                intent.putExtra("albumId", holder.album.getId());
                intent.putExtra("position", position);
                intent.putExtra("className", holder.album.getClassName());
                parentActivity.startActivityForResult(intent, 2016);

            }
        });

        // A single image fills one column. Any other count, including two or three, lays out three
        // columns.
        if (detail.getImgs().size() == 1) {
            holder.imageGrid.setNumColumns(1);
        } else {
            holder.imageGrid.setNumColumns(3);
        }
        // A recycled row's grid adapter still holds the previous album, so it is pointed at this
        // one and refreshed.
        if (!reload) {
            ImagesGridAdapter d = (ImagesGridAdapter) holder.imageGrid.getAdapter();
            d.setDetail(detail);
            d.notifyDataSetChanged();
        }


        return convertView;
    }

    /**
     * Views of one list row plus the album bound to it. position stays -1 until the first bind.
     */
    static class Holder {
        TextView sender;
        TextView publishTime;
        TextView title;
        TextView note;
        GridView imageGrid;
        RelativeLayout growContainer;
        ClassAlbum album;
        TextView imgsCounter;
        int position = -1;
        TextView className;
        JCVideoPlayerStandard videoPlayer;
        View line;
    }

    /**
     * Grid adapter for one album's thumbnails, limited to the album's first three images.
     */
    class ImagesGridAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();
        ClassAlbum mDetail;

        public ImagesGridAdapter(Context context, ClassAlbum detail) {
            mContext = context;
            ArrayList<ImageInfo> temps = detail.getImgs();
            // maxCnt ends as the smaller of the image count and 3: 5 images give 3, 2 give 2, 0
            // give 0. The size == 1 check gives the same value as the test above it.
            int maxCnt = 3;
            if (temps.size() <= 3) {
                maxCnt = temps.size();
            }
            if (temps.size() == 1)
                maxCnt = 1;

            if (!mImages.isEmpty()) {
                mImages.removeAll(mImages);
            }
            for (int i = 0; i < maxCnt; i++) {
                mImages.add(temps.get(i));
            }
            mDetail = detail;
        }

        public void setDetail(ClassAlbum detail) {
            // Both the album and the trimmed thumbnail list are replaced. The caller must then
            // call notifyDataSetChanged for the grid to redraw.
            mDetail = detail;
            ArrayList<ImageInfo> temps = detail.getImgs();
            int maxCnt = 3;
            if (temps.size() <= 3) {
                maxCnt = temps.size();
            }
            if (temps.size() == 1)
                maxCnt = 1;

            // removeAll with the list itself empties it, so the previous album's thumbnails do not
            // stay ahead of the new ones.
            if (!mImages.isEmpty()) {
                mImages.removeAll(mImages);
            }
            for (int i = 0; i < maxCnt; i++) {
                mImages.add(temps.get(i));
            }
        }

        public ClassAlbum getDetail() {
            return mDetail;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        /**
         * Applies the same trimming to at most three images as setDetail, but leaves mDetail
         * unchanged.
         */
        public void setImages(ArrayList<ImageInfo> a) {
            int size = 3;
            if (a.size() <= 3) {
                size = a.size();
            }
            if (a.size() == 1)
                size = 1;
            if (!mImages.isEmpty()) {
                mImages.removeAll(mImages);
            }
            for (int i = 0; i < size; i++) {
                mImages.add(a.get(i));
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0. The grid's click listener uses only the album and row
            // position, not this id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_grow_grid_item_img, null);
                holder = new Holder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String thumb = mImages.get(position).getThumbUrl();
            // A recycled cell reloads only when its last requested URL differs, so rebinding the
            // same album does not restart the image load.
            if (holder.thumbUrl == null || !holder.thumbUrl.equals(thumb)) {
                ImageLoader.getInstance().displayImage(thumb, holder.icon, GroupApplication.defaultOptions);
                holder.thumbUrl = thumb;
            }
            return convertView;
        }

        /**
         * Caches a cell's image view and the thumbnail URL last requested for it, starting as null
         * so the first bind always loads.
         */
        class Holder {
            String thumbUrl;
            ImageView icon;
        }

    }
}
