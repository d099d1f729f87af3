/*
 * Plays the shared MyApplication.videoList in order, starting at the index given by the launching
 * intent's "position" extra. onCreate attaches a completion listener and then calls playVideo,
 * which saves the current path to preferences and starts it. Each completion moves to the next
 * entry, or closes the screen after the last one.
 */
package com.talrera.freeplayer.videoplayer.Activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talrera.freeplayer.videoplayer.MyApplication;
import com.talrera.freeplayer.videoplayer.R;
import com.talrera.freeplayer.videoplayer.Utils.PrefKeys;
import com.talrera.freeplayer.videoplayer.Utils.PreferenceHelper;

/**
 * Plays MyApplication.videoList from the intent's "position" on, one video after another, and
 * finishes after the last.
 */
public class PlayerActivity extends AppCompatActivity {

    VideoView videoView;
    /**
     * Index into MyApplication.videoList of the video now playing. playVideo reads it and the
     * completion listener advances it.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The listener is registered before the first playVideo call, so the first video's end is
        // handled too. Example: with three videos and a start at 1, completions move to 2 and then
        // to 3, where the size check fails and finish() runs.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                position++;
                if (position < MyApplication.videoList.size()) {
                    playVideo();
                } else {
                    finish();
                }
            }
        });
        // A missing extra means 0. playVideo has no bounds check, so an empty list or an index
        // past its end throws from get.
        position = getIntent().getIntExtra("position", 0);
        playVideo();
    }

    private void playVideo() {
        String path = MyApplication.videoList.get(position).getPath();
        // Saved so that MainActivity's last-play button can open it again.
        PreferenceHelper.saveString(this, PrefKeys.lastPlayVideo, path);
        videoView.setVideoPath(path);
        videoView.start();
    }
}
