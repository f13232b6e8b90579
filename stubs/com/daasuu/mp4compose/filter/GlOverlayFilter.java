// Stand-in for the mp4compose library, which no registry here serves: only what WatermarkVideo calls.
package com.daasuu.mp4compose.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** A filter that draws over each frame through a Canvas of the frame's size. */
public abstract class GlOverlayFilter {
    protected abstract void drawCanvas(Canvas canvas);

    /** Draws this filter's overlay on a new frame of the given size, as the composer does per frame. */
    public void draw(int width, int height) {
        drawCanvas(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }
}
