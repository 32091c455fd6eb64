/*
 * Robolectric tests of the trim screen. One test builds a real 3 s clip, prepares the trimmer by
 * hand, moves the thumbs and checks which frames the saved file holds. The other checks that an
 * unreadable file shows the error and keeps the screen open.
 */
package gr.fenredor.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoRangeActivityTest {

    private static VideoRangeActivity start(Uri video) {
        return Robolectric.buildActivity(VideoRangeActivity.class, new Intent().putExtra("uri", video)).setup().get();
    }

    @Test
    public void trimsTheChosenPartInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri video = Uri.fromFile(Videos.make(new File(context.getCacheDir(), "in.mp4")));
        // Gives the shadow player a 3000 ms duration for this Uri, which onPrepared then reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoRangeActivity activity = start(video);
        ViewGroup trimmer = activity.findViewById(R.id.timeLine);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(context, video);
        player.prepare();
        // The shadow VideoView never prepares by itself, so its listener is called directly. Child
        // 0 is the VideoView and child 1 the RangeBar, in the trimmer's constructor order.
        shadowOf((VideoView) trimmer.getChildAt(0)).getOnPreparedListener().onPrepared(player);
        assertTrue(Videos.waitFor(() -> "ready".equals(ShadowToast.getTextOfLatestToast())));

        ((RangeBar) trimmer.getChildAt(1)).setThumbIndices(20, 80);
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        // The screen finishes once encoding succeeds.
        assertTrue(Videos.waitFor(activity::isFinishing));
        // video1.mp4 is the first free name in an empty Movies folder.
        File output = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "video1.mp4");
        // Thumbs 20 and 80 over 3000 ms give 600 ms to 2400 ms. At 5 fps the frames are at 0.2 s
        // steps, so those at 0.6 s up to 2.2 s are kept, indices 3 to 11.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11), Videos.frames(output));
    }

    @Test
    public void unreadableVideoShowsTheError() throws Exception {
        // Opening this Uri fails before any frame is read.
        VideoRangeActivity activity = start(Uri.fromFile(new File("/nonexistent/clip.mp4")));
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        // The error text includes the exception class.
        assertTrue(Videos.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("FileNotFoundException")));
        // The screen stays open on failure.
        assertFalse(activity.isFinishing());
    }
}
