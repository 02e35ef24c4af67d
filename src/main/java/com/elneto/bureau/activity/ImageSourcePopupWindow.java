/*
 * Shows a full-screen popup that lets the user choose where an image comes from: the camera button
 * starts a capture that writes to a fixed file, and the photo button opens either the system
 * single-image picker or the third-party multi-select gallery, depending on IS_SINGLE_IMG. Every
 * button dismisses the popup once its action is started. Results return to the host Activity's
 * onActivityResult under REQUEST_CODE_CAMERA or REQUEST_CODE_LOCAL, and a camera shot is left at
 * getCameraFile(). The flag, the title and max_pic_count are read only when a button is clicked,
 * so callers can change them after construction.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.utils.CommonUtils;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageSourcePopupWindow extends PopupWindow {
	

	/**
	 * Assigned only in selectPicFromCamera, and only when external storage exists, so
	 * getCameraFile() returns null until such a capture has been started.
	 */
	private File cameraFile;

	/**
	 * Both local pickers report under REQUEST_CODE_LOCAL, so the host cannot tell a single pick
	 * from a multi pick by request code alone.
	 */
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_LOCAL = 19;
	/**
	 * Upper limit handed to the gallery in multi-select only; the camera and single-pick paths
	 * ignore it.
	 */
	int max_pic_count=0;

	/**
	 * Checked when the photo button is clicked; selectSinglePicFromLocal clears it back to false.
	 */
	public boolean IS_SINGLE_IMG=false;
	
	Activity mActivity;
	/**
	 * This class never reads or fills the list; it is only held here for the caller through the
	 * getter and setter.
	 */
	public ArrayList<ImageInfo> selectedImgs=new ArrayList<ImageInfo>();
	
	private TextView titleTxt;

	/**
	 * The popup fills the window and dims what lies behind it with a translucent black background;
	 * focusable plus outside-touchable let a tap outside it or the back key dismiss it.
	 */
	public ImageSourcePopupWindow(Activity act, View view,int max, String title) {
                super(act);
                max_pic_count=max;
                mActivity = act;
                
                View mMenuView = View.inflate(mActivity, R.layout.image_source_popwindow, null);

                setAnimationStyle(R.style.popwin_anim_style);
                setWidth(ViewGroup.LayoutParams.FILL_PARENT);
                setHeight(ViewGroup.LayoutParams.FILL_PARENT);
                setContentView(mMenuView);
                setFocusable(true);
                setOutsideTouchable(true);
                
                update();
                setBackgroundDrawable(new ColorDrawable(0x33000000));

                titleTxt=(TextView) mMenuView.findViewById(R.id.title);
                titleTxt.setText(title);

                // Each button starts its action before dismiss(), so the intent is launched while
                // mActivity is still in front.
                Button camera = (Button) mMenuView.findViewById(R.id.item_popupwindows_camera);
                Button photo = (Button) mMenuView.findViewById(R.id.item_popupwindows_Photo);
                Button cancel = (Button) mMenuView.findViewById(R.id.item_popupwindows_cancel);
                camera.setOnClickListener(new View.OnClickListener() {
                	
                        @Override
                        public void onClick(View v) {

                                selectPicFromCamera();
                                dismiss();
                        }
                });
                photo.setOnClickListener(new View.OnClickListener() {
                	
                        @Override
                        public void onClick(View v) {
                                // The picker is chosen at click time, so a setIS_SINGLE_IMG call
                                // made after construction still takes effect.
                                if(IS_SINGLE_IMG){
                                        selectSinglePicFromLocal();	
                            }else{
                                        selectMultiPicFromLocal();	
                            }
                                // 销毁弹出框
                                dismiss();
                        }
                });
                // 取消按钮
                cancel.setOnClickListener(new View.OnClickListener() {
                	
                        @Override
                        public void onClick(View v) {
                                // 销毁弹出框
                                dismiss();
                        }
                });
                // A second view with its own cancel id, separate from the cancel button; it only
                // dismisses the popup.
                mMenuView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                	
                        @Override
                        public void onClick(View v) {
                                dismiss();
                        }
                });
        }

        public boolean isIS_SINGLE_IMG() {
                return IS_SINGLE_IMG;
        }

        public void setIS_SINGLE_IMG(boolean iS_SINGLE_IMG) {
                IS_SINGLE_IMG = iS_SINGLE_IMG;
        }

        public ArrayList<ImageInfo> getSelectedImgs() {
                return selectedImgs;
        }

        public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
                this.selectedImgs = selectedImgs;
        }

        public File getCameraFile() {
                return cameraFile;
        }
        /**
         * 从相机获取
         */
        public void selectPicFromCamera() {
                // Without external storage it shows a toast and returns, leaving cameraFile
                // unchanged.
                if (!CommonUtils.isExitsSdcard()) {
                        Toast.makeText(mActivity, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
                        return;
                }

                // Fixed name at the storage root, so each new capture overwrites the previous
                // image.jpg.
                cameraFile = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                cameraFile.getParentFile().mkdirs();
                // With EXTRA_OUTPUT the camera app delivers the picture through this file rather
                // than the result Intent.
                mActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                        REQUEST_CODE_CAMERA);
        }

        /**
         * 多张本地相册
         */
        public void selectMultiPicFromLocal() {
        	
        	// Passes two MIME types, a false flag and max_pic_count to the gallery, which reports
        	// back under REQUEST_CODE_LOCAL.
        	GalleryActivity.openActivity(mActivity, new String[]{
        			   "image/gif", "image/webP"
        			}, false, max_pic_count, REQUEST_CODE_LOCAL);
        }

        /**
         * 单张本地相册
         */
        public void selectSinglePicFromLocal() {
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                }
                mActivity.startActivityForResult(intent, REQUEST_CODE_LOCAL);
                // Reset so the next photo press defaults to multi-select unless
                // setIS_SINGLE_IMG(true) is called again.
                IS_SINGLE_IMG = false;
        }

		public void setTitle(String string) {
			// Replaces the title given to the constructor on the already built popup.
			titleTxt.setText(string);
		}

		public void setMaxPicCount(int max2) {
			// Used by the next multi-select launch; a gallery that is already open is not
			// affected.
			max_pic_count=max2;
		}
}
