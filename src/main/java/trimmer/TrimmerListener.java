/*
 * Callbacks for the end of a trim: success or an error text.
 */
package trimmer;

public interface TrimmerListener {

    void onFinish();

    void onError(String message);
}
