/*
 * Helpers for the video tests. make writes a 3 s, 64 x 64 clip whose frame i lights only block i
 * of the grid. frames decodes a file and names each frame by its brightest block, so a list of
 * indices shows which frames were written and in what order. waitFor drives the main looper while
 * the work runs on another thread.
 */
package gr.fenredor.reverse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test videos: frame i of 15, at 5 frames a second, lights block i of a 4 x 4 grid of 16 x 16 pixel blocks. */
class Videos {

    static File make(File file) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file), Rational.R(5, 1));
        for (int i = 0; i < 15; i++) {
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            // Every byte starts at -128, the lowest signed byte, and bytes of the lit block are
            // set to 127, the highest.
            Arrays.fill(rgb, (byte) -128);
            for (int p = 0; p < rgb.length; p++) {
                // Each pixel takes 3 bytes in the RGB plane, so the byte index divided by 3 is the
                // pixel index.
                if (block(p / 3) == i) {
                    rgb[p] = 127;
                }
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    /** The index of the frames that the video holds, in its order. */
    static List<Integer> frames(File file) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        List<Integer> frames = new ArrayList<>();
        // Frames are read until getNativeFrame returns null at the end of the stream.
        for (Picture picture; (picture = grab.getNativeFrame()) != null; ) {
            int[] sums = new int[16];
            // Plane 0 of a decoded frame is luma, one byte per pixel, so the lit block has the
            // highest sum.
            byte[] luma = picture.getPlaneData(0);
            for (int p = 0; p < 64 * 64; p++) {
                sums[block(p)] += luma[p];
            }
            int brightest = 0;
            for (int b = 1; b < 16; b++) {
                // On a tie the lower block index is kept.
                brightest = sums[b] > sums[brightest] ? b : brightest;
            }
            frames.add(brightest);
        }
        return frames;
    }

    /**
     * Maps a pixel index in a 64-wide image to its 16 x 16 block. For example, pixel 1100 is in
     * row 17 and column 12, so it falls in block row 1 and column 0, which is block 4.
     */
    private static int block(int pixel) {
        return pixel / 64 / 16 * 4 + pixel % 64 / 16;
    }

    /** Runs the main looper until the condition holds, while the work goes on in its own thread. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 600 rounds of 100 ms, about 60 s. Each round idles the main looper so
        // that posts from the worker thread run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
