// Stand-in for the mp4compose library, which no registry here serves: only what WatermarkVideo calls.
// It encodes nothing: start() runs the filter's drawCanvas once on a canvas of the source's size,
// then copies the source file to the destination, reporting to the listener off the UI thread.
package com.daasuu.mp4compose.composer;

import android.media.MediaMetadataRetriever;

import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.filter.GlOverlayFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Mp4Composer {
    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);

        void onCurrentWrittenVideoTime(long timeUs);
    }

    private final String srcPath, destPath;
    private GlOverlayFilter filter;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    /** The stand-in encodes nothing, so the output format is not kept. */
    public Mp4Composer videoFormatMimeType(VideoFormatMimeType videoFormatMimeType) {
        return this;
    }

    public Mp4Composer filter(GlOverlayFilter filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    private void compose() {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retriever.release();
            if (filter != null) {
                filter.draw(width, height);
            }
            File src = new File(srcPath);
            long total = src.length(), written = 0;
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    listener.onProgress((double) written / total);
                }
            }
            listener.onCompleted();
        } catch (Exception e) {
            listener.onFailed(e);
        }
    }
}
