/*
 * Re-encodes a chosen video with a picked image drawn on every frame as a watermark, written to an
 * mp4 under Download/Videocutter/video in external storage. onCreate reads the video path from the
 * intent and shows a preview; the button opens an image picker, and onActivityResult loads the
 * result into imageView2, then captures it into the shared bitmap field. The positions menu sets
 * pos and moves the preview logo to match. Convert runs watermark() only once bitmap is set;
 * watermark() maps pos to a GlWatermarkFilter position and drives Mp4Composer. On completion a
 * dialog opens Playerviews on the new file.
 */
package com.lorderel.video.cutter.intent.freeapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daasuu.mp4compose.FillModeCustomItem;
import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.daasuu.mp4compose.filter.GlOverlayFilter;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatermarkVideo extends Baseactivity {
/**
 * Both values come from the launching intent's extras; get_file_uri is used as a Glide model and
 * also as a plain file path for MediaMetadataRetriever and Mp4Composer.
 */
String type = "", get_file_uri = "";
/**
 * The logo to burn in; null until a picked image has finished loading, and convert refuses to
 * start while it is null.
 */
Bitmap bitmap=null;
ImageView imageView,imageView2;
int windowheight, windowwidth, x_cord, y_cord;
ExtendedFloatingActionButton extendedFAB;
Button positions;
MKLoader loading;
TextView done;
Button convert;
int rot_sts;
/**
 * Menu choice code read by watermark(): 0 center, 1 left top, 2 left bottom, 3 right top, 4 right
 * bottom; the default 1 maps to LEFT_TOP.
 */
int pos = 1;
private FrameLayout.LayoutParams layoutParams;
/**
 * Rebuilt on each watermark() call from bitmap and pos.
 */
GlWatermarkFilter glFilter;


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_watermark_video);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    isshow = true;

    positions=findViewById(R.id.positions);
    positions.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(WatermarkVideo.this,positions);
            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Changing gravity alone does not move the view; setLayoutParams must be
                    // called again so the preview is laid out with the new position.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView2.getLayoutParams();
                    // Choices are matched on the literal menu titles, so titles in popup_menu must
                    // equal these strings exactly; a title that matches none leaves pos and the
                    // preview unchanged.
                    if (item.getTitle().equals("Center")){
                        pos=0;
                        layoutParams.gravity = Gravity.CENTER;
                        imageView2.setLayoutParams(layoutParams);
                    }
                    if (item.getTitle().equals("Left top")){
                        pos=1;
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        imageView2.setLayoutParams(layoutParams);
                    }
                    if (item.getTitle().equals("Left bottom")){
                        pos=2;
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        imageView2.setLayoutParams(layoutParams);
                    }  if (item.getTitle().equals("Right top")){
                        pos=3;
                        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        imageView2.setLayoutParams(layoutParams);
                    }  if (item.getTitle().equals("Right bottom")){
                        pos=4;
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        imageView2.setLayoutParams(layoutParams);
                    }

                    return true;
                }
            });
            popup.show();
        }
    });
    getSupportActionBar().hide();


    imageView=findViewById(R.id.imageView);
    imageView2=findViewById(R.id.imageView2);
    // Both extras must be supplied, since getExtras() returns null on an intent without extras.
    type = getIntent().getExtras().getString("type");
    get_file_uri = getIntent().getExtras().getString("get_file_uri");
    extendedFAB = findViewById(R.id.floatingActionButton);
    extendedFAB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            open_gallery();
        }
    });

    convert=findViewById(R.id.convert);

    loading=findViewById(R.id.circle_loading_view);
    done=findViewById(R.id.done);

    Glide.with(this)
            .asBitmap()

            .placeholder(R.drawable.yellow_bgs)

            .load(get_file_uri)
            .into(imageView);
     loading.setVisibility(View.GONE);
    // Hiding convert, the picker button and the position menu keeps the logo and position from
    // changing, and another run from starting, while encoding.
    convert.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (bitmap != null) {
                convert.setVisibility(View.GONE);
                extendedFAB.setVisibility(View.GONE);
                positions.setVisibility(View.GONE);
                watermark();
                loading.setVisibility(View.VISIBLE);
            }else {
                Toast.makeText(WatermarkVideo.this, "please select a logo for watermark", Toast.LENGTH_SHORT).show();
            }

        }
    });


}
void open_gallery(){
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Request code 2345 must match the check in onActivityResult.
    startActivityForResult(Intent.createChooser(intent, "Select photo"), 2345);
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick or another request code is ignored, so any logo picked earlier stays in
    // bitmap.
    if (resultCode == RESULT_OK) {
        if (requestCode == 2345) {

           Uri uri = data.getData();

            try {
                Glide.with(this)
                        .asBitmap()
                        .placeholder(R.drawable.yellow_bgs)

                        .load(uri.toString())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure itself; bitmap
                                // keeps its previous value.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The drawable is read on a later pass of the UI thread, once the
                                // load has finished and Glide has set the logo into imageView2.
                                imageView2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        createBitmapFromImageView();
                                    }
                                });
                                // Returning false lets Glide still set the bitmap into imageView2,
                                // which createBitmapFromImageView later reads.
                                return false;
                            }
                        })
                        .into(imageView2);

            } catch (Exception e) {

            }
        }
    }
}
/**
 * Takes the logo from what imageView2 displays rather than from the Glide callback; the cast
 * expects a BitmapDrawable, and a null drawable leaves bitmap as it was.
 */
