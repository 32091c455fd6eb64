/*
 * Robolectric test of the reverse screen. ShadowMediaMetadataRetriever is given a 60 s duration
 * and frames at 0 s, 30 s and 42 s that differ only in bitmap width. The test moves the range
 * thumbs and checks that the preview shows the matching frame. It then checks that OK starts
 * VideoSaveActivity2 with the chosen limits and that Back stores them in the default preferences.
 */
package gr.fenredor.reverse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.edmodo.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoLimitsActivityTest {

    @Test
    public void movedThumbsShowTheirFrameAndChooseThePart() {
        Uri video = Uri.parse("file:///sdcard/clip.mp4");
        // The data source must be built from the same Uri the activity receives, or the registered
        // metadata and frames would not be found.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        frame(source, 0, 1);
        frame(source, 30_000_000, 2);
        frame(source, 42_000_000, 3);
        VideoLimitsActivity activity = Robolectric.buildActivity(VideoLimitsActivity.class,
                new Intent().putExtra("uri", video)).setup().get();
        ImageView preview = activity.findViewById(R.id.previewimage);
        RangeBar rangeBar = activity.findViewById(R.id.rangebar1);
        // Width 1 means the preview first shows the frame registered at time 0.
        assertEquals(1, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        rangeBar.setThumbIndices(15, 29);
        // Width 2 is the frame registered at 30 s.
        assertEquals(2, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        rangeBar.setThumbIndices(15, 20);
        // Width 3 is the frame registered at 42 s.
        assertEquals(3, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        shadowOf(activity).clickMenuItem(R.id.action_ok);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSaveActivity2.class.getName(), save.getComponent().getClassName());
        assertEquals(video, save.getData());
        // The limits travel as milliseconds, matching the frames shown: 30000 and 42000.
        assertEquals(30000, save.getIntExtra("start", -1));
        assertEquals(42000, save.getIntExtra("end", -1));
        assertEquals(0, save.getIntExtra("rotation", -1));

        // Leaving with Back should keep the same limits in the default shared preferences.
        activity.onBackPressed();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(30000, preferences.getInt("start", -1));
        assertEquals(42000, preferences.getInt("end", -1));
    }

    /** Registers a frame that its width tells apart. */
    private static void frame(DataSource source, long timeUs, int width) {
        // Bitmaps are 1 pixel tall, so the width alone tells which frame was returned.
        ShadowMediaMetadataRetriever.addFrame(source, timeUs, Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888));
    }
}
