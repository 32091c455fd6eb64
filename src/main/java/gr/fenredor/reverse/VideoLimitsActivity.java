/*
 * Lets the user pick a clip range of the video in the "uri" extra, using a range bar of tickCount
 * ticks and a preview image. Each thumb move maps the tick index to a time and shows the closest
 * sync frame there. Frames come from one MediaMetadataRetriever, which onCreate opens and
 * onDestroy releases. Each move also updates startTime and endTime in milliseconds. The OK menu
 * item sends the video URI and those bounds to VideoSaveActivity2, and pressing back stores them
 * in default shared preferences.
 */
package gr.fenredor.reverse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.edmodo.rangebar.RangeBar;

public class VideoLimitsActivity extends Activity {


    RangeBar rangeBar;

   Uri videoUri;
    long duration;
    /**
     * Tick indices of the two thumbs start at the full range; endIndex starts at 29 because the
     * static tickCount is set before any instance exists.
     */
    int startIndex=0;
    int endIndex=tickCount-1;
     /**
      * Clip bounds in milliseconds, the same unit as duration; they stay 0 if onCreate fails
      * before setting them.
      */
     int startTime;
    int endTime;

    ImageView previewImage;



    Bitmap frame;

    MediaMetadataRetriever retriever;

  private static int tickCount=30;



    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("start",startTime);
        editor.putInt("end",endTime);
        editor.commit();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // Frees the retriever's native resources; any exception is only printed, so
            // super.onDestroy still runs.
            retriever.release();
        }
        catch(Exception ex){ex.printStackTrace(); }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.preview_layout);
        previewImage = findViewById(R.id.previewimage);
        videoUri=getIntent().getParcelableExtra("uri");
        frame=null;
        try {

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this,videoUri);
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            String videoFileDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(videoFileDuration);
            startTime=0;
            // The duration metadata is in milliseconds, so the range starts as 0 to duration, for
            // example 0 to 60000 for a one-minute video.
            endTime=(int)duration;


            previewImage.setImageBitmap(frame);
            previewImage.setAdjustViewBounds(true);
            previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }

        catch(Exception ex){ex.printStackTrace(); }



        rangeBar=findViewById(R.id.rangebar1);

       rangeBar.setTickCount(tickCount);


        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int left, int right ) {

                // show the frame under the thumb that moved (time in microseconds)
                if(left!=startIndex){

                    // getFrameAtTime takes microseconds, hence the factor 1000: with duration
                    // 60000 and left 3, 60000*3*1000/30 gives 6000000, that is 6 s.
                    long getTime=duration*left*1000/tickCount;
                    frame = retriever.getFrameAtTime(getTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    previewImage.setImageBitmap(frame);
                }
                else if(right!=endIndex){

                    // The right thumb marks the end of its tick, so right+1 is used: right 29
                    // gives 60000*30*1000/30 = 60000000 microseconds, the very end of a 60000 ms
                    // video.
                    long getTime=duration*(right+1)*1000/tickCount;
                    frame = retriever.getFrameAtTime(getTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    previewImage.setImageBitmap(frame);
                }

                // The stored indices let the next callback tell which thumb moved; when both
                // changed, only the left thumb's frame is shown.
                startIndex=left;
                endIndex=right;
                // The same mapping in milliseconds without the factor 1000: left 3 gives 6000 and
                // right 29 gives 60000.
                startTime=(int)(duration*left/tickCount);
                endTime=(int)(duration*(endIndex+1)/tickCount);



            }
        });


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_ok) {

            Intent intent=new Intent(this, VideoSaveActivity2.class);
            intent.setData(videoUri);
            intent.putExtra("start",startTime);
            intent.putExtra("end",endTime);
           // Rotation is always sent as 0 from this screen.
           intent.putExtra("rotation",0);


            startActivity(intent);

        }

        return true;
    }

}