private void createBitmapFromImageView() {
    imageView.invalidate();


    BitmapDrawable drawable = (BitmapDrawable) imageView2.getDrawable();
    if (drawable != null) {
        bitmap = drawable.getBitmap();
    }
}
/**
 * Takes the trailing digits of the URI as a MediaStore image id and looks up its DATA column; for
 * a URI ending in "/42" it queries id "42". Returns an empty string when the URI has no trailing
 * digits or no row matches.
 */
public static String getRealPathFromDocumentUri(Context context, Uri uri){
    String filePath = "";

    Pattern p = Pattern.compile("(\\d+)$");
    Matcher m = p.matcher(uri.toString());
    if(!m.find()) {
        return filePath;
    }
    String imgId = m.group();

    String[] column = {MediaStore.Images.Media.DATA};
    String sel = MediaStore.Images.Media._ID + "=?";

    Cursor cursor = context.getContentResolver().
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{imgId}, null);

    int columnIndex = cursor.getColumnIndex(column[0]);

    if (cursor.moveToFirst()) {
        filePath = cursor.getString(columnIndex);
    }
    cursor.close();

    return filePath;
}
/**
 * Decodes in two passes: the first reads only dimensions, the second decodes downsampled as
 * RGB_565, which has no alpha. For 4000x3000 into 1000x1000: height gives round(3000/1000)=3,
 * 4000/3=1333 still exceeds 1000, so the factor becomes round(4000/1000)=4, giving about 1000x750.
 * BitmapFactory rounds a sample size down to a power of two, so 3 would act as 2.
 */
