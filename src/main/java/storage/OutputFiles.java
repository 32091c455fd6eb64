/*
 * Picks the file name under which a new video is written.
 */
package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OutputFiles {

    /** A new, unused .mp4 path in the app's Movies folder, which the FileProvider paths cover. */
    public static String newOutputPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File file;
        // Tries video1.mp4, video2.mp4 and so on, and stops at the first name that does not exist
        // yet. The file is not created here.
        for (int i = 1; (file = new File(dir, "video" + i + ".mp4")).exists(); i++) {
        }
        return file.getPath();
    }
}
