/*
 * Hosts a K4LVideoTrimmer for the video in the "uri" extra and registers itself for the trimmer's
 * ready, finish and error callbacks. The OK menu item shows a non-cancelable progress dialog and
 * starts the trimmer's save. The dialog stays up until onFinish or onError cancels it, and
 * onFinish also destroys the trimmer and closes the screen.
 */
package gr.fenredor.reverse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import trimmer.TrimmerEventListener;
import trimmer.TrimmerListener;

import videorange.K4LVideoTrimmer;

public class VideoRangeActivity extends Activity implements TrimmerListener, TrimmerEventListener {


    private K4LVideoTrimmer trimmer;
    private ProgressDialog progressDialog;



    @Override
    public void onReady() {
        // Posted with runOnUiThread because a Toast must be shown from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoRangeActivity.this, "ready", Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onFinish() {
        progressDialog.cancel();
        trimmer.destroy();
        finish();

    }

    @Override
    public void onError(String message) {
        // Only the dialog is cancelled, so the screen stays open and the user can pick a range and
        // save again after a failure.
        progressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoRangeActivity.this, message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_trimmer);

        setTitle("Select start/end");



        Uri uri=getIntent().getParcelableExtra("uri");

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so back cannot dismiss it while the save runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.trimming_progress));

        //setting the video trimmer
        trimmer = findViewById(R.id.timeLine);
        // If the layout has no timeLine view, no listener or URI is set.
        if (trimmer != null) {
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);
            trimmer.setVideoURI(uri);
            trimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_ok) {
            // The dialog is shown before save so it covers the whole save until a callback cancels
            // it.
            progressDialog.show();
            trimmer.save();
             return super.onOptionsItemSelected(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
