/*
 * Shows one post's detail screen: a header with the author, text, media, likes, class and shield
 * label sits above a pull-to-refresh list of comments. onCreate reads the "consensus_id" extra,
 * builds the list with its header and a hidden "more" footer, then starts GetDetailTask. The task
 * fetches on a thread-pool executor, and back on the UI thread it parses the reply into the shared
 * dynamic field, fills the header and copies up to ten comments into the comments list that the
 * adapter shows. The footer switches between the first ten comments and all of them, using the
 * comment state stored on dynamic, so it needs a successful load first. showLoading, showContent
 * and showError each leave exactly one of the three panels visible.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.DetailCommentAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.bean.Comment;
import com.elneto.bureau.bean.Dynamic;
import com.elneto.bureau.bean.LikeInfo;
import com.elneto.bureau.bean.NoUnderLineSpan;
import com.elneto.bureau.utils.CustomUrlSpan;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.utils.WordCensorUtil;
import com.elneto.bureau.views.CircularImage;
import com.elneto.bureau.views.MultiImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 家园圈详情
 *
 */
public class DynamicDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Read once from the intent and passed unchanged to every GetDetailTask; getStringExtra gives
     * null when the extra is absent.
     */
    private String dynamicId;
    private DetailCommentAdapter adapter; // 评论的adapter
    private PullToRefreshListView plCommentList; // 评论区域
    /**
     * The same list instance backs the adapter, so handleResult and onClick change it in place and
     * then call notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<>(); // 评论区域的填充数据
    private LinearLayout llImgAudio;
    private MultiImageView multiImageView; // 没有视频的情况下，显示的图片和音频
    private JCVideoPlayerStandard videoView;
    private RelativeLayout rlVideo;
    private TextView tvContent, tvLike, tvBelongClass, tvShield;
    private ImageView ivIdentity; //用户身份图标
    private CircularImage headImage; // 用户头像
    private TextView tvName, tvTime;
    private View moreComment;
    private TextView tvMore;
    /**
     * Null until the first load succeeds; handleResult replaces it on every successful load, and
     * onClick reads and writes its comment state.
     */
    private Dynamic dynamic; // 所有的数据
    private RelativeLayout rlLoading, rlError; // 加载的时候、错误的时候
    private TextView btn_reload;
    /**
     * The latest task. The retry button starts a new one only when none exists or the last has
     * finished, pull-to-refresh always replaces it, and onDestroy cancels it.
     */
    private GetDetailTask mGetDetailTask;
    /**
     * Comment states stored on dynamic. NOT_OVERFLOW is used for 1 to 10 comments, COLLAPSED shows
     * the first ten with "更多", and EXPANDED shows all with "收起". With zero comments no state is
     * set.
     */
    private final int STATE_NOT_OVERFLOW = 0;
    private final int STATE_COLLAPSED = 1;
    private final int STATE_EXPANDED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail);
        dynamicId = getIntent().getStringExtra("consensus_id");
        // Must run before initView, which uses plCommentList and btn_reload right away.
        findViews();
        initView();
    }

    private void findViews() {
        plCommentList = (PullToRefreshListView) findViewById(R.id.plCommentList);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        rlError = (RelativeLayout) findViewById(R.id.rlError);
        btn_reload = (TextView) findViewById(R.id.btn_reload);
    }

    private void initView() {
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops repeated taps from stacking requests while one is still running; a retry
                // shows the loading panel again.
                if (mGetDetailTask == null || mGetDetailTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mGetDetailTask = new GetDetailTask(dynamicId, true);
                    mGetDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        ListView commentList = plCommentList.getRefreshableView();
        commentList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // 设置下拉更多
        plCommentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // 显示更多
        moreComment = LayoutInflater.from(this).inflate(R.layout.dynamic_detail_footview,
                null);
        tvMore = (TextView) moreComment.findViewById(R.id.tvMore);
        tvMore.setOnClickListener(this);
        // Passing false for isSelectable makes the footer row unselectable; only its tvMore text
        // reacts to clicks. It stays hidden until handleResult finds more than ten comments.
        commentList.addFooterView(moreComment, null, false);
        moreComment.setVisibility(View.GONE);
        // 内容评论区填充评论
        adapter = new DetailCommentAdapter(this, comments);
        //填充头部分内容
        findHeadViews();
        plCommentList.setRefreshingLabel(getString(R.string.refresh_more), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        plCommentList.setPullLabel("", PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        plCommentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh fetches again without the loading panel, so the list stays on
                // screen; handleResult later calls onRefreshComplete to stop the indicator.
                mGetDetailTask = new GetDetailTask(dynamicId, false);
                mGetDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        plCommentList.setAdapter(adapter);
        //第一次获取数据
        mGetDetailTask = new GetDetailTask(dynamicId, true);
        mGetDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //去掉a超链接默认认颜色和下划线
    private void removeHyperLinkUnderline(TextView tv) {
        // A single NoUnderLineSpan covers the whole text, from 0 to length. Text that is not
        // Spannable is left as it is. initHeadView calls this after interceptHyperLink, so the
        // span lands on the rebuilt text.
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            Log.i("test", "true");
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            sp.setSpan(new NoUnderLineSpan(), 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    //拦截a标签默认跳转，改为自己处理
    private void interceptHyperLink(TextView tv) {
        // Builds a copy of the text that keeps every span and adds a CustomUrlSpan over each
        // URLSpan's exact range. For example, links at 5..12 and 20..30 get custom spans at the
        // same ranges. The original URLSpans are not removed from the copy. If the text has no
        // URLSpan, it returns before setText and nothing is replaced.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urlspans = sp.getSpans(0, end, URLSpan.class);
            if (urlspans.length == 0) {
                return;
            }
            SpannableStringBuilder spb = new SpannableStringBuilder(text);
            for (URLSpan urlspan : urlspans) {
                CustomUrlSpan cus = new CustomUrlSpan(this, urlspan.getURL());
                spb.setSpan(cus, sp.getSpanStart(urlspan), sp.getSpanEnd(urlspan), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            tv.setText(spb);
        }
    }

    private void findHeadViews() {
        View detailHead = View.inflate(this, R.layout.dynamic_detail_head, null);
        tvContent = (TextView) detailHead.findViewById(R.id.tvContent); // 家园圈内容
        headImage = (CircularImage) detailHead.findViewById(R.id.cover_user_photo); // 用户头像
        ivIdentity = (ImageView) detailHead.findViewById(R.id.ivIdentity); // 用户身份
        tvName = (TextView) detailHead.findViewById(R.id.tvName); // 用户名字
        tvTime = (TextView) detailHead.findViewById(R.id.tvTime); // 创建时间
        llImgAudio = (LinearLayout) detailHead.findViewById(R.id.llImgAudio); // 图片和音频的区域
        rlVideo = (RelativeLayout) detailHead.findViewById(R.id.rlVideo); // 视频区域
        videoView = (JCVideoPlayerStandard) detailHead.findViewById(R.id.videoView);
        multiImageView = (MultiImageView) detailHead.findViewById(R.id.multiImagView); // 图片
        tvBelongClass = (TextView) detailHead.findViewById(R.id.tvBelongClass); // 所属班级
        tvLike = (TextView) detailHead.findViewById(R.id.tvLike); // 几个人觉得很赞
        tvShield = (TextView) detailHead.findViewById(R.id.tvShield); //  被屏蔽

        tvContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_UP over SpannableString text, the touch point is mapped into layout
                // coordinates by subtracting padding and adding scroll. The code then finds the
                // line at y and the character offset at x, and fires the first ClickableSpan
                // covering that offset. For example, a tap at (50, 30) with 10 left and 8 top
                // padding and no scroll is looked up at (40, 22). Returning true for every event
                // consumes it, so the view's own onTouchEvent does not receive it.
                int action = event.getAction();
                TextView widget = (TextView) v;
                Object text = widget.getText();
                if (text instanceof SpannableString && action == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();
                    x += widget.getScrollX();
                    y += widget.getScrollY();
                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    ClickableSpan[] link = ((SpannableString) text).getSpans(off, off,
                            ClickableSpan.class);
                    if (link.length != 0) {
                        link[0].onClick(widget);
                    }
                }
                return true;
            }
        });

        // Added to the inner ListView so the post scrolls together with its comments.
        plCommentList.getRefreshableView().addHeaderView(detailHead);
    }

    /**
     * 返回到上一页
     */
    public void back(View view) {
        finish();
    }

    /**
     * 获取数据
     */
    private class GetDetailTask extends
            AsyncTask<Integer, Object, com.elneto.bureau.api.Result> {
        private String dynamicId;
        /**
         * True for the first load and the retry button, which show the loading panel; false for
         * pull-to-refresh.
         */
        private boolean showProgress;

        public GetDetailTask(String dynamicId, boolean showProgress) {
            super();
            this.dynamicId = dynamicId;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                showLoading();
            }
        }

        @Override
        protected com.elneto.bureau.api.Result doInBackground(Integer... params) {
            // Runs off the UI thread and touches no views; the result goes to onPostExecute.
            return fetchDetail(params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    Exception e = (Exception) values[0];
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(com.elneto.bureau.api.Result result) {
            handleResult(result);
        }

        /**
         * 根据消息id获取消息详情
         */
        protected com.elneto.bureau.api.Result fetchDetail(Integer... params) {
            // Any exception from the API call is printed and becomes a null result, which
            // handleResult turns into the error panel.
            com.elneto.bureau.api.Result result = null;
            try {
                result = ApiClient.getDynamicDetail(getApp(),
                        dynamicId);
            } catch (Exception e) {
                // 报告错误
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected void handleResult(com.elneto.bureau.api.Result result) {
            // The branch depends on the reply code. "39050" parses the reply and fills the screen,
            // "20005" shows a toast and closes the activity, and any other code, or a null result
            // or entity, shows the error panel. onRefreshComplete is called at the end to stop a
            // running pull indicator.
            if (result != null && result.entity != null) {
                if (result != null && result.getCode().equals("39050")) {
                    try {
                        // The content panel is shown before parsing, so a parse failure leaves a
                        // visible but empty list instead of the loading panel.
                        showContent();
                        JSONObject detail = (JSONObject) result.entity;
                        dynamic = Dynamic.parse(detail);
                        // 初始化头部分数据
                        initHeadView();
                        // 填充评论区数据
                        comments.clear();
                        // With 1 to 10 comments, all are shown and the footer is hidden. With
                        // none, a single placeholder comment with empty type, content and sender
                        // gives the adapter one row. With more, only indices 0 to 9 are copied and
                        // the footer is shown. For example, 25 comments show 10 rows until "更多" is
                        // tapped, then 25.
                        if (dynamic.getComments().size() > 0 && dynamic.getComments().size() <= 10) {
                            comments.addAll(dynamic.getComments());
                            dynamic.setCommentState(STATE_NOT_OVERFLOW);
                            moreComment.setVisibility(View.GONE);
                        } else if (dynamic.getComments().size() == 0) {
                            // 如果评论区没有数据空置内容
                            Comment comment = new Comment();
                            comment.setType("");
                            comment.setContent("");
                            comment.setSenderName("");
                            comments.add(comment);
                            moreComment.setVisibility(View.GONE);
                        } else {
                            for (int i = 0; i < 10; i++) {
                                comments.add(dynamic.getComments().get(i));
                            }
                            moreComment.setVisibility(View.VISIBLE);
                            tvMore.setText("更多");
                            dynamic.setCommentState(STATE_COLLAPSED);
                        }
                        // Hands the adapter the same keyword list that WordCensorUtil applies to
                        // the header content.
                        adapter.setKeywords(dynamic.getKeywords());
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while parsing or filling the data leaves the comment list
                        // empty.
                        comments.clear();
                        adapter.notifyDataSetChanged();
                    }
                    //家园圈已删除
                } else if (result.getCode().equals("20005")) {
                    Toast.makeText(DynamicDetailActivity.this, "此记录已删除", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showError();
                }
            } else {
                showError();
            }
            plCommentList.onRefreshComplete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGetDetailTask != null) {
            // cancel(true) interrupts the background thread if it is running, and a cancelled
            // AsyncTask skips onPostExecute, so handleResult never touches views of a destroyed
            // activity.
            mGetDetailTask.cancel(true);
        }
    }

    private void initHeadView() {
        // Requires dynamic to be set. The avatar's display options are chosen from the poster's
        // type and gender.
        ImageLoader.getInstance().displayImage(dynamic.getPortrait(),
                headImage, Dynamic.getImageOptions(dynamic.getType(), dynamic.getGender()));
        // Null or empty content hides the text view; the text is still set below.
        if (dynamic.getContent() == null) {
            tvContent.setVisibility(View.GONE);
        } else if (dynamic.getContent().equals("")) {
            tvContent.setVisibility(View.GONE);
        }
        // The content is censored against the keyword list, then emoji codes are turned into
        // images. BufferType.SPANNABLE keeps the stored text mutable, so the span helpers below
        // can edit it in place.
        Spannable span = SmileUtils.getSmiledText(DynamicDetailActivity.this, WordCensorUtil.wordCensor(dynamic.getKeywords(), dynamic.getContent()));
        tvContent.setText(span, TextView.BufferType.SPANNABLE);
        interceptHyperLink(tvContent);
        removeHyperLinkUnderline(tvContent);
        // Only three types set an identity icon; any other type leaves the icon as it was.
        switch (dynamic.getType()) {
            case "relative":
                ivIdentity.setImageResource(R.drawable.icon_family);
                break;
            case "teacher":
                ivIdentity.setImageResource(R.drawable.icon_teacher);
                break;
            case "master":
                ivIdentity.setImageResource(R.drawable.icon_principal);
                break;
            default:
                break;
        }
        tvName.setText(dynamic.getName());
        tvTime.setText(StringUtils.friendlyTimeDynamic(dynamic.getUpdateTime()));
        // For video, the image area is hidden, the player gets the video path, and the thumbnail
        // is loaded into the player's own thumbnail view. Otherwise the image area is shown, and
        // the grid appears only when there are images.
        if (dynamic.getMediaType().equals("video")) {
            llImgAudio.setVisibility(View.GONE);
            rlVideo.setVisibility(View.VISIBLE);
            String imgUrl = dynamic.getVideoImage();
            videoView.setUp(dynamic.getVideoPath(), JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, "");
            ImageLoader.getInstance().displayImage(
                    imgUrl, videoView.thumbImageView, GroupApplication.defaultVideoOptions);
        } else {
            if (dynamic.getImageInfos() != null
                    && dynamic.getImageInfos().size() > 0) {
                multiImageView.setVisibility(View.VISIBLE);
                multiImageView.setList(dynamic.getImageInfos());
                multiImageView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                    // Opens the image viewer with the full image list and the index that was
                    // tapped.
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(DynamicDetailActivity.this, ShowImage3.class);
                        intent.putParcelableArrayListExtra("com.elneto.group.IMAGES", dynamic.getImageInfos());
                        intent.putExtra("com.elneto.group.IMAGE_POSITION", position);
                        startActivity(intent);
                    }
                });

            } else {
                multiImageView.setVisibility(View.GONE);
            }
            llImgAudio.setVisibility(View.VISIBLE);
            rlVideo.setVisibility(View.GONE);
        }

        // 赞
        if (dynamic.getLikeInfos().size() > 0) {
            tvLike.setVisibility(View.VISIBLE);
            String likeNames = "";
            // Names are joined with a full-width comma, for example "A，B，C". The HTML then begins
            // with ". ", and the ImageSpan over range 0..1 draws the like icon in place of that
            // dot.
            for (int j = 0; j < dynamic.getLikeInfos().size(); j++) {
                if (j == 0) {
                    likeNames = dynamic.getLikeInfos().get(j).getName();
                } else {
                    likeNames += "，" + dynamic.getLikeInfos().get(j).getName();
                }
            }
            Spanned text1 = Html.fromHtml("<font color=#4DD0C8>. " + likeNames + "</font><font color=#999999>");
            SpannableStringBuilder sssb = new SpannableStringBuilder(text1);
            Drawable d = getResources().getDrawable(
                    R.drawable.dynamic_btn_like2);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span1 = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            sssb.setSpan(span1, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvLike.setText(sssb);
        } else {
            tvLike.setVisibility(View.GONE);
        }
        // 所属班级
        tvBelongClass.setText("所属班级：" + dynamic.getClassName());
        // 被屏蔽
        if (dynamic.getStatus() == 1) {
            tvShield.setVisibility(View.GONE);
        } else if (dynamic.getStatus() == 3) {
            tvShield.setText("已自动屏蔽");
            tvShield.setVisibility(View.VISIBLE);
        } else if (dynamic.getStatus() == 4) {
            tvShield.setText("已手动屏蔽");
            tvShield.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        plCommentList.setVisibility(View.GONE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        plCommentList.setVisibility(View.VISIBLE);
        rlError.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
    }

    private void showError() {
        plCommentList.setVisibility(View.GONE);
        rlLoading.setVisibility(View.GONE);
        rlError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The footer is visible only after a load with more than ten comments, so dynamic is set
        // and the list has at least eleven entries whenever this runs. COLLAPSED shows every
        // comment; EXPANDED cuts back to indices 0 to 9. NOT_OVERFLOW has no case because the
        // footer is hidden then.
        switch (v.getId()) {
            case R.id.tvMore:
                switch (dynamic.getCommentState()) {
                    case STATE_COLLAPSED:
                        comments.clear();
                        comments.addAll(dynamic.getComments());
                        adapter.notifyDataSetChanged();
                        tvMore.setText("收起");
                        dynamic.setCommentState(STATE_EXPANDED);
                        break;
                    case STATE_EXPANDED:
                        comments.clear();
                        for (int i = 0; i < 10; i++) {
                            comments.add(dynamic.getComments().get(i));
                        }
                        adapter.notifyDataSetChanged();
                        tvMore.setText("更多");
                        dynamic.setCommentState(STATE_COLLAPSED);
                        break;
                }
                break;
        }
    }

}
