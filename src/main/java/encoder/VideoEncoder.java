/*
 * Decodes part of a video with JCodec and re-encodes it to an .mp4, either in order or with its
 * frames reversed. Source turns a Uri into a readable channel through the ContentResolver. encode
 * reads frames from that channel with FrameGrab, converts each one to RGB with toRgb and hands it
 * to a SequenceEncoder, reporting progress after each window. Both channels are closed whatever
 * happens, and finish must run after the last frame.
 */
package encoder;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import progress.ProgressListener;

public class VideoEncoder {

    /** Seconds of a reversed part held in memory at a time. */
    private static final double WINDOW = 2;

    /** A video read through its Uri (file: or content:). */
    public static class Source {
        private final ContentResolver resolver;
        private final Uri uri;

        public Source(Context context, Uri uri) {
            this.resolver = context.getContentResolver();
            this.uri = uri;
        }

        /**
         * Closing the returned channel goes through AutoCloseInputStream, which also closes the
         * ParcelFileDescriptor.
         */
        SeekableByteChannel open() throws IOException {
            // Throws FileNotFoundException when the Uri cannot be opened, for example a file: Uri
            // to a missing path; this is the error the tests expect to see reported.
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
            return new FileChannelWrapper(new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel());
        }
    }

    /**
     * Writes the frames of source from startMs to endMs to outputPath as an .mp4 at the source's
     * frame rate, in reverse order when reverse is true, reporting the fraction done to listener.
     */
    public static void encode(Context context, Source source, String outputPath, boolean reverse,
                              ProgressListener listener, int startMs, int endMs) throws IOException, JCodecException {
        SeekableByteChannel in = source.open();
        SeekableByteChannel out = null;
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            // Average frame rate from the track metadata. For example, 15 frames over 3 s gives 5
            // fps, which the encoder then receives as the rational 5000/1000.
            double fps = meta.getTotalFrames() / meta.getTotalDuration();
            double start = startMs / 1000.0;
            // Clamping the end to the track length means an endMs past the end reads up to the
            // last frame.
            double end = Math.min(endMs / 1000.0, meta.getTotalDuration());
            out = NIOUtils.writableChannel(new File(outputPath));
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R((int) Math.round(fps * 1000), 1000));
            // A reversed part goes window by window from the end, each written backwards.
            double window = reverse ? WINDOW : end - start;
            // For a reversed part from 0.4 s to 2.6 s, the length of 2.2 s over 2 s windows gives
            // ceil(1.1) = 2 windows. A forward part always has exactly one window.
            int windows = (int) Math.ceil((end - start) / window);
            for (int k = 0; k < windows; k++) {
                // Windows are counted from the end: k = 0 covers [0.6, 2.6) and k = 1 covers [0.4,
                // 0.6), because from is clamped to start and the last window is shorter.
                double from = reverse ? Math.max(start, end - (k + 1) * window) : start;
                double to = reverse ? end - k * window : end;
                // Every window seeks again, because reversed windows move backwards through the
                // file.
                grab.seekToSecondPrecise(from);
                ArrayDeque<Picture> reversed = new ArrayDeque<>();
                PictureWithMetadata frame;
                // Reading stops at end of stream or at the first frame at or past to. That frame
                // is decoded but dropped, and any frame before from is skipped.
                while ((frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < to) {
                    if (frame.getTimestamp() >= from) {
                        Picture rgb = toRgb(frame.getPicture());
                        if (reverse) {
                            // push puts each frame at the head of the deque, so the loop below
                            // yields the window's last frame first. Only one window of RGB frames
                            // is held in memory at a time.
                            reversed.push(rgb);
                        } else {
                            encoder.encodeNativeFrame(rgb);
                        }
                    }
                }
                // The deque stays empty in forward mode, where frames were already encoded as they
                // were read.
                for (Picture rgb : reversed) {
                    encoder.encodeNativeFrame(rgb);
                }
                // With 2 windows this reports 0.5 and then 1.0.
                listener.onProgress((k + 1f) / windows);
            }
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(out);
        }
    }

    /**
     * Builds a new RGB picture with the decoded frame's size and crop, converts the colour space
     * into it, and returns only the cropped area, so the encoder receives just the visible frame.
     */
    private static Picture toRgb(Picture frame) {
        Picture rgb = Picture.createCropped(frame.getWidth(), frame.getHeight(), ColorSpace.RGB, frame.getCrop());
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        return rgb.cropped();
    }
}
