/*
 * View that plays a video above a range bar and a text line, and turns the bar's two thumbs into a
 * start and end time in milliseconds. Preparing the VideoView records the duration and calls
 * onReady, and each thumb move recomputes the range and seeks to its start. save encodes that
 * range forward on a new thread and reports to the trimmer listener. setOnK4LVideoListener must be
 * called before the video is prepared, and setOnTrimVideoListener before save.
 */
package videorange;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;

import java.util.Locale;

import encoder.VideoEncoder;
import progress.ProgressListener;
import storage.OutputFiles;
import trimmer.TrimmerEventListener;
import trimmer.TrimmerListener;

/** Plays a video and lets the user choose the part to keep, from start to end. */
public class K4LVideoTrimmer extends LinearLayout {

    /**
     * 101 ticks give indices 0 to 100, so each step is 1% of the duration.
     */
    private static final int TICK_COUNT = 101;

    private final VideoView videoView;
    private final RangeBar rangeBar;
    private final TextView information;
    private TrimmerListener trimmerListener;
    private TrimmerEventListener eventListener;
    private Uri videoUri;
    /**
     * Duration in milliseconds from MediaPlayer. It is 0 until the video is prepared, so a range
     * set before that is 0 to 0.
     */
    private int duration;
    private int startMs;
    private int endMs;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        videoView = new VideoView(context);
        rangeBar = new RangeBar(context);
        information = new TextView(context);
        // A height of 0 with weight 1 lets the video take the space left over by the bar and the
        // text.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(rangeBar);
        addView(information);
        rangeBar.setTickCount(TICK_COUNT);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                duration = mediaPlayer.getDuration();
                // Recomputes the range from the current thumbs now that the duration is known.
                setRange(rangeBar.getLeftIndex(), rangeBar.getRightIndex());
                videoView.start();
                // eventListener must already be set by this point.
                eventListener.onReady();
            }
        });
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int left, int right) {
                setRange(left, right);
                // Shows the frame at the new start.
                videoView.seekTo(startMs);
            }
        });
    }

    private void setRange(int left, int right) {
        // Example: a duration of 3000 ms with thumbs at 20 and 80 gives 3000 * 20 / 100 = 600 ms
        // and 2400 ms. The product must stay within int, which holds for durations up to
        // 21,474,836 ms.
        startMs = duration * left / (TICK_COUNT - 1);
        endMs = duration * right / (TICK_COUNT - 1);
        information.setText(String.format(Locale.US, "Length %.1f s, part %.1f s - %.1f s",
                duration / 1000f, startMs / 1000f, endMs / 1000f));
    }

    public void setOnTrimVideoListener(TrimmerListener listener) {
        trimmerListener = listener;
    }

    public void setOnK4LVideoListener(TrimmerEventListener listener) {
        eventListener = listener;
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        information.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Writes the chosen part to a new file off the UI thread, then reports onFinish or onError. */
    public void save() {
        // The path is chosen on the calling thread, before encoding starts.
        final String outputPath = OutputFiles.newOutputPath(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always forward (reverse false), over the range last set by setRange.
                    VideoEncoder.encode(getContext(), new VideoEncoder.Source(getContext(), videoUri), outputPath, false,
                            new ProgressListener() {
                                @Override
                                public void onProgress(float fraction) {
                                }
                            }, startMs, endMs);
                    // Both callbacks run on the worker thread, not the UI thread.
                    trimmerListener.onFinish();
                } catch (Exception e) {
                    // toString gives the exception class and message, such as
                    // "java.io.FileNotFoundException: ...".
                    trimmerListener.onError(e.toString());
                }
            }
        }).start();
    }

    /** Stops and releases the video. */
    public void destroy() {
        videoView.stopPlayback();
    }
}
