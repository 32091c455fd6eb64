/*
 * Callback through which encoding reports how much of its work is done.
 */
package progress;

public interface ProgressListener {

    /** fraction is the part of the work done, from 0 to 1. */
    void onProgress(float fraction);
}
