/*
 * Encodes the video at the intent's data URI between the "start" and "end" extras into a new
 * output file on a background thread, and receives progress as a ProgressListener. Progress shows
 * as percentage text. On success it plays a sound, has the media scanner index the file and
 * reveals the play, share and delete buttons. The state and cancelled fields coordinate the back
 * button with that thread: back during encoding asks to cancel, which interrupts the thread and
 * deletes the partial file. An interstitial ad loaded at start is shown when back leaves the
 * screen.
 */
package gr.fenredor.reverse;

import storage.OutputFiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

import encoder.VideoEncoder;

import progress.ProgressListener;

public class VideoSaveActivity2 extends Activity implements ProgressListener {

    /**
     * state is STATE_ENCODING from startEncoding until onEncodingFinished completes or encoding
     * fails. onBackPressed asks for confirmation only while it is STATE_ENCODING.
     */
    private static int STATE_IDLE = 1;
    private static int STATE_ENCODING = 2;
    ImageView playButton;
    ImageView shareButton;
    ImageView cancelButton;
    String outputPath;
    AdView adView;
    InterstitialAd interstitialAd;
    long startTimeMillis;
    private int state = STATE_IDLE;
    int progressPercent = 0;
    /**
     * Volatile because the UI thread sets it and the encoding thread reads it after encode returns
     * or throws.
     */
    volatile boolean cancelled = false;
    TextView progressText;
    MediaPlayer mediaPlayer;
    Thread encodingThread;
   /**
    * Clip bounds in milliseconds from the extras, as VideoLimitsActivity computes them; they are
    * cast to int when passed to the encoder.
    */
   long startMs;
    long endMs;


