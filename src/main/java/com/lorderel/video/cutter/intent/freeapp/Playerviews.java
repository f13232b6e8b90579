/*
 * Plays one video: a VideoView made in code fills the screen and starts on the path given in the
 * get_file_uri extra.
 */
package com.lorderel.video.cutter.intent.freeapp;

import android.os.Bundle;
import android.widget.VideoView;

public class Playerviews extends Baseactivity {
VideoView videoView;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    videoView = new VideoView(this);
    setContentView(videoView);
    // getExtras() is null when the Intent has no extras, so this line throws.
    videoView.setVideoPath(getIntent().getExtras().getString("get_file_uri"));
    videoView.start();
}
}
