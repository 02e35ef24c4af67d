/*
 * Shows the current user's upload batches from UploadBatchDao in a list whose order is the reverse
 * of what the DAO returns, and lets the user pause, resume, select and delete them. Progress
 * callbacks, network callbacks and selection calls from TransmissionActivity all change the same
 * fields: uploadBatches, batchIds, lostBatchIds, progressMap, connection, batchId and progress.
 * They then post to a handler or call notifyDataSetChanged so the adapter redraws from that state.
 * Because rows are indexed in reversed order, the click handlers reload and reverse the list again
 * to find the batch at a position. The adapter's getCount reports its size through
 * getCountListener, which switches between the list and the empty view.
 */
package com.elneto.bureau.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.activity.TransmissionActivity;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.db.UploadBatchDao;
import com.elneto.bureau.db.UploadImageDao;
import com.elneto.bureau.db.UploadVideoDao;
import com.elneto.bureau.interfacepackage.ListViewCountListener;
import com.elneto.bureau.interfacepackage.OnNetStateListener;
import com.elneto.bureau.interfacepackage.OnUploadListener;
import com.elneto.bureau.receiver.ConnectionChangeReceiver;
import com.elneto.bureau.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several sources drive one list: the activity's delete hook, the adapter's count callback, upload
 * and network-state callbacks, and the connection receiver's listener.
 */
