/*
 * Collects a feedback text, a contact string and picked images, then posts them in the background.
 * Images come from PhotoPickerActivity. The returned list is copied into the FeedBack's mImgs and
 * into selectedImgs, which the grid adapter reads, and a long-press delete removes the same index
 * from both lists. After each change the "pictures left" label is moved and its count refreshed.
 * send checks both text fields and hands the FeedBack to FeedBackTask, whose result code picks a
 * toast and, on one code, closes the screen.
 */
package com.elneto.bureau.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.FeedBack;
import com.elneto.bureau.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Implementing TextWatcher lets both EditTexts share one afterTextChanged, which refreshes both
 * character counters on any edit.
 */
public class FeedBackActivity extends BaseActivity implements TextWatcher {
	FeedBackTask feedBackTask;
	/**
	 * Request code for the picker launched by startActivityForResult; onActivityResult reacts only
	 * to this code.
	 */
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int MAX_PIC_COUNT = 8;
	private InputMethodManager manager;
	/**
	 * Top margin in dp for the remaining-pictures label; it is multiplied by screen density before
	 * use.
	 */
	private static final int MARGINTOP = 30;
	// 选取图片部分
	public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();
	/**
	 * Holds the outgoing contact, content and image list; created once in onCreate and reused by
	 * every send.
	 */
	private FeedBack feedBack;
	private EditText etContent;
	private EditText etContactWay;
	private GridView mGvGrowImgs;
	private ImagesAdapter mImgAdapter;
	private TextView tvPicNums;
	private TextView text_counter_content,text_counter_contact;
	View ll_container;
	/**
	 * Picture cap sent to the picker as the "maxpic" extra.
	 */
	int max_pic_count = 3;
	/**
	 * Shared layout params for tvPicNums; every place that moves the label changes these margins
	 * and applies them again.
	 */
	private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		mGvGrowImgs = (GridView) findViewById(R.id.gvGrowPhotos);
		ll_container = findViewById(R.id.ll_container);
		etContent = (EditText) findViewById(R.id.etContent);
		etContactWay = (EditText) findViewById(R.id.etContactWay);
		text_counter_content = (TextView) findViewById(R.id.text_counter_content);
		text_counter_contact = (TextView) findViewById(R.id.text_counter_contact);
		tvPicNums = (TextView) findViewById(R.id.tvPicNums);
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float rate = dm.density;
		// A 75 dp left margin puts the label beside the lone add tile when nothing is chosen; at
		// density 2.0 that is 150 px left and 60 px top.
		lp.setMargins((int) (75 * rate), (int) (MARGINTOP * rate), 0, 0);
		tvPicNums.setLayoutParams(lp);
		etContent.addTextChangedListener(this);
		etContactWay.addTextChangedListener(this);
		feedBack = new FeedBack();
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mImgAdapter = new ImagesAdapter(this);
		mGvGrowImgs.setAdapter(mImgAdapter);
		// 点击图片
		mGvGrowImgs
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						hideKeyboard();
						// The adapter appends one add tile after the images, so a position equal
						// to the size means the add tile. With 2 images, positions 0 and 1 open
						// the viewer and position 2 opens the picker.
						if (position == selectedImgs.size()) {
							selectMultiPicFromLocal();
						} else {
							// The viewer gets the whole list plus the tapped index so it can start
							// at that image.
							Intent intent = new Intent(FeedBackActivity.this,
									ShowImage.class);
							intent.putParcelableArrayListExtra(
									"com.elneto.group.IMAGES",
									selectedImgs);
							intent.putExtra(
									"com.elneto.group.IMAGE_POSITION",
									position);
							FeedBackActivity.this.startActivity(intent);
						}
					}
				});
		// 长按删除图片
		mGvGrowImgs
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The add tile, at a position at or beyond the size, is not deletable;
						// returning true still consumes the long-press.
						if ((selectedImgs.size() == 0)
								|| (position >= selectedImgs.size())) {
							return true;
						}
						new AlertDialog.Builder(FeedBackActivity.this)
								.setMessage(R.string.delete_hint)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Both lists lose the same index because
												// selectedImgs feeds the grid while feedBack.mImgs
												// is what gets sent, so they must stay aligned.
												selectedImgs.remove(position);
												feedBack.mImgs.remove(position);
												mImgAdapter
														.notifyDataSetChanged();
												final DisplayMetrics dm = new DisplayMetrics();
												getWindowManager()
														.getDefaultDisplay()
														.getMetrics(dm);
												final float rate = dm.density;
												// Each extra image moves the label right by 65 or 70
												// dp (75, 140, 210) so it sits after the last tile;
												// at 3 or more no case matches and the margins stay
												// as they were.
												switch (feedBack.mImgs.size()) {
												case 0:
													lp.setMargins(
															(int) (75 * rate),
															(int) (MARGINTOP * rate),
															0, 0);
													tvPicNums.setLayoutParams(lp);
													break;
												case 1:
													lp.setMargins(
															(int) (140 * rate),
															(int) (MARGINTOP * rate),
															0, 0);
													tvPicNums.setLayoutParams(lp);
													break;
												case 2:
													lp.setMargins(
															(int) (210 * rate),
															(int) (MARGINTOP * rate),
															0, 0);
													tvPicNums.setLayoutParams(lp);
													break;
												}
												// Shows how many of 3 slots are left, for example 2
												// when 1 image is chosen; at 3 the label is hidden.
												if (feedBack.mImgs.size() < 3) {
													tvPicNums.setText("可添加"
															+ (3 - feedBack.mImgs
																	.size())
															+ "张图片");
													tvPicNums
															.setVisibility(View.VISIBLE);
												} else {
													tvPicNums
															.setVisibility(View.GONE);
												}

											}
										})
								.setNegativeButton(android.R.string.cancel, null)
								.setCancelable(false).show();
						return true;
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result is handled, so a cancelled pick leaves the current
		// selection untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOCAL:
				// 保存图片
				if (!feedBack.mImgs.isEmpty()) {
					feedBack.mImgs.removeAll(feedBack.mImgs);
				}
				// The extra is read again on each pass; data must be non-null and carry
				// "selectedImgs" for the loop to run.
				for (int i = 0; i < data
						.getParcelableArrayListExtra("selectedImgs").size(); i++) {
					feedBack.mImgs.add((ImageInfo) data
							.getParcelableArrayListExtra("selectedImgs").get(i));
				}
				// Copies into selectedImgs so the grid shows the same images that will be sent.
				setSelectedImgs(feedBack.mImgs);
				mImgAdapter.notifyDataSetChanged();
				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				final float rate = dm.density;
				// Same label placement as in the delete handler; the two switches must change
				// together if tile sizes change.
				switch (feedBack.mImgs.size()) {
				case 0:
					lp.setMargins((int) (75 * rate), (int) (MARGINTOP * rate),
							0, 0);
					tvPicNums.setLayoutParams(lp);
					break;
				case 1:
					lp.setMargins((int) (140 * rate), (int) (MARGINTOP * rate),
							0, 0);
					tvPicNums.setLayoutParams(lp);
					break;
				case 2:
					lp.setMargins((int) (210 * rate), (int) (MARGINTOP * rate),
							0, 0);
					tvPicNums.setLayoutParams(lp);
					break;
				}
				if (feedBack.mImgs.size() < 3) {
					tvPicNums.setText("可添加"+(3-feedBack.mImgs.size())+"张图片");
					tvPicNums.setVisibility(View.VISIBLE);
				} else {
					tvPicNums.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	public void setSelectedImgs(ArrayList<ImageInfo> selectedImg) {
		// The list is replaced in place rather than by a new reference, because the adapter reads
		// selectedImgs directly.
		selectedImgs.removeAll(selectedImgs);
		selectedImgs.addAll(selectedImg);
	}

	public void selectMultiPicFromLocal() {
		// Passes the current selection so the picker can show it as chosen, plus the cap; the
		// reply arrives in onActivityResult.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selectedImgs", selectedImgs);
		intent.putExtra("maxpic", max_pic_count);
		intent.setClass(FeedBackActivity.this, PhotoPickerActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	private void hideKeyboard() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Hides the keyboard only when the window is not set to hidden soft input and a view holds
		// focus, since the window token comes from that view.
		if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	class ImagesAdapter extends BaseAdapter {
		Context mContext;

		public ImagesAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			// Returns one cell more than the images for the add tile: empty gives 1 cell, 3 images
			// give 4.
			int actualSize = selectedImgs.size();
			if (actualSize == 0) {
				return 1;
			}
			return actualSize + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not an ImageInfo; image data is read from selectedImgs.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Cells are square 65 dp ImageViews built in code; a recycled view carries its Holder
			// in the tag.
			if (convertView == null) {
				ImageView imageView = new ImageView(mContext);
				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				final float rate = dm.density;
				imageView
						.setLayoutParams(new AbsListView.LayoutParams(
								(int) (65 * rate), (int) (65 * rate)));
				imageView.setAdjustViewBounds(false);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder = new Holder();
				holder.image = imageView;
				imageView.setTag(holder);

				convertView = imageView;
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.position = position;
			// Binding happens only when the position equals the parent's current child count;
			// otherwise the view is returned as it is.
			if (parent.getChildCount() == position) {
				holder.image.setVisibility(View.VISIBLE);
				if (position < selectedImgs.size()) {
					ImageLoader.getInstance().displayImage(selectedImgs.get(holder.position).getPrefixLocalPath(),
							holder.image,
							GroupApplication.defaultOptions);

				} else {
					// At 3 images the add tile is hidden, so no more picks can start from the
					// grid.
					if (selectedImgs.size() == 3)
						holder.image.setVisibility(View.GONE);
					holder.image.setImageResource(R.drawable.pic_add);
				}
			}

			return convertView;
		}

		class Holder {
			ImageView image;
			int position;
		}

	}

	public void back(View view) {
		finish();
	}

	public void send(View view) {
		// Contact is checked before content, so when both are empty only the contact toast shows.
		if (etContactWay.getText().toString().length() == 0) {
			Toast.makeText(FeedBackActivity.this, "联系方式不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (etContent.getText().toString().length() == 0) {
			Toast.makeText(FeedBackActivity.this, "反馈内容不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			feedBack.setContact(etContactWay.getText().toString());
			feedBack.setContent(etContent.getText().toString());
			// A new task is made for each send because an AsyncTask can run only once; it runs on
			// the thread pool rather than the serial executor.
			feedBackTask = new FeedBackTask();
			feedBackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedBack);
		}
	}

	class FeedBackTask extends AsyncTask<FeedBack, Object, Result> {
		/**
		 * The dialog is built with the task, which send creates on the UI thread.
		 */
		ProgressDialog progressDialog = new ProgressDialog(FeedBackActivity.this);

		@Override
		protected Result doInBackground(FeedBack... feedBacks) {
			return sendFeedBack(feedBacks);
		}

		@Override
		protected void onPostExecute(Result result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(FeedBackActivity.this
					.getString(R.string.isRunning));
			progressDialog.show();
		}

		protected void showResult(Result result) {
			if (result != null) {
				// Each listed code picks a toast and only "21000" closes the screen; any other
				// non-null code shows nothing and only dismisses the dialog.
				if (result.getCode().equals("21000")) {
					Toast.makeText(FeedBackActivity.this, "发送成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (result.getCode().equals("21001")) {
					Toast.makeText(FeedBackActivity.this,
							R.string.publish_grow_error, Toast.LENGTH_SHORT)
							.show();
				} else if (result.getCode().equals(GroupApplication.UNLOGIN)) {
					Toast.makeText(FeedBackActivity.this, "尚未登陆",
							Toast.LENGTH_SHORT).show();
				} else if (result.getCode().equals("20001")
						|| result.getCode().equals("21006")) {
					Toast.makeText(FeedBackActivity.this, "图片上传失败",
							Toast.LENGTH_SHORT).show();
				} else if (result.getCode().equals("28004")) {
					Toast.makeText(FeedBackActivity.this, "反馈太频繁，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result, including the one returned after an exception in sendFeedBack,
				// shows the generic error toast.
				Toast.makeText(FeedBackActivity.this,
						R.string.publish_grow_error, Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

		protected Result sendFeedBack(FeedBack... feedBacks) {
			Result result = null;
			try {
				// Only the first FeedBack given to execute is sent.
				result = ApiClient.sendFeedBack(getApp(), feedBacks[0]);
			} catch (Exception e) {
				// On an exception the exception goes to publishProgress and null is returned,
				// which showResult turns into the error toast.
				publishProgress(e);
			}
			return result;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// A counter shows the length over a fixed limit, for example 12 characters gives "12/50";
		// an empty field hides it with INVISIBLE so the layout does not shift.
		if (etContactWay.getText().toString().length() > 0) {
			text_counter_contact.setVisibility(View.VISIBLE);
			text_counter_contact
					.setText(etContactWay.getText().toString().length()
							+ "/50");
		} else {
			text_counter_contact.setVisibility(View.INVISIBLE);
		}

		if (etContent.getText().toString().length() > 0) {
			text_counter_content.setVisibility(View.VISIBLE);
			text_counter_content
					.setText(etContent.getText().toString().length()
							+ "/200");
		} else {
			text_counter_content.setVisibility(View.INVISIBLE);
		}
	}
}
