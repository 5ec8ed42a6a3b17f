/*
 * Plays the file named by the "uri" extra in a VideoView that has a MediaController anchored to
 * it, and starts playback as soon as the activity is created.
 */
package com.fenrorel.videodownloader.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenrorel.videodownloader.R;

/**
 * Plays the video file whose URI comes in the extra "uri".
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The extra must be set, because a missing one gives null, which Uri.parse rejects.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
        videoView.start();
    }
}
