// Stand-in for the mp4compose library, which no registry here serves: only what WatermarkVideo calls.
package com.daasuu.mp4compose;

/** How a video is scaled, rotated and moved within its output frame of the given size. */
public class FillModeCustomItem {
    private final float scale, rotate, translateX, translateY, videoWidth, videoHeight;

    public FillModeCustomItem(float scale, float rotate, float translateX, float translateY,
                              float videoWidth, float videoHeight) {
        this.scale = scale;
        this.rotate = rotate;
        this.translateX = translateX;
        this.translateY = translateY;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
