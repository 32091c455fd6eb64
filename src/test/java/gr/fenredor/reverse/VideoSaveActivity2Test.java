/*
 * Robolectric tests of the saving screen, which encodes the part from "start" to "end" in reverse
 * on its own thread. The tests check the frames written, the progress, toasts, media scanning and
 * buttons after success. They also check the error path, cancelling with Back during encoding, and
 * the play, share and delete buttons. Results from the encoding thread reach the activity only
 * when the test idles the main looper, which Videos.waitFor does.
 */
package gr.fenredor.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoSaveActivity2Test {

    private static VideoSaveActivity2 start(Uri video, int startMs, int endMs) {
        return Robolectric.buildActivity(VideoSaveActivity2.class,
                new Intent().setData(video).putExtra("start", startMs).putExtra("end", endMs)).setup().get();
    }

    @Test
    public void savesTheChosenPartReversed() throws Exception {
        File input = Videos.make(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.mp4"));
        // Registers a 300 ms duration for the app's raw success resource, so a shadow player given
        // that source has media info to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://gr.fenredor.reverse/" + R.raw.success),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        VideoSaveActivity2 activity = start(Uri.fromFile(input), 400, 2600);

        // No assert on the wait; the checks below fail if it timed out.
        Videos.waitFor(() -> activity.playButton.getVisibility() == View.VISIBLE);
        // 0.4 s to 2.6 s in 2 s windows gives [0.6, 2.6) first, frames 3 to 12 written backwards,
        // and then [0.4, 0.6), frame 2.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2), Videos.frames(new File(activity.outputPath)));
        // The last window reports a fraction of 1, shown as 100.
        assertEquals(100, activity.progressPercent);
        assertEquals("Ready", activity.getTitle());
        assertEquals("Saved: " + activity.outputPath, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(activity.outputPath));
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals(View.VISIBLE, activity.cancelButton.getVisibility());
    }

    @Test
    public void unreadableSourceShowsTheErrorAndBackLeaves() throws Exception {
        VideoSaveActivity2 activity = start(Uri.fromFile(new File("/nonexistent/clip.mp4")), 0, 1000);
        // The failure toast names the exception class.
        assertTrue(Videos.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Encoding failed: java.io.FileNotFoundException")));
        assertEquals(View.INVISIBLE, activity.progressText.getVisibility());
        activity.onBackPressed();
        // With no encoding under way, Back leaves at once, without a dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksWhileEncodingAndCancelStopsIt() throws Exception {
        File input = Videos.make(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.mp4"));
        VideoSaveActivity2 activity;
        // Holding the main queue stops the encoding thread at its first progress post.
        synchronized (Looper.getMainLooper().getQueue()) {
            // The test runs on the main thread and monitors are reentrant, so the test's own posts
            // still go through while the encoding thread blocks.
            activity = start(Uri.fromFile(input), 0, 3000);
            // Back during encoding asks for confirmation instead of leaving.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            // The positive button cancels encoding.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released the encoding thread can post, notice the cancel and end.
        activity.encodingThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A cancelled encoding leaves no output file.
        assertFalse(new File(activity.outputPath).exists());
        // No later toast, such as a saved or failure message, follows the cancel.
        assertEquals("Encoding video, please wait ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsPlayShareAndDeleteTheFile() throws Exception {
        // A missing source makes encoding fail, so the test can create the output file itself.
        VideoSaveActivity2 activity = start(Uri.fromFile(new File("/nonexistent/clip.mp4")), 0, 1000);
        File output = new File(activity.outputPath);
        assertTrue(output.createNewFile());
        // The Uri the FileProvider should produce for a file in the Movies folder.
        Uri shared = Uri.parse("content://gr.fenredor.reverse.provider/movies/" + output.getName());

        activity.buttonClicked(activity.playButton);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(shared, play.getData());

        activity.buttonClicked(activity.shareButton);
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(shared, send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.buttonClicked(activity.cancelButton);
        // Cancel asks first; the positive button deletes the file and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(output.exists());
        assertTrue(activity.isFinishing());
    }
}
