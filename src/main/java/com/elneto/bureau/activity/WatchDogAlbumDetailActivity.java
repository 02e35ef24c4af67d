/*
 * Shows one album's detail screen, with the album taken from the consensus_id intent extra. A
 * header shows the sender, title, note, counts and an optional video; a two-column staggered grid
 * shows the images; a footer list shows the comments. onCreate wires the header and footer into
 * the RecyclerView adapter and starts GetAlbumTask, whose success path calls refresh to load
 * comment page 1 through GetAlbumCommentTask before filling the header. Scrolling to the bottom
 * then runs GetMoreAlbumCommentTask for later pages, sharing the page counter, the isLoading flag
 * and the comments list with the other tasks. The content, loading and error views are swapped so
 * that one of them shows at a time.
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
import com.elneto.bureau.adapter.WatchDogAlbumCommentAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ClassAlbum;
import com.elneto.bureau.bean.ClassAlbum.AlbumComment;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.interfacepackage.OnRcvScrollListener;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.views.ListViewEx;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WatchDogAlbumDetailActivity extends BaseActivity {

    /**
     * Decides in GetAlbumTask whether the image adapter is attached to the RecyclerView (false) or
     * only told that its data changed (true).
     */
    boolean needRefresh = false;

    WatchDogAlbumCommentAdapter adapter;
    GetMoreAlbumCommentTask getMoreAlbumCommentTask;

    private ListViewEx commentList;
    private TextView time, className, note, title, fromName, readNum, tvTeacherFlowerNums,tvCommentNum;
    private ImageView sender_img;
    private ImageView ivTeacherFlower;
    View line;

    /**
     * Comment rows given to WatchDogAlbumCommentAdapter in initFooterView; the comment tasks clear
     * or append to this list in onPostExecute, on the main thread, and then call
     * notifyDataSetChanged.
     */
    List<AlbumComment> comments = new ArrayList<AlbumComment>();
    private GetAlbumTask getAlbumTask;
    private GetAlbumCommentTask getAlbumCommentTask;
    private RelativeLayout rlLoading, rlError;
    private LinearLayout rlContent;

    private String albumId;
    private ClassAlbum album;
    /**
     * Filled from the parsed album and also passed to the pager activity on a click, so clicks see
     * the latest loaded images.
     */
    private ArrayList<ImageInfo> imageUrls;

    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private RecyclerAdapter mRecyclerAdapter;

    private JCVideoPlayerStandard albumVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_dog_album_detail);

        // Album id used by every API call below; it is read here before any task starts, because
        // the tasks read the field from background threads.
        albumId=getIntent().getStringExtra("consensus_id");



        rlContent = (LinearLayout) findViewById(R.id.rlContent);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        rlError = (RelativeLayout) findViewById(R.id.rlError);

        rlError.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry after an error repeats the whole album load with the loading view shown;
                // comments then follow through refresh if it succeeds.
                getAlbumTask = new GetAlbumTask(true);
                getAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        imageUrls=new ArrayList<ImageInfo>();
        View headerView = View.inflate(this, R.layout.album_header_view, null);
        className = (TextView) headerView.findViewById(R.id.className);
        line = headerView.findViewById(R.id.line);
        readNum = (TextView) headerView.findViewById(R.id.albumRead);
        sender_img = (ImageView) headerView.findViewById(R.id.sender_img);

        fromName = (TextView) headerView.findViewById(R.id.tvSenderName);
        time = (TextView) headerView.findViewById(R.id.tvTime);
        note = (TextView) headerView.findViewById(R.id.note);
        title = (TextView) headerView.findViewById(R.id.title);

        ivTeacherFlower =(ImageView)headerView.findViewById(R.id.ivFlower);
        tvTeacherFlowerNums =(TextView)headerView.findViewById(R.id.tvFlowerNums);
        ivTeacherFlower.setVisibility(View.VISIBLE);
        tvTeacherFlowerNums.setVisibility(View.VISIBLE);

        albumVideoView = (JCVideoPlayerStandard) headerView.findViewById(R.id.albumVideoView);

        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        mRecyclerAdapter = new RecyclerAdapter(WatchDogAlbumDetailActivity.this);
        // Two vertical columns of images, with the header above them and the comment footer below.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerAdapter.setHeaderView(headerView);
        // Must run before setFooterView, which would otherwise get a null footerView, and before
        // any task uses adapter.
        initFooterView();
        mRecyclerAdapter.setFooterView(footerView);
        mRecyclerView.addOnScrollListener(new OnRcvScrollListener(){
            @Override
            public void onBottom() {
                super.onBottom();
                // isLoading becomes true only after a comment page has parsed, and false when a
                // later page returns no JSONArray. Bottom hits before the first page or after that
                // point start nothing.
                if (isLoading) {
                    if (getMoreAlbumCommentTask == null) {
                        getMoreAlbumCommentTask = new GetMoreAlbumCommentTask();
                        getMoreAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A task that is still RUNNING is left alone so the same page is not
                        // fetched twice; an AsyncTask can run only once, hence a new instance each
                        // time.
                        if (getMoreAlbumCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
                            getMoreAlbumCommentTask = new GetMoreAlbumCommentTask();
                            getMoreAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        });


        // The first load shows the loading view until onPostExecute picks content or error.
        getAlbumTask = new GetAlbumTask(true);
        getAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Starts from array[0], so an empty array throws ArrayIndexOutOfBoundsException; for example
     * {3, 7, 5} gives 7.
     */
    private int findMax(int[] array) {
        int max = array[0];
        for (int i : array) {
            max = i > max ? i : max;
        }
        return max;
    }

    private View footerView;

    private void initFooterView(){
        // The footer holds the comment list and its count; comments is handed to the adapter here,
        // and the tasks' later changes to that list show up after notifyDataSetChanged.
        footerView = View.inflate(this,R.layout.album_footer_view,null);
        commentList = (ListViewEx) footerView.findViewById(R.id.comment_list);
        tvCommentNum= (TextView) footerView.findViewById(R.id.tvCommentNum);
        adapter = new WatchDogAlbumCommentAdapter(this, comments);
        commentList.setAdapter(adapter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing video, including one started automatically in GetAlbumTask, when the
        // screen leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * ShowImage3 receives the full image list plus the tapped position, along with the album id
     * and an origin marker.
     */
    private void startImagePagerActivity(int position, ArrayList<ImageInfo> imageUrls,String albumId) {
        Intent intent = new Intent(this, ShowImage3.class);
        intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", imageUrls);
        intent.putExtra("albumId",albumId);
        intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
        intent.putExtra("from","album");
        startActivity(intent);
    }

    public void back(View view) {
        finish();
    }
    @Override
    protected void onDestroy() {
        // Cancels the album load with interruption; a cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so it won't fill the views of a destroyed activity.
        if (getAlbumTask != null)
            getAlbumTask.cancel(true);

        super.onDestroy();
    }

    /**
     * Each of the three show methods leaves exactly one of content, error and loading visible.
     */
    private void showLoading() {
        rlContent.setVisibility(View.GONE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);

    }

    private void showError() {
        rlContent.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        rlError.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        rlContent.setVisibility(View.VISIBLE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
    }

    private class GetAlbumTask extends AsyncTask<String, Void, Result> {

        /**
         * When true, the loading view is shown in onPreExecute; both call sites pass true.
         */
        boolean showProgress;
        public GetAlbumTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                showLoading();
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            Result resultBean = null;
            try {
                // Any exception leaves resultBean null, which onPostExecute turns into the error
                // view.
                resultBean = ApiClient.getWatchDogAlbumDetail(getApp(),albumId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBean;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                // Codes other than the two handled below show the error view.
                if (result.entity == null) {
                    showError();
                } else {
                    try {
                        if (result.getCode().equals("18000")) {
                           // Starts comment page 1 without the loading view and resets page to 2
                           // before the album is parsed, so the comments load in parallel with the
                           // header fill below.
                           refresh(false);
                            JSONObject jsonObject = (JSONObject) result.entity;
                            album = ClassAlbum.parse(jsonObject);
                            adapter.setKeywords(album.getKeywords());
                            // Only isVideo == 1 shows the player: it loads the thumbnail, sets the
                            // source and clicks start so that playback begins without user action.
                            if (album.getIsVideo() == 1) {
                                albumVideoView.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(album.getVideoImg(), albumVideoView.thumbImageView, GroupApplication.defaultVideoOptions);
                                albumVideoView.setUp(album.getVideoPath(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                                albumVideoView.startButton.callOnClick();
                            }
                            int teacherGender = album.getTeacherGender();
                            // Gender 1 picks the gray teacher placeholder options; any other value
                            // picks the male ones.
                            ImageLoader.getInstance().displayImage(album.gettPortrait(), sender_img, teacherGender == 1 ? GroupApplication.defaultTeacherOptions_gray : GroupApplication.defaultTeacherMaleOptions);
                            // Cleared before the refill so that a reload doesn't duplicate entries
                            // in this list.
                            imageUrls.clear();
                            imageUrls.addAll(album.getImgs());
                            className.setText(album.getClassName());
                            fromName.setText(album.getSenderName());
                            time.setText(StringUtils.friendly_time3(album.getTime()));
                            // TextUtils.isEmpty covers both null and "", and either one hides the
                            // view with GONE rather than showing it blank.
                            if(TextUtils.isEmpty(album.getTitle())){
                                title.setVisibility(View.GONE);
                            }else{
                                title.setVisibility(View.VISIBLE);
                                title.setText(album.getTitle());
                            }
                            if(TextUtils.isEmpty(album.getNote())){
                                note.setVisibility(View.GONE);
                            }else{
                                note.setVisibility(View.VISIBLE);
                                // The note is turned into a Spannable by SmileUtils.getSmiledText
                                // and set with BufferType.SPANNABLE so that its spans are kept.
                                Spannable span = SmileUtils.getSmiledText(WatchDogAlbumDetailActivity.this, album.getNote());
                                note.setText(span, TextView.BufferType.SPANNABLE);
                            }
                            // The divider shows only when both title and note are present;
                            // INVISIBLE rather than GONE keeps its space in the layout.
                            if (TextUtils.isEmpty(album.getTitle()) || TextUtils.isEmpty(album.getNote())) {
                                line.setVisibility(View.INVISIBLE);
                            } else {
                                line.setVisibility(View.VISIBLE);
                            }
                            readNum.setText("阅读量：" + album.getRead());
                            tvCommentNum.setText(album.getTotal()+"条评论");
                            tvTeacherFlowerNums.setText(" " + album.getFlowerNums());
                            // Any positive flower count switches to the btn_sendflower2 icon; zero
                            // or a negative count keeps btn_sendflower.
                            if (album.getFlowerNums()>0){
                                ivTeacherFlower.setImageResource(R.drawable.btn_sendflower2);
                            }else{
                                ivTeacherFlower.setImageResource(R.drawable.btn_sendflower);
                            }

                            // imageUrls is handed to the grid adapter, which is then either
                            // attached or notified depending on needRefresh.
                            mRecyclerAdapter.addDatas(imageUrls);
                            if(!needRefresh){
                                mRecyclerView.setAdapter(mRecyclerAdapter);
                            }else{
                                mRecyclerAdapter.notifyDataSetChanged();
                            }
                            // The listener reads imageUrls and album at click time, so it uses
                            // whatever album data loaded last.
                            mRecyclerAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ImageInfo>() {
                                @Override
                                public void onItemClick(int position, ImageInfo data) {
                                    startImagePagerActivity(position,imageUrls,album.getId());
                                }
                            });
                            // Content becomes visible only at the end of a successful parse; an
                            // exception anywhere above lands in the catch and shows the error view
                            // instead.
                            showContent();

                        } else if (result.getCode().equals("20005")) {
                            Toast.makeText(WatchDogAlbumDetailActivity.this, "此相册已删除", Toast.LENGTH_SHORT).show();
                            // Code 20005 closes the screen after a toast instead of showing the
                            // error view.
                            finish();
                        } else {
                            showError();
                        }

                    } catch (Exception e) {
                        showError();
                        e.printStackTrace();
                    }
                }
            } else {
                showError();
            }
        }
    }

    /**
     * Next comment page to fetch. Page 1 comes from GetAlbumCommentTask, so this starts at 2 and
     * refresh resets it to 2; each successful bottom load then moves it on, for example from 2 to
     * 3.
     */
    private int page = 2;
    /**
     * Gate for loading at the bottom of the list; it is checked in onBottom in onCreate.
     */
    private boolean isLoading = false;

    class GetMoreAlbumCommentTask extends AsyncTask<String, Void, Result> {

        List<AlbumComment> moreComments;

        @Override
        protected Result doInBackground(String... params) {
            Result resultBean = null;
            try {
                // page is read on the background thread; it only changes in onPostExecute and in
                // refresh.
                resultBean = ApiClient.getAlbumComment(getApp(), albumId, page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBean;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                // Only a JSONArray entity with code 20004 appends; any other code leaves page and
                // isLoading unchanged, so the next bottom hit retries the same page.
                if (result.entity instanceof JSONArray) {
                    if (result.getCode().equals("20004")) {
                        try {
                            moreComments = AlbumComment.parse((JSONArray) result.entity);
                            comments.addAll(moreComments);
                            adapter.notifyDataSetChanged();
                            // page and isLoading advance only after the parse succeeded; a parse
                            // exception leaves them as they were, so the same page is tried again.
                            page++;
                            isLoading = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // An entity that isn't a JSONArray stops further bottom loads until
                    // GetAlbumCommentTask sets isLoading again; a null result changes nothing.
                    isLoading = false;
                }
            }
        }
    }

    class GetAlbumCommentTask extends AsyncTask<String, Void, Result> {

        List<AlbumComment> newComments;
        boolean showProgress;

        public GetAlbumCommentTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                showLoading();
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            Result resultBean = null;
            try {
                // Always requests page 1, and the result replaces the list rather than being
                // appended to it.
                resultBean = ApiClient.getAlbumComment(getApp(), albumId, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBean;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.entity instanceof JSONArray) {
                    if (result.getCode().equals("20004")) {
                        try {
                            newComments = AlbumComment.parse((JSONArray) result.entity);
                            // Clearing first keeps a refresh from stacking a second copy of page 1
                            // onto the earlier comments.
                            comments.clear();
                            comments.addAll(newComments);
                            adapter.notifyDataSetChanged();
                            // Enables bottom loading from page 2 onwards.
                            isLoading = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (result.getCode().equals("20005")) {
                    }
                }
            }
        }
    }
    private void refresh(boolean showProgress){
        getAlbumCommentTask = new GetAlbumCommentTask(showProgress);
        getAlbumCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // page is reset on the main thread right after the task starts; that request passes page 1
        // as a constant, so the reset does not affect it.
        page=2;
    }

}