public static Bitmap decodeSampledBitmapFromFile(String picturePath, int newWidth, int newHeight)
{
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(picturePath, options);
    int photoHeight = options.outHeight;
    int photoWidth = options.outWidth;
    // Decode bitmap with inSampleSize set
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    int scaleFactor = 1;

    if(photoHeight > newHeight)
        scaleFactor = Math.round((float) photoHeight / newHeight);

    // Integer division: the width check uses the width already reduced by the height factor.
    if(photoWidth / scaleFactor > newWidth)
        scaleFactor = Math.round((float) photoWidth / newWidth);

    options.inSampleSize = scaleFactor;
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(picturePath, options);
}
void watermark() {
    String input_filepath=get_file_uri;
    // One-second resolution, so two runs in the same second produce the same output name.
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
    String folderName="video";
    createDirectory(folderName);
    // Each call opens its own retriever; sizes are already swapped for rotated video.
    float height=     getVideoResolution(input_filepath).getHeight();
    float width =     getVideoResolution(input_filepath).getWidth();
                // A pos outside 0 to 4 would leave glFilter at its previous value, null on the
                // first run.
                if (pos==0)  glFilter=new GlWatermarkFilter(bitmap,GlWatermarkFilter.Position.CENTER,WatermarkVideo.this);
                if (pos==1)   glFilter=new GlWatermarkFilter(bitmap,GlWatermarkFilter.Position.LEFT_TOP,WatermarkVideo.this);
                if (pos==2)  glFilter=new GlWatermarkFilter(bitmap,GlWatermarkFilter.Position.LEFT_BOTTOM,WatermarkVideo.this);
                if (pos==3)   glFilter=new GlWatermarkFilter(bitmap,GlWatermarkFilter.Position.RIGHT_TOP,WatermarkVideo.this);
                if (pos==4)   glFilter=new GlWatermarkFilter(bitmap,GlWatermarkFilter.Position.RIGHT_BOTTOM,WatermarkVideo.this);
     FillModeCustomItem fillModeCustomItem= new FillModeCustomItem(1F,0F,0F,0F,width,height);


    // The path must match the folder built by createDirectory. The timestamp has
    // one-second resolution, so two runs in the same second share one name.
    String out_filepath = Environment.getExternalStorageDirectory().getPath() + "/Download/Videocutter/" + folderName + "/water_mark_" + timeStamp + ".mp4";
    loading.setVisibility(View.VISIBLE);
    // Encodes to H.264 (AVC) with the logo filter applied to every frame; listener callbacks are
    // posted back with runOnUiThread before touching views.
    new Mp4Composer(input_filepath, out_filepath)
            .videoFormatMimeType(VideoFormatMimeType.AVC)
            .filter(glFilter)
            .listener(new Mp4Composer.Listener() {
                @Override
                public void onProgress(double progress) {
                    // Progress runs from 0 to 1; 0.374 logs 37.4 and shows "37%", since the int
                    // cast truncates.
                    Log.d("onProgress", String.valueOf((progress * 100)));
                    runOnUiThread(() -> {
                        done.setVisibility(View.VISIBLE);
                        done.setText(((int)(progress * 100))+"%");

                    });
                }
                @Override
                public void onCompleted() {

                    runOnUiThread(() -> {
                        done.setText("100%");
                        loading.setVisibility(View.GONE);
                        // The "File create successfully. " prefix is stripped again in showCompletedDialog() to
                        // recover the path.
                        showCompletedDialog("File create successfully. " + out_filepath);

                    });

                }
                @Override
                public void onCanceled() {

                }
                @Override
                public void onFailed(Exception exception) {
                    // Shows the error text in the percentage label in place of progress.
                    runOnUiThread(() -> {
                        loading.setVisibility(View.GONE);
                        done.setVisibility(View.VISIBLE);
                        done.setText("Error "+exception.getLocalizedMessage());
                    });
                }

                @Override
                public void onCurrentWrittenVideoTime(long timeUs) {

                }
            })
            .start();
}
/**
 * Returns the displayed size: for 1920x1080 with rotation 90 it returns Size(1080, 1920).
 * Integer.parseInt throws NumberFormatException if a size key is missing, since parseInt rejects
 * null.
 */
public Size getVideoResolution(String videoPath) {
    int width, height = 0;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(videoPath);
    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    // The retriever is released before the rotation lookup, which opens a second one on the same
    // path.
    try {
        retriever.release();
    } catch (IOException e) {
        e.printStackTrace();
    }

    int rotation = getVideoRotation(videoPath);
    if (rotation == 90 || rotation == 270) {
        return new Size(height, width);
    } else {
        return new Size(width, height);
    }
}
public int getVideoRotation(String videoPath) {

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(videoPath);
    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    try {
        retriever.release();
    } catch (IOException e) {
        e.printStackTrace();
    }
    // A video without rotation metadata is taken as upright.
    return rotation == null ? 0 : Integer.parseInt(rotation);

}
/**
 * msgs carries a fixed prefix before the output path; Done strips it to pass only the path to
 * Playerviews with type "cutter", and finish() drops this screen so back does not return here.
 * Cancelling the dialog instead stays on this screen.
 */
