/*
 * Shows audio clips in a grid and plays one at a time when its frame is tapped. A tap either stops
 * the current clip or, if none is playing, looks for a cached file named by hashing the clip's URL
 * under the app's audio directory. A missing file is downloaded on a background thread, and its
 * completion message starts playback. Playback state lives in static fields: the player, the
 * timer, the tapped row's time label and button, the clip length and the playing flag. This state
 * is shared by every adapter instance and is reachable from the static onPause. A one-second timer
 * counts the label down while playing, and stopping resets the label to the full length.
 */
package com.elneto.bureau.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.tools.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class AudioAdapter extends BaseAdapter {
    Context mContext;
    List<AudioInfo> mAudios;

    /**
     * Shared playback state, set by a tap and by playVoice and cleared by stopPlayVoice and
     * onPause.
     */
    private static Timer timer;
    private static TextView timeView;
    /**
     * The full length in seconds of the tapped clip. The countdown works on its own copy, so this
     * value stays whole and is used to reset the label.
     */
    private static int time;
    private static boolean isPlaying = false;
    private static ImageView commBtn;

    private static MediaPlayer mediaPlayer;

    public AudioAdapter(Context context, List<AudioInfo> audios) {
        this.mContext = context;
        this.mAudios = audios;
    }

    /**
     * Static so a screen can stop playback when it pauses without holding the adapter. It releases
     * the player, cancels the timer and puts the label back to the full length.
     */
    public static void onPause() {
        if (isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();

                timer.cancel();

                // For example, a time of 75 gives 1 minute and 15 seconds, shown as "01:15";
                // values under 10 get a leading zero.
                int minutes = time / 60;
                int second = time % 60;
                String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
                String sedcondStr = second < 10 ? "0" + second : "" + second;
                timeView.setText(minuteStr + ":" + sedcondStr );
                commBtn.setImageResource(R.drawable.audio_start);
            }
            isPlaying = false;
        }
    }

    @Override
    public int getCount() {
        return mAudios.size();
    }

    public void setRadios(ArrayList<AudioInfo> audios) {
        this.mAudios = audios;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
            View frame =  convertView.findViewById(R.id.frame);
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            final TextView timeText = (TextView) convertView.findViewById(R.id.time_txt);

            holder = new Holder();
            holder.progressBar = progressBar;
            holder.timeView = timeText;
            // The holder is tagged on the frame as well as on the row, because the click listener
            // receives the frame and reads the row position from its tag.
            frame.setTag(holder);
            frame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isPlaying) {
                        stopPlayVoice();
                    } else {
                        timeView = (TextView) v.findViewById(R.id.time_txt);
                        // The position comes from the holder, which every bind updates, so a
                        // recycled frame plays its current row's clip.
                        time = mAudios.get(((Holder) v.getTag()).position).getLength();
                        commBtn = (ImageView) v.findViewById(R.id.comm_btn);
                        Holder mHolder = (Holder) v.getTag();
                        // The cache file name is the hashed clip URL, so the same URL maps to the
                        // same file on every tap.
                        String fileName = ImageCache.hashKeyForDisk(mAudios.get(mHolder.position).getFile());
                        File file = new File(GroupApplication.AUDIO_DIR, fileName);
                        if (file.exists()) {
                            playVoice(file.getAbsolutePath());
                        } else {
                            progressBar.setVisibility(ProgressBar.GONE);
                            // The download runs on its own thread. Playback starts later from the
                            // DOWNLOAD_FINALLY case of mHandler.
                            new DownLoadTask(mAudios.get(mHolder.position), file.getAbsolutePath()).start();
                        }
                    }
                }

            });

            holder.frame = frame;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Updated on every bind, because the click listener depends on it.
        holder.position = position;
        AudioInfo audio = mAudios.get(position);
        // A clip without a positive length hides its label with INVISIBLE, which keeps the label's
        // space.
        if (audio.getLength() > 0) {
            holder.timeView.setVisibility(TextView.VISIBLE);
        } else {
            holder.timeView.setVisibility(TextView.INVISIBLE);
        }

        if (audio.getLength() > 0) {
            int audioTime = audio.getLength();
            int minutes = audioTime / 60;
            int second = audioTime % 60;
            String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
            String sedcondStr = second < 10 ? "0" + second : "" + second;
            holder.timeView.setText(minuteStr + ":" + sedcondStr);
        }

        return convertView;
    }

    class Holder {
        int position;
        View frame;
        ProgressBar progressBar;
        TextView timeView;
    }

    /**
     * 播放语音
     *
     */
    public void playVoice(String filePath) {
        // Returns silently when the file is absent, for example after a failed download.
        if (!(new File(filePath)).exists()) {
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        // Plays on the ring stream, with the speakerphone switched on just above.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mediaPlayer.setDataSource(filePath);

            mediaPlayer.prepare();
            // At the natural end the player is released and nulled before stopPlayVoice runs. That
            // call therefore skips stop and release and only resets the button, the timer and the
            // label.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }
            });
            isPlaying = true;
            mediaPlayer.start();

            // The task keeps its own copy of the length, decrements it on each tick and sends it
            // as the message code. For a 75-second clip, the first tick after one second shows
            // 01:14.
            TimerTask task = new TimerTask() {
                int time = AudioAdapter.time;
                public void run() {
                    time--;
                    playHandler.sendEmptyMessage(time);
                }
            };

            // A daemon timer does not keep the process alive. The first tick comes after one
            // second and then every second after that.
            timer = new Timer(true);
            timer.schedule(task, 1000, 1000); // delay
            showAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // A file that fails to play is deleted, so the next tap downloads it again.
            new File(filePath).delete();
            Toast.makeText(mContext, "语音播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAnimation() {
        commBtn.setImageResource(R.drawable.audio_end);
    }

    /**
     * 停止播放
     */
    public void stopPlayVoice() {
        // The null checks let this run safely when nothing was started.
        if (commBtn != null) {
            commBtn.setImageResource(R.drawable.audio_start);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        if (timer != null) {
            timer.cancel();
            int minutes = time / 60;
            int second = time % 60;
            String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
            String sedcondStr = second < 10 ? "0" + second : "" + second;
            timeView.setText(minuteStr + ":" + sedcondStr );
        }
        isPlaying = false;
        // Rebinds the rows after the state above has been reset.
        notifyDataSetChanged();
    }

    /**
     * Handles messages on the thread whose looper was current when the adapter was built, which
     * lets the timer thread update the label.
     */
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int minutes = msg.what / 60;
            int second = msg.what % 60;
            String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
            String sedcondStr = second < 10 ? "0" + second : "" + second;
            timeView.setText(minuteStr + ":" + sedcondStr );
        }
    };

    /**
     * Downloads one clip to the given path, reports progress through mHandler and always ends with
     * a DOWNLOAD_FINALLY message.
     */
    private class DownLoadTask extends Thread {

        private AudioInfo audio;
        private String path;

        public DownLoadTask(AudioInfo audio, String path) {
            this.audio = audio;
            this.path = path;
        }

        @Override
        public void run() {
            super.run();
            File file = null;
            GetMethod get = null;
            try {
                HttpClient httpClient = ApiClient.getHttpClient();
                get = ApiClient.getHttpGet(audio.getFile(), null, null);
                int statusCode = httpClient.executeMethod(get);
                // A non-200 status is thrown as an IOException, so the shared catch below deletes
                // any partial file.
                if (statusCode != 200) {
                    throw new IOException("HTTP status " + statusCode);
                }

                InputStream is = get.getResponseBodyAsStream();
                file = new File(path);
                file.getParentFile().mkdirs();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    byte[] b = new byte[1024];
                    int temp;
                    int downedFileLength = 0;
                    while (-1 != (temp = is.read(b))) {
                        fos.write(b, 0, temp);
                        downedFileLength += temp;
                        // The percentage downloaded against the expected size m_size; for example,
                        // 512 of 2048 bytes gives 25. A zero size gives 0 to avoid dividing by
                        // zero.
                        int value = audio.m_size == 0 ? 0 : (downedFileLength * 100 / audio.m_size);
                        Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_BAR, Integer.valueOf(value));
                        mHandler.sendMessage(msg);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The partial file is removed and file is set to null, so the final message
                // reports the failure.
                if (file != null) {
                    file.delete();
                    file = null;
                }
            } finally {
                get.releaseConnection();
            }
            // Sent after every attempt. file is null when the download failed.
            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_FINALLY, file));
        }
    }

    private final static int UPDATE_PROGRESS_BAR = 1001;
    private final static int DOWNLOAD_FINALLY = 1002;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS_BAR:
                    int value = (Integer) msg.obj;
                    break;
                case DOWNLOAD_FINALLY:
                    File file = (File) msg.obj;
                    // file is null when the download failed
                    if (file != null) {
                        playVoice(file.getAbsolutePath());
                    }
                    break;
            }
        }
    };

    /**
     * 加载数据
     *
     * @param audios
     */
    public void setDetail(ArrayList<AudioInfo> audios) {
        // Like setRadios, this replaces the list without notifying, so the caller calls
        // notifyDataSetChanged to redraw.
        this.mAudios = audios;
    }
}