public class UpLoadingFragment extends Fragment implements TransmissionActivity.DeleteInterface,
		ListViewCountListener, OnNetStateListener, OnUploadListener, ConnectionChangeReceiver.OnNetChangeListener {
	private ListView transmissionList;
	private View tv_empty;
	private UpLoadAdapter upLoadAdapter;
	private List<UploadBatch> uploadBatches = new ArrayList<UploadBatch>();
	private UploadBatchDao uploadBatchDao;
	private UploadImageDao upLoadImageDao;
	/** 小视频 */
	private UploadVideoDao uploadVideoDao;
	/**
	 * Holds the batch id from the last onProgress call; getView checks it together with progress
	 * when drawing image batches.
	 */
	private String batchId = "";
	/**
	 * Set by onProgress, where -1 means the batch finished. getView fills that batch's bar once
	 * when it sees -1 and then resets the value to 0, so later redraws fall back to counting
	 * uploaded images.
	 */
	private int progress = -1;
	private GroupApplication mApp;
	/**
	 * Becomes false in disconnectNet and true in connectNet. While it is false, every row shows
	 * its failure strip, whatever lostBatchIds holds.
	 */
	private boolean connection = true;
	/**
	 * When true, rows show their checkboxes and hide the state text and the begin and pause
	 * buttons.
	 */
	private boolean showCheck = false;
	private boolean checkAll = false;
	/**
	 * Maps a video batch's task id to its last reported percent, or to -1 once finished. A task id
	 * with no entry is drawn as 0%.
	 */
	private Map<String, Integer> progressMap=new HashMap<String, Integer>();
	/**
	 * Ids of the selected batches. The contains checks before each add keep it free of duplicates,
	 * and its size is pushed to the activity as the choose count.
	 */
	private List<String> batchIds=new ArrayList<String>();
	/**
	 * Batches that reported a bad network state. recoverUpLoad and finished remove entries, and
	 * getView shows the failure strip for any row listed here.
	 */
	private List<String> lostBatchIds=new ArrayList<String>(); 
	private WeakReference<TransmissionActivity> parentWeakReference;
	/**
	 * The single instance handed out by newInstance. onDestroy clears it.
	 */
	public static UpLoadingFragment fragment;
	/**
	 * what 0 shows the empty view and what 1 shows the list. The change runs on a later pass of
	 * the handler's looper, not inside the getCount call that asked for it.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				transmissionList.setVisibility(View.GONE);
				tv_empty.setVisibility(View.VISIBLE);
				break;
			case 1:
				transmissionList.setVisibility(View.VISIBLE);
				tv_empty.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Cases 0 to 3 reload the batches from the DAO and reverse them before a redraw. Cases 0 and 2
	 * also drop duplicates. Case 2 also writes state 2 (paused) to the database for every batch in
	 * state 1 (uploading). Case 4 only redraws, which is enough for video progress because getView
	 * reads it from progressMap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				uploadBatches.clear();
				uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
				Collections.reverse(uploadBatches);
				removeDuplicate(uploadBatches);
				upLoadAdapter.notifyDataSetChanged();
				Log.e("$$$$$$$$$$$$","$$$$$$$$$$$$$$$");
				break;
			case 1:
				uploadBatches.clear();
				uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
				Collections.reverse(uploadBatches);
				upLoadAdapter.notifyDataSetChanged();
				break;
			case 2:
				try {
					uploadBatches.clear();
					uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
					Collections.reverse(uploadBatches);
					for (int i = 0; i < uploadBatches.size(); i++) {
						// Only the database row changes here. The list objects keep the state they
						// were loaded with until the next reload.
						if(uploadBatches.get(i).getUpLoadState()==1){
							uploadBatchDao.changeBatchState(
									uploadBatches.get(i).getId(), 2);
						}
					}
					removeDuplicate(uploadBatches);
					upLoadAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.e("请求超时将暂停按钮转换为开始按钮时捕获异常", e.toString());
				}
				break;
			case 3:
				uploadBatches.clear();
				uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
				Collections.reverse(uploadBatches);
				upLoadAdapter.notifyDataSetChanged();
				break;
			case 4:
				upLoadAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}
	};
	private SyncManager syncManager;
	private String userId;
	private WeakReference<UpLoadingFragment> thisWeakReference;
	private android.app.AlertDialog.Builder builder=null;
	private android.app.AlertDialog alert=null;

	/**
	 * Creates the instance on the first call, or after onDestroy cleared the field, and returns
	 * it. The static field holds it strongly, so the weak reference's get() returns that same
	 * object.
	 */
	public static UpLoadingFragment newInstance() {
		if (fragment == null) {
			fragment = new UpLoadingFragment();
			Log.e("进入构建fragment", "进入构建fragment");
		}
		WeakReference<UpLoadingFragment> mWeakReference= new WeakReference<UpLoadingFragment>(fragment);
		return mWeakReference.get();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists before the receiver listener is registered below, so early network
		// callbacks can call notifyDataSetChanged on it.
		upLoadAdapter = new UpLoadAdapter();
		upLoadImageDao = new UploadImageDao(getActivity()
				.getApplicationContext());
		uploadBatchDao = new UploadBatchDao(getActivity()
				.getApplicationContext());
		uploadVideoDao=new UploadVideoDao(getActivity().getApplicationContext());
		thisWeakReference=new WeakReference<UpLoadingFragment>(this);
		parentWeakReference = new WeakReference<TransmissionActivity>((TransmissionActivity) getActivity());
		userId = ((GroupApplication) getActivity().getApplication()).getCurrentUser().getUserId();
		mApp = (GroupApplication) getActivity().getApplicationContext();
		syncManager = SyncManager.getInstance();
		// Registers for network changes from onCreate, so connectNet and disconnectNet can run
		// before onCreateView has built the list view.
		mApp.getMyReceiver().setFragmentNetChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_up_loading, container,
				false);
		transmissionList = (ListView) view.findViewById(R.id.transmissionList);
		tv_empty = view.findViewById(R.id.tv_empty);
		initView();
		return view;
	}

	/**
	 * Binds the adapter and loads the list, so row 0 is the last entry the DAO returned.
	 */
	private void initView() {
		transmissionList.setAdapter(upLoadAdapter);
		uploadBatches.clear();
		uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
		Collections.reverse(uploadBatches);
		upLoadAdapter.notifyDataSetChanged();
	}

	@Override
	public void getCountListener(int size) {
		if (size == 0) {
			mhandler.sendEmptyMessage(0);
		} else {
			mhandler.sendEmptyMessage(1);
		}
	}

	public class UpLoadAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reporting the count only happens while this fragment is still reachable. The size is
			// returned either way.
			if(thisWeakReference!=null&&thisWeakReference.get()!=null){
				thisWeakReference.get().getCountListener(uploadBatches.size());
			}
			return uploadBatches.size();
		}

		@Override
		public Object getItem(int arg0) {
			return uploadBatches.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item id is just the row position, not a batch id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			Holder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_upload, null);
				viewHolder = new Holder();
				viewHolder.image1 = (ImageView) convertView
						.findViewById(R.id.ivImage1);
				viewHolder.image2 = (ImageView) convertView
						.findViewById(R.id.ivImage2);
				viewHolder.image3 = (ImageView) convertView
						.findViewById(R.id.ivImage3);
				viewHolder.image4 = (ImageView) convertView
						.findViewById(R.id.ivImage4);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar2);
				viewHolder.begin = (ImageView) convertView
						.findViewById(R.id.ivBegin);
				viewHolder.pause = (ImageView) convertView
						.findViewById(R.id.ivPause);

				viewHolder.dateTime1 = (TextView) convertView
						.findViewById(R.id.tv_date_time1);
				viewHolder.dateTime2 = (TextView) convertView
						.findViewById(R.id.tv_date_time2);
				viewHolder.day = (TextView) convertView.findViewById(R.id.tvDay);
				viewHolder.picToRight = (ImageView) convertView.findViewById(R.id.tvPicToRight);
				viewHolder.picNums = (TextView) convertView
						.findViewById(R.id.tvPicNums);
				viewHolder.progressText = (TextView) convertView
						.findViewById(R.id.tvProgress);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.ivIcon);
				viewHolder.errorLayout = (LinearLayout) convertView
						.findViewById(R.id.llError);
				viewHolder.errorText = (TextView) convertView
						.findViewById(R.id.tvError);
				viewHolder.stateText = (TextView) convertView
						.findViewById(R.id.tvState);
				viewHolder.chooseBox = (CheckBox) convertView.findViewById(R.id.cbChoose);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
				viewHolder.play=(ImageView) convertView.findViewById(R.id.ivPlay);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			final UploadBatch uploadBatch=uploadBatches.get(position);
			// Types 1, 2 and 3 pick a label and icon. Any other type leaves whatever a recycled
			// row showed before.
			if (uploadBatch.getType()==3){
				viewHolder.nameText.setText("集团公告");
				viewHolder.icon.setImageResource(R.drawable.gonggao_up);
			}
			else if(uploadBatch.getType()==1){
				viewHolder.nameText.setText("班级相册");
				viewHolder.icon.setImageResource(R.drawable.xiangce_up);
			}
			else if (uploadBatch.getType()==2){
				viewHolder.nameText.setText("成长记");
				viewHolder.icon.setImageResource(R.drawable.chengzhang);
			}
			if (showCheck){
				viewHolder.chooseBox.setVisibility(View.VISIBLE);
			}
			else viewHolder.chooseBox.setVisibility(View.GONE);
			// The listener is replaced before setChecked below. So setChecked fires this row's
			// listener, not the recycled row's old one. Because the checked value matches
			// batchIds.contains, that listener finds nothing to add or remove.
			viewHolder.chooseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if(!batchIds.contains(uploadBatch.getId())) {
							batchIds.add(uploadBatch.getId());
							if(parentWeakReference!=null&&parentWeakReference.get()!=null){
								parentWeakReference.get().setChooseCount(batchIds.size());
							}
						}
						Log.e("选中的position", batchIds.toString());
					}
					else{
						if(batchIds.contains(uploadBatch.getId())) {
							batchIds.remove(uploadBatch.getId());
							if(parentWeakReference!=null&&parentWeakReference.get()!=null){
								parentWeakReference.get().setChooseCount(batchIds.size());
							}
						}
						Log.e("选中的position", batchIds.toString());
					}
				}
			});
			if(batchIds.contains(uploadBatch.getId())){
				viewHolder.chooseBox.setChecked(true);
			}
			else viewHolder.chooseBox.setChecked(false);
			// getTime must hold a decimal long or parseLong throws NumberFormatException. The
			// formatted date must contain a space, or time[1] is out of bounds.
			viewHolder.day.setText(StringUtils.getWeekDate(Long
					.parseLong(uploadBatch.getTime())));
			String[] time = StringUtils.getDateToString2(
					Long.parseLong(uploadBatch.getTime())).split(" ");
			viewHolder.dateTime1.setText(time[0]);
			viewHolder.dateTime2.setText(time[1]);
			// The image rows are queried from the database on every bind of this row.
			final ArrayList<ImageInfo> images = upLoadImageDao
					.getImagesByBatchId(uploadBatch.getId());
			// Picks a thumbnail layout. With no images and no video, all thumbnails are hidden. A
			// video or a single image uses image1, and two or three images fill that many slots.
			// With 4 or more, four slots are used. For example, 6 images show four thumbnails plus
			// "6 张", while exactly 4 hide the count.
			if (images.size()==0&&uploadBatch.getIsVideo().equals("0")){
				viewHolder.image1.setVisibility(View.GONE);
				viewHolder.image2.setVisibility(View.GONE);
				viewHolder.image3.setVisibility(View.GONE);
				viewHolder.image4.setVisibility(View.GONE);
				viewHolder.picNums.setVisibility(View.GONE);
				viewHolder.picToRight.setVisibility(View.GONE);
				viewHolder.play.setVisibility(View.GONE);
			}
			else if (images.size()==1||uploadBatch.getIsVideo().equals("1")) {
				viewHolder.image1.setVisibility(View.VISIBLE);
				viewHolder.image2.setVisibility(View.GONE);
				viewHolder.image3.setVisibility(View.GONE);
				viewHolder.image4.setVisibility(View.GONE);
				viewHolder.picNums.setVisibility(View.GONE);
				viewHolder.picToRight.setVisibility(View.GONE);
				if(uploadBatch.getIsVideo().equals("1")){
					viewHolder.play.setVisibility(View.VISIBLE);
					String imagePath = "file://" + uploadVideoDao.getVideoByBatchId(uploadBatch.getId()).getImagePath();
					ImageLoader.getInstance().displayImage(
							imagePath,
							viewHolder.image1,
							GroupApplication.defaultOptions);
				}
				else {
					// The progress bar's visibility is only set in this single-image branch.
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.play.setVisibility(View.GONE);
					String imagePath = "file://" + images.get(0).getLocalPath();
					ImageLoader.getInstance().displayImage(
							imagePath,
							viewHolder.image1,
							GroupApplication.defaultOptions);
				}

			} else if (images.size()==2) {
				viewHolder.image1.setVisibility(View.VISIBLE);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image3.setVisibility(View.GONE);
				viewHolder.image4.setVisibility(View.GONE);
				viewHolder.picNums.setVisibility(View.GONE);
				viewHolder.picToRight.setVisibility(View.GONE);
				viewHolder.play.setVisibility(View.GONE);
				String imagePath1 = "file://" + images.get(0).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath1,
						viewHolder.image1,
						GroupApplication.defaultOptions);
				String imagePath2 = "file://" + images.get(1).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath2,
						viewHolder.image2,
						GroupApplication.defaultOptions);
			} else if (images.size()==3) {
				viewHolder.image1.setVisibility(View.VISIBLE);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image3.setVisibility(View.VISIBLE);
				viewHolder.image4.setVisibility(View.GONE);
				viewHolder.picNums.setVisibility(View.GONE);
				viewHolder.picToRight.setVisibility(View.GONE);
				viewHolder.play.setVisibility(View.GONE);
				String imagePath1 = "file://" + images.get(0).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath1,
						viewHolder.image1,
						GroupApplication.defaultOptions);
				String imagePath2 = "file://" + images.get(1).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath2,
						viewHolder.image2,
						GroupApplication.defaultOptions);
				String imagePath3 = "file://" + images.get(2).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath3,
						viewHolder.image3,
						GroupApplication.defaultOptions);
			} else if (images.size()>=4) {
				viewHolder.image1.setVisibility(View.VISIBLE);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image3.setVisibility(View.VISIBLE);
				viewHolder.image4.setVisibility(View.VISIBLE);
				viewHolder.play.setVisibility(View.GONE);
				String imagePath1 = "file://" + images.get(0).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath1,
						viewHolder.image1,
						GroupApplication.defaultOptions);
				String imagePath2 = "file://" + images.get(1).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath2,
						viewHolder.image2,
						GroupApplication.defaultOptions);
				String imagePath3 = "file://" + images.get(2).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath3,
						viewHolder.image3,
						GroupApplication.defaultOptions);
				String imagePath4 = "file://" + images.get(3).getLocalPath();
				ImageLoader.getInstance().displayImage(
						imagePath4,
						viewHolder.image4,
						GroupApplication.defaultOptions);
				if (images.size()>4){
					viewHolder.picNums.setVisibility(View.VISIBLE);
					viewHolder.picToRight.setVisibility(View.VISIBLE);
					viewHolder.picNums.setText(images.size()+" 张");}
				else {
					viewHolder.picNums.setVisibility(View.GONE);
					viewHolder.picToRight.setVisibility(View.GONE);
				}
			}
			// For image batches the bar's max is the image count and its progress is the number of
			// images in state 3. For example, 5 images with 2 in state 3 show "已上传2/5" and, when
			// failed, "3 张上传失败，请重试".
			if(uploadBatch.getIsVideo().equals("0")){
				viewHolder.progressBar.setMax(images.size());
				int state = 0;
				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).getUpLoadState() == 3) {
						state++;
					}
				}
				viewHolder.progressText.setText(" 已上传" + state + "/"
						+ images.size());
				// This is the finished case from onProgress: the first redraw of batch batchId
				// after a -1 shows a full bar and consumes the flag.
				if (batchId.equals(uploadBatch.getId())) {
					if (progress == -1) {
						viewHolder.progressBar.setProgress(images.size());
						progress = 0;
					} else {
						viewHolder.progressBar.setProgress(state);
					}
				} else {
					viewHolder.progressBar.setProgress(state);
				}
				if (!connection||lostBatchIds.contains(uploadBatch.getId())) {
					viewHolder.errorText.setText(images.size() - state + " 张上传失败，请重试");
					viewHolder.errorLayout.setVisibility(View.VISIBLE);
				} else {
					Log.e("隐藏上传失败", "隐藏上传失败");
					viewHolder.errorLayout.setVisibility(View.GONE);
				}
			}
			else if (uploadBatch.getIsVideo().equals("1")){
				// Video progress is a percent, so the max is 100. A stored -1 means finished and
				// is drawn and labelled as 100.
				Log.e("开始进度条更新",uploadBatch.getTaskId());
				viewHolder.progressBar.setMax(100);
					int num=0;
					if (progressMap.get(uploadBatch.getTaskId())!=null) {
						num=progressMap.get(uploadBatch.getTaskId());
					}
					else num=0;
				Log.e("视频进度条更新时的progress", uploadBatch.getTaskId()+":"+num);
				if(num==-1){
					Log.e("小视频上传完成","百分之百进度条");
					viewHolder.progressBar.setProgress(100);
				}
				else viewHolder.progressBar.setProgress(num);
				viewHolder.progressText.setText("已上传" + (num == -1 ? 100 : num) + "%");
				if (!connection||lostBatchIds.contains(uploadBatch.getId())) {
					viewHolder.errorText.setText("小视频上传失败，请重试");
					viewHolder.errorLayout.setVisibility(View.VISIBLE);
				} else {
					Log.e("隐藏上传失败", "隐藏上传失败");
					viewHolder.errorLayout.setVisibility(View.GONE);
				}
			}
			Log.e("任务状态", uploadBatch.getUpLoadState() + "");
			// State 0 (waiting) and 1 (uploading) show the pause button, and state 2 (paused)
			// shows the begin button. Other states keep the recycled row's button visibility.
			if (showCheck){
				viewHolder.stateText.setVisibility(View.GONE);
				viewHolder.begin.setVisibility(View.GONE);
				viewHolder.pause.setVisibility(View.GONE);
			}
			else if (uploadBatch.getUpLoadState()==0) {
				viewHolder.stateText.setText("等待上传");
				viewHolder.stateText.setVisibility(View.VISIBLE);
				viewHolder.begin.setVisibility(View.GONE);
				viewHolder.pause.setVisibility(View.VISIBLE);
			}
			else if (uploadBatch.getUpLoadState()==1) {
				viewHolder.stateText.setText("正在上传");
				viewHolder.stateText.setVisibility(View.VISIBLE);
				viewHolder.begin.setVisibility(View.GONE);
				viewHolder.pause.setVisibility(View.VISIBLE);
			}
			else if (uploadBatch.getUpLoadState()==2) {
				viewHolder.stateText.setVisibility(View.VISIBLE);
				viewHolder.begin.setVisibility(View.VISIBLE);
				viewHolder.pause.setVisibility(View.GONE);
				viewHolder.stateText.setText("暂停上传");
			}
			// A final copy so the click listeners can update this row's views directly, without a
			// full redraw.
			final Holder viewHolder2 = viewHolder;
			// Resuming is refused when getNetworkType() returns 0. Otherwise the batch is set to
			// state 0 in memory and in the database and handed to SyncManager. Its lost flag is
			// also cleared, which posts a reload.
			viewHolder.begin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mApp.getNetworkType()==0){
						Toast.makeText(getActivity(), "网络错误，请链接网络", Toast.LENGTH_SHORT).show();
					}
					else {
						// The field now points at the list the DAO returned instead of being
						// refilled. The batch is looked up by the row's position in that freshly
						// reversed list.
						uploadBatches=uploadBatchDao.getUpLoadBatchs(userId);
						Collections.reverse(uploadBatches);
						UploadBatch uploadBatch = uploadBatches.get(position);
						recoverUpLoad(uploadBatch.getId());
						uploadBatch.setUpLoadState(0);
						uploadBatchDao.changeBatchState(uploadBatch.getId(), 0);
						syncManager.recoverUpLoad(uploadBatch);
						viewHolder2.begin.setVisibility(View.GONE);
						viewHolder2.pause.setVisibility(View.VISIBLE);
						viewHolder2.stateText.setText("等待上传");
					}
				}
			});
			// Image batches pause at once. Video batches first ask for confirmation, since the
			// message warns the video restarts from the beginning. Pausing stops every task key
			// the batch may use: image id plus batch id, the video id, the batch id and the task
			// id. It then writes state 2.
			viewHolder.pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(uploadBatch.getIsVideo().equals("0")){
						uploadBatches=uploadBatchDao.getUpLoadBatchs(userId);
						Collections.reverse(uploadBatches);
						UploadBatch uploadBatch = uploadBatches.get(position);
						uploadBatch.setUpLoadState(2);
						uploadBatchDao.changeBatchState(uploadBatch.getId(), 2);
						List<ImageInfo> images=upLoadImageDao.getImagesByBatchId(uploadBatch.getId());
						for (int i = 0; i < images.size(); i++) {
							Log.e("移出图片任务id", images.get(i).getId()+"");
							syncManager.stopTask(images.get(i).getId()
									+ uploadBatch.getId());
						}
						syncManager.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatch.getId()).getVideoId());
						syncManager.stopTask(uploadBatch.getId());
						syncManager.stopTask(uploadBatch.getTaskId());
						viewHolder2.begin.setVisibility(View.VISIBLE);
						viewHolder2.pause.setVisibility(View.GONE);
						viewHolder2.stateText.setText("暂停上传");
					}
					else  if(uploadBatch.getIsVideo().equals("1")){
						// The dialog is kept in a field so its button listeners can dismiss it.
						alert=null;
						builder = new android.app.AlertDialog.Builder(getActivity());
						alert = builder.setIcon(R.drawable.icon_logo)
								.setTitle("提示：")
								.setMessage("暂停后下次上传视频需从头上传，是否继续？")
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alert.dismiss();
									}
								}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alert.dismiss();
										uploadBatches=uploadBatchDao.getUpLoadBatchs(userId);
										Collections.reverse(uploadBatches);
										UploadBatch uploadBatch = uploadBatches.get(position);
										uploadBatch.setUpLoadState(2);
										uploadBatchDao.changeBatchState(uploadBatch.getId(), 2);
										List<ImageInfo> images=upLoadImageDao.getImagesByBatchId(uploadBatch.getId());
										for (int i = 0; i < images.size(); i++) {
											Log.e("移出图片任务id", images.get(i).getId()+"");
											syncManager.stopTask(images.get(i).getId()
													+ uploadBatch.getId());
										}
										syncManager.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatch.getId()).getVideoId());
										syncManager.stopTask(uploadBatch.getId());
										syncManager.stopTask(uploadBatch.getTaskId());
										viewHolder2.begin.setVisibility(View.VISIBLE);
										viewHolder2.pause.setVisibility(View.GONE);
										viewHolder2.stateText.setText("暂停上传");
									}
								}).create();
						// 设置提示框的显示
						alert.show();
					}
				}
			});
			return convertView;
		}

		/**
		 * Caches a row's child views so recycled rows skip findViewById.
		 */
		class Holder {
			private ImageView image1;
			private ImageView image2;
			private ImageView image3;
			private ImageView image4;
			private ProgressBar progressBar;
			private ImageView begin;
			private ImageView pause;
			private TextView dateTime1;
			private TextView dateTime2;
			private TextView day;
			private ImageView picToRight;
			private TextView stateText;
			private TextView nameText;
			private ImageView play;
			private TextView picNums;
			private TextView progressText;
			private ImageView icon;
			private LinearLayout errorLayout;
			private TextView errorText;
			private CheckBox chooseBox;
		}
	}
	/**
	 * Reloads before redrawing so every row is rebound with the new checkbox mode. Existing
	 * selections stay in batchIds.
	 */
	public void setShowCheck(boolean showCheck) {
		this.showCheck = showCheck;
		uploadBatches.clear();
		uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
		Collections.reverse(uploadBatches);
		upLoadAdapter.notifyDataSetChanged();
	}
	/**
	 * True selects every loaded batch, pushing the running count after each add, so the last push
	 * gives the total. False clears the selection and pushes 0. The redraw then checks the boxes
	 * to match.
	 */
	public void setCheckAll(boolean checkAll) {
		this.checkAll=checkAll;
		if (this.checkAll){
			batchIds.clear();
			for (int i = 0; i < uploadBatches.size(); i++) {
				batchIds.add(uploadBatches.get(i).getId());
				if(parentWeakReference!=null&&parentWeakReference.get()!=null){
					parentWeakReference.get().setChooseCount(batchIds.size());
				}
			}
		}
		else {
			batchIds.clear();
			if(parentWeakReference!=null&&parentWeakReference.get()!=null){
				parentWeakReference.get().setChooseCount(batchIds.size());
			}
		}
		upLoadAdapter.notifyDataSetChanged();
	}
	/**
	 * Refills the given list with the first of each group of elements the LinkedHashSet treats as
	 * equal, keeping their original order, and returns that same list.
	 */
	private List<UploadBatch> removeDuplicate(List<UploadBatch> list)
	{
		Set<UploadBatch> set  = new LinkedHashSet<UploadBatch>();
		set.addAll(list);
		list.clear();
		list.addAll(set);
		return list;
	}
	@Override
	public void onProgress(final UploadBatch uploadBatch,final int progress) {
		Log.e("进入setProgress", "进入setProgress"+progress);
		// Callbacks that arrive before onCreate has created the adapter and DAOs are ignored.
		if (upLoadAdapter != null&&upLoadImageDao!=null &&uploadBatchDao!=null) {
			this.progress = progress;
			batchId = uploadBatch.getId();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (uploadBatch.getIsVideo().equals("1")){
				progressMap.put(uploadBatch.getTaskId(),progress);
				Log.e("进入小视频setProgress",uploadBatch.getTaskId()+":"+String.valueOf(progress));
				if (progress==-1){
					handler.sendEmptyMessage(0);
				}
				else {
					handler.sendEmptyMessage(4);
				}
			}
			else {
				if (progress == -1) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}
	}

	@Override
	public void finished(String id) {
		lostBatchIds.remove(id);
	}

	@Override
	public void connectNet() {
		Log.e("重新连上网络","重新连上网络开始异步上传");
		connection = true;
		if (mApp.getWifiUpload(mApp.getUid()) && mApp.getNetworkType() == 1) {
			uploadBatches.clear();
			uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
			Collections.reverse(uploadBatches);
			for (int i = 0; i < uploadBatches.size(); i++) {
				if(uploadBatches.get(i).getUpLoadState()==2){
					uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(),
							1);
					uploadBatches.get(i).setUpLoadState(1);
				}
				Log.e("重新连上网络恢复上传任务","重新连上网络恢复上传任务"+uploadBatches.get(i).getId());
				recoverUpLoad(uploadBatches.get(i).getId());
				syncManager.recoverUpLoad(uploadBatches.get(i));
			}
		}
		Log.e("重新连上网络", connection+"");
		upLoadAdapter.notifyDataSetChanged();
	}

	@Override
	public void disconnectNet() {
		Log.e("进入传输列表网络断开", "进入传输列表网络断开");
		handler.sendEmptyMessage(2);
		syncManager.stopAllTask();
		connection = false;
		uploadBatches.clear();
		uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
		Collections.reverse(uploadBatches);
		for (int i = 0; i < uploadBatches.size(); i++) {
			if(uploadBatches.get(i).getUpLoadState()==1){
				uploadBatchDao.changeBatchState(uploadBatches.get(i).getId(),
						2);
			}
		}
		removeDuplicate(uploadBatches);
		upLoadAdapter.notifyDataSetChanged();
	}

	/**
	 * 请求超时
	 */
	@Override
	public synchronized void onBadNetState(UploadBatch uploadBatch) {
		Log.e("进入传输列表界面请求超时","进入传输列表界面请求超时");
		syncManager.stopTask(uploadBatch.getTaskId());
		if (!lostBatchIds.contains(uploadBatch.getId())) {
			lostBatchIds.add(uploadBatch.getId());
		}
		handler.sendEmptyMessage(2);
	}

	@Override
	public void recoverUpLoad(String id) {
		Log.e("重新上传","重新上传");
		lostBatchIds.remove(id);
		handler.sendEmptyMessage(3);
	}

	/**
	 * 暂停
	 */
	public void stop() {
		if (batchIds.size()>0) {
			for (int i = 0; i < batchIds.size(); i++) {
				for (int j = 0; j < uploadBatches.size(); j++) {
					if (uploadBatches.get(j).getId().equals(batchIds.get(i))) {
						List<ImageInfo> images = upLoadImageDao.getImagesByBatchId(batchIds.get(i));
						Log.e("移出图片任务数量",images.size()+"张");
						for (int k = 0; k < images.size(); k++) {
							Log.e("移出图片任务id", images.get(k).getId()+"");
							syncManager.stopTask(images.get(k).getId()
									+ batchIds.get(i));
						}
						syncManager.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatches.get(j).getId()).getVideoId());
						syncManager.stopTask(uploadBatches.get(j).getTaskId());
						syncManager.stopTask(uploadBatches.get(j).getId());
						uploadBatches.get(j).setUpLoadState(2);
						uploadBatchDao.changeBatchState(
								uploadBatches.get(j).getId(), 2);
					}
				}
			}
		}
		upLoadAdapter.notifyDataSetChanged();
	}

	@Override
	public void setDeleteListener() {
		if (batchIds.size() > 0) {
				for (int j = 0; j < batchIds.size(); j++) {
					for (int i = 0; i < uploadBatches.size(); i++) {
						if(uploadBatches.get(i).getId().equals(batchIds.get(j))){
							ArrayList<ImageInfo> images = upLoadImageDao.getImagesByBatchId(uploadBatches.get(i).getId());
							for (int k = 0; k < images.size(); k++) {
								syncManager.stopTask(images.get(k).getId()+ uploadBatches.get(i).getId());
							}
							syncManager.stopTask(uploadVideoDao.getVideoByBatchId(uploadBatches.get(i).getId()).getVideoId());
							syncManager.stopTask(uploadBatches.get(i).getId());
							syncManager.stopTask(uploadBatches.get(i).getTaskId());
						}
					}
					uploadBatchDao.deleteBatch(batchIds.get(j));
				}
				uploadBatches.clear();
				uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(userId));
				Collections.reverse(uploadBatches);
				if (uploadBatches.size()==0){
				}
				showCheck=false;
				checkAll=false;
			upLoadAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		fragment=null;
		super.onDestroy();
	}
}
