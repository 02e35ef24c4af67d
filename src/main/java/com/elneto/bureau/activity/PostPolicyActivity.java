/*
 * Composes a policy notice from a title, body text, up to eight images, one audio clip, a
 * recipient scope and a set of chosen kindergartens, then posts it in the background. Text
 * watchers keep the length counters current, and a checkbox listener keeps the recipient boxes in
 * allowed combinations. The image grid and the image-source popup feed two parallel lists:
 * selectedImgs for display and mDetail.mImgs for upload. The kindergarten choice comes back
 * through onActivityResult from ChooseGardenActivity. publish validates the input, derives type,
 * fills mDetail and starts PostPolicyTask, which calls ApiClient.postPolicy off the UI thread and
 * closes the screen when the returned code matches.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.LocalAudioAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.PolicyNotice;
import com.elneto.bureau.bean.School;
import com.elneto.bureau.utils.CommonUtils;
import com.elneto.bureau.utils.StringUtils;
import com.elneto.bureau.views.GridViewInScroll;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostPolicyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Upper bound on attached images; it is passed to the image-source popup and enforced again in
     * addPicture when adding a camera shot.
     */
    public static final int MAX_PIC_COUNT = 8;
    private EditText noticeTitle, noticeContent;
    private TextView couterTitle, couterContent;
    private ImageSourcePopupWindow mImageSourcePop;
    /**
     * Display list for the image grid, kept index-aligned with mDetail.mImgs, so any add or remove
     * must touch both lists in the same order.
     */
    private ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();
    private PolicyNotice mDetail;
    private InputMethodManager manager;
    private GridViewInScroll gvPhotos, gvAudios;
    private ImagesAdapter mImgAdapter;
    private  View ll_container,recordingContainer;
    private AudioPopupWindow audioPopupWindow;
    private ImageView micImage,speakImg;
    private TextView recordingHint;
    private LocalAudioAdapter mAudiosAdapter;
    private RelativeLayout publishLayout,chooseGarden;
    private CheckBox gardenBox,parentBox,teacherBox;
    private TextView cuntNum;
    /**
     * Stays null until ChooseGardenActivity returns a selection, and publish refuses to post while
     * it is null.
     */
    private String checkNum;
    private int titleNum,contentNum;
    private PostPolicyTask postPolicyTask;
    /**
     * Written by judgeType from the checkbox state just before posting; a combination it does not
     * match leaves the previous value in place.
     */
    private int type;  // 0 园所 1 幼儿园和老师  2园所、老师和家长。
    private List<School> chooseSchools;
    /**
     * Matches the literal 1 passed to startActivityForResult for ChooseGardenActivity, and
     * RESULT_CODE is the result that activity must send back for its extras to be read.
     */
    final int REQUEST_CODE = 1;
    final int RESULT_CODE = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_policy_notice);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mDetail = new PolicyNotice();
        // The popup gets the same image limit as addPicture, so the gallery and camera paths both
        // stop at MAX_PIC_COUNT.
        mImageSourcePop = new ImageSourcePopupWindow(this, null, MAX_PIC_COUNT, "选择图片");
        initView();
    }
    private void initView() {
        noticeTitle = (EditText) findViewById(R.id.et_notice_title);
        noticeContent = (EditText) findViewById(R.id.edNote);
        couterTitle = (TextView) findViewById(R.id.text_counter_notice);
        couterContent = (TextView) findViewById(R.id.text_counter_notice_contain);
        speakImg = (ImageView) findViewById(R.id.iv_press_to_speak);
        gvPhotos = (GridViewInScroll) findViewById(R.id.gvGrowPhotos);
        gvAudios = (GridViewInScroll)findViewById(R.id.gvGrowAudios);      // 添加音频
        gardenBox = (CheckBox)findViewById(R.id.garden_checkbox);
        parentBox = (CheckBox)findViewById(R.id.parent_checkbox);
        teacherBox = (CheckBox)findViewById(R.id.teacher_checkbox);
        ll_container = findViewById(R.id.ll_container);
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        chooseGarden = (RelativeLayout)findViewById(R.id.choose_garden);
        chooseGarden.setOnClickListener(this);
        cuntNum = (TextView)findViewById(R.id.count_num);


        noticeTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows the counter only while the title has text; the limit of 200 shown here is
                // the same one publish enforces, so typing "abc" gives "(3/200)".
                if (s.length() == 0) {
                    couterTitle.setVisibility(View.GONE);
                } else {
                    couterTitle.setVisibility(View.VISIBLE);
                }
                couterTitle.setText("(" + noticeTitle.getText().toString().length()
                        + "/" + 200 + ")");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        noticeContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() == 0) {
                    couterContent.setVisibility(View.GONE);
                } else {
                    couterContent.setVisibility(View.VISIBLE);
                }
                // Same counter pattern for the body, with 4000 matching the content check in
                // publish.
                couterContent.setText("(" + noticeContent.getText().toString().length()
                        + "/" + 4000 + ")");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        speakImg.setOnClickListener(this);

               // The adapter reads selectedImgs directly, so notifyDataSetChanged must follow
               // every change to that list.
               mImgAdapter = new ImagesAdapter(this);
        gvPhotos.setAdapter(mImgAdapter);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                hideKeyboard();
                // getCount is always selectedImgs.size() + 1, so the position equal to the size is
                // the trailing add tile; tapping it opens the source popup seeded with the current
                // upload list.
                if (position == selectedImgs.size()){              // 点击添加图片项时弹出图片来源选择
                    mImageSourcePop.setSelectedImgs(mDetail.mImgs);
                    mImageSourcePop.showAtLocation(ll_container, Gravity.BOTTOM, 0, 0);
                    mImageSourcePop.update();
                }else {
                    // Any other position is a real image, and the full display list is passed with
                    // the tapped index so the viewer can open on that image.
                    Intent it = new Intent(PostPolicyActivity.this, ShowImage.class); // 该页面用于查看大图详情
                    it.putParcelableArrayListExtra("com.elneto.group.IMAGES", selectedImgs);
                    it.putExtra("com.elneto.group.IMAGE_POSITION", position);
                    startActivity(it);

                }



            }
        });

        gvPhotos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){           // 长按图片删除

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
                                           long id) {
                boolean result = false;
                // With no images the only cell is the add tile, so the long press is consumed
                // without showing a dialog.
                if (selectedImgs.size() == 0){
                    result = true;
                }else if (position < selectedImgs.size()){
                    new AlertDialog.Builder(PostPolicyActivity.this).setMessage(R.string.delete_hint)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The same index is removed from both lists so they stay
                                    // aligned, and only then is the grid refreshed.
                                    selectedImgs.remove(position);
                                    mDetail.mImgs.remove(position);
                                    mImgAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton(android.R.string.cancel, null).setCancelable(false)
                            .show();
                    result = true;
                }


                return result;
            }
        });
        // The audio adapter and the popups share the list from mDetail.getmAudios(), so recordings
        // made in a popup are the ones uploaded with the notice.
        mAudiosAdapter = new LocalAudioAdapter(this,mDetail.getmAudios());

        gvAudios.setAdapter(mAudiosAdapter);


        gvAudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {    // 点击音频项弹出音频窗口


            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Only one audio popup is shown at a time; a tap while one is open is ignored, and
                // otherwise a popup opens on the tapped clip.
                if (audioPopupWindow == null|| !audioPopupWindow.isShowing()){
                    audioPopupWindow = new AudioPopupWindow(PostPolicyActivity.this, mDetail.getmAudios(), mAudiosAdapter, 5, position,speakImg);
                    audioPopupWindow.showPopupWindow(ll_container);
                }

            }
        });

        // The kindergarten box starts checked and cannot be clicked, so every valid combination
        // includes it; teacher and parent can only be added on top of it.
        gardenBox.setChecked(true);
        gardenBox.setClickable(false);
        MyCheckedChangedListener myCheckedChangedListener = new MyCheckedChangedListener();
        gardenBox.setOnCheckedChangeListener(myCheckedChangedListener);
        teacherBox.setOnCheckedChangeListener(myCheckedChangedListener);
        parentBox.setOnCheckedChangeListener(myCheckedChangedListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image results are handled only for RESULT_OK, while the kindergarten result below is
        // checked separately against its own custom result code.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_CAMERA){
                final File cameraFile = mImageSourcePop.getCameraFile();
                if (cameraFile == null || !cameraFile.exists())
                    return;
                addPicture(cameraFile.getAbsolutePath());
            }else if (requestCode == ImageSourcePopupWindow.REQUEST_CODE_LOCAL){
                // A gallery result carries the whole selection, so the old upload list is cleared
                // and rebuilt from the returned paths rather than appended to.
                if (!mDetail.mImgs.isEmpty()){
                    mDetail.mImgs.removeAll(mDetail.mImgs);
                }
                for (String path : (List<String>) data.getSerializableExtra("PHOTOS")) {
                    ImageInfo img = new ImageInfo();
                    img.setLocalPath(path);
                    mDetail.mImgs.add(img);
                }
                // Copies the rebuilt upload list into the display list so both again hold the same
                // images in the same order.
                setSelectedImgs(mDetail.mImgs);
                mImgAdapter.notifyDataSetChanged();
            }
        }


                // ChooseGardenActivity returns the count as a string and the chosen School list;
                // both are kept, and the list is also stored on mDetail and later passed to
                // ApiClient.postPolicy.
                if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE){
                    checkNum = data.getStringExtra("checkNum");
                    cuntNum.setText("已选中"+checkNum+"所幼儿园");
                    chooseSchools = (List<School>)data.getSerializableExtra("chooseSchools");
                    mDetail.setSchoolList(chooseSchools);    // 获取选中的幼儿园集合
                }
    }

    /**
     * Adds a camera shot to both lists when it passes two checks: for example, with 8 images
     * already attached the add is refused, and a path already present in mDetail is rejected as a
     * duplicate.
     */
    private void addPicture(String filename) {
        if (mDetail.mImgs.size() >= MAX_PIC_COUNT) {
            Toast.makeText(this, R.string.img_size_full, Toast.LENGTH_SHORT).show();
        } else if (mDetail.existImage(filename)) {
            Toast.makeText(this, R.string.img_exists, Toast.LENGTH_SHORT).show();
        } else {
            ImageInfo img = new ImageInfo();
            img.setLocalPath(filename);
            mDetail.mImgs.add(img);
            addImgs(img);
            mImgAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Replaces the contents in place rather than assigning a new list, because the adapter reads
     * this same field instance.
     */
    public void setSelectedImgs(ArrayList<ImageInfo> imgs) {
        selectedImgs.removeAll(selectedImgs);
        selectedImgs.addAll(imgs);
    }
    public void addImgs(ImageInfo img){
        selectedImgs.add(img);
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()){
                case R.id.iv_press_to_speak:

                    // Recording is offered only when external storage is present and no clip
                    // exists yet, so a notice carries at most one audio.
                    if (!CommonUtils.isExitsSdcard()){
                        Toast.makeText(this,"录制语音需要sdcard支持！",Toast.LENGTH_SHORT).show();
                    }else if (mDetail.getmAudios().size() >= 1){
                        Toast.makeText(this,"不能再添加音频。您可以删除音频后再追加或者修改音频。",
                                Toast.LENGTH_SHORT).show();
                    }else if (audioPopupWindow != null && audioPopupWindow.isShowing()){
                    }else{
                        audioPopupWindow = new AudioPopupWindow(this,
                                mDetail.getmAudios(), mAudiosAdapter, 4, 0,speakImg);
                        audioPopupWindow.showPopupWindow(ll_container);
                        // The speak button switches to its pressed image while the recording popup
                        // is open.
                        speakImg.setImageResource(R.drawable.audio_recorder_pressed);    // 设置语音添加按钮的图片
                    }

                    break;

            case R.id.choose_garden:

                // The literal 1 here is the request code that onActivityResult compares with
                // REQUEST_CODE.
                startActivityForResult(new Intent(PostPolicyActivity.this, ChooseGardenActivity.class),1);
                break;
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the window is not already in the hidden soft-input
        // state and a view has focus, because the focused view supplies the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void back(View v) {               // 返回退出编辑界面。
        AlertDialog.Builder builder = new AlertDialog.Builder(PostPolicyActivity.this);
        builder.setMessage(R.string.exit_edit);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Playback state is a static flag on LocalAudioAdapter, so any clip still
                        // playing is stopped before the screen finishes.
                        if (LocalAudioAdapter.isPlaying){

                            mAudiosAdapter.stopPlayVoice();
                        }

                        PostPolicyActivity.this.finish();

                    }
                }).setNegativeButton(android.R.string.cancel, null).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets a static flag so the next ChooseGardenActivity starts with its selection cleared
        // rather than carrying over this screen's choice.
        ChooseGardenActivity.NEED_CLEAR = true;  // 下次进入ChooseGardenActivity时清除集合
    }

    public void publish(View v){

        // type is derived first, even though a failed validation below leaves it unused.
        judgeType();
        String title = noticeTitle.getText().toString();
        String content = noticeContent.getText().toString();

         // Checks run in a fixed order and only the first failure is reported: title length,
         // content length, empty content, empty title, no recipient, then no kindergarten chosen.
         if (title.length()>200){
         Toast.makeText(PostPolicyActivity.this,"最多输入200字标题",Toast.LENGTH_SHORT).show();
        }else if (content.length()>4000){
         Toast.makeText(PostPolicyActivity.this,"最多输入4000字内容",Toast.LENGTH_SHORT).show();

        }else  if (StringUtils.isEmpty(content)){
            Toast.makeText(PostPolicyActivity.this, R.string.input_content_hint, Toast.LENGTH_SHORT).show();

        }else if (StringUtils.isEmpty(title)){
            Toast.makeText(PostPolicyActivity.this,R.string.input_title_hint,Toast.LENGTH_SHORT).show();
        } else if(!gardenBox.isChecked() && !teacherBox.isChecked() && !parentBox.isChecked()){
            Toast.makeText(PostPolicyActivity.this,"请至少选择一个接受目标",Toast.LENGTH_SHORT).show();

        }else if (checkNum ==null){
            Toast.makeText(PostPolicyActivity.this,"请至少选择一所幼儿园",Toast.LENGTH_SHORT).show();

        }else {
            mDetail.setTitle(title);
            mDetail.setContent(content);
            mDetail.setType(type);
            // The OK result is set before the network call starts, so the caller sees RESULT_OK
            // even if the post later fails and the user leaves with back.
            setResult(RESULT_OK);
            postPolicyTask = new PostPolicyTask();
            // The task is started without arguments; publishNotice reads mDetail and chooseSchools
            // from the activity instead.
            postPolicyTask.execute();
        }


    }

    /**
     * Maps the three checkboxes to the recipient scope: kindergarten alone gives 0, kindergarten
     * and teacher give 1, all three give 2.
     */
    private void judgeType() {
        if (gardenBox.isChecked() && !teacherBox.isChecked() && !parentBox.isChecked()) {
            type = 0;
        } else if (gardenBox.isChecked() && teacherBox.isChecked() && !parentBox.isChecked()) {
            type = 1;
        } else if (gardenBox.isChecked() && teacherBox.isChecked() && parentBox.isChecked()) {
            type = 2;
        }
    }
    /**
     * Keeps the boxes nested: a checked parent forces teacher, a checked teacher forces
     * kindergarten, and clearing teacher also clears parent. Calls to setChecked that change a
     * state fire this listener again, and the nested calls settle on the same result.
     */
    class MyCheckedChangedListener implements CompoundButton.OnCheckedChangeListener{      // checkbox选中事件监听

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isGardenChecked = gardenBox.isChecked();
                boolean isTeacherChecked = teacherBox.isChecked();
                boolean isParentChecked = parentBox.isChecked();

                // Tracing a check on parent: teacher becomes checked, which re-enters here and
                // checks kindergarten, giving the full set that judgeType maps to 2.
                if (isTeacherChecked){
                    teacherBox.setChecked(true);
                    gardenBox.setChecked(true);
                }
                if (isParentChecked){
                    teacherBox.setChecked(true);
                    parentBox.setChecked(true);
                }
                 // Unchecking teacher forces parent off as well, so the state drops back to
                 // kindergarten only.
                 if (buttonView.getId() == R.id.teacher_checkbox){
                     if (!isTeacherChecked){
                        gardenBox.setChecked(true);
                        teacherBox.setChecked(false);
                        parentBox.setChecked(false);
                    }

                }
            }
        }
    /**
     * Posts the notice off the UI thread behind a progress dialog and reports the outcome on the
     * UI thread.
     */
    class PostPolicyTask extends AsyncTask<PolicyNotice, Object, Result>{

        /**
         * Set on the UI thread from onProgressUpdate when the background call threw; handleResult
         * then skips its own toast because the error was already shown.
         */
        boolean hasError;
        private ProgressDialog progressDialog = new ProgressDialog(PostPolicyActivity.this);
        @Override
        protected Result doInBackground(PolicyNotice... params) {
            return publishNotice(params);
        }
        @Override
        protected void onPostExecute(Result result) {
            handleResult(result);
        }
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.isRunning));
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Object... values) {
            // An exception passed through publishProgress arrives here as the first value, which
            // is how a background failure reaches the UI thread.
            if (values != null && values.length > 0 && values[0] instanceof Exception){
                hasError = true;
                Toast.makeText(PostPolicyActivity.this,R.string.publish_grow_error,Toast.LENGTH_SHORT).show();
            }
        }
        protected Result publishNotice(PolicyNotice... params){
            Result result = null;
            try {
                // Sends the filled notice with the chosen kindergartens; on an exception result
                // stays null and the error is reported through publishProgress.
                result = ApiClient.postPolicy(getApp(),mDetail, chooseSchools);
            }catch (Exception e){
                publishProgress(e);
            }
            return result;
        }
        protected void handleResult(Result result){
            super.onPostExecute(result);
            if (hasError == false) {
                // Only this exact code string counts as success, which sets the OK result and
                // closes the screen; any other result shows its message.
                if (result != null && "14004".equals(result.getCode())){
                    Toast.makeText(PostPolicyActivity.this, "发布成功",Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }else {
                    Toast.makeText(PostPolicyActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
            // The dialog is dismissed on every path, whether the post succeeded, failed or threw.
            progressDialog.dismiss();
        }
    }
    class ImagesAdapter extends BaseAdapter {
        Context mContext;

        public ImagesAdapter(Context context) {
            mContext = context;
        }

        /**
         * Both branches give selectedImgs.size() + 1: one cell per image plus the add tile, so an
         * empty list still shows a single add cell.
         */
        public int getCount() {
            int len = selectedImgs.size();
            if (len == 0) {
                len = 1;
            } else {
                len += 1;
            }
            return len;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a square cell and fills it with either an image thumbnail or the add
         * icon, depending on whether the position falls inside the image list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;
            Holder holder;
            // New cells are sized in density-independent units: 75 times the screen density, for
            // example 150 by 150 pixels at density 2.0.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                final float density = dm.density;
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) (75 * density), (int) (75 * density)));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(2, 2, 2, 2);
                holder = new Holder();
                holder.image = imageView;
                imageView.setTag(holder);
            }
            else {
                imageView = (ImageView) convertView;
                holder = (Holder) imageView.getTag();
            }
            // The holder records the position being bound so the image lookup below reads the
            // matching entry in selectedImgs.
            holder.position = position;

            // The image is bound only while the parent's child count equals the position, which
            // holds as the cells are added one after another; positions below the list size load
            // the image from its prefixed local path, and the last one shows the add icon.
            if (parent.getChildCount() == position) {
               if (position < selectedImgs.size())
                    ImageLoader.getInstance()
                            .displayImage(selectedImgs.get(holder.position).getPrefixLocalPath(), holder.image,
                                    GroupApplication.defaultOptions);
                else
                    holder.image.setImageResource(R.drawable.pic_add);
            }
            return imageView;
        }

        /**
         * Stored as the view's tag so a recycled cell keeps its ImageView and last bound position.
         */
        class Holder {
            private int position;
            private ImageView image;
        }
    }

}