    private void startEncoding(Uri uri,int startMs,int endMs) {

        // A fresh path for each run; the cancel path, the media scan and buttonClicked all use
        // this field.
        this.outputPath = OutputFiles.newOutputPath(this);
        state = STATE_ENCODING;
        startTimeMillis = System.currentTimeMillis();

        Toast.makeText(this, "Encoding video, please wait ...", Toast.LENGTH_LONG).show();

        // Encoding runs off the UI thread. onEncodingFinished runs only when encode returns
        // normally. On an exception, the error shows and state becomes STATE_IDLE. A cancel
        // interrupts the file's reads and writes, and the file is deleted.
        encodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    // The encoder reads the startMs and endMs fields, not the parameters. They
                    // hold the "start"/"end" extras, which VideoLimitsActivity fills.
                    VideoEncoder.encode(VideoSaveActivity2.this.getApplicationContext(), new VideoEncoder.Source(VideoSaveActivity2.this, uri), outputPath, true, VideoSaveActivity2.this,(int)VideoSaveActivity2.this.startMs,(int)VideoSaveActivity2.this.endMs);
                    succeeded = true;
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    // A cancel interrupts the encoder, which can end in an exception; this flag
                    // keeps that case from being shown as a failure.
                    if (!cancelled) {
                        state = STATE_IDLE;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VideoSaveActivity2.this, "Encoding failed: " + ex, Toast.LENGTH_LONG).show();
                                progressText.setVisibility(View.INVISIBLE);
                                VideoSaveActivity2.this.setTitle("Failed");
                            }
                        });
                    }
                }
                // Checked after the try, so a cancel that lands even after a successful encode
                // still deletes the file instead of announcing it.
                if (cancelled) {
                    new File(outputPath).delete();
                } else if (succeeded) {
                    VideoSaveActivity2.this.onEncodingFinished();
                }
            }
        });
        encodingThread.start();
    }

    private void onEncodingFinished() {
        try {

            // This runs on the encoding thread; the success sound's player releases itself once
            // playback completes.
            mediaPlayer = MediaPlayer.create(this, R.raw.success);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();

            // The MIME types and the callback are null, so the scanner only gets the path to add
            // the file to the media store.
            MediaScannerConnection.scanFile(this, new String[]{this.outputPath}, null, null);
            Log.e("Total:", "" + (System.currentTimeMillis() - startTimeMillis));
            // The view changes are posted to the UI thread because this method runs on the
            // encoding thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(VideoSaveActivity2.this, "Saved: " + VideoSaveActivity2.this.outputPath, Toast.LENGTH_LONG).show();
                    VideoSaveActivity2.this.playButton.setVisibility(View.VISIBLE);
                    VideoSaveActivity2.this.shareButton.setVisibility(View.VISIBLE);
                    VideoSaveActivity2.this.cancelButton.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.INVISIBLE);

                    VideoSaveActivity2.this.setTitle("Ready");
                }
            });
            state= STATE_IDLE;

        } catch (Exception unused) {

        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                VideoSaveActivity2.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                VideoSaveActivity2.this.interstitialAd = null;
            }
        });
    }

    @Override
    public void onProgress(float fraction) {
        // fraction 0.473 gives 47, because the cast truncates.
        progressPercent = (int) (fraction * 100.0f);
        Log.e("progress", "" + fraction);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Reads progressPercent when the post runs, so several quick updates all show
                    // the newest value.
                    progressText.setText("" + progressPercent + "%");
                    progressText.invalidate();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void shareVideo(Uri uri) {
        try {
            // Sends the content URI as the stream, typed video/mp4, through a chooser; any failure
            // only shows a toast.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setType("video/mp4");
            intent.putExtra("android.intent.extra.SUBJECT", "A video");
            intent.putExtra("android.intent.extra.TEXT", "Made by \n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            startActivity(Intent.createChooser(intent, "share"));
        } catch (Exception unused) {
            Toast.makeText(this, "An Unexpected error occured", Toast.LENGTH_SHORT).show();
        }
    }

    public void buttonClicked(View view) {
        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws.
        Uri contentUri = FileProvider.getUriForFile(this, "gr.fenredor.reverse.provider", new File(this.outputPath));
        if (view.getId() == R.id.share) {
            shareVideo(contentUri);
        } else if (view.getId() == R.id.play) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(contentUri, "video/*");
            // The grant flags let the chosen player open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
        } else if (view.getId() == R.id.cancel) {
            new AlertDialog.Builder(this).setTitle("Delete file").setMessage("Are you sure you want to delete the file recorded?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Deletes only after the user confirms, then closes the screen.
                    new File(VideoSaveActivity2.this.outputPath).delete();
                    VideoSaveActivity2.this.finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves directly when not encoding or when already cancelled; the repeat call from the
        // confirm button below reaches this branch.
        if (this.state != STATE_ENCODING || this.cancelled) {
            if (this.interstitialAd != null) {
                this.interstitialAd.show(this);
            }
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Cancel operation").setMessage("Are you sure you want to cancel recording?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Because cancelled is set first, the thread sees it when encode ends, and the
                // onBackPressed call below takes the early exit.
                VideoSaveActivity2.this.cancelled = true;
                VideoSaveActivity2.this.encodingThread.interrupt();
                VideoSaveActivity2.this.progressText.setVisibility(View.INVISIBLE);
                VideoSaveActivity2.this.onBackPressed();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.video_layout);
        loadInterstitialAd();

        // Views are found before encoding starts, because the encoding thread and onProgress use
        // progressText and the buttons.
        this.progressText = findViewById(R.id.progress);
        this.playButton = findViewById(R.id.play);
        this.shareButton = findViewById(R.id.share);
        this.cancelButton = findViewById(R.id.cancel);
        Uri data = getIntent().getData();
       Bundle extras = getIntent().getExtras();
       // getInt returns 0 for a missing key, so absent extras give a start and end of 0.
       startMs=extras.getInt("start");
        endMs=extras.getInt("end");
         extras.getString("rotation");

        // startMs and endMs must be set before this call, because the encoding thread reads
        // those fields.
        startEncoding(data,(int)startMs,(int)endMs);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        setTitle("Encoding...");
    }
}
