/*
 * Shows the current user's name, id and avatar, and opens screens to change the avatar, name,
 * phone or password. A tap on the title opens a dialog that offers the camera (request 2) or the
 * gallery (request 1). onActivityResult sends either image to startPhotoZoom, whose crop result
 * (request 3) saveBitmap writes to a JPEG. UploadUserPortraitTask then uploads that JPEG on the
 * thread pool. The task reports exceptions through publishProgress and sets a flag that makes
 * handleResult ignore the result. Coming back from the password screen with RESULT_OK logs the
 * user out.
 */
package com.elneto.bureau.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.utils.AvatarUtil;
import com.elneto.bureau.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout userPwd;
	private RelativeLayout userNames;
	private RelativeLayout title;
	private RelativeLayout user_phone;
	/**
	 * Request code for the password screen; an OK result from it triggers logout in
	 * onActivityResult.
	 */
	private static final int REQUST_CODE_PWD = 22;
	private ImageView userImg;

	private TextView userName;
	private TextView phone;
	
	UploadUserPortraitTask mUploadUserPortraitTask;
	/**
	 * Where the camera writes its capture; it stays null until the camera option is chosen, and
	 * request 2 reads it back.
	 */
	private File cameraFile;
	/**
	 * Absolute path of the latest cropped JPEG, set by saveBitmap and then passed to
	 * uploadPortrait.
	 */
	private String filename;
	File cropImageFile;
	
	private ImageLoader imageLoader;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		LinearLayout photoUpload = (LinearLayout) findViewById(R.id.user_info);
		userName = (TextView) findViewById(R.id.user_info_names);
		user_phone = (RelativeLayout) findViewById(R.id.user_phone);
		title = (RelativeLayout) findViewById(R.id.user_info_title); 
		userImg = (ImageView)findViewById(R.id.user_info_head_img);
		userPwd = (RelativeLayout) findViewById(R.id.user_pwd);
		userNames = (RelativeLayout) findViewById(R.id.user_name);
		String name = getApp().getCurrentUser().getName();
		
		title.setOnClickListener(this);

		imageLoader=ImageLoader.getInstance();
		// Returning false leaves each touch unconsumed, so the image's other handlers still
		// receive it.
		userImg.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
		
		// The avatar is drawn only when the user has a portrait object, because handleResult later
		// sets its URL in place.
		if(getCurrentUser().getPortrait()!=null){
			initAvatar();
		}
		userName.setText(name);
		phone = (TextView)findViewById(R.id.user_info_phones);
		String id = getApp().getCurrentUser().getId();
		phone.setText(id);
		userNames.setOnClickListener(this);
		user_phone.setOnClickListener(this);
		userPwd.setOnClickListener(this);
		
	}

	/**
	 * The dialog is shown first and its window content replaced afterwards; each option dismisses
	 * the dialog before starting an activity for result.
	 */
	private void ShowPickDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		// 设置窗口的内容页面,upload_head_img.xml文件中定义view内容
		window.setContentView(R.layout.upload_head_img);
		window.findViewById(R.id.rlCamera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (CommonUtils.isExitsSdcard()) {
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Naming by the current millisecond count gives each capture its own
							// file unless two fall in the same millisecond; the parent directories
							// are created so the camera app can write there.
							cameraFile = new File(
									GroupApplication.IMAGE_DIR,
									System.currentTimeMillis() + ".jpg");
							cameraFile.getParentFile().mkdirs();
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(cameraFile));
							startActivityForResult(intentFromCapture, 2);
						} else {
							Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		window.findViewById(R.id.rlPhoto).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intentFromGallery = null;
						// Only SDK levels below 2 use GET_CONTENT with an image type; every other
						// level picks from the external media store.
						if (Build.VERSION.SDK_INT < 2) {
							intentFromGallery = new Intent(
									Intent.ACTION_GET_CONTENT); // 激活系统图库，选择一张图片
							intentFromGallery.setType("image/*"); // 开启Pictures画面Type设定为image
						} else {
							intentFromGallery = new Intent(
									Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						}
						startActivityForResult(intentFromGallery, 1);

					}
				});

	}
	
	

	/**
	 * Re-reads the name on each resume so that a change made in ChangeNameActivity shows on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String name = getApp().getCurrentUser().getName();
		userName.setText(name);
	}

	/**
	 * The name and phone screens start without expecting a result; the password screen uses
	 * REQUST_CODE_PWD so that its outcome reaches onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_info_title:
			ShowPickDialog();
			break;
		case R.id.user_name:
			startActivity(new Intent(this, ChangeNameActivity.class));
			break;
		case R.id.user_phone:
			startActivity(new Intent(this, ChangePhoneActivity.class));

			break;
		case R.id.user_pwd:
			startActivityForResult(new Intent(this, ChangePasswordActivity.class), REQUST_CODE_PWD);

			break;
		}
	}
	
	
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request, including the password screen, so only
        // RESULT_OK logs out.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                if (data != null) {
                     Uri selectedImg=data.getData();
                     if(selectedImg != null){
                         startPhotoZoom(selectedImg);
                     }
                }
                break;
            case 2:
                // The camera returns no data because its output went to EXTRA_OUTPUT, so the
                // file's existence is checked instead.
                if ( cameraFile != null && cameraFile.exists()) {
                	Uri uri = Uri.fromFile(cameraFile);
                	startPhotoZoom(uri);
                }
                break;
                
            case 3:
                if (data != null) {
                	Bundle extras = data.getExtras();
                	// The crop hands back the bitmap in the "data" extra because return-data was
                	// set. saveBitmap must run first, since it sets the filename that the upload
                	// reads.
                	Bitmap head = extras.getParcelable("data");
                	saveBitmap(head);
                	uploadPortrait(filename);
                }
                break;
            case REQUST_CODE_PWD:
                getApp().logout(getCurrentUser().getId());
                break;
            }
        }
        
    }
	
	/**
	 * Requests a 1:1 crop scaled to 150 by 150 pixels and returned inline; the result arrives as
	 * request 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 to a new timestamped file in IMAGE_DIR. The
	 * filename is recorded before the write.
	 */
	public void saveBitmap(Bitmap bitmap) {
		cropImageFile = new File(GroupApplication.IMAGE_DIR, System.currentTimeMillis()+".jpg");
		cropImageFile.getParentFile().mkdirs();
		
		filename = cropImageFile.getAbsolutePath();
		FileOutputStream stream = null;
		try {
			cropImageFile.createNewFile();

			stream = new FileOutputStream(cropImageFile);
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		try {
			stream.flush();
			stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			
	}
	
	/**
	 * THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks instead of waiting on
	 * the serial default executor.
	 */
	public void uploadPortrait(String path){
    	mUploadUserPortraitTask = new UploadUserPortraitTask(this);
    	mUploadUserPortraitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
	

	/**
	 * Cancelling with interruption makes AsyncTask skip onPostExecute, so no toast or avatar
	 * update reaches a finishing activity.
	 */
	public void back (View v){
    	if(mUploadUserPortraitTask!=null)
    		mUploadUserPortraitTask.cancel(true);
        finish();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press is handled here; repeats fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 处理返回键
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initAvatar(){
		AvatarUtil.setUserAvatar(this.getApp().getCurrentUser(), userImg);
    }
	/**
	 * doInBackground delegates to uploadInBackground off the UI thread; onPostExecute hands the
	 * result to handleResult on the UI thread.
	 */
	class UploadUserPortraitTask extends AsyncTask<String, Object, Result> {

        Context context;
        /**
         * Set on the UI thread by onProgressUpdate when an exception is published; handleResult
         * checks it so the null result left by a failure is never read.
         */
        boolean errorOccurred;
        
        
        @Override
        protected Result doInBackground(String... params) {
            return uploadInBackground(params);
            
        }

        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }

        public UploadUserPortraitTask(Context context) {
            this.context = context;
        }

        protected void handleResult(Result result) {
            if (!errorOccurred) {
                // Code "21000" counts as success: the new portrait URL from the JSON entity is
                // stored on the current user, the avatar is redrawn and system data is saved. Any
                // other code shows the network error toast.
                if (result.getCode().equals("21000")) {
                	try {
                		JSONObject obj = ((JSONObject)result.entity);
                		
                		if(obj.has("portrait")){
                			getApp().getCurrentUser().getPortrait().setUrl(obj.getString("portrait"));
                		}
                		
                    	initAvatar();
                    	getApp().saveSysData();
    					Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

                }else{

                    Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();
                }

            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    errorOccurred = true;
                    Toast.makeText(UserInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        /**
         * Returns null when the API call throws, after publishing the exception so the error flag
         * is set before onPostExecute runs.
         */
        protected Result uploadInBackground(String... strings) {
        	Result ret=null;
            try {
                

                ret = ApiClient.updateUserPortrait(UserInfoActivity.this.getApp(), strings[0]);
            } catch (Exception e) {

                e.printStackTrace();
                publishProgress(e);
            }
            return ret;

        }
    }
}
