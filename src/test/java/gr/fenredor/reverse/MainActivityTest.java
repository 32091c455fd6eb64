/*
 * Robolectric test of the start screen. It clicks each button, checks the picker intent, feeds a
 * picked Uri back as the result and checks which screen opens with that Uri.
 */
package gr.fenredor.reverse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pickedVideoOpensTheChosenScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Uri video = Uri.parse("content://media/external/video/media/7");

        // The reverse button should start a picker for any video type.
        activity.findViewById(R.id.reverse).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // Delivers the pick back through onActivityResult with the request code the reverse button
        // used.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        Intent opened = shadow.getNextStartedActivity();
        // A reverse pick opens VideoLimitsActivity and carries the Uri unchanged as "uri".
        assertEquals(VideoLimitsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(video, opened.getParcelableExtra("uri"));

        // The trim button's pick must open VideoRangeActivity instead.
        activity.findViewById(R.id.trim).performClick();
        // Takes the trim picker intent that was started and answers it with the same Uri.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(video));
        opened = shadow.getNextStartedActivity();
        assertEquals(VideoRangeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(video, opened.getParcelableExtra("uri"));
    }
}
