/*
 * Plays a local voice file with MediaPlayer and keeps a single clip playing at a time across all
 * listener instances. Two static fields, isPlaying and currentPlayListener, hold the shared state:
 * playVoice stops the current listener's clip before starting its own, and stopPlayVoice stops the
 * animation and player, clears the flag and refreshes the adapter. The activity field must be set
 * before playVoice, since the audio system service is fetched from it.
 */
package com.elneto.bureau.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {
    private AnimationDrawable animation = null;
    /**
     * Static so every instance sees the same state; true only after a clip has started, false
     * again after any stop.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;
    MediaPlayer mediaPlayer = null;
    Activity activity;
    private BaseAdapter adapter;

    public void stopPlayVoice() {
        if (animation != null) {
            animation.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlaying = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void playVoice(String filePath) {
        // A missing file is ignored silently, leaving any clip already playing untouched.
        if (!(new File(filePath).exists())) {
            return;
        }
        if (isPlaying && currentPlayListener != null) {
            currentPlayListener.stopPlayVoice();
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);


        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            // prepare runs synchronously, so the player is ready before start is called below.
            mediaPlayer.prepare();
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            stopPlayVoice(); // stop animation
                        }

                    });
            // The flags are set only after prepare succeeds. If setDataSource or prepare throws,
            // the player is released and the exception is swallowed.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            onPlayStarted();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void onPlayStarted(){
    }

    @Override
    public void onClick(View v) {
        // A click only stops whichever clip is playing, even one started by another listener; it
        // never starts playback itself.
        if (VoicePlayClickListener.isPlaying) {
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }
    }


}
