package com.elneto.bureau.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;

/**
 * Records AMR voice clips. While it records, the handler gets the sound level, 0 to 13, about ten
 * times a second.
 */
public class AudioRecorder {

    /** stopRecoding's answer when the microphone could not be opened. */
    private static final int NO_PERMISSION = -1011;

    private final Handler handler;
    private volatile MediaRecorder recorder;
    private File file;
    private volatile boolean recording;
    private boolean failed;
    private long startTime;

    public AudioRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts recording into dir/fileName and returns the file's path. When the microphone can't be
     * opened, nothing records and stopRecoding answers NO_PERMISSION.
     */
    public String startRecording(String dir, String fileName, Context appContext) {
        stop();
        file = new File(dir, fileName);
        failed = false;
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            failed = true;
            return null;
        }
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("AudioRecorder", "start failed", e);
            recorder.release();
            recorder = null;
            failed = true;
            return null;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    MediaRecorder r = recorder;
                    try {
                        if (r != null) {
                            handler.sendEmptyMessage(Math.min(13, r.getMaxAmplitude() * 13 / 32767));
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    /**
     * Stops and deletes the file being recorded.
     */
    public void discardRecording() {
        stop();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Stops recording and returns the clip's length in seconds, NO_PERMISSION when the microphone
     * could not be opened, or 0 when the clip is too short to keep (its file is then deleted).
     */
    public int stopRecoding() {
        if (failed || recorder == null) {
            failed = false;
            return NO_PERMISSION;
        }
        boolean saved = stop();
        if (!saved || file == null || !file.exists() || file.length() == 0) {
            discardRecording();
            return saved ? NO_PERMISSION : 0;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds <= 0) {
            file.delete();
        }
        return seconds;
    }

    public File getFile() {
        return file;
    }

    /**
     * Stops and releases the recorder. False when it held no usable recording.
     */
    private boolean stop() {
        recording = false;
        if (recorder == null) {
            return false;
        }
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio data was received, e.g. right after start
            ok = false;
        }
        recorder.release();
        recorder = null;
        return ok;
    }
}
