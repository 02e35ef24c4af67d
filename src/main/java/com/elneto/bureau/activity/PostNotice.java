/*
 * Collects a notice from the user and hands it to a sync manager. The notice has a title,
 * emoticon-rich content, up to eight pictures, recorded audio, an optional reminder time, a
 * reply-confirmation flag and a destination of either schools or one group. onCreate finds the
 * views, restores any saved state, wires listeners in initView and sets up input in setupView.
 * Picture, school and group choices come back through onActivityResult and are stored in
 * mDetail.mImgs, selectedImgs, schoolIds/mType and groupId. publish validates these, fills mDetail
 * and posts it on a worker thread before finishing; sendType decides whether schoolIds or groupId
 * is used as the destination.
 */
package com.elneto.bureau.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ExpressionAdapter;
import com.elneto.bureau.adapter.ExpressionPagerAdapter;
import com.elneto.bureau.adapter.LocalAudioAdapter;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.utils.AudioRecorder;
import com.elneto.bureau.utils.CommonUtils;
import com.elneto.bureau.utils.FileSizeUtil;
import com.elneto.bureau.utils.FileUtils;
import com.elneto.bureau.utils.SmileUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.views.ExpandGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 发布通知
 *
 */
public class PostNotice extends BaseActivity implements TextWatcher,
		View.OnClickListener {

	/**
	 * Picture cap. ImagesAdapter shows an extra "add" cell only below this count, and addPicture
	 * refuses to add beyond it.
	 */
	public static final int MAX_PIC_COUNT = 8;
	/**
	 * Starts at 1 and becomes 2 only while the radio button with id schoolType is checked; it is
	 * forwarded to SyncManager.post.
	 */
	public int noticeType = 1;
	public RadioGroup gpNoticeType;
	View ll_container;
	Notice mDetail;
	EditText mEtNoticeTitle;
	GridView mGvGrowImgs, mGvGrowRadios;

	ImagesAdapter mImgAdapter;

	LocalAudioAdapter mAudiosAdapter;
	private EditText mEditTextContent;
	/**
	 * Kept in the same order as mDetail.mImgs. Grid positions index this list, and a long-press
	 * delete removes the same index from both lists, so the two lists must stay aligned.
	 */
	public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();

	/** 表情列表 */
	private List<String> reslist;
	/** 显示表情的viewpager */
	private ViewPager expressionViewpager;
	/** 表情容器 */
	private LinearLayout emojiIconContainer;
	/** 完成按钮 */
	private TextView publishButton;

	/** 表情按钮 */
	private ImageView iv_emoticons_normal;

	private View more;

	private InputMethodManager manager;

	ImageSourcePopupWindow mImageSourcePop;
	private View rlAudio;

	private WakeLock wakeLock;

	private TextView textCounterNoticeTitle;

	private TextView textCounterNoticeContain;

	private CheckBox remindBox;
	private CheckBox confirmBox;
	private RelativeLayout clockLayout;
	private RelativeLayout confirmLayout;
	private LinearLayout remindLayout;
	private TextView selectTime;
	/**
	 * Checked in onDateSet before the time picker is opened, and reset to false after a time is
	 * chosen.
	 */
	boolean mDateSetted;
	/**
	 * Holds the picked date as year-month-day with unpadded month and day. timeStr holds
	 * hour:minute with a padded minute. publish joins them with ":00" and parses the result as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private String dateStr;
	private String timeStr;

	private RelativeLayout rlSchool, rlGroup;
	private RelativeLayout typeLayout;

	private AudioPopupWindow audioPopupWindow;
	private AudioRecorder voiceRecorder;

	private View recordingContainer;
	private TextView recordingHint;
	private ImageView micImage;

	public String playMsgId;

	private SyncManager syncManager;

	// 选择幼儿园和群组的请求码
	private static final int SCHOOL_REQUEST_CODE = 1440;
	/**
	 * These codes let onActivityResult tell results from ChooseSchoolActivity and
	 * ChooseGroupAcitivity apart from the picture requests.
	 */
	private static final int GROUP_REQUEST_CODE = 1514;

	/**
	 * Replaced by the list returned from the school chooser, and cleared when the group
	 * destination is chosen, so only one destination kind carries data.
	 */
	private ArrayList<String> schoolIds = new ArrayList<String>();
	private String groupId;

	// 发送类型 0：没选任何方式 1：幼儿园 2：群组说说
	private int sendType = 0;
	/**
	 * Audience code returned by the school chooser; values 1 to 7 are turned into role text in
	 * onActivityResult. It is set to -1 when switching to a group, and is passed on to post.
	 */
	private int mType;

	private ImageView ivPostType1, ivPostType2;
	private TextView tvSchoolDescription, tvGroupDescription;

	public ArrayList<ImageInfo> getSelectedImgs() {
		return selectedImgs;
	}

	/**
	 * Copies the entries of the given list after emptying this one, so later changes to the
	 * argument list do not show up here until this is called again.
	 */
	public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
		this.selectedImgs.removeAll(this.selectedImgs);
		this.selectedImgs.addAll(selectedImgs);
	}

	public void addImgs(ImageInfo item) {
		this.selectedImgs.add(item);
	}

	/**
	 * Views must be found before the restore block because it writes into them. mDetail must exist
	 * before its lists are refilled. initView runs after the restore so the counters' first
	 * visibility reflects the restored text.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_notice);
		findViews();
		mDetail = new Notice();
		if (savedInstanceState != null) {
			mEtNoticeTitle.setText(savedInstanceState.getString("title"));
			mDetail.mImgs.clear();
			// Keys read here must match those written in onSaveInstanceState; a missing key would
			// make addAll receive null.
			mDetail.mImgs.addAll(savedInstanceState
					.getParcelableArrayList("imgs"));
			selectedImgs.clear();
			selectedImgs.addAll(savedInstanceState
					.getParcelableArrayList("selectedImgs"));

			mDetail.getmAudios().clear();
			mDetail.getmAudios().addAll(
					savedInstanceState.getParcelableArrayList("audios"));
			dateStr = savedInstanceState.getString("dateStr");
			timeStr = savedInstanceState.getString("timeStr");
			if (savedInstanceState.getBoolean("remindBox")) {
				remindBox.setChecked(true);
				remindLayout.setVisibility(View.VISIBLE);
				selectTime.setText(dateStr + " " + timeStr);
			} else {
				remindBox.setChecked(false);
			}
			if (savedInstanceState.getBoolean("confirmBox")) {
				confirmBox.setChecked(true);
			} else {
				confirmBox.setChecked(false);
			}
		}
		// Must be assigned before initView, which sets this activity as rlAudio's click listener
		// and casts it to ImageView for the audio popups.
		rlAudio = findViewById(R.id.iv_press_to_speak);
		syncManager = SyncManager.getInstance();
		mImageSourcePop = new ImageSourcePopupWindow(this, null, MAX_PIC_COUNT,
				"选择图片");
		ll_container = findViewById(R.id.ll_container);

		initView();
		setupView();

		// Content is restored one second later, after the views are set up, by calling
		// SmileUtils.getSmiledText through reflection so that emoticon codes reappear as images.
		// Catching Throwable keeps reflection or cast failures from crashing the screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// 这里加try catch 避免找不到Method，造成crash
					if (savedInstanceState != null) {
						String content = savedInstanceState
								.getString("content");
						Method method = Class
								.forName("com.elneto.bureau.utils.SmileUtils")
								.getMethod("getSmiledText", Context.class,
										CharSequence.class);
						// Clearing first and then appending places the cursor after the restored
						// text.
						mEditTextContent.setText("");
						mEditTextContent.append((Spannable) method.invoke(null,
								PostNotice.this, content));

					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The restore in onCreate reads back the same keys. dateStr and timeStr are written only
		// when set, so a restore without them reads null.
		outState.putString("title", mEtNoticeTitle.getText().toString());
		outState.putString("content", mEditTextContent.getText().toString());
		outState.putParcelableArrayList("selectedImgs", selectedImgs);
		outState.putParcelableArrayList("audios", mDetail.getmAudios());
		outState.putBoolean("remindBox", remindBox.isChecked());
		if (dateStr != null) {
			outState.putString("dateStr", dateStr);
		}
		if (timeStr != null) {
			outState.putString("timeStr", timeStr);
		}
		outState.putBoolean("confirmBox", confirmBox.isChecked());
		outState.putParcelableArrayList("imgs", mDetail.mImgs);
	}

	private void findViews() {
		mEtNoticeTitle = (EditText) findViewById(R.id.et_notice_title);
		mEditTextContent = (EditText) findViewById(R.id.edNote);
		clockLayout = (RelativeLayout) findViewById(R.id.clock_layout);
		confirmLayout = (RelativeLayout) findViewById(R.id.confirm_layout);
		remindBox = (CheckBox) findViewById(R.id.remind_checkbox);
		confirmBox = (CheckBox) findViewById(R.id.confirm_checkbox);
		remindLayout = (LinearLayout) findViewById(R.id.time_select_layout);
		selectTime = (TextView) findViewById(R.id.selectTime);
		typeLayout = (RelativeLayout) findViewById(R.id.type_layout);

		this.rlSchool = (RelativeLayout) findViewById(R.id.rlSchool);
		this.rlGroup = (RelativeLayout) findViewById(R.id.rlGroup);

		this.ivPostType1 = (ImageView) findViewById(R.id.ivPostType1);
		this.ivPostType2 = (ImageView) findViewById(R.id.ivPostType2);

		this.tvSchoolDescription = (TextView) findViewById(R.id.tvSchoolDescription);
		this.tvGroupDescription = (TextView) findViewById(R.id.tvGroupDescription);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to the audio adapter's static state so audio playback can react when
		// the screen goes to the background.
		LocalAudioAdapter.onPause();
	}

	@SuppressLint("InflateParams")
	protected void initView() {
		// Only user types "12" and "13" get the notice-type layout made visible here.
		String userType = this.getApp().getCurrentUser().getUserType();
		if (userType.equals("12") || userType.equals("13")) {
			typeLayout.setVisibility(View.VISIBLE);
		}
		gpNoticeType = (RadioGroup) findViewById(R.id.gp_notice_type);
		gpNoticeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				if (id == R.id.schoolType) {
					noticeType = 2;
				} else {
					noticeType = 1;
				}
			}
		});
		// Tapping the whole reminder row toggles the checkbox and shows or hides the date/time row
		// to match.
		clockLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!remindBox.isChecked()) {
					remindBox.setChecked(true);
					remindLayout.setVisibility(View.VISIBLE);
				} else {
					remindBox.setChecked(false);
					remindLayout.setVisibility(View.GONE);
				}
			}
		});
		confirmLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!confirmBox.isChecked()) {
					confirmBox.setChecked(true);
				} else {
					confirmBox.setChecked(false);
				}
			}
		});
		// Keeps the time row's visibility tied to the checkbox when it is changed directly rather
		// than through the row.
		remindBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							remindLayout.setVisibility(View.VISIBLE);
						} else {
							remindLayout.setVisibility(View.GONE);
						}
					}
				});

		remindLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createTime();
			}
		});
		// Both fields share this activity's TextWatcher. Its callbacks reread both fields whatever
		// changed, so the counters and the publish button always reflect both.
		mEtNoticeTitle.addTextChangedListener(this);
		mEditTextContent.addTextChangedListener(this);
		publishButton = (TextView) findViewById(R.id.tvName);
		textCounterNoticeTitle = (TextView) findViewById(R.id.text_counter_notice);
		textCounterNoticeContain = (TextView) findViewById(R.id.text_counter_notice_contain);
		// Sets the counters' starting visibility, which matters when onCreate has just restored a
		// title.
		if (mEtNoticeTitle.getText().toString().length() == 0)
			textCounterNoticeTitle.setVisibility(View.INVISIBLE);
		else
			textCounterNoticeTitle.setVisibility(View.VISIBLE);
		if (mEditTextContent.getText().toString().length() == 0)
			textCounterNoticeContain.setVisibility(View.INVISIBLE);
		else
			textCounterNoticeContain.setVisibility(View.VISIBLE);
		// 录音container
		recordingContainer = findViewById(R.id.recording_container);
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		rlAudio.setOnClickListener(this);

		expressionViewpager = (ViewPager) findViewById(R.id.vPager);
		emojiIconContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 初始化按钮上面的表情图标
		iv_emoticons_normal = (ImageView) findViewById(R.id.iv_emoticons_normal);
		iv_emoticons_normal.setVisibility(View.VISIBLE);

		more = findViewById(R.id.more);

		mGvGrowImgs = (GridView) findViewById(R.id.gvGrowPhotos);

		mGvGrowRadios = (GridView) findViewById(R.id.gvGrowAudios);

		// The adapter reads selectedImgs directly, so every change to that list must be followed
		// by notifyDataSetChanged.
		mImgAdapter = new ImagesAdapter(PostNotice.this);
		mAudiosAdapter = new LocalAudioAdapter(PostNotice.this,
				mDetail.getmAudios());
		mGvGrowImgs.setAdapter(mImgAdapter);

		mGvGrowImgs.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// 先隐藏键盘
				hideKeyboard();
				// The cell at index selectedImgs.size() is the "add" tile. With 3 pictures, cells
				// 0 to 2 open the viewer and cell 3 opens the picture-source popup. With 8
				// pictures getCount returns 8, so no cell has this index.
				if (position == selectedImgs.size()) {
					mImageSourcePop.setSelectedImgs(mDetail.mImgs);
					mImageSourcePop.showAtLocation(ll_container,
							Gravity.BOTTOM, 0, 0);
					mImageSourcePop.update();
				} else {
					Intent intent = new Intent(PostNotice.this,
							ShowImage.class);
					intent.putParcelableArrayListExtra(
							"com.elneto.group.IMAGES", selectedImgs);
					intent.putExtra("com.elneto.group.IMAGE_POSITION",
							position);
					startActivity(intent);
				}
			}
		});

		mGvGrowImgs.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Long presses on the "add" tile or on an empty grid are swallowed by returning
				// true without showing the delete dialog.
				if (selectedImgs.size() == 0 || position >= selectedImgs.size()) {
					return true;
				}
				new AlertDialog.Builder(PostNotice.this)
						.setMessage(R.string.delete_hint)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// The same index is removed from both lists to keep them
										// aligned before the grid is refreshed.
										selectedImgs.remove(position);
										mDetail.mImgs.remove(position);
										mImgAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false).show();
				return true;
			}
		});
		mGvGrowRadios.setAdapter(mAudiosAdapter);

		mGvGrowRadios.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A new audio popup is built only when none is showing. The clicked position is
				// passed so the popup works on that recording in the shared audio list.
				if (audioPopupWindow == null || !audioPopupWindow.isShowing()) {
					audioPopupWindow = new AudioPopupWindow(PostNotice.this,
							mDetail.getmAudios(), mAudiosAdapter,
							5, position,
							(ImageView) rlAudio);
					audioPopupWindow.showPopupWindow(ll_container);
				}
			}
		});
		// Builds 35 names, ee_1 to ee_35. Page 1 takes indices 0 to 19 and page 2 takes 20 to 34;
		// each page then gets a trailing delete key.
		reslist = getExpressionRes(35);
		List<View> views = new ArrayList<View>();
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);

		views.add(gv1);
		views.add(gv2);
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

		// Tapping the content field closes the emoticon panel and resets its button icon, so the
		// keyboard and the panel are not open together.
		mEditTextContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				more.setVisibility(View.GONE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				emojiIconContainer.setVisibility(View.GONE);
				iv_emoticons_normal.setImageResource(R.drawable.smill_hollow);
			}
		});

		mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Switching to schools clears groupId and sets sendType to 1. Earlier school picks and
		// mType are passed back only when some school was already chosen, so the chooser can start
		// from them.
		rlSchool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				groupId = null;
				sendType = 1;
				ivPostType1.setVisibility(View.VISIBLE);
				ivPostType2.setVisibility(View.INVISIBLE);
				tvGroupDescription.setText("");

				if (tvSchoolDescription.getText().toString().equals("")) {
					tvSchoolDescription.setText("请选择发布对象和幼儿园");
				}

				// 进入选幼儿园列表
				Intent inten = new Intent(PostNotice.this,
						ChooseSchoolActivity.class);
				if (schoolIds.size() > 0) {
					inten.putStringArrayListExtra("schoolIds", schoolIds);
					inten.putExtra("type", mType);
				}
				startActivityForResult(inten, SCHOOL_REQUEST_CODE);
			}
		});

		// Switching to a group drops the school selection and sets mType to -1. The previous
		// groupId is passed so the chooser can start from it.
		rlGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendType = 2;
				schoolIds.clear();
				mType = -1;
				ivPostType1.setVisibility(View.INVISIBLE);
				ivPostType2.setVisibility(View.VISIBLE);
				tvSchoolDescription.setText("");
				if (tvGroupDescription.getText().toString().equals("")) {
					tvGroupDescription.setText("请选择发布的群组");
				}
				Intent intent = new Intent(PostNotice.this,
						ChooseGroupAcitivity.class);
				if (groupId != null) {
					intent.putExtra("groupId", groupId);
				}
				startActivityForResult(intent, GROUP_REQUEST_CODE);
			}
		});
	}

	/**
	 * Starts with the soft keyboard hidden. The wake lock is created here but is not acquired.
	 */
	private void setupView() {
		iv_emoticons_normal.setOnClickListener(this);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "mibaby");
	}

	/**
	 * Leaving asks for confirmation. Audio that is still playing is stopped before finish.
	 * onKeyDown sends the back key here with a null view.
	 */
	public void back(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_edit);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (LocalAudioAdapter.isPlaying) {
							mAudiosAdapter.stopPlayVoice();
						}
						finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results return before data is touched, so the branches below can assume data
		// is present.
		if (resultCode != RESULT_OK) {
			return;
		} else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_CAMERA) {

			// The camera writes to a fixed image.jpg on external storage. Copying it under a
			// millisecond timestamp name keeps each shot from being overwritten by the next one.
			String newFileName = System.currentTimeMillis() + ".jpg";
			try {
				FileUtils.copyFile(
						Environment.getExternalStorageDirectory() + "/image.jpg",
						GroupApplication.IMAGE_DIR + newFileName);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("照相后复制文件出错", e.toString());
			}
			File f = new File(GroupApplication.IMAGE_DIR + newFileName);
			// The picture is added only if the copy produced the file; a failed copy leaves only a
			// log entry.
			if (f != null && f.exists()) {
				addPicture(GroupApplication.IMAGE_DIR + newFileName);
			}
		} else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_LOCAL) {
			// Keeps only paths that are existing files of nonzero size. Picks are appended to
			// mDetail.mImgs, and selectedImgs is then rebuilt from that list.
			List<String> _list = (List<String>) data.getSerializableExtra("PHOTOS");

			try {
				for (String item : _list) {
					ImageInfo img = new ImageInfo();
					File f = new File(item);
					if (f != null && f.isFile()
							&& FileSizeUtil.getFileSize(f) != 0) {
						img.setLocalPath(item);
						mDetail.mImgs.add(img);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			setSelectedImgs(mDetail.mImgs);
			mImgAdapter.notifyDataSetChanged();

		} else if (requestCode == SCHOOL_REQUEST_CODE) {
			// Defaults to 1 when absent. The codes act as sums of 1 (principal), 2 (teacher) and 4
			// (parent), so 6 = 2 + 4 gives teacher and parent. Any value outside 1 to 7 leaves the
			// role text empty.
			mType = data.getIntExtra("type", 1);
			schoolIds = data.getStringArrayListExtra("schoolIds");

			String radioText = "";
			switch (mType) {
			case 1:
				radioText = "园长";
				break;
			case 2:
				radioText = "老师";
				break;
			case 3:
				radioText = "院长、老师";
				break;
			case 4:
				radioText = "家长";
				break;
			case 5:
				radioText = "院长、家长";
				break;
			case 6:
				radioText = "老师、家长";
				break;
			case 7:
				radioText = "院长、老师、家长";
				break;			
			}

			tvSchoolDescription.setText("发布对象:" + radioText + "/" + "发布园区：" + schoolIds.size()
					+ "所");
		} else if (requestCode == GROUP_REQUEST_CODE) {
			this.groupId = data.getStringExtra("groupId");
			String groupName = data.getStringExtra("groupName");
			// Defaults to 1 when the chooser sends no member count.
			int groupSize = data.getIntExtra("groupNum", 1);

			tvGroupDescription.setText("组名：" + groupName + "/成员：" + groupSize
					+ "名");
		}
	}

	/**
	 * Refuses when mDetail.mImgs already holds MAX_PIC_COUNT pictures or already contains the
	 * path. Otherwise the same ImageInfo goes into both lists so their indices stay matched.
	 */
	private void addPicture(String path) {
		if (mDetail.mImgs.size() >= MAX_PIC_COUNT) {
			Toast.makeText(this, R.string.img_size_full, Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			if (mDetail.existImage(path)) {
				Toast.makeText(this, R.string.img_exists, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ImageInfo img = new ImageInfo();
			img.setLocalPath(path);
			mDetail.mImgs.add(img);
			addImgs(img);

			mImgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 生成表情资源名列表 ee_1 ... ee_count
	 */
	public List<String> getExpressionRes(int count) {
		List<String> list = new ArrayList<String>();
		for (int x = 1; x <= count; x++) {
			list.add("ee_" + x);
		}
		return list;
	}

	/**
	 * 获取表情的gridview的子view
	 */
	private View getGridChildView(int i) {
		View view = View.inflate(this, R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		if (i == 1) {
			List<String> list1 = reslist.subList(0, 20);
			list.addAll(list1);
		} else if (i == 2) {
			list.addAll(reslist.subList(20, reslist.size()));
		}
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this,
				1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
						
					if (filename != "delete_expression") { // 不是删除键，显示表情
						if(mEditTextContent.getText().length()>1995){
							
						}else{
					
						// With a valid cursor inside the text, the emoticon is inserted there;
						// otherwise it is appended. The cursor then moves past it: a cursor at 3
						// and an emoticon spannable of length 5 put the cursor at 8.
						int start = mEditTextContent.getSelectionStart();
						Editable editable = mEditTextContent.getEditableText();
						// 按照前面光标位置插入表情
						if (start < 0 || start >= editable.length()) {
							editable.append(SmileUtils.getSpannable(PostNotice.this, filename));
						} else {
							editable.insert(start, SmileUtils.getSpannable(PostNotice.this, filename));
						}
						mEditTextContent.setText(editable);
						// 把光标置于插入文字之后（注意，因为是居中显示，这样才能保证用户把所有的字符删除，否则
						// 会剩下一些空白文字 ）
						int length = SmileUtils.getSpannable(PostNotice.this, filename).length();
						mEditTextContent.setSelection(start + length);
						}
					} else { // 删除文字或者表情
						// The delete key looks back from the cursor to the last "[". If the text
						// from there up to the cursor is a known emoticon code ending in "]", the
						// whole code is removed; otherwise one character is removed. Example: text
						// "ab[xx]" with the cursor at 6 gives lastindex 2, and if "[xx]" is a key,
						// "ab" remains.
						if (!TextUtils.isEmpty(mEditTextContent.getText())) {
							int selectionStart = mEditTextContent
									.getSelectionStart();// 获取光标的位置
							if (selectionStart > 0) {
								String body = mEditTextContent.getText().toString().substring(0, selectionStart);
								int lastindex = body.lastIndexOf("[");// 获取最后一个表情字符
								if (lastindex != -1) {
									CharSequence cs = body.substring(
											lastindex, selectionStart);
									if (SmileUtils.containsKey(cs.toString()) && String.valueOf(mEditTextContent.getEditableText().charAt(selectionStart - 1))
											.equals("]")) {
										mEditTextContent.getEditableText().delete(lastindex, selectionStart);
									} else {
										mEditTextContent.getEditableText()
												.delete(selectionStart - 1,selectionStart);
									}
								} else {
									mEditTextContent.getEditableText().delete(
											selectionStart - 1, selectionStart);
								}
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return view;
	}

	/**
	 * Compares the whole softInputMode value with STATE_HIDDEN. It needs a focused view, because
	 * the keyboard is hidden through that view's window token.
	 */
	private void hideKeyboard() {
		// 软键盘未被强制隐藏时才隐藏
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)

				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 弹出或隐藏表情按钮显示的主界面
		case R.id.iv_emoticons_normal:
			// Toggles the emoticon panel and the "more" area together and swaps the button icon to
			// match. The keyboard is then hidden so it does not cover the panel.
			if (emojiIconContainer.getVisibility() == View.VISIBLE) {
				iv_emoticons_normal.setImageResource(R.drawable.smill_hollow);
				more.setVisibility(View.GONE);
				emojiIconContainer.setVisibility(View.GONE);

			} else {
				iv_emoticons_normal.setImageResource(R.drawable.smill_open);
				more.setVisibility(View.VISIBLE);
				emojiIconContainer.setVisibility(View.VISIBLE);

			}
			// 先隐藏键盘
			hideKeyboard();
			break;
		case R.id.iv_press_to_speak: {
			// Recording needs external storage and at most two recordings; the third attempt only
			// shows a toast.
			if (!CommonUtils.isExitsSdcard()) {
				Toast.makeText(this, "录制语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
				return;
			}
			// 计算已经录的音频数量
			int currentCount = mDetail.getmAudios().size();
			if (currentCount >= 2) {
				Toast.makeText(this,
						"不能再添加音频。您可以删除音频后再追加或者修改音频。",
						Toast.LENGTH_SHORT).show();

			} else {
				// The recorder popup is shared with the grid's item-click popup through
				// audioPopupWindow, so only one is open at a time.
				if (audioPopupWindow == null || !audioPopupWindow.isShowing()) {
					audioPopupWindow = new AudioPopupWindow(PostNotice.this,
							mDetail.getmAudios(), mAudiosAdapter,
							4, 0,
							(ImageView) rlAudio);
					audioPopupWindow.showPopupWindow(ll_container);
					((ImageView) rlAudio)
							.setImageResource(R.drawable.audio_recorder_pressed);
				}

			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 点击提交
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	public void publish(View v) {
		String content = mEditTextContent.getText().toString();
		String title = mEtNoticeTitle.getText().toString();
		// Checks run in order: title length up to 120, content up to 2000, a complete date and
		// time when the reminder is on, a chosen destination kind, a non-empty destination, then
		// non-empty content and title. The first failure shows a toast and stops.
		if (title.length() > 120) {
			Toast.makeText(this, "最多输入120字标题", Toast.LENGTH_SHORT).show();
			return;
		}
		if (content.length() > 2000) {
			Toast.makeText(this, "最多输入2000字内容", Toast.LENGTH_SHORT).show();
			return;
		}

		if (remindBox.isChecked()
				&& (dateStr == null || dateStr.equals("") || timeStr == null || timeStr
						.equals(""))) {
			Toast.makeText(this, "请确认选择的日期和时间", Toast.LENGTH_LONG).show();
			return;
		}
		if (sendType == 0) {
			Toast.makeText(this, "请选择发布方式", Toast.LENGTH_LONG).show();
			return;
		}
		// 如果发送类型是幼儿园发布
		if (sendType == 1 && schoolIds.size() == 0) {
			Toast.makeText(this, "请选择学校", Toast.LENGTH_LONG).show();
			return;
		}
		// 如果是群组发布
		if (sendType == 2 && groupId == null) {
			Toast.makeText(this, "请选择群组", Toast.LENGTH_LONG).show();
			return;
		}

		if (StringUtils.isEmpty(content)) {
			Toast.makeText(this, R.string.input_content_hint,
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(title)) {
			Toast.makeText(this, R.string.input_title_hint, Toast.LENGTH_SHORT)
					.show();
		} else {

			// 设置通知标题
			mDetail.setmTitle(title);

			// 设置通知内容
			mDetail.setmContent(content);
			// 设置通知提醒时间
			if (remindBox.isChecked()) {
				// The two strings are joined and parsed as "yyyy-MM-dd HH:mm:ss". A parse failure
				// is only printed, leaving the alarm time as it was in mDetail.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					mDetail.setAlarmTime(formatter.parse(dateStr + " " + timeStr
							+ ":00"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				mDetail.setAlarmTime(null);
			}

			// Reply type is 2 when confirmation is requested and 1 otherwise.
			if (confirmBox.isChecked()) {
				mDetail.setReplyType(2);
			} else {
				mDetail.setReplyType(1);
			}
			setResult(RESULT_OK);

			// 检查所选图片文件是否都还存在
			boolean isImageFileExist = true;
			// Every picked file must still exist. One missing file blocks the upload and shows the
			// warning dialog instead.
			for (int i = 0; i < mDetail.getmImgs().size(); i++) {
				File temp = new File(mDetail.getmImgs().get(i).getLocalPath());
				if (!temp.isFile()) {
					isImageFileExist = false;
				}
			}

			if (isImageFileExist) {

				// 启动进度条
				final ProgressDialog pb = new ProgressDialog(this);
				
				pb.setMessage("正在处理，请稍后");
				pb.setCancelable(false);
				pb.show();

				new Thread(new Runnable() {
					@Override
					public void run() {

						String destString = "";
						if (sendType == 1) {
							// Joins the school ids with commas and no trailing comma, so
							// ["a","b","c"] becomes "a,b,c". For a group, destString is the single
							// groupId.
							StringBuffer sb = new StringBuffer(); // 目标字符串
							for (int i = 0; i < schoolIds.size(); i++) {
								if (i == 0) {
									sb.append(schoolIds.get(i));
								} else {
									sb.append("," + schoolIds.get(i));
								}
							}
							destString = sb.toString();
						} else {
							destString = groupId;
						}

						// Runs off the main thread so the post does not block the UI. The toast is
						// routed through handler because handler was created on the main thread.
						syncManager.post(mDetail, getCurrentUser().getUserId(),
								destString, null, 1, null, null, noticeType, mType);

						pb.dismiss();
						handler.sendEmptyMessage(0);
						finish();
					}
				}).start();
			} else {
				builder = new AlertDialog.Builder(this);
				alert = builder.setIcon(R.drawable.icon_logo).setTitle("警告：")
						.setMessage("本地图片不存在，请重新选择图片")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								alert.dismiss();
							}
						}).create();
				alert.show();
			}
		}
	}

	/**
	 * Kept as fields so the dialog button's listener can dismiss the same alert that publish
	 * created.
	 */
	private android.app.AlertDialog.Builder builder = null;
	private AlertDialog alert = null;

	/**
	 * 根据字数更新发布按钮和计数显示
	 * 
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// The publish button is hidden while the title exceeds 20 characters or the content
		// exceeds 2000. Each counter turns red past its own limit and is hidden while its field is
		// empty.
		if (mEtNoticeTitle.getText().toString().length() > 20
				|| mEditTextContent.getText().toString().length() > 2000) {
			publishButton.setVisibility(View.INVISIBLE);

		} else {

			publishButton.setVisibility(View.VISIBLE);

		}

		if (mEtNoticeTitle.getText().toString().length() > 20)
			textCounterNoticeTitle
					.setTextColor(android.graphics.Color.RED);
		else
			textCounterNoticeTitle
					.setTextColor(android.graphics.Color.GRAY);

		if (mEditTextContent.getText().toString().length() > 2000) {
			textCounterNoticeContain
					.setTextColor(android.graphics.Color.RED);
		} else {

			textCounterNoticeContain
					.setTextColor(android.graphics.Color.GRAY);
		}

		if (mEtNoticeTitle.getText().toString().length() == 0) {
			textCounterNoticeTitle.setVisibility(View.INVISIBLE);
		} else {
			textCounterNoticeTitle.setVisibility(View.VISIBLE);
		}

		if (mEditTextContent.getText().toString().length() == 0) {
			textCounterNoticeContain.setVisibility(View.INVISIBLE);
		} else {
			textCounterNoticeContain.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Created with the activity, so handleMessage runs on the main thread. Message 0 is sent after
	 * a post to show the background-upload toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Toast.makeText(PostNotice.this, "已进入后台上传", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable arg0) {

		// Rebuilds both counters after any edit, for example "(12/20)" and "(350/2000)".
		textCounterNoticeTitle.setText("("
				+ mEtNoticeTitle.getText().toString().length()
				+ "/20)");

		textCounterNoticeContain.setText("("
				+ mEditTextContent.getText().toString().length()
				+ "/2000)");
	}

	/**
	 * 选择时间
	 */

	private void createTime() {
		Calendar c = Calendar.getInstance();
		final TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
						// Only the minute is zero-padded: hour 9 and minute 7 give "9:07", and
						// hour 14 and minute 30 give "14:30".
						if (arg2 < 10) {
							timeStr = arg1 + ":0" + arg2;
						} else {
							timeStr = arg1 + ":" + arg2;
						}
						selectTime.setText(dateStr + " " + timeStr);
						mDateSetted = false;
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);

		final DatePickerDialog dateDialog = new MyDatePickerDialog(this,
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker datePicker, int arg1,
							int arg2, int arg3) {
						if (!mDateSetted) {
							// Calendar months start at 0, so month index 0 is written as "1". Day
							// and month are not zero-padded.
							dateStr = arg1 + "-" + (arg2 + 1) + "-" + arg3;
							timePickerDialog.show();
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		Calendar maxC = Calendar.getInstance();
		maxC.set(maxC.get(Calendar.YEAR) + 10, maxC.get(Calendar.MONTH),
				maxC.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long maxDate = maxC.getTimeInMillis();
		Calendar minC = Calendar.getInstance();
		minC.set(minC.get(Calendar.YEAR), minC.get(Calendar.MONTH),
				minC.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long minDate = minC.getTimeInMillis();
		DatePicker dateTemp = dateDialog.getDatePicker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dateTemp.setMinDate(minDate);
			dateTemp.setMaxDate(maxDate);
		}
		dateDialog.show();
	}

	class MyDatePickerDialog extends DatePickerDialog {

		public MyDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		/**
		 * The empty override means the base class's onStop handling does not run when this dialog
		 * stops.
		 */
		@Override
		protected void onStop() {

		}
	}

	class ImagesAdapter extends BaseAdapter {
		Context mContext;

		public ImagesAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			int count = selectedImgs.size();
			// Adds one "add" cell while below the cap: 3 pictures give 4 cells and 7 give 8. At 8
			// pictures it gives exactly 8 cells with no add cell.
			return count < MAX_PIC_COUNT ? count + 1 : MAX_PIC_COUNT;
		}

		@Override
		public Object getItem(int arg0) {
			// Items are identified only by position; the pictures themselves are read from
			// selectedImgs in getView.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		class Holder {
			ImageView imageView;
			int position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder viewHolder;
			if (convertView == null) {
				ImageView iv = new ImageView(mContext);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density = dm.density;
				// The cell is 75 dp converted to pixels, so a density of 2.0 gives 150 by 150 px.
				iv.setLayoutParams(new GridView.LayoutParams((int) (75 * density),
						(int) (75 * density)));
				iv.setAdjustViewBounds(false);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
				viewHolder = new Holder();
				viewHolder.imageView = iv;
				convertView = iv;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			viewHolder.position = position;
			// Content is bound only when the parent holds exactly `position` children at that
			// moment. Other calls return the view without binding an image to it.
			if (arg2.getChildCount() == position) {
				if (position < selectedImgs.size()) {
					ImageLoader.getInstance()
							.displayImage(
									selectedImgs.get(viewHolder.position)
											.getPrefixLocalPath(),
									viewHolder.imageView,
									GroupApplication.defaultOptions);
				} else {
					viewHolder.imageView.setImageResource(R.drawable.pic_add);
				}
			}
			return convertView;
		}
	}

}
