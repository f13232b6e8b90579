package com.lorderel.video.cutter.intent.freeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkVideoTest {
    /** Opens the screen as the app does, for the video at path. */
    static WatermarkVideo open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatermarkVideo.class)
                .putExtra("type", "cutter")
                .putExtra("get_file_uri", path);
        return Robolectric.buildActivity(WatermarkVideo.class, intent).setup().get();
    }

    @Test
    public void opensForAVideo() {
        WatermarkVideo activity = open("/sdcard/video.mp4");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertNotNull(activity.imageView.getDrawable());
    }
}
