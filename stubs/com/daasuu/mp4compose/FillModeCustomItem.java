// Stand-in for the mp4compose library, which no registry here serves: only what WatermarkVideo calls.
package com.daasuu.mp4compose;

/**
 * How a video is scaled, rotated and moved within its output frame of the given size. The
 * stand-in encodes no frames, so it keeps none of these values.
 */
public class FillModeCustomItem {
    public FillModeCustomItem(float scale, float rotate, float translateX, float translateY,
                              float videoWidth, float videoHeight) {
    }
}
