/*
 * Shows one album fetched by the id in the launching Intent. onCreate builds a header view, gives
 * it to a two-column staggered RecyclerView adapter and starts GetAlbumTask. That task fetches the
 * album off the UI thread and, on success, fills the header, the image list and the comment count.
 * showLoading, showError and showContent switch between three exclusive layouts, and the error
 * layout's reload button starts a fresh task for the same albumId. Tapping an image opens a pager
 * over imageUrls, and tapping the comment bar opens the comments screen unless the count is "0".
 * The running task is cancelled in onDestroy and videos are released in onPause.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.BaseRecyclerAdapter;
import com.elneto.bureau.adapter.RecyclerAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ClassAlbum;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class AlbumDetail extends BaseActivity implements View.OnClickListener {

    private ImageView sender_img;
    private TextView fromName, time, note, title;
    private TextView comment;

    /**
     * Null until a successful onPostExecute parses it; read later by the comment click handler and
     * the image click listener.
     */
    private ClassAlbum album;

    /**
     * Read from the "albumId" Intent extra in onCreate and reused for every fetch, including
     * reloads, and for the comments screen.
     */
    private String albumId;
    private TextView className;

    private JCVideoPlayerStandard albumVideoView;

    private TextView tvTeacherFlowerNums;// 教师送出的花朵数
    private ImageView ivTeacherFlower;// 送出花朵按钮
    View line;

    private RecyclerView mRecyclerView;
    private RecyclerAdapter mRecyclerAdapter;
    /**
     * Single list shared by the adapter and the image viewer; each successful load clears it and
     * refills it from album.getImgs().
     */
    private ArrayList<ImageInfo> imageUrls;
    private TextView readNum;

    private RelativeLayout bottomBar;

    /**
     * When false, onPostExecute attaches the adapter to the RecyclerView; when true, it only
     * notifies the already attached adapter.
     */
    boolean needRefresh = false;

    /**
     * Most recent fetch, kept so onDestroy can cancel it; the reload button replaces it with a new
     * task.
     */
    private GetAlbumTask getAlbumTask;

    /** 全部布局 */

    private LinearLayout rlContent;

    /**
     * 正在加载布局
     */
    private RelativeLayout rlLoading;
    /**
     * 加载错误的布局
     */
    private RelativeLayout rlError;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_detail);

        // This local shadows the TextView field of the same name, which is why the field is
        // reached through this.className below.
        String className = getIntent().getStringExtra("className");

        rlContent = (LinearLayout) findViewById(R.id.rlContent);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        rlError = (RelativeLayout) findViewById(R.id.rlError);
        // The albumId field is read when the button is clicked, not here, so it is already set by
        // the assignment a few lines below.
        rlError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAlbumTask = new GetAlbumTask(true);
                getAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumId);
            }
        });
        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        imageUrls = new ArrayList<>();
        albumId = getIntent().getStringExtra("albumId");

        // The header is inflated without a parent and later handed to the adapter, so its views
        // must be found on header rather than on the activity.
        View header = View.inflate(this, R.layout.album_header_view, null);

        line = header.findViewById(R.id.line);
        this.className = (TextView) header.findViewById(R.id.className);

        // An absent or empty class name makes the label INVISIBLE, so it still takes up its space
        // in the header.
        if (TextUtils.isEmpty(className)) {
            this.className.setVisibility(View.INVISIBLE);
        } else {
            this.className.setText(className);
        }
        readNum = (TextView) header.findViewById(R.id.albumRead);
        sender_img = (ImageView) header.findViewById(R.id.sender_img);
        fromName = (TextView) header.findViewById(R.id.tvSenderName);
        time = (TextView) header.findViewById(R.id.tvTime);
        note = (TextView) header.findViewById(R.id.note);
        title = (TextView) header.findViewById(R.id.title);
        ivTeacherFlower = (ImageView) header.findViewById(R.id.ivFlower);
        tvTeacherFlowerNums = (TextView) header.findViewById(R.id.tvFlowerNums);
        // The flower icon and count are forced visible whatever the layout declares.
        ivTeacherFlower.setVisibility(View.VISIBLE);
        tvTeacherFlowerNums.setVisibility(View.VISIBLE);
        // 视频
        albumVideoView = (JCVideoPlayerStandard) header.findViewById(R.id.albumVideoView);

        // 评论
        RelativeLayout rlComment = (RelativeLayout) findViewById(R.id.albumComment);
        rlComment.setOnClickListener(this);

        // The comment count lives in the activity layout, not in the header.
        comment = (TextView) findViewById(R.id.commentNum);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerAdapter = new RecyclerAdapter(this);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The header is set before any data arrives; the adapter is attached to the RecyclerView
        // only after the first successful load.
        mRecyclerAdapter.setHeaderView(header);
        getAlbumTask = new GetAlbumTask(true);
        getAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases any video the player has started, since a successful load starts playback
        // automatically.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * @Description 浏览图片
     * @param position
     * @param imageUrls
     *            图片地址
     */
    private void startImagePagerActivity(int position, ArrayList<ImageInfo> imageUrls, String albumId) {
        // Passes the whole image list with the tapped position, so the viewer can page from that
        // image through the rest.
        Intent intent = new Intent(this, ShowImage3.class);
        intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", imageUrls);
        intent.putExtra("albumId", albumId);
        intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
        intent.putExtra("from", "album");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.albumComment:
                // The total is compared as text, so only the exact string "0" shows the toast; any
                // other value opens the comments screen with request code 20.
                if (album.getTotal().equals("0")) {
                    Toast.makeText(this, "暂无评论", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(AlbumDetail.this, AlbumCommentsActivity.class);
                    intent.putExtra("albumId", albumId);
                    startActivityForResult(intent, 20);
                }

                break;
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (getAlbumTask != null) {
            // cancel(true) may interrupt the running fetch, and a cancelled AsyncTask skips
            // onPostExecute, so no views are touched after the activity is destroyed.
            getAlbumTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * 显示等待加载
     */
    private void showLoading() {
        // The bottom bar is hidden together with the content, so comment taps are unavailable
        // while loading.
        bottomBar.setVisibility(View.GONE);
        rlContent.setVisibility(View.GONE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载失败的界面
     */
    private void showError() {
        bottomBar.setVisibility(View.GONE);
        rlContent.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        rlError.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载成功的内容界面
     */
    private void showContent() {
        bottomBar.setVisibility(View.VISIBLE);
        rlContent.setVisibility(View.VISIBLE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * Fetches one album by id on the thread pool; showLoading decides whether onPreExecute
     * switches to the loading layout.
     */
    private class GetAlbumTask extends AsyncTask<String, Integer, Result> {
        boolean showLoading;

        public GetAlbumTask(boolean showLoading) {
            super();
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                showLoading();
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                // Any exception, network failures included, is printed and yields null, which
                // onPostExecute treats as a failure.
                result = ApiClient.getAlbumDetail(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Success needs a non-null result and entity and a code equal to "18000"; anything
            // else shows the error layout.
            if ((result != null) && (result.entity != null) && result.getCode().equals("18000")) {
                try {
                    JSONObject jsonObject = (JSONObject) result.entity;
                    album = ClassAlbum.parse(jsonObject);
                    // Only getIsVideo() == 1 reveals the player. It loads the thumbnail, sets the
                    // source and then simulates a tap on the start button so playback begins at
                    // once.
                    if (album.getIsVideo() == 1) {
                        albumVideoView.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(album.getVideoImg(), albumVideoView.thumbImageView, GroupApplication.defaultVideoOptions);
                        albumVideoView.setUp(album.getVideoPath(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                        albumVideoView.startButton.callOnClick();
                    }
                    // 设置教师头像
                    int gender = album.getTeacherGender();
                    // Gender 1 selects the gray teacher placeholder options; any other value, 0
                    // included, selects the male options.
                    ImageLoader.getInstance().displayImage(album.gettPortrait(), sender_img, gender == 1 ? GroupApplication.defaultTeacherOptions_gray : GroupApplication.defaultTeacherMaleOptions);
                    imageUrls.clear();
                    imageUrls.addAll(album.getImgs());

                    fromName.setText(album.getSenderName());
                    time.setText(StringUtils.friendly_time3(album.getTime()));
                    if (TextUtils.isEmpty(album.getTitle())) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setVisibility(View.VISIBLE);
                        title.setText(album.getTitle());
                    }

                    if (!TextUtils.isEmpty(album.getNote())) {
                        note.setVisibility(View.VISIBLE);
                        Spannable span = SmileUtils.getSmiledText(AlbumDetail.this, album.getNote());
                        // 设置内容到内容框
                        note.setText(span, TextView.BufferType.SPANNABLE);

                    } else {
                        note.setVisibility(View.GONE);
                    }
                    // The divider shows only when both title and note are non-empty; otherwise
                    // INVISIBLE keeps its space.
                    if ((!TextUtils.isEmpty(album.getTitle())) && !TextUtils.isEmpty(album.getNote())) {
                        line.setVisibility(View.VISIBLE);
                    } else {
                        line.setVisibility(View.INVISIBLE);
                    }
                    readNum.setText("阅读量：" + album.getRead());
                    tvTeacherFlowerNums.setText(" " + album.getFlowerNums());
                    // Any flower count above zero switches to the second icon; zero or less keeps
                    // the default one.
                    if ((album.getFlowerNums() > 0)) {
                        ivTeacherFlower.setImageResource(R.drawable.btn_sendflower2);
                    } else {
                        ivTeacherFlower.setImageResource(R.drawable.btn_sendflower);
                    }
                    comment.setText(album.getTotal());
                    mRecyclerAdapter.addDatas(imageUrls);
                    if (!needRefresh) {
                        mRecyclerView.setAdapter(mRecyclerAdapter);
                    } else {
                        mRecyclerAdapter.notifyDataSetChanged();
                    }
                    // The listener is set again on each success and passes album.getId() rather
                    // than the albumId field.
                    mRecyclerAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ImageInfo>() {
                        public void onItemClick(int pos, ImageInfo info) {
                            startImagePagerActivity(pos, imageUrls, album.getId());
                        }
                    });
                    showContent();
                } catch (Exception e) {
                    showError();
                    e.printStackTrace();
                }
            } else {
                showError();
            }
        }

    }

}
