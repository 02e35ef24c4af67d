/*
 * Lists the current user's finished upload batches and lets the user select some of them for
 * deletion. Every reload (on view creation, resume, a finished upload or a deletion) takes the
 * batches from UploadBatchDao in the DAO's order, reverses that order and has the adapter redraw.
 * The ids the user has checked are kept in batchIds, which outlives row recycling, so each bound
 * row takes its checkbox state from that list. The selection count is pushed to the hosting
 * TransmissionActivity, which calls setShowCheck, setCheckAll and setDeleteListener. Each time the
 * list asks for its count, the fragment also switches between the list and the empty view.
 */
package com.elneto.bureau.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.TransmissionActivity;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.bean.VideoInfo;
import com.elneto.bureau.db.UploadBatchDao;
import com.elneto.bureau.db.UploadImageDao;
import com.elneto.bureau.db.UploadVideoDao;
import com.elneto.bureau.interfacepackage.ListViewCountListener;
import com.elneto.bureau.interfacepackage.OnUploadListener;
import com.elneto.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpFinishFragment extends Fragment implements TransmissionActivity.DeleteInterface, ListViewCountListener, OnUploadListener {
    /**
     * Static single instance handed out by newInstance and cleared in onDestroy, so a new fragment
     * is made only after the old one is destroyed.
     */
    public static UpFinishFragment fragment = null;
    private ListView transmissionList;
    private View tv_empty;
    private UpFinishAdapter upFinishAdapter;
    private UploadImageDao upLoadImageDao;
    private UploadBatchDao uploadBatchDao;
    private UploadVideoDao uploadVideoDao;
    /**
     * Rows shown by the adapter, already in reversed DAO order; positions in the ListView index
     * straight into this list.
     */
    private List<UploadBatch> uploadBatches = new ArrayList<UploadBatch>();
    /**
     * Ids of the checked batches, kept apart from the row views because ListView reuses rows;
     * getView reads it to restore each checkbox and delete reads it to know what to remove.
     */
    private List<String> batchIds = new ArrayList<String>();//用户选中的上传批次的id
    private boolean showCheck = false;// 是否显示选择框
    private boolean checkAll = false;// 是否全选
    /**
     * Weak reference to the hosting activity, checked for null before each selection-count update.
     */
    private WeakReference<TransmissionActivity> parentWeakReference;
    private WeakReference<UpFinishFragment> thisWeakReference;
    private GroupApplication mApp;
    private String userId;
    /**
     * Runs adapter refreshes on the thread whose Looper the Handler took when the fragment was
     * built; finished() posts message 0 here rather than touching the adapter directly. Other
     * message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    upFinishAdapter.notifyDataSetChanged();
                    upFinishAdapter.notifyDataSetInvalidated();
                    Log.e("FINISH$$$$$$", "$$$$$$$$$$$$$$$");
                    break;
            }
        }
    };


    /**
     * The WeakReference wrapper does not change the result: the static field still holds the
     * instance, so get() returns that same fragment.
     */
    public static UpFinishFragment newInstance() {
        if (null == fragment) {
            fragment = new UpFinishFragment();
        }
        return new WeakReference<UpFinishFragment>(fragment).get();
    }

    /**
     * Assumes the hosting activity is a TransmissionActivity and the application is a
     * GroupApplication with a logged-in user; otherwise the casts or getCurrentUser().getUserId()
     * fail. The DAOs and adapter made here must exist before onCreateView runs initView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upFinishAdapter = new UpFinishAdapter();
        upLoadImageDao = new UploadImageDao(getActivity().getApplicationContext());
        uploadBatchDao = new UploadBatchDao(getActivity().getApplicationContext());
        uploadVideoDao = new UploadVideoDao(getActivity().getApplicationContext());
        thisWeakReference = new WeakReference(this);
        parentWeakReference = new WeakReference((TransmissionActivity) getActivity());
        mApp = (GroupApplication) getActivity().getApplicationContext();
        userId = ((GroupApplication) getActivity().getApplication()).getCurrentUser().getUserId();//获取当前用户的id
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_up_finish, container, false);
        transmissionList = (ListView) view.findViewById(R.id.transmissionList);
        tv_empty= view.findViewById(R.id.tv_empty);
        initView();
        return view;
    }


    /**
     * First load of the finished batches for userId; the reverse puts the last record the DAO
     * returns at the top of the list.
     */
    private void initView() {
        transmissionList.setAdapter(upFinishAdapter);
        uploadBatches.clear();
        uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
        Collections.reverse(uploadBatches);
        upFinishAdapter.notifyDataSetChanged();
    }

    /**
     * Only changes checkbox visibility; the selection in batchIds is kept, so hiding and showing
     * the boxes again restores the same checks.
     */
    public void setShowCheck(boolean showCheck) {
        this.showCheck = showCheck;
        upFinishAdapter.notifyDataSetChanged();
        upFinishAdapter.notifyDataSetInvalidated();
    }

    /**
     * Selecting all copies the id of every loaded batch into batchIds, for example 5 rows give a
     * count of 5 sent to the activity; deselecting clears the list and sends 0. The refresh
     * afterwards makes every visible row rebind and call setChecked from the new batchIds.
     */
    public void setCheckAll(boolean checkAll) {
        this.checkAll = checkAll;
        if (this.checkAll) {//选择全部
            batchIds.clear();
            for (int i = 0; i < uploadBatches.size(); i++) {
                batchIds.add(uploadBatches.get(i).getId());
            }
            if (null != parentWeakReference && null != parentWeakReference.get()) {
                parentWeakReference.get().setChooseCount(batchIds.size());
            }
        } else {
            batchIds.clear();
            if (null != parentWeakReference && null != parentWeakReference.get()) {
                parentWeakReference.get().setChooseCount(batchIds.size());
            }
        }
        upFinishAdapter.notifyDataSetChanged();
        upFinishAdapter.notifyDataSetInvalidated();
    }

    /***
     * 删除操作
     */
    @Override
    public void setDeleteListener() {
        // With nothing selected this does nothing and shows no toast. Otherwise each selected
        // batch is deleted through the DAO, the list is reloaded from the database, not edited in
        // place, and check mode and select-all are turned off before the rows are redrawn.
        if (batchIds.size() > 0) {
            for (int i = 0; i < batchIds.size(); i++) {
                uploadBatchDao.deleteBatch(batchIds.get(i));//更改数据
            }
            uploadBatches.clear();
            uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
            Collections.reverse(uploadBatches);
            showCheck = false;//做删除时的初始化
            checkAll = false;
            upFinishAdapter.notifyDataSetChanged();
            upFinishAdapter.notifyDataSetInvalidated();
            Toast.makeText(mApp, "删除成功", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Reloads on every resume so that batches finished or deleted while the fragment was hidden
     * are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        uploadBatches.clear();
        uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
        Collections.reverse(uploadBatches);
        upFinishAdapter.notifyDataSetChanged();
        upFinishAdapter.notifyDataSetInvalidated();
    }

    /**
     * Progress is ignored here; this list holds only finished batches, so only finished() changes
     * it.
     */
    @Override
    public void onProgress(UploadBatch batch, int progress) {// 更新进度

    }

    /**
     * The batchId argument is not used; the whole finished list is reloaded for the current user.
     * The adapter refresh goes through the Handler instead of running on the calling thread.
     */
    @Override
    public void finished(String batchId) {// 完成一个批次的上传
        if (null != upFinishAdapter) {
            uploadBatches.clear();
            uploadBatches.addAll(uploadBatchDao.getFinishedBatchs(userId));
            Collections.reverse(uploadBatches);
            handler.sendEmptyMessage(0);
        }
    }

    /***
     * Adapter接口返回数据个数
     */
    @Override
    public void getCountListener(int count) {
        // Called from the adapter's getCount, so the empty view follows the row count after every
        // data change; a count of 0 hides the ListView and shows tv_empty.
        if(count==0){//没有数据隐藏Listview,显示空布局
            transmissionList.setVisibility(View.GONE);
            tv_empty.setVisibility(View.VISIBLE);
        }
        else {//显示Lisview,隐藏空布局
            transmissionList.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the static field lets the next newInstance call build a fresh fragment instead of
     * returning a destroyed one.
     */
    @Override
    public void onDestroy() {
        fragment = null;
        super.onDestroy();
    }

    /**
     * Binds each UploadBatch to a row with a type label and icon, a checkbox, a weekday and
     * date/time text, and up to four thumbnails or a video cover.
     */
    private class UpFinishAdapter extends BaseAdapter {

        /**
         * Reports the count to the fragment's empty-view switch as a side effect, so a count
         * request from the ListView also updates visibility.
         */
        @Override
        public int getCount() {
            if (null != thisWeakReference && null != thisWeakReference.get()) {
                thisWeakReference.get().getCountListener(uploadBatches.size());
            }
            return uploadBatches.size();
        }

        @Override
        public Object getItem(int position) {
            return uploadBatches.get(position);
        }

        /**
         * Uses the position as the id, so ids are not stable across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder caches the child views of a reused row, so findViewById runs only when a new
            // row is inflated.
            Holder holder;
            final UploadBatch uploadBatch;//上传批次
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_upload_finish, null);
                holder = new Holder();
                holder.image1 = (ImageView) convertView.findViewById(R.id.ivImage1);
                holder.image2 = (ImageView) convertView.findViewById(R.id.ivImage2);
                holder.image3 = (ImageView) convertView.findViewById(R.id.ivImage3);
                holder.image4 = (ImageView) convertView.findViewById(R.id.ivImage4);
                holder.dateTime1 = (TextView) convertView.findViewById(R.id.tv_date_time1);
                holder.dateTime2 = (TextView) convertView.findViewById(R.id.tv_date_time2);
                holder.day = (TextView) convertView.findViewById(R.id.tvDay);
                holder.choose = (CheckBox) convertView.findViewById(R.id.cbChoose);
                holder.picToRight = (ImageView) convertView.findViewById(R.id.tvPicToRight);
                holder.picNums = (TextView) convertView.findViewById(R.id.tvPicNums);
                holder.item = convertView.findViewById(R.id.item);

                holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.play = (ImageView) convertView.findViewById(R.id.ivPlay);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            uploadBatch = uploadBatches.get(position);
            // Types 1, 2 and 3 each pick their own label text and icon.
            if (uploadBatch.getType() == 3) {
                holder.name.setText("集团公告");
                holder.icon.setImageResource(R.drawable.gonggao_up);
            } else if (uploadBatch.getType() == 1) {
                holder.name.setText("班级相册");
                holder.icon.setImageResource(R.drawable.xiangce_up);
            } else if (uploadBatch.getType() == 2) {
                holder.name.setText("成长记");
                holder.icon.setImageResource(R.drawable.chengzhang);
            }
            if (showCheck) {//显示选择框
                holder.choose.setVisibility(View.VISIBLE);
            } else {//隐藏选择框
                holder.choose.setVisibility(View.GONE);
            }
            // The listener is replaced before setChecked below, so a reused checkbox cannot fire
            // the previous row's listener. The new listener runs for this batch's id, and its
            // contains checks stop setChecked from adding a duplicate id or removing an absent
            // one.
            holder.choose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {//选中,存储选中的批次
                        if (!batchIds.contains(uploadBatch.getId())) {
                            batchIds.add(uploadBatch.getId());
                            if (null != parentWeakReference && null != parentWeakReference.get()) {
                                parentWeakReference.get().setChooseCount(batchIds.size());
                            }
                        }
                        Log.e("选中的position", batchIds.toString());
                    } else {//未选中，则移除
                        if (batchIds.contains(uploadBatch.getId())) {
                            batchIds.remove(uploadBatch.getId());
                            if (null != parentWeakReference && null != parentWeakReference.get()) {
                                parentWeakReference.get().setChooseCount(batchIds.size());
                            }
                        }
                        Log.e("选中的position", batchIds.toString());

                    }
                }
            });

            if (batchIds.contains(uploadBatch.getId())) //如果存在批次则选中状态
            {
                holder.choose.setChecked(true);
            } else {
                holder.choose.setChecked(false);
            }


            // getTime must be a numeric string of milliseconds or parseLong throws. The formatted
            // string is split on spaces, so it must contain at least one space: the part before
            // the first space goes to dateTime1 and the part after it to dateTime2.
            holder.day.setText(StringUtils.getWeekDate(Long.parseLong(uploadBatch.getTime())));
            String[] date2time = StringUtils.getDateToString2(Long.parseLong(uploadBatch.getTime())).split(" ");
            holder.dateTime1.setText(date2time[0]);
            holder.dateTime2.setText(date2time[1]);
            // The image count and getIsVideo, which must not be null, choose the layout. The video
            // test comes before the size tests, so a video batch always takes the one-thumbnail
            // branch, whatever its image count.
            ArrayList<ImageInfo> imagesByBatchId = upLoadImageDao.getImagesByBatchId(uploadBatch.getId());
            // No images and not a video: every thumbnail, the count, the arrow and the play icon
            // are hidden.
            if (imagesByBatchId.size() == 0 && uploadBatch.getIsVideo().equals("0")) {//此批次没有图片也不是视频
                holder.image1.setVisibility(View.GONE);
                holder.image2.setVisibility(View.GONE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.picNums.setVisibility(View.GONE);
                holder.picToRight.setVisibility(View.GONE);
                holder.play.setVisibility(View.GONE);
            } else if (imagesByBatchId.size() == 1 || uploadBatch.getIsVideo().equals("1")) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.GONE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.picNums.setVisibility(View.GONE);
                holder.picToRight.setVisibility(View.GONE);

                if (uploadBatch.getIsVideo().equals("1")) {
                    holder.play.setVisibility(View.VISIBLE);
                    VideoInfo videoByBatchId = uploadVideoDao.getVideoByBatchId(uploadBatch.getId());
                    String imagePath = videoByBatchId.getImagePath();
                    Log.e("小视频path", videoByBatchId.getLocalPath());
                    Log.e("小视频封面图片path", imagePath);

                    ImageLoader.getInstance().displayImage("file://" + imagePath, holder.image1, GroupApplication.defaultOptions);
                } else {
                    holder.play.setVisibility(View.GONE);
                    ImageInfo imageInfo = imagesByBatchId.get(0);
                    ImageLoader.getInstance().displayImage("file://" + imageInfo.getLocalPath(), holder.image1, GroupApplication.defaultOptions);
                }


            } else if (imagesByBatchId.size() == 2) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                holder.picNums.setVisibility(View.GONE);
                holder.picToRight.setVisibility(View.GONE);
                holder.play.setVisibility(View.GONE);
                ImageInfo imageInfo1 = imagesByBatchId.get(0);
                ImageLoader.getInstance().displayImage("file://" + imageInfo1.getLocalPath(), holder.image1, GroupApplication.defaultOptions);
                ImageInfo imageInfo2 = imagesByBatchId.get(1);
                ImageLoader.getInstance().displayImage("file://" + imageInfo2.getLocalPath(), holder.image2, GroupApplication.defaultOptions);
            } else if (imagesByBatchId.size() == 3) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.VISIBLE);
                holder.image4.setVisibility(View.GONE);
                holder.picNums.setVisibility(View.GONE);
                holder.picToRight.setVisibility(View.GONE);
                holder.play.setVisibility(View.GONE);
                ImageInfo imageInfo1 = imagesByBatchId.get(0);
                ImageLoader.getInstance().displayImage("file://" + imageInfo1.getLocalPath(), holder.image1, GroupApplication.defaultOptions);
                ImageInfo imageInfo2 = imagesByBatchId.get(1);
                ImageLoader.getInstance().displayImage("file://" + imageInfo2.getLocalPath(), holder.image2, GroupApplication.defaultOptions);
                ImageInfo imageInfo3 = imagesByBatchId.get(2);
                ImageLoader.getInstance().displayImage("file://" + imageInfo3.getLocalPath(), holder.image3, GroupApplication.defaultOptions);
            } else if (imagesByBatchId.size() >= 4) {
                holder.image1.setVisibility(View.VISIBLE);
                holder.image2.setVisibility(View.VISIBLE);
                holder.image3.setVisibility(View.VISIBLE);
                holder.image4.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.GONE);
                ImageInfo imageInfo1 = imagesByBatchId.get(0);
                ImageLoader.getInstance().displayImage("file://" + imageInfo1.getLocalPath(), holder.image1, GroupApplication.defaultOptions);
                ImageInfo imageInfo2 = imagesByBatchId.get(1);
                ImageLoader.getInstance().displayImage("file://" + imageInfo2.getLocalPath(), holder.image2, GroupApplication.defaultOptions);
                ImageInfo imageInfo3 = imagesByBatchId.get(2);
                ImageLoader.getInstance().displayImage("file://" + imageInfo3.getLocalPath(), holder.image3, GroupApplication.defaultOptions);
                ImageInfo imageInfo4 = imagesByBatchId.get(3);
                ImageLoader.getInstance().displayImage("file://" + imageInfo4.getLocalPath(), holder.image4, GroupApplication.defaultOptions);
                if (imagesByBatchId.size() > 4) {
                    holder.picNums.setVisibility(View.VISIBLE);
                    holder.picToRight.setVisibility(View.VISIBLE);
                    holder.picNums.setText(imagesByBatchId.size() + " 张");

                } else {
                    holder.picNums.setVisibility(View.GONE);
                    holder.picToRight.setVisibility(View.GONE);
                }

            }

            return convertView;
        }

        /**
         * Every field is set once when a row is inflated, and the Holder is stored as the row's
         * tag for reuse.
         */
        class Holder {
            private ImageView image1;
            private ImageView image2;
            private ImageView image3;
            private ImageView image4;
            private TextView dateTime1;
            private TextView dateTime2;
            private TextView day;
            private CheckBox choose;//选择框
            private ImageView picToRight; //图集右边的箭头
            private TextView picNums;//图片数量
            private View item;
            private ImageView icon;//ListView  头像图标
            private TextView name;//ListView 名字
            private ImageView play; //小视频播放按钮

        }
    }
}
