/*
 * Builds a home screen whose list view carries an inflated header of shortcut tiles, totals and a
 * cover image, above a paged list of schools fetched through ApiClient. onCreate takes the feature
 * flags from saved state or from the application, then runs findViews, initHeadView and initView
 * in that order, and initView starts the first-page fetch. Four AsyncTask subclasses share the
 * activity's fields: GetNewDataTask and GetMoreDataTask fill the schools list and move mPage and
 * isLoading, GetUnReadTask sets a badge on each resume, and UploadBackgroundImageTask sends a
 * cover image chosen through onActivityResult. All tile clicks go through the one onClick switch,
 * which opens other activities.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.KindergartenAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.School;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.utils.FileUtils;
import com.elneto.bureau.utils.ImageUtils;
import com.elneto.bureau.views.AutoLinefeedLayout;
import com.elneto.bureau.views.MyBadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnClickListener {

    public static final int REQUEST_CODE_PUBLISH = 1;
    public static final int REQUEST_CODE_DETAIL = 2;

    /**
     * 头部视图
     */
    private View headView;
    /**
     * Backing list handed to the adapter by reference. A first-page load clears and refills it,
     * and later pages append to it. Each change is made in onPostExecute on the UI thread and is
     * followed by notifyDataSetChanged.
     */
    private List<School> schools = new ArrayList<School>();
    private PullToRefreshListView kindergartenListView;
    private KindergartenAdapter kindergartenAdapter;
    private ListView listView;
    /**
     * Gates paging rather than marking a request in flight. It becomes true after a first page
     * that has a "school" key and after each non-empty next page, and false after an empty page or
     * a null result. The scroll listener only starts GetMoreDataTask while it is true.
     */
    private boolean isLoading = false;
    /**
     * upLoading and finish_load both sit inside pullUpfooterView. upLoading shows while a next
     * page is being fetched, and finish_load shows once paging has ended.
     */
    private View upLoading;
    private View finish_load;
    private View pullUpfooterView;
    /**
     * 四个按钮
     */
    private LinearLayout llNotice;//通知
    private LinearLayout llInformation;//动态
    private LinearLayout llCall;//电话本
    private LinearLayout llCookBook;//食谱

    /**
     * Attached to llConsensus in onCreate. GetUnReadTask shows it when the server reports
     * unread_num above zero and hides it otherwise.
     */
    private MyBadgeView unReadBadge;

    private LinearLayout llSchoolAlbum;//校园相册
    private LinearLayout llClassTable;//课程表
    private LinearLayout llSchoolNotice;//校园通知
    private LinearLayout llSensitive;//敏感词
    private LinearLayout llConsensus;//共识
    private LinearLayout llDirectorEmail;//院长信箱
    private LinearLayout llDistrictManagement;//区域管理
    private LinearLayout llEnroll;//招生
    private RelativeLayout rlChild;//儿童人数

    private View childViewLine;

    private TextView tvBoyNum, tvGirlNum;//男女孩子个数

    private TextView tvSchoolName;//幼儿园数
    private TextView tvClassNum;//班级数
    private TextView tvTeacherNum;//老师数
    private TextView tvChildrenNum;//孩子数
    private LinearLayout llGroup;//集团图片数
    private LinearLayout llPolicy;//政策通知

    private RelativeLayout rlChildStatistics;//儿童统计
    private TextView tvGroupName;//集团名称

    private LinearLayout groupChat; //集团内部互动
    private AutoLinefeedLayout linearLayout2;

    /**
     * Kept so the scroll listener can see whether the previous next-page request is still running
     * before it starts another.
     */
    private GetMoreDataTask getMoreDataTask;

    /**
     * Assigned only UPLOAD_BACKGROUND in this class. Every upload path checks it before starting
     * UploadBackgroundImageTask.
     */
    private int uploadType = UPLOAD_BACKGROUND;
    ImageSourcePopupWindow mImageSourcePop;

    static final int UPLOAD_BACKGROUND = 1;

    private ImageView ivMore;//更多
    private ImageView ivSearch;//搜索

    private ImageView cover_image;//集团图片

    GetNewDataTask mGetNewDataTask;
    /**
     * Tracks whether linearLayout2 is visible. ivMore toggles it and swaps the icon to match.
     */
    private boolean showMenu2 = false;

    /**
     * The four show flags decide which optional tiles get width and visibility. They are written
     * to the instance state bundle so a recreated activity lays out the same tiles.
     */
    private boolean showSensitive = false;

    private boolean showEmail = true;

    private boolean showManagement = false;

    private boolean showEnroll = false;

    UploadBackgroundImageTask uploadBackgroundImageTask;
    /**
     * Number of the last page merged into schools. A first-page load sets it to 1, a next-page
     * request asks for mPage + 1, and it is incremented only when that page brings items.
     */
    private int mPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Restored values take precedence over the application's current settings. The keys must
        // match those written in onSaveInstanceState, where showEnroll is stored under
        // "showRecruit".
        if (savedInstanceState != null) {
            showSensitive = savedInstanceState.getBoolean("showSensitive", false);
            showEmail = savedInstanceState.getBoolean("showEmail", false);
            showManagement = savedInstanceState.getBoolean("showManagement", false);
            showEnroll = savedInstanceState.getBoolean("showRecruit", false);
        } else {
            showSensitive = getApp().isShowSensitive();
            showEmail = getApp().isShowEmail();
            showManagement = getApp().isOpenArea();
            showEnroll = getApp().isOpenRecruit();
        }

        // The order matters. initHeadView reads the show flags set above, and initView uses the
        // list view from findViews and the header and tiles from initHeadView.
        findViews();
        initHeadView();
        initView();

        // Created only after initHeadView has assigned llConsensus. The margins are converted from
        // dp to pixels for the current display.
        unReadBadge = new MyBadgeView(this, llConsensus);
        unReadBadge.setBadgePosition(2);
        unReadBadge.setBadgeMargin(DisplayUtils.Dp2Px(this, 17.0F), DisplayUtils.Dp2Px(this, 8.0F));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unread count is fetched again every time the screen returns to the foreground, so
        // the badge on llConsensus is refreshed on each resume.
        new GetUnReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //敏感词
        if (showSensitive) {
            // The sensitive-word and consensus tiles share one flag. Setting visibility here works
            // alongside the zero-size layout params that initHeadView gives hidden tiles.
            llSensitive.setVisibility(View.VISIBLE);
            llConsensus.setVisibility(View.VISIBLE);
        } else {
            llSensitive.setVisibility(View.GONE);
            llConsensus.setVisibility(View.GONE);
        }
        //园长邮箱
        if (showEmail) {
            llDirectorEmail.setVisibility(View.VISIBLE);
        } else {
            llDirectorEmail.setVisibility(View.GONE);
        }
        //招生
        if (showEnroll) {
            llEnroll.setVisibility(View.VISIBLE);
        } else {
            llEnroll.setVisibility(View.GONE);
        }

        //区域管理
        if (showManagement) {
            // One flag drives four views: the statistics block, its divider, the child-count row
            // and the district tile.
            rlChildStatistics.setVisibility(View.VISIBLE);
            llDistrictManagement.setVisibility(View.VISIBLE);
            rlChild.setVisibility(View.VISIBLE);
            childViewLine.setVisibility(View.VISIBLE);
        } else {
            rlChildStatistics.setVisibility(View.GONE);
            llDistrictManagement.setVisibility(View.GONE);
            rlChild.setVisibility(View.GONE);
            childViewLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate, so they must be changed in both places together.
        outState.putBoolean("showSensitive", showSensitive);
        outState.putBoolean("showEmail", showEmail);
        outState.putBoolean("showManagement", showManagement);
        outState.putBoolean("showRecruit", showEnroll);
    }

    public void findViews() {
        kindergartenListView = (PullToRefreshListView) findViewById(R.id.kindergarten_list);
    }

    /**
     * 初始化headview
     */
    public void initHeadView() {
        // Inflated with no parent and later added as the list header in initView, so the whole
        // header scrolls with the school list.
        headView = LayoutInflater.from(this).inflate(R.layout.head_kindergarten_layout, null);
        childViewLine = headView.findViewById(R.id.childViewLine);
        rlChild = (RelativeLayout) headView.findViewById(R.id.rlChild);
        ivMore = (ImageView) headView.findViewById(R.id.ivMore);
        ivSearch = (ImageView) headView.findViewById(R.id.ivSearch);
        linearLayout2 = (AutoLinefeedLayout) headView.findViewById(R.id.linearLayout2);
        cover_image = (ImageView) headView.findViewById(R.id.cover_image);
        llNotice = (LinearLayout) headView.findViewById(R.id.llNotice);
        llInformation = (LinearLayout) headView.findViewById(R.id.llInformation);
        llCall = (LinearLayout) headView.findViewById(R.id.llCall);
        llCookBook = (LinearLayout) headView.findViewById(R.id.llCookBook);

        llSchoolAlbum = (LinearLayout) headView.findViewById(R.id.llSchoolAlbum);
        llClassTable = (LinearLayout) headView.findViewById(R.id.llClassTable);
        llSchoolNotice = (LinearLayout) headView.findViewById(R.id.llSchoolNotice);
        llConsensus = (LinearLayout) headView.findViewById(R.id.llConsensus);
        llSensitive = (LinearLayout) headView.findViewById(R.id.llSensitive);
        llGroup = (LinearLayout) headView.findViewById(R.id.llGroup);
        llPolicy = (LinearLayout) headView.findViewById(R.id.llPolicy);
        llDirectorEmail = (LinearLayout) headView.findViewById(R.id.llDirectorEmail);
        llDistrictManagement = (LinearLayout) headView.findViewById(R.id.llDistrictManagement);

        rlChildStatistics = (RelativeLayout) headView.findViewById(R.id.rlChildStatistics);
        tvBoyNum = (TextView) headView.findViewById(R.id.tvBoyNum);
        tvGirlNum = (TextView) headView.findViewById(R.id.tvGirlNum);
        tvGroupName = (TextView) headView.findViewById(R.id.tvGroupName);
        tvClassNum = (TextView) headView.findViewById(R.id.tvClassNum);
        tvTeacherNum = (TextView) headView.findViewById(R.id.tvTeacherNum);
        tvChildrenNum = (TextView) headView.findViewById(R.id.tvChildrenNum);
        tvSchoolName = (TextView) headView.findViewById(R.id.tvSchoolNum);
        groupChat = (LinearLayout) headView.findViewById(R.id.groupChat);

        llEnroll = (LinearLayout) headView.findViewById(R.id.llEnroll);
        // The header's own tiles get their listeners here. llNotice, llInformation, llCall and
        // llCookBook get theirs in initView.
        groupChat.setOnClickListener(this);

        ivMore.setOnClickListener(this);
        ivSearch.setOnClickListener(this);
        cover_image.setOnClickListener(this);
        llClassTable.setOnClickListener(this);
        llSchoolAlbum.setOnClickListener(this);
        llSchoolNotice.setOnClickListener(this);
        llSensitive.setOnClickListener(this);
        llConsensus.setOnClickListener(this);
        llGroup.setOnClickListener(this);
        llPolicy.setOnClickListener(this);

        llDirectorEmail.setOnClickListener(this);
        llDistrictManagement.setOnClickListener(this);
        rlChildStatistics.setOnClickListener(this);
        llEnroll.setOnClickListener(this);

        // The screen width in pixels sets the width given to each header tile below.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // Each shown tile takes one fifth of the screen width. For example, a 1080 px wide display
        // gives 1080 / 5 = 216 px per tile. Height wraps the content.
        LayoutParams lp = llSchoolNotice.getLayoutParams();
        lp.width = screenWidth / 5;
        lp.height = LayoutParams.WRAP_CONTENT;

        // llSensitive's own params are set to zero width and height. Any tile whose flag is off
        // gets these params, so it takes no space in the row.
        LayoutParams lp2 = llSensitive.getLayoutParams();
        lp2.width = 0;
        lp2.height = 0;

        llSchoolAlbum.setLayoutParams(lp);
        llClassTable.setLayoutParams(lp);
        llSchoolNotice.setLayoutParams(lp);
        // Widths are chosen only once, at creation. After that, onResume changes only visibility
        // for the same flags.
        if (showSensitive) {
            llSensitive.setLayoutParams(lp);
            llConsensus.setLayoutParams(lp);
        } else {
            llSensitive.setLayoutParams(lp2);
            llConsensus.setLayoutParams(lp2);
        }
        llGroup.setLayoutParams(lp);
        llPolicy.setLayoutParams(lp);

        if (showEmail) {
            llDirectorEmail.setLayoutParams(lp);
        } else {
            llDirectorEmail.setLayoutParams(lp2);
        }

        if (showEnroll) {
            llEnroll.setLayoutParams(lp);
        } else {
            llEnroll.setLayoutParams(lp2);
        }

        // Management mode also shows or hides the statistics rows here, before onResume applies
        // the same flag again.
        if (showManagement) {
            rlChildStatistics.setVisibility(View.VISIBLE);
            childViewLine.setVisibility(View.VISIBLE);
            rlChild.setVisibility(View.VISIBLE);
            llDistrictManagement.setLayoutParams(lp);
        } else {
            rlChildStatistics.setVisibility(View.GONE);
            childViewLine.setVisibility(View.GONE);
            rlChild.setVisibility(View.GONE);
            llDistrictManagement.setLayoutParams(lp2);
        }
    }

    /**
     * 组装listvioew
     */
    public void initView() {
        // Created once and reused; the cover_image click shows it at the bottom of the list view.
        mImageSourcePop = new ImageSourcePopupWindow(this, kindergartenListView, 0, "设置背景");

        llNotice.setOnClickListener(this);
        llInformation.setOnClickListener(this);
        llCall.setOnClickListener(this);
        llCookBook.setOnClickListener(this);


        // Header and footer go on the inner ListView that the pull-to-refresh wrapper exposes.
        listView = kindergartenListView.getRefreshableView();
        listView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
        listView.addHeaderView(headView);
        // Pulling only works from the top. Loading more pages at the bottom is handled by the
        // scroll listener and the footer instead.
        kindergartenListView.setMode(Mode.PULL_FROM_START);
        pullUpfooterView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
        finish_load = pullUpfooterView.findViewById(R.id.finish_load);
        upLoading = pullUpfooterView.findViewById(R.id.xlistview_footer_content);
        listView.addFooterView(pullUpfooterView);
        // Stays hidden until the list is scrolled to the bottom or paging ends.
        pullUpfooterView.setVisibility(View.GONE);
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This fires only when scrolling comes to rest (state 0) with the last row
                // visible. The count includes the header and footer, so a header, 10 schools and a
                // footer give 12 rows, and the check passes when position 11 is visible.
                if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (isLoading) {
                        //滚动到底部
                        pullUpfooterView.setVisibility(View.VISIBLE);
                        finish_load.setVisibility(View.GONE);
                        upLoading.setVisibility(View.VISIBLE);
                        //请求更多
                        if (null == getMoreDataTask) {
                            getMoreDataTask = new GetMoreDataTask();
                            getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            if (getMoreDataTask.getStatus() != AsyncTask.Status.RUNNING) {
                                getMoreDataTask = new GetMoreDataTask();
                                getMoreDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Receives the same schools list and the management flag, so later changes to the list
        // appear after notifyDataSetChanged.
        kindergartenAdapter = new KindergartenAdapter(this, schools, showManagement);
        kindergartenListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Passes true so the background step waits before it fetches page 1.
                mGetNewDataTask = new GetNewDataTask(true);
                mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        kindergartenListView.setAdapter(kindergartenAdapter);

        // The first load at startup runs with no delay and without the pull indicator.
        mGetNewDataTask = new GetNewDataTask(false);
        mGetNewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // Each tile id maps to one target screen. SchoolInfoActivity serves three tiles, told
        // apart by the "type" extra.
        switch (v.getId()) {
            case R.id.llNotice:
                //系统通知
                startActivity(new Intent(HomeActivity.this, NoticeActivity.class));
                break;
            case R.id.llInformation:
                //动态
                startActivity(new Intent(HomeActivity.this, DynamicsActivity.class));
                break;
            case R.id.llCall:
                //电话本
                startActivity(new Intent(HomeActivity.this, PhoneContactsActivity.class));
                break;
            case R.id.llCookBook:
                //食谱
                startActivity(new Intent(HomeActivity.this, CookBookActivity.class));
                break;
            case R.id.llSchoolAlbum:
                //校园相册
                startActivity(new Intent(HomeActivity.this, SchoolInfoActivity.class).putExtra("type", 2));
                break;
            case R.id.llDirectorEmail:
                //院长信箱
                startActivity(new Intent(HomeActivity.this, MailBoxAcitvity.class));
                break;
            case R.id.llDistrictManagement:
                //区域管理
                startActivity(new Intent(HomeActivity.this, DistrictManagementActivity.class));
                break;
            case R.id.llClassTable:
                //课程表
                startActivity(new Intent(HomeActivity.this, ClassTableActivity.class));
                break;

            case R.id.llSchoolNotice:
                //校园通知
                startActivity(new Intent(HomeActivity.this, SchoolInfoActivity.class).putExtra("type", 1));
                break;
            case R.id.llSensitive:
                //敏感词
                startActivity(new Intent(HomeActivity.this, SensitiveActivity.class));
                break;

            case R.id.groupChat:
                startActivity(new Intent(HomeActivity.this, ChatHistory.class));
                break;
            case R.id.llGroup:
                //集团图片数
                startActivity(new Intent(HomeActivity.this, GroupMainActivity.class));
                break;
            case R.id.llPolicy:
                //政策通知
                startActivity(new Intent(HomeActivity.this, PostPolicyActivity.class));
                break;
            case R.id.rlChildStatistics:
                //儿童统计
                startActivity(new Intent(HomeActivity.this, AreaStatActivity.class));
                break;
            case R.id.llConsensus:
                //type: 1、校园通知；2、校园相册；3、共识
                Intent intent = new Intent(HomeActivity.this, SchoolInfoActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                break;
            case R.id.ivMore:
                // Shows or hides the second menu row and swaps the icon so it matches the state.
                if (showMenu2) {
                    linearLayout2.setVisibility(View.GONE);
                    showMenu2 = false;
                    ivMore.setImageResource(R.drawable.btn_more);
                } else {
                    linearLayout2.setVisibility(View.VISIBLE);
                    showMenu2 = true;
                    ivMore.setImageResource(R.drawable.btn_more2);
                }
                break;
            case R.id.ivSearch:
                //搜索
                startActivity(new Intent(HomeActivity.this, SchoolSearchActivity.class));
                break;
            case R.id.llEnroll:
                //招生
                startActivity(new Intent(HomeActivity.this, EnrollActivity.class));
                break;
            case R.id.cover_image:
                // onActivityResult reads the album's pick as a Uri, which the single picker returns
                mImageSourcePop.setIS_SINGLE_IMG(true);
                mImageSourcePop.showAtLocation(kindergartenListView, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    /**
     * Scales the chosen image, uploads it as the group background and shows the returned image in
     * cover_image. A new instance is made for every upload and stored in a field so onDestroy can
     * cancel it.
     */
    private class UploadBackgroundImageTask extends AsyncTask<String, Object, Result> {
        Context context;
        ProgressDialog progressDialog;
        String scaledImagePath;
        boolean failed;

        public UploadBackgroundImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the work starts. It is dismissed in
            // handleUploadResult, or in onDestroy if the task is cancelled.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.isRunning));
            progressDialog.show();
        }

        @Override
        protected Result doInBackground(String... params) {
            return uploadScaledImage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleUploadResult(result);
        }

        protected void handleUploadResult(Result res) {
            // failed is set in onProgressUpdate. That call is queued before onPostExecute, so a
            // failed upload skips the result check and only dismisses the dialog, since its error
            // toast has already been shown.
            if (!failed) {
                // The response code is compared with "32007". The scaled temporary file is deleted
                // only on that match; any other code shows the network error toast.
                if (res.getCode().equals("32007")) {
                    deleteTempFile(scaledImagePath);
                    JSONObject jsonObject = (JSONObject) res.entity;
                    try {
                        // The cover is replaced and the confirmation toast shown only when the
                        // response carries an "image" URL.
                        if (jsonObject.has("image")) {
                            String imageUrl = jsonObject.getString("image");
                            ImageLoader.getInstance().displayImage(imageUrl, cover_image, GroupApplication.defaultAdvertOptions);
                            Toast toast = Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the UI thread with the exception passed by publishProgress in
            // uploadScaledImage.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                failed = true;
                Toast.makeText(HomeActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

        protected Result uploadScaledImage(String... params) {
            Result res = null;
            try {
                // params[0] is the path of the picked image. The returned scaled path is kept so
                // handleUploadResult can delete that file after a successful upload.
                scaledImagePath = ImageUtils.getScaledImage(getApp(), params[0]);
                res = ApiClient.updateBackgroundImage(getApp(), scaledImagePath);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is sent to the UI thread through onProgressUpdate, and res stays
                // null.
                publishProgress(e);
            }
            return res;
        }
    }

    /**
     * 取得第一页的请求
     */
    private class GetNewDataTask extends AsyncTask<Integer, Object, Result> {
        ProgressDialog progressDialog;
        boolean fromPullRefresh;

        public GetNewDataTask(boolean fromPullRefresh) {
            this.fromPullRefresh = fromPullRefresh;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return fetchFirstPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleNewData(result);
        }

        protected void handleNewData(Result res) {
            // A null result or entity skips all parsing, but the refresh indicator is still
            // stopped below.
            if (res != null && res.entity != null) {
                // "32001" is the code this request treats as success. Any other code shows the
                // server's message as a toast.
                if (res != null && res.getCode().equals("32001")) {
                    try {
                        JSONObject jsonObject = (JSONObject) res.entity;
                        if (jsonObject != null) {
                            // The list is replaced, and paging re-enabled, only when the response
                            // has a "school" array. The totals are read only inside this block.
                            if (jsonObject.has("school")) {
                                isLoading = true;
                                schools.clear();
                                JSONArray array = jsonObject.getJSONArray("school");
                                List<School> school = School.parse(array);
                                schools.addAll(school);

                                // Each total is optional. A missing key leaves the TextView's
                                // earlier text in place.
                                if (jsonObject.has("total_classnumber")) {
                                    tvClassNum.setText(jsonObject.getInt("total_classnumber") + "");
                                }

                                if (jsonObject.has("total_teachernumber")) {
                                    tvTeacherNum.setText(jsonObject.getInt("total_teachernumber") + "");
                                }

                                if (jsonObject.has("total_childnumber")) {
                                    tvChildrenNum.setText(jsonObject.getInt("total_childnumber") + "");
                                }

                                if (jsonObject.has("total_schoolnumber")) {
                                    tvSchoolName.setText(jsonObject.getInt("total_schoolnumber") + "");
                                }

                                if (jsonObject.has("total_boynumber")) {
                                    tvBoyNum.setText("男孩: " + jsonObject.getInt("total_boynumber"));
                                }
                                if (jsonObject.has("total_girlnumber")) {
                                    tvGirlNum.setText("女孩: " + jsonObject.getInt("total_girlnumber"));
                                }
                            }

                            // The image and the name are read whether or not the "school" array
                            // was present.
                            if (jsonObject.has("image")) {
                                String imageUrl = jsonObject.getString("image");
                                ImageLoader.getInstance().displayImage(imageUrl, cover_image, GroupApplication.defaultAdvertOptions);
                            }
                            if (jsonObject.has("name")) {
                                String name = jsonObject.getString("name");
                                tvGroupName.setText(" " + name);
                            }
                            kindergartenAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        schools.clear();
                        kindergartenAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // Runs on every path, so the pull indicator stops after success, an error code or a
            // null result.
            kindergartenListView.onRefreshComplete();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                ((Exception) values[0]).printStackTrace();
            }
        }

        /**
         * Resets mPage to 1 before the request, so the next GetMoreDataTask asks for page 2.
         */
        protected Result fetchFirstPage(Integer... params) {
            Result res = null;
            try {
                mPage = 1;
                if (fromPullRefresh) {
                    // A pull refresh waits 2000 ms before fetching, which keeps the indicator on
                    // screen at least that long.
                    Thread.sleep(2000);
                }
                res = ApiClient.getSchools(getApp(), mPage, "");
            } catch (Exception e) {
                publishProgress(e);
                e.printStackTrace();
            }
            return res;
        }
    }

    /**
     * 取更多的请求
     */
    private class GetMoreDataTask extends AsyncTask<Integer, Object, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return fetchNextPage(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleMoreData(result);
        }

        protected void handleMoreData(Result res) {
            // A non-null result without a "school" key leaves isLoading and the footer as they
            // were.
            if (res != null) {
                JSONObject jsonObject = (JSONObject) res.entity;
                try {
                    if (jsonObject != null) {
                        if (jsonObject.has("school")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("school");
                            // For example, with mPage at 1, page 2 is requested. If it holds 10
                            // schools they are appended and mPage becomes 2, so the next scroll to
                            // the bottom asks for page 3.
                            if (jsonArray.length() > 0) {
                                schools.addAll(School.parse(jsonArray));
                                mPage++;
                                kindergartenAdapter.notifyDataSetChanged();
                                isLoading = true;
                                finish_load.setVisibility(View.GONE);
                                upLoading.setVisibility(View.VISIBLE);
                                // The footer is hidden again until the next scroll to the bottom.
                                pullUpfooterView.setVisibility(View.GONE);
                            } else {
                                // An empty page ends paging. The footer then shows finish_load,
                                // and the scroll listener stops requesting pages.
                                isLoading = false;
                                finish_load.setVisibility(View.VISIBLE);
                                upLoading.setVisibility(View.GONE);
                                pullUpfooterView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result, such as from a request that threw, also ends paging until a
                // first-page reload sets isLoading to true again.
                isLoading = false;
                finish_load.setVisibility(View.VISIBLE);
                upLoading.setVisibility(View.GONE);
                pullUpfooterView.setVisibility(View.VISIBLE);
            }
            kindergartenListView.onRefreshComplete();
        }

        protected Result fetchNextPage(Integer... params) {
            Result res = null;
            try {
                // mPage is not changed here. The increment happens in handleMoreData only when
                // items arrive, so a page that comes back empty is requested again only after a
                // reload.
                res = ApiClient.getSchools(getApp(), mPage + 1, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }
    }

    /**
     * Handles three sources of a new cover image: the camera, the local album and request code 3,
     * whose result carries a bitmap. Each path ends in uploadImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果码为成功时才处理
        if (resultCode != RESULT_OK) {
            return;
        }

        // REQUEST_CODE_CAMERA expects the image at image.jpg in the external storage root. It is
        // copied into IMAGE_DIR under a name made from the current milliseconds. If the copy
        // fails, the exists check below skips the upload.
        if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_CAMERA) {

            // Naming the copy after the current milliseconds gives each camera shot its own file
            // in IMAGE_DIR.
            String fileName = String.valueOf(System.currentTimeMillis())
                    + ".jpg";
            try {
                FileUtils.copyFile(Environment.getExternalStorageDirectory() + "/" + "image.jpg", GroupApplication.IMAGE_DIR + fileName);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("照相后复制文件出错", e.toString());
            }
            File imageFile = new File(GroupApplication.IMAGE_DIR + fileName);
            if (null != imageFile && imageFile.exists()) {
                if (uploadType == UPLOAD_BACKGROUND) {
                    uploadImage(imageFile.getAbsolutePath());
                }
            }
        } else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_LOCAL) {
            if (data != null) {

                // A result without a Uri is ignored.
                Uri originalUri = data.getData();
                if (uploadType == UPLOAD_BACKGROUND && originalUri != null) {
                    // sendPicByUri may start the upload itself and return null. In that case the
                    // null check below prevents a second upload.
                    String imagePath = sendPicByUri(originalUri);
                    if (imagePath != null) {
                        uploadImage(imagePath);
                    }
                }
            }
        } else if (requestCode == 3) {
            if (data != null) {
                // The bitmap is read from the "data" extra and saved to external storage, and the
                // saved file's path is uploaded.
                Bundle bundle = data.getExtras();
                Bitmap bitmap = bundle.getParcelable("data");
                //保存截图
                String filename = saveBitmap(bitmap);
                if (filename != null) {
                    uploadImage(filename);
                }
            }
        }
    }

    /**
     * Starts a new UploadBackgroundImageTask for each call. The field keeps only the latest task
     * for onDestroy.
     */
    public void uploadImage(String imagePath) {
        if (uploadType == UPLOAD_BACKGROUND) {
            uploadBackgroundImageTask = new UploadBackgroundImageTask(HomeActivity.this);
            uploadBackgroundImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
        }
    }

    //删除缓存的临时文件
    public static void deleteTempFile(String tempPath) {
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public String saveBitmap(Bitmap bm) {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        String filename = dateFormat.format(date);
        String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + filename + ".jpg";
        File file = new File(filepath);
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // A failure while flushing or closing is only logged, and the path is still returned.
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filepath;
    }

    /**
     * 根据图库图片uri发送图片
     */
    private String sendPicByUri(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, null, null,
                null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("_data");
            String picturePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
            cursor.close();

            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return null;
            }
            uploadImage(picturePath);
            return null;
        } else {
            // This branch runs when the resolver returns no cursor, and it reads the Uri's path
            // directly as a file path.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, "找不到图片",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return null;

            }
            return file.getAbsolutePath();
        }

    }

    @Override
    protected void onDestroy() {
        if (uploadBackgroundImageTask != null) {
            uploadBackgroundImageTask.cancel(true);
            if (uploadBackgroundImageTask.progressDialog != null && uploadBackgroundImageTask.progressDialog.isShowing()) {
                uploadBackgroundImageTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Fetches the unread consensus count and shows or hides the badge on llConsensus. It runs on
     * each onResume.
     */
    private class GetUnReadTask extends AsyncTask<Integer, Object, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return fetchUnreadCount(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            updateUnreadBadge(result);
        }

        /**
         * A null result or a missing "unread_num" key leaves the badge as it is. A count above
         * zero shows it, and zero or less hides it.
         */
        protected void updateUnreadBadge(Result result) {
            if (result != null) {
                JSONObject jsonObject = (JSONObject) result.entity;
                try {
                    if (jsonObject != null) {
                        if (jsonObject.has("unread_num")) {
                            int unreadCount = jsonObject.getInt("unread_num");
                            if (unreadCount > 0) {
                                unReadBadge.show();
                            } else {
                                unReadBadge.hide(true);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected Result fetchUnreadCount(Integer... params) {
            Result res = null;
            try {
                // Exceptions are only logged, so the badge keeps its previous state when the
                // request fails.
                res = ApiClient.getUnreadConsensusnum(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }
    }
}