void showCompletedDialog(String msgs){
    AlertDialog.Builder builder = new AlertDialog.Builder(WatermarkVideo.this);
    builder.setMessage(msgs);
    builder.setCancelable(true);
    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id){
            dialog.cancel();
            Intent intent = new Intent(WatermarkVideo.this, Playerviews.class);
            intent.putExtra("type", "cutter");
            intent.putExtra("get_file_uri", msgs.replace("File create successfully. ", ""));
            startActivity(intent);
            finish();
        }
    });
    builder.create().show();

}
private void createDirectory(String folderName) {
    // Must stay in step with the output path built in watermark().
    String directory_path = Environment.getExternalStorageDirectory().getPath() + "/Download/Videocutter/"+folderName;
    File dir = new File(directory_path);
    if (!dir.exists()) {
        // mkdirs also creates missing parent folders; its result is ignored, so a failure surfaces
        // only when the composer writes.
        dir.mkdirs();
    }

}



/**
 * Overlay filter for Mp4Composer: GlOverlayFilter calls drawCanvas to paint the overlay, and this
 * subclass draws the stored bitmap at one of five fixed spots.
 */
public static class GlWatermarkFilter extends GlOverlayFilter {
    /**
     * Leaves act null, so getfonts and textAsBitmap need the three-argument constructor.
     */
    public GlWatermarkFilter(Bitmap bitmap) {
        this.position = Position.LEFT_TOP;
        this.bitmap = bitmap;
    }

    Activity act;

    public GlWatermarkFilter(Bitmap bitmap, Position position,Activity act) {
        this.bitmap = bitmap;
        this.position = position;
        this.act=act;
    }

    private Bitmap bitmap;
    private Position position;

    @Override
    protected void drawCanvas(Canvas canvas) {
        // With no logo, or a recycled one, nothing is drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            switch (position) {
                case LEFT_TOP:
                    // Offsets are fixed pixel margins, not scaled to the frame size.
                    canvas.drawBitmap(bitmap, 10, 20, null);
                    break;
                case LEFT_BOTTOM:
                    // On a canvas 1080 high with a 100-pixel logo, the logo's top is at y=970.
                    canvas.drawBitmap(bitmap, 0, canvas.getHeight() - bitmap.getHeight() - 10, null);
                    break;
                case RIGHT_TOP:
                    // On a canvas 1920 wide with a 200-pixel logo, x is 1715.
                    canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth() - 5, 10, null);
                    break;
                case RIGHT_BOTTOM:
                    canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth() - 5, canvas.getHeight() - bitmap.getHeight() - 10, null);
                    break;
                case CENTER:
                    // Places the logo's top-left corner, not its middle, near the center: on a
                    // 1920x1080 canvas it starts at (910, 540).
                    canvas.drawBitmap(bitmap, (canvas.getWidth()/2)-(50), (canvas.getHeight()/2), null);
                    break;
            }
        }
    }

    /**
     * Renders text into a bitmap sized to fit it: with ascent -30 and descent 8, baseline is 30
     * and height is (int)(38.5)=38, so glyph tops sit at y=0. Empty text gives width 0, which
     * createBitmap rejects with an exception.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(getfonts());
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    public Typeface getfonts() {


        // Loads the typeface from the app assets through act on every call, so it needs the
        // constructor that sets act.
        return Typeface.createFromAsset(act.getAssets(), "fonts/video_five.ttf");
    }

    /**
     * watermark() builds each value from the pos codes 0 to 4.
     */
    public enum Position {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM,
        CENTER,
    }
}
}
