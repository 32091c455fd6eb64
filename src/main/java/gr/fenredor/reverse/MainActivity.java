/*
 * Start screen: each button opens the system picker for a video, and the picked Uri is passed as
 * the "uri" extra to the reverse screen or the trim screen. The request code carries which button
 * was pressed, from the click to onActivityResult.
 */
package gr.fenredor.reverse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    private static final int PICK_REVERSE = 1;
    private static final int PICK_TRIM = 2;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main_layout);
    }

    public void buttonClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        // Any button other than R.id.reverse counts as the trim button.
        startActivityForResult(intent, view.getId() == R.id.reverse ? PICK_REVERSE : PICK_TRIM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or one with no data, starts nothing.
        if (resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, requestCode == PICK_REVERSE ? VideoLimitsActivity.class : VideoRangeActivity.class);
            intent.putExtra("uri", data.getData());
            startActivity(intent);
        }
    }
}
