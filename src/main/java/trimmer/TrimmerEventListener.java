/*
 * Callback telling the trimmer's owner that its video is ready.
 */
package trimmer;

public interface TrimmerEventListener {

    /** Called once the video is loaded. */
    void onReady();
}
