/*
 * Drives the WatermarkVideo screen under Robolectric with native graphics, opening it with the
 * same Intent extras the app passes and checking what each user action leaves behind: the logo
 * pick, the position popup, the convert run with its dialog, and the hand-off to the player.
 * Static helpers supply inputs: picture writes real PNG files, seedVideo plants width, height and
 * rotation metadata for a path, and idleUntil pumps the main looper while other threads, such as
 * Glide loads and the Mp4Composer thread, finish. The filter, path-lookup and decoding tests call
 * those members directly, without going through the UI.
 */
package com.lorderel.video.cutter.intent.freeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorderel.video.cutter.intent.freeapp.WatermarkVideo.GlWatermarkFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkVideoTest {
    /**
     * Start of the completion message: the convert test strips it to get the output path, and the
     * player test puts it in front of a path it makes up.
     */
    private static final String CREATED = "File create successfully. ";

    /** Opens the screen as the app does, for the video at path. */
    static WatermarkVideo open(String path) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatermarkVideo.class)
                .putExtra("type", "cutter")
                .putExtra("get_file_uri", path);
        return Robolectric.buildActivity(WatermarkVideo.class, intent).setup().get();
    }

    /** Writes a PNG picture; Glide shows it when it stands for a video's thumbnail. */
    static String picture(String name, int width, int height) throws Exception {
        // The file is real and lives in the app's cache directory, so the code under test can open
        // it; its pixels are all transparent, and callers rely only on its size and on the file
        // existing.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** What the device's media framework would hold for the video at path. */
    static void seedVideo(String path, int width, int height, int rotation) {
        // Metadata is keyed by the exact path string, and "" + width gives the decimal text that a
        // later Integer.parseInt reads back.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
    }

    /** Runs the UI thread's tasks until condition holds, while other threads do their work. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps first, giving other threads time to post their results, then runs the
        // posted UI tasks; 1000 rounds of 10 ms allow about ten seconds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails once the rounds run out, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensForAVideo() {
        WatermarkVideo activity = open("/sdcard/video.mp4");
        // Opening hides the action bar, leaves the loading view hidden, and puts some drawable in
        // the preview even when the video path is not a real file.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertNotNull(activity.imageView.getDrawable());
    }

    @Test
    public void pickedLogoBecomesTheWatermarkAndACancelledPickKeepsIt() throws Exception {
        // A real PNG passed as the video lets Glide decode a thumbnail, and the preview's drawable
        // changing shows that the load has finished.
        WatermarkVideo activity = open(picture("thumbnail.png", 40, 30));
        Drawable placeholder = activity.imageView.getDrawable();
        idleUntil(() -> activity.imageView.getDrawable() != placeholder);

        activity.extendedFAB.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2345, chooser.requestCode);
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The gallery hands the logo over only when the test lets it, so a UI pass runs while it loads.
        String logoFile = picture("logo.png", 40, 30);
        CountDownLatch handOver = new CountDownLatch(1);
        Uri gallery = Uri.parse("content://gallery/images/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(gallery, () -> {
            try {
                handOver.await();
                return new FileInputStream(logoFile);
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so the await's interruption and a
                // missing file are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        // This is the drawable that imageView2 shows while the logo is still loading; the wait at
        // 244 ends only when something replaces it.
        Drawable loading = activity.imageView2.getDrawable();
        shadowOf(Looper.getMainLooper()).idle();
        handOver.countDown();
        idleUntil(() -> activity.imageView2.getDrawable() != loading);
        // One more pass, so that work posted together with the drawable change has run before
        // activity.bitmap is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap logo = activity.bitmap;
        // The preview overlay and the watermark share one Bitmap object, and the thumbnail in
        // imageView stays a different one.
        assertSame(((BitmapDrawable) activity.imageView2.getDrawable()).getBitmap(), logo);
        assertNotSame(((BitmapDrawable) activity.imageView.getDrawable()).getBitmap(), logo);

        // A cancelled pick with no data must leave the same logo object in place.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(logo, activity.bitmap);
    }

    @Test
    public void eachPopupTitleSetsPosAndMovesThePreview() {
        WatermarkVideo activity = open("/sdcard/video.mp4");
        activity.positions.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // Index i is menu item i: centre, top-left, bottom-left, top-right, bottom-right.
        int[] gravities = {Gravity.CENTER, Gravity.TOP | Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT,
                Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.RIGHT};
        Menu menu = popup.getMenu();
        for (int pos = 0; pos < gravities.length; pos++) {
            // The test calls the listener directly with the item at index pos, then checks that
            // pos and the overlay's layout gravity changed to match.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(pos));
            assertEquals(pos, activity.pos);
            assertEquals(gravities[pos], ((FrameLayout.LayoutParams) activity.imageView2.getLayoutParams()).gravity);
        }
    }

    @Test
    public void convertWritesTheWatermarkedVideoAndReportsIt() throws Exception {
        // A PNG serves as the source file, and the seeded 1920x1080 metadata lets the composer
        // read a frame size; the logo is set directly, so no pick is needed.
        String video = picture("video.mp4", 40, 30);
        seedVideo(video, 1920, 1080, 0);
        WatermarkVideo activity = open(video);
        activity.bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        activity.convert.performClick();
        // Starting a convert hides all three controls and shows the loading view.
        assertEquals(View.GONE, activity.convert.getVisibility());
        assertEquals(View.GONE, activity.extendedFAB.getVisibility());
        assertEquals(View.GONE, activity.positions.getVisibility());
        assertEquals(View.VISIBLE, activity.loading.getVisibility());

        // The completion dialog appears only after the composer thread reports that it has
        // finished.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The last progress report is written/total = 1.0, so the counter ends at 100%.
        assertEquals("100%", activity.done.getText().toString());
        assertEquals(View.GONE, activity.loading.getVisibility());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        String folder = Environment.getExternalStorageDirectory().getPath() + "/Download/Videocutter/video/";
        // The output goes under Download/Videocutter/video on external storage and is named
        // water_mark_ followed by digits and dashes, then .mp4.
        assertTrue(message, message.matches(CREATED + folder + "water_mark_[-0-9]+\\.mp4"));
        File out = new File(message.substring(CREATED.length()));
        // The composer copies the source byte for byte, so the output must equal the input.
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void convertWithoutALogoOnlyAsksForOne() {
        // No bitmap is set, so the button only shows a toast: convert stays visible and loading
        // stays hidden.
        WatermarkVideo activity = open("/sdcard/video.mp4");
        activity.convert.performClick();
        assertEquals("please select a logo for watermark", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.convert.getVisibility());
        assertEquals(View.GONE, activity.loading.getVisibility());
    }

    @Test
    public void aFailedConvertShowsTheError() throws Exception {
        // The file is never written, but its metadata is seeded, so the size lookup succeeds and
        // the failure comes from opening the file; that exception's message carries the path that
        // the error text must contain.
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp4").getPath();
        seedVideo(missing, 1920, 1080, 0);
        WatermarkVideo activity = open(missing);
        activity.bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        activity.convert.performClick();
        idleUntil(() -> activity.done.getText().toString().startsWith("Error "));
        assertTrue(activity.done.getText().toString().contains(missing));
        assertEquals(View.GONE, activity.loading.getVisibility());
    }

    @Test
    public void quarterTurnsSwapTheVideoSides() {
        WatermarkVideo activity = open("/sdcard/video.mp4");
        seedVideo("/sdcard/upright.mp4", 1920, 1080, 0);
        seedVideo("/sdcard/turned.mp4", 1920, 1080, 90);
        seedVideo("/sdcard/turned_back.mp4", 1920, 1080, 270);
        // Rotations of 90 and 270 swap the sides, so 1920x1080 becomes 1080x1920; a rotation of 0
        // keeps them.
        assertEquals(new Size(1920, 1080), activity.getVideoResolution("/sdcard/upright.mp4"));
        assertEquals(new Size(1080, 1920), activity.getVideoResolution("/sdcard/turned.mp4"));
        assertEquals(new Size(1080, 1920), activity.getVideoResolution("/sdcard/turned_back.mp4"));
    }

    @Test
    public void doneOpensThePlayerOnTheResult() {
        WatermarkVideo activity = open("/sdcard/video.mp4");
        String out = "/sdcard/Download/Videocutter/video/water_mark_1.mp4";
        // The message is the prefix plus the output path; pressing the positive button must open
        // Playerviews with type cutter and with that path alone, then finish this screen.
        activity.showCompletedDialog(CREATED + out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Playerviews.class.getName(), player.getComponent().getClassName());
        assertEquals("cutter", player.getStringExtra("type"));
        assertEquals(out, player.getStringExtra("get_file_uri"));
        assertTrue(activity.isFinishing());

        // Builds the player from the very Intent that was sent; the shadow VideoView records its
        // path and shows playing once start() has run.
        Playerviews playing = Robolectric.buildActivity(Playerviews.class, player).setup().get();
        assertEquals(out, shadowOf(playing.videoView).getVideoPath());
        assertTrue(playing.videoView.isPlaying());
    }

    /** Where drawCanvas puts the bitmap on a 1920x1080 frame. */
    static List<String> drawnAt(GlWatermarkFilter filter) {
        List<String> at = new ArrayList<>();
        // This Canvas records the integer left,top of each four-argument drawBitmap call instead
        // of drawing; calls to other drawBitmap overloads are not recorded.
        filter.drawCanvas(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                at.add((int) left + "," + (int) top);
            }
        });
        return at;
    }

    @Test
    public void theFilterDrawsTheLogoAtEachSpotAndNoneWithoutOne() {
        Bitmap logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The spots are listed in Position.values() order, for a 100x100 logo on a 1920x1080
        // frame: for example 970 = 1080 − 100 − 10, 1815 = 1920 − 100 − 5, and 910 = (1920 − 100)
        // / 2.
        String[] spots = {"10,20", "0,970", "1815,10", "1815,970", "910,540"};
        GlWatermarkFilter.Position[] positions = GlWatermarkFilter.Position.values();
        for (int i = 0; i < positions.length; i++) {
            assertEquals(List.of(spots[i]), drawnAt(new GlWatermarkFilter(logo, positions[i], null)));
        }
        // A null logo and a recycled logo both lead to no draw call.
        assertEquals(List.of(), drawnAt(new GlWatermarkFilter(null)));
        logo.recycle();
        assertEquals(List.of(), drawnAt(new GlWatermarkFilter(logo)));
    }

    @Test
    public void textBecomesABitmapInTheAppFont() {
        // The activity is passed as the context, so textAsBitmap can load fonts/video_five.ttf
        // from the app's assets.
        GlWatermarkFilter filter = new GlWatermarkFilter(null, GlWatermarkFilter.Position.CENTER, open("/sdcard/video.mp4"));
        Bitmap text = filter.textAsBitmap("Logo", 40, Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "fonts/video_five.ttf"));
        // Width is measureText and height is descent − ascent, each rounded by adding 0.5 and
        // truncating.
        assertEquals((int) (paint.measureText("Logo") + 0.5f), text.getWidth());
        assertEquals((int) (paint.descent() - paint.ascent() + 0.5f), text.getHeight());
        assertTrue(filter.textAsBitmap("Longer logo", 40, Color.WHITE).getWidth() > text.getWidth());
    }

    /** The host's media provider, holding the image rows a test makes. */
    public static class Media extends ContentProvider {
        /**
         * Maps an image id string to the file path that the provider returns for it.
         */
        final Map<String, String> paths = new HashMap<>();
        Uri queried;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Records the last Uri queried, so tests can check where the lookup went or that no
            // query happened.
            queried = uri;
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row comes back only for the selection "_id=?" with a known id; in every other case
            // the cursor is empty but has the requested columns.
            if (selection.equals(MediaStore.Images.Media._ID + "=?") && paths.containsKey(args[0])) {
                cursor.addRow(new Object[]{paths.get(args[0])});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedImageUriGivesItsFilePath() {
        // Registering this provider under the authority media sends MediaStore queries to it.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        media.paths.put("42", "/sdcard/DCIM/logo.png");
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The id 42 is the Uri's last segment, and the query goes to the external images table,
        // not to the picked Uri.
        assertEquals("/sdcard/DCIM/logo.png", WatermarkVideo.getRealPathFromDocumentUri(RuntimeEnvironment.getApplication(), picked));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.queried);
    }

    @Test
    public void aUriWithoutAKnownImageIdGivesNoPath() {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Uri unknown = Uri.parse("content://media/external/images/media/7");
        assertEquals("", WatermarkVideo.getRealPathFromDocumentUri(RuntimeEnvironment.getApplication(), unknown));
        media.queried = null;
        Uri noDigits = Uri.parse("content://media/external/images/media/logo");
        // An unknown id gives an empty path, and a last segment that is not a number gives one
        // without any query, since queried stays null.
        assertEquals("", WatermarkVideo.getRealPathFromDocumentUri(RuntimeEnvironment.getApplication(), noDigits));
        assertNull(media.queried);
    }

    @Test
    public void picturesDecodeDownsampledToFitTheAskedSize() throws Exception {
        // A 4000x3000 picture asked to fit 1000x1000 comes back as 1000x750, keeping its 4:3
        // shape, while the 40x30 picture keeps its own size and is not enlarged.
        Bitmap large = WatermarkVideo.decodeSampledBitmapFromFile(picture("large.png", 4000, 3000), 1000, 1000);
        assertEquals(1000, large.getWidth());
        assertEquals(750, large.getHeight());
        Bitmap small = WatermarkVideo.decodeSampledBitmapFromFile(picture("small.png", 40, 30), 1000, 1000);
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
    }
}
