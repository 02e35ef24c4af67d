/*
 * Full-screen popup that records a voice clip, plays it back, and adds it to, replaces it in or
 * removes it from the caller's list of AudioInfo entries. One click handler runs a state machine
 * in flag: FLAG_START begins recording (FLAG_STOP), stopCord ends it (FLAG_PLAY), and FLAG_PLAY
 * and FLAG_STOP_PLAY toggle playback. Timer threads report to the UI thread through two Handlers.
 * mHandler, which is also given to the AudioRecorder, takes recording ticks and frame values, and
 * playTimeHandler takes countdown seconds. FROM_RECORD opens idle, while FROM_PLAY loads the entry
 * at index and starts in FLAG_PLAY.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.AudioAdapter;
import com.elneto.bureau.adapter.LocalAudioAdapter;
import com.elneto.bureau.adapter.VoicePlayClickListener;
import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.utils.AudioRecorder;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPopupWindow extends PopupWindow implements View.OnClickListener{

	private View contentView;
	private Activity context;
	
	/** 是否是从 发布记录 进入的*/
	private int from=0;
	/**
	 * Mode codes passed as from: FROM_RECORD opens on an empty recorder, and FROM_PLAY loads an
	 * existing entry for playback and re-recording.
	 */
	public static final int FROM_RECORD=0x04;
	public static final int FROM_PLAY=0x05;
	/**
	 * List owned by the caller; addVoice and delVoice change it in place, then notify whichever
	 * adapter isEdit selects.
	 */
	private List<AudioInfo> audios;
	private AudioAdapter adapter;
	/**
	 * Selects the adapter to notify: true uses adapter, false uses mAdapter. The constructor
	 * taking a LocalAudioAdapter never sets it, so it stays false there.
	 */
	private boolean isEdit=false;
	
	private LocalAudioAdapter mAdapter;
	private PowerManager.WakeLock wakeLock;// 电源管理
	private AudioRecorder audioRecorder;
	
	/** 提示录音或录音时间 */
	private TextView hintTxt;
	/** 时间显示 */
	private TextView timeTxt;
	/** 进度条 */
	private ProgressBar progressBar;
	/** 完成按钮 */
	private TextView completeBtn;
	
	/** 重录布局 */
	private LinearLayout recordLayout;
	/** 删除布局 */
	private LinearLayout delLayout;
	/** 取消布局 */
	private LinearLayout cencalLayout;
	/** 开始录音按钮 */
	private ImageView cordAudio;
	
	/** 重录*/
	private ImageView record;
	/** 删除*/
	private ImageView del;
	
	/** 取消*/
	private ImageView cencal;
	
	/**
	 * Clip length in seconds. It is loaded from the entry in FROM_PLAY and overwritten on each
	 * recording tick. It is the start of the playback countdown and the length saved by Complete
	 * in FROM_PLAY mode.
	 */
	private int time;
	
	/** 声音放大动画的集合 */
	private int[] images = { R.drawable.postgrow_play_0, R.drawable.postgrow_play_1, R.drawable.postgrow_play_2, R.drawable.postgrow_play_3 };
	/**
	 * Holds whichever timer was started last, the recording tick or the playback countdown; every
	 * stop path cancels it through this field.
	 */
	private Timer timer;
    
	/**
	 * States of the single record/play button, kept in flag and switched by onClick, stopCord and
	 * the player callbacks.
	 */
	private static final int FLAG_START = 0;			// 初始化 开始录音
    private static final int FLAG_STOP = 1;				// 录音中 停止播放
    private static final int FLAG_PLAY = 2;				// 录音完成 开始播放
    private static final int FLAG_STOP_PLAY = 3;		// 播放中 停止播放
    
    private MediaPlayer mediaPlayer;
    /** 当前录音/播放状态 初始为FLAG_START */
    private int flag = FLAG_START;
    
    private ImageView rlAudio;
    
    
    /** 录音 返回的文件路径*/
    private String filePath;
    
    /** 文件路径备份*/
    private String filePathBk;
    
    /** 语音长度*/
    private int length;
    
    /**
     * Tap-outside area, visible only while idle before recording; a tap on it dismisses without
     * changing the list.
     */
    private View backView;
	/**
	 * Builds the popup for the edit screen's adapter. index is read only in FROM_PLAY mode, where
	 * filePathBk keeps the original path so Complete can remove the old entry after a re-record
	 * changes filePath.
	 */
	@SuppressWarnings("deprecation")
	public AudioPopupWindow(Activity context,List<AudioInfo> audios,AudioAdapter adapter,int from,int index,ImageView rlAudio,boolean isEdit) {
		this.context = context;
		this.from=from;
		this.rlAudio=rlAudio;
		this.isEdit=isEdit;
		if(from==FROM_PLAY){
			filePath=audios.get(index).getFile();
			filePathBk=audios.get(index).getFile();
			time=audios.get(index).getLength();
		}
		this.audios=audios;
		this.adapter=adapter;
		
		
		// 显示和播放音频电源管理
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Screen-dim wake lock, acquired when recording starts and released in stopCord or when
		// starting fails.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "mibaby");
		// 录音
		audioRecorder = new AudioRecorder(mHandler);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow_audio, null);
		// 设置弹出窗体的View
		this.setContentView(contentView);
		// 设置弹出窗体的宽高
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		// 设置软键盘模式
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
		
		hintTxt = (TextView) contentView.findViewById(R.id.isRecording);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		// A maximum of 300 matches the recording cap: progress is the tick value minus 20, and
		// recording stops at tick 320, which is 300 seconds.
		progressBar.setMax(300);
		completeBtn=(TextView) contentView.findViewById(R.id.complete);
		timeTxt=(TextView) contentView.findViewById(R.id.time);
		
		recordLayout=(LinearLayout) contentView.findViewById(R.id.recordLayout);
		delLayout=(LinearLayout) contentView.findViewById(R.id.delLayout);
		cencalLayout=(LinearLayout) contentView.findViewById(R.id.cencalLayout);
		
		cordAudio=(ImageView) contentView.findViewById(R.id.cordAudio);
		
		record=(ImageView) contentView.findViewById(R.id.record);
		del=(ImageView) contentView.findViewById(R.id.del);
		cencal=(ImageView) contentView.findViewById(R.id.cencal);
		
		backView=contentView.findViewById(R.id.backView);
		
		completeBtn.setOnClickListener(this);
		cordAudio.setOnClickListener(this);
		
		record.setOnClickListener(this);
		del.setOnClickListener(this);
		cencal.setOnClickListener(this);
		
		backView.setOnClickListener(this);
		if(from==FROM_RECORD){

			setStartStatus();
			// 当前为 初始化状态
			flag = FLAG_START;
		}else if(from==FROM_PLAY){
			// In play mode the tap-outside area is removed, so a stray tap cannot close the popup.
			backView.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
            delLayout.setVisibility(View.VISIBLE);
            completeBtn.setVisibility(View.VISIBLE);
            hintTxt.setVisibility(View.GONE);
			
			flag=FLAG_PLAY;
			// Shows the stored length before any playback starts; for example, 65 seconds shows as
			// 01:05.
			playTimeHandler.sendEmptyMessage(time);
			cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
		}
	}

	
	/**
	 * Same setup as the other constructor but for a LocalAudioAdapter; isEdit is left false, so
	 * list changes notify mAdapter.
	 */
	public AudioPopupWindow(Activity context,List<AudioInfo> audios,LocalAudioAdapter mAdapter,int from,int index,ImageView rlAudio) {
		this.context = context;
		this.from=from;
		this.rlAudio=rlAudio;
		if(from==FROM_PLAY){
			filePath=audios.get(index).getFile();
			filePathBk=audios.get(index).getFile();
			time=audios.get(index).getLength();
		}
		this.audios=audios;
		this.mAdapter=mAdapter;
		
		
		// 显示和播放音频电源管理
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "mibaby");
		// 录音
		audioRecorder = new AudioRecorder(mHandler);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow_audio, null);
		// 设置弹出窗体的View
		this.setContentView(contentView);
		// 设置弹出窗体的宽高
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		// 设置软键盘模式
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
		
		hintTxt = (TextView) contentView.findViewById(R.id.isRecording);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		progressBar.setMax(300);
		completeBtn=(TextView) contentView.findViewById(R.id.complete);
		timeTxt=(TextView) contentView.findViewById(R.id.time);
		
		recordLayout=(LinearLayout) contentView.findViewById(R.id.recordLayout);
		delLayout=(LinearLayout) contentView.findViewById(R.id.delLayout);
		cencalLayout=(LinearLayout) contentView.findViewById(R.id.cencalLayout);
		
		cordAudio=(ImageView) contentView.findViewById(R.id.cordAudio);
		
		record=(ImageView) contentView.findViewById(R.id.record);
		del=(ImageView) contentView.findViewById(R.id.del);
		cencal=(ImageView) contentView.findViewById(R.id.cencal);
		
		backView=contentView.findViewById(R.id.backView);
		
		completeBtn.setOnClickListener(this);
		cordAudio.setOnClickListener(this);
		
		record.setOnClickListener(this);
		del.setOnClickListener(this);
		cencal.setOnClickListener(this);
		
		backView.setOnClickListener(this);
		if(from==FROM_RECORD){

			setStartStatus();
			// 当前为 初始化状态
			flag = FLAG_START;
		}else if(from==FROM_PLAY){
			backView.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
            delLayout.setVisibility(View.VISIBLE);
            completeBtn.setVisibility(View.VISIBLE);
            hintTxt.setVisibility(View.GONE);
			
			flag=FLAG_PLAY;
			playTimeHandler.sendEmptyMessage(time);
			cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
		}
	}
	
	/**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        // The guard keeps a second call from showing the same window twice.
        if (!this.isShowing()) {
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }
	
	/**
	 * Stops and releases the player and cancels the playback countdown.
	 */
	private void releasePlayer(){
		// Stops the player only while it is playing, but releases any existing one. Nulling the
		// field lets later calls and the completion listener see that there is none.
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if(timer!=null){
			timer.cancel();
		}
	}

	/**
	 * 设置为初始状态，录音未开始状态
     */
	private void setStartStatus(){
		progressBar.setProgress(0);
		backView.setVisibility(View.VISIBLE);
		completeBtn.setVisibility(View.INVISIBLE);
		timeTxt.setText("00:00");
		hintTxt.setVisibility(View.VISIBLE);
		hintTxt.setText("轻触开始录音");
		
		recordLayout.setVisibility(View.INVISIBLE);
		delLayout.setVisibility(View.INVISIBLE);
		cencalLayout.setVisibility(View.INVISIBLE);
		
		cordAudio.setImageResource(R.drawable.postgrow_cord_audio_normal);
		
		// Only drops the references without cancelling or releasing them, so callers that may own
		// a running timer or player cancel or release it first.
		timer=null;
		mediaPlayer=null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backView:
			setAudioImage(R.drawable.audio_recorder);
			this.dismiss();
			break;
            // 完成
		case R.id.complete:
			// Recording mode saves the length returned by stopRecoding. Play mode first removes
			// the entry at the original path, then adds the current path with time. A re-recording
			// therefore replaces the old entry, and an unchanged clip is re-added at the end of
			// the list.
			if(from==FROM_RECORD){
				addVoice(filePath, length);
			}else if(from==FROM_PLAY){
				delVoice(filePathBk);
				addVoice(filePath,time);
			}
			releasePlayer();
			setAudioImage(R.drawable.audio_recorder);
            this.dismiss();
			break;
            // 开始录音
		case R.id.cordAudio:
			switch (flag) {
                // 开始录音，更改状态为录音中
			case FLAG_START:
				flag = FLAG_STOP;
				hintTxt.setVisibility(View.VISIBLE);
				hintTxt.setText("录制中,点击停止");
				cordAudio.setImageResource(R.drawable.postgrow_play_0);
				// Hiding the tap-outside area keeps a tap from dismissing the popup mid-recording.
				backView.setVisibility(View.GONE);
				// 开始录音
				try {
					// 加锁 防止息屏
					wakeLock.acquire();
					// 停止语音播放
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					// 生成录音文件
					Time time = new Time();
					time.setToNow();
					// Android Time.toString() begins with yyyyMMddTHHmmss, so the first 15
					// characters name the file to the second; two recordings started in the same
					// second get the same name.
					String fileName = time.toString().substring(0, 15)+".amr";
					String path_voice = GroupApplication.AUDIO_DIR;
					File file_voice = new File(path_voice);
					if (!file_voice.exists())
						file_voice.mkdirs();
					audioRecorder.startRecording(path_voice, fileName, context.getApplicationContext());
					
					// The counter starts at 20 so its ticks (21, 22, ...) land in mHandler's
					// elapsed-time range, above the values 0 to 13 that select animation frames.
					// Tick 21 shows progress 1 and 00:01, and sets time to 1.
					TimerTask timerTask = new TimerTask() {
						int seconds = 20;

						public void run() {
							mHandler.sendEmptyMessage(++seconds);
							// 同时修改播放时间
							AudioPopupWindow.this.time=seconds-20;
						}

					};
					// 时间以秒为单位
					timer = new Timer(true);
					// The first tick comes after one second, then one every second, on the timer's
					// own thread; that is why the updates go through mHandler.
					timer.schedule(timerTask, 1000, 1000);

				} catch (Exception e) {
					// Any failure undoes the partial start: the wake lock, the recorder's file,
					// the UI and flag all return to the idle state.
					e.printStackTrace();
					if (wakeLock.isHeld())
						wakeLock.release();
					if (audioRecorder != null)
						audioRecorder.discardRecording();
					setStartStatus();
					flag = FLAG_START;
					Toast.makeText(context, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
				}
				break;
                // 结束录音，更改状态为结束播放
			case FLAG_STOP:
				stopCord();
                
				break;
                // 开始播放语音，更改状态为播放语音中
			case FLAG_PLAY:
				hintTxt.setVisibility(View.GONE);
				// 时间以秒为单位
				TimerTask timerTask = new TimerTask() {
					// Counts down from the clip length. For example, time 3 sends 2, 1, 0, then
					// negative values that playTimeHandler shows as 00:00.
					int seconds = time;

					public void run() {
						playTimeHandler.sendEmptyMessage(--seconds);
					}

				};
				timer = new Timer(true);
				timer.schedule(timerTask, 1000, 1000);
				cordAudio.setImageResource(R.drawable.postgrow_stop_audio_normal);
				// flag is switched before playVoice runs; its failure path sets flag back to
				// FLAG_PLAY.
				flag = FLAG_STOP_PLAY;
				playVoice(filePath); // 播放语音
                
				break;
                // 停止播放语音，更改状态为开始播放语音
			case FLAG_STOP_PLAY:
				hintTxt.setVisibility(View.GONE);
				// Stopping early resets the display to the full length.
				playTimeHandler.sendEmptyMessage(time);
				if (timer != null)
					timer.cancel();
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
				// Returns to FLAG_PLAY whether or not a player exists. If playback already finished, the
				// completion listener has already set FLAG_PLAY.
				flag = FLAG_PLAY;
				break;
			default:
				break;
			}
			break;
		case R.id.record:
			// Re-record: confirming releases the player and returns to FLAG_START, while
			// filePathBk keeps the original path for Complete.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage("你确定要重录吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                // 设置取消键
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                // 设置确定键
				public void onClick(DialogInterface dialog, int which) {
					releasePlayer();
	                // 修改状态为初始状态
					flag = FLAG_START;
	                // 设置开始状态
					setStartStatus();
				}
			});
			dialog.create().show();
			break;
		case R.id.del:
			// Delete removes the list entry whose path matches the current filePath, if there is
			// one, then closes the popup.
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(context).setMessage("你确定要删除吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                // 设置取消键
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                // 设置确定键
				public void onClick(DialogInterface dialog, int which) {
					releasePlayer();
					delVoice(filePath);
					setAudioImage(R.drawable.audio_recorder);
					AudioPopupWindow.this.dismiss();
				}
			});
			dialog2.create().show();
			break;
		case R.id.cencal:
			// Discard closes the popup without changing the list.
			AlertDialog.Builder dialog3 = new AlertDialog.Builder(context).setMessage("你确定要放弃这段录音吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                // 设置取消键
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                // 设置确定键
				public void onClick(DialogInterface dialog, int which) {
					releasePlayer();
					setAudioImage(R.drawable.audio_recorder);
					AudioPopupWindow.this.dismiss();
				}
			});
			dialog3.create().show();
			break;
		default:
			break;
		}

	}
	
	/**
     * 实时更新录音播放的时间
     */
	private Handler playTimeHandler = new Handler() {
		// Expects whole seconds in what; negative values clamp to 0, and 125, for example, shows
		// as 02:05.
		@Override
		public void handleMessage(Message msg) {
			// 时间以秒为单位
			if (msg.what < 0)
				msg.what = 0;
			int minutes = msg.what / 60;
			int seconds = msg.what % 60;
			String timeText = (minutes >= 10 ? (minutes + "") : ("0" + minutes)) + ":" + (seconds >= 10 ? (seconds + "") : ("0" + seconds));
			timeTxt.setText(timeText);
		}
	};
	
	/**
     * 根据录音时间 改变图片大小
     */
	private Handler mHandler = new Handler() {
		// Values of what below 20 pick an animation frame (0-1, 2-5, 6-9, 10-13), and 14 to 19
		// change nothing. Values of 20 and above are recording ticks offset by 20.
		@Override
		public void handleMessage(Message msg) {
			// 根据分贝大小更改图片大小
			if (msg.what == 0 || msg.what == 1) {
				cordAudio.setImageResource(images[0]);
			} else if (msg.what == 2 || msg.what == 3 || msg.what == 4 || msg.what == 5) {
				cordAudio.setImageResource(images[1]);
			} else if (msg.what == 6 || msg.what == 7 || msg.what == 8 || msg.what == 9) {
				cordAudio.setImageResource(images[2]);
			} else if (msg.what == 10 || msg.what == 11 || msg.what == 12 || msg.what == 13) {
				cordAudio.setImageResource(images[3]);
			} else if (msg.what >= 20) {
				// Tick 320 is 300 seconds of recording, the cap, so recording is stopped and the
				// full-time text is shown.
				if(msg.what>=320){
					Toast.makeText(context, "语音时长已满", Toast.LENGTH_LONG).show();
					timeTxt.setText("5:00");
					stopCord(); 
				}else{
					// 更新录音进度
					progressBar.setProgress(msg.what - 20);;
					int minutes = (msg.what - 20) / 60;
					int seconds = (msg.what - 20) % 60;
					String timeText = (minutes >= 10 ? (minutes + "") : ("0" + minutes)) + ":" + (seconds >= 10 ? (seconds + "") : ("0" + seconds));
					timeTxt.setText(timeText);
				}
			}
		}
	};
	
	
	/**
     * 录音完成添加到列表中
     */
	private void addVoice(String path, int length) {
		// Adds an entry only when the recorded file exists; a missing file leaves the list
		// unchanged and sets no activity result.
		File file = new File(path);
		if (file.exists()) {
			try {
				AudioInfo info = new AudioInfo();
				info.setFile(path);
				info.setLength(length);
				audios.add(info);
				if(isEdit){
					adapter.notifyDataSetChanged();
				}else{
					mAdapter.notifyDataSetChanged();
				}
				// Marks the hosting activity's result as OK so its caller can tell that the list
				// changed.
				context.setResult(context.RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
     * 从列表中删除对应路径的录音
     */
	private void delVoice(String path) {
		try {
			AudioInfo audioFile=null;
			// The loop keeps the last match, so if paths are duplicated only the last matching
			// entry is removed.
			for(AudioInfo audio:audios){
				if(audio.getFile().equals(path)){
					audioFile=audio;
				}
			}
			if(audioFile!=null){
				audios.remove(audioFile);
				if(isEdit){
					adapter.notifyDataSetChanged();
				}else{
					mAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
     * 动态更改录音按钮背景
     */
	@SuppressWarnings("deprecation")
	private void setAudioImage(int img){
		rlAudio.setImageResource(img);
	}
	
	
	/**
     * 停止录音操作
     */
    private void stopCord(){
    	// 停止录音
		if (wakeLock.isHeld())
			wakeLock.release();
		// Only the cancel is guarded; the lines after it run whether or not a timer exists.
		if (timer != null)
			timer.cancel();
			hintTxt.setVisibility(View.GONE);
			// A positive length means a usable clip: the re-record, discard and complete controls
			// appear, and filePath takes the recorder's file.
			length = audioRecorder.stopRecoding();
			if(length>0){
				recordLayout.setVisibility(View.VISIBLE);
	            cencalLayout.setVisibility(View.VISIBLE);
	            completeBtn.setVisibility(View.VISIBLE);
	            
	            cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
	            filePath=audioRecorder.getFile().getAbsolutePath();
				flag = FLAG_PLAY;
			}else if(length==-1011){
				Toast.makeText(context.getApplicationContext(), "无录音权限", Toast.LENGTH_SHORT).show();
				setStartStatus();
                flag = FLAG_START;
			}else {
				Toast.makeText(context.getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
				setStartStatus();
                flag = FLAG_START;
			}
    }
    
    /**
     * 播放语音
     */
    private void playVoice(String filePath){
    	// When the file does not exist, the method returns without creating a player.
    	final File file_record = new File(filePath);
		if (file_record.exists()) {
			
			AudioManager audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			mediaPlayer = new MediaPlayer();
			// Routes playback through the loudspeaker on the ring stream.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {
						try {
							// On completion the player is released. Unless the popup was reset to
							// FLAG_START, the button and time display also return to the
							// ready-to-play state.
							mediaPlayer.release();
							mediaPlayer = null;
							// 如果不是初始状态 则恢复为可播放状态
							if (flag != FLAG_START) {
								// 由正在播放状态(切换到播放完成状态)
								cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
								flag = FLAG_PLAY;
								// 设置播放时间
								playTimeHandler.sendEmptyMessage(time);
							}
							if (timer != null)
								timer.cancel();
						} catch (Exception e) {
							// 如果异常 则停止播放
							if (timer != null)
								timer.cancel();
							if (flag != FLAG_START) {
								playTimeHandler.sendEmptyMessage(time);
								// 由正在播放状态(切换到播放完成状态)
								cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
								flag = FLAG_PLAY;
							}
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							e.printStackTrace();
						}
					}
				});
				mediaPlayer.start();
			} catch (Exception e) {
				// If setDataSource or prepare fails, what the caller started is undone: the
				// countdown is cancelled, the player released, and the display and flag set back
				// to FLAG_PLAY.
				e.printStackTrace();
				if (timer != null)
					timer.cancel();
				mediaPlayer.release();
				mediaPlayer = null;
				playTimeHandler.sendEmptyMessage(time);
				cordAudio.setImageResource(R.drawable.postgrow_start_audio_normal);
				flag = FLAG_PLAY;

			}
		}
    }

}
