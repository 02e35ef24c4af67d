/*
 * Shows local audio clips as grid cells with a voice icon and a duration in mm:ss. Playback state
 * is held in static fields shared by every instance. Those are the playing flag, the animation,
 * the MediaPlayer and the icon view. onPause and stopPlayVoice use them to stop the animation,
 * reset the icon, and stop and release the player. Each row's Holder keeps its current position so
 * handlers on the voice image can find the clip.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.bureau.R;
import com.elneto.bureau.bean.AudioInfo;

import java.util.ArrayList;

public class LocalAudioAdapter extends BaseAdapter {
	
	public final static int FROM_POSTGROW = 1;
	
	/**
	 * Static, so one flag covers every adapter instance. The static onPause acts only while this
	 * flag is true.
	 */
	public static boolean isPlaying=false;
	
	Context mContext;
	
	static AnimationDrawable voiceAnimation;
	
	/**
	 * Shared player that the stop paths stop and release. They do not set it back to null.
	 */
	static MediaPlayer mediaPlayer;
	
	static  ImageView voiceIconView;
	
	ArrayList<AudioInfo> mAudios;
	
	public LocalAudioAdapter(Context context,ArrayList<AudioInfo> audios){
		mContext = context;
		mAudios = audios;
	}

	@Override
	public int getCount() {
		return mAudios.size();
	}

	@Override
	public Object getItem(int arg0) {
		
		// Returns the position itself rather than the AudioInfo at that position.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
	
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.grid_item_audio, null);
			Holder holder = new Holder();
			ImageView voiceImage = (ImageView) convertView
					.findViewById(R.id.iv_voice);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_txt);
			holder.voiceView = voiceImage;
			// The same holder goes on both the voice image and the row, so code that has only the
			// image view can read its position.
			voiceImage.setTag(holder);
			convertView.setTag(holder);
		}

		Holder tagHolder = (Holder) convertView.getTag();
	
		// Updated on every bind because a recycled cell may now stand for a different clip.
		tagHolder.position = position;
		
		// Resets the icon to its idle frame, so a recycled cell does not show another clip's
		// playing state.
		tagHolder.voiceView.setImageResource(R.drawable.post_voice_3);
		
		// The length is treated as seconds and split into zero-padded minutes and seconds, so 125
		// gives "02:05" and 6000 gives "100:00".
		int time = mAudios.get(position).getLength();
		int min = time / 60;
		int second = time % 60;
		String minStr = min < 10 ? "0" + min : "" + min;
		String secondStr = second < 10 ? "0" + second : "" + second;
		String timeStr =minStr +":"+ secondStr;
		tagHolder.timeText.setText(timeStr);
		
		return convertView;

	}
	/**
	 * Static cleanup that does something only while isPlaying is true. At that point voiceIconView
	 * must be set, because it is used without a null check.
	 */
	public static void onPause() {
		// 停止播放
		if (isPlaying) {
			if (voiceAnimation != null) {
				voiceAnimation.stop();
			}
			voiceIconView
					.setImageResource(R.drawable.chatfrom_voice_playing);
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			isPlaying = false;
		}
	}

	/**
	 * 停止语音播放
	 */
	public void stopPlayVoice() {
		// Unlike onPause, this stops playback without checking isPlaying, and then calls
		// notifyDataSetChanged so visible cells rebind and show their idle icon.
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		this.notifyDataSetChanged();
}
	
	
	
	class Holder{
		ImageView voiceView;
		TextView  timeText;
		int position;
	}

}
