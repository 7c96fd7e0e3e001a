/*
 * Wraps a Context and creates directory trees from path strings.
 */
package app.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class StorageHelper {

    public final Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns false both when the path already exists, even as a file, and when mkdirs fails; only
     * the first case is logged.
     */
    public boolean createDirectory(String path) {
        File directory = new File(path);

        if (directory.exists()) {
            Log.w("Storage", "Directory '" + path + "' already exists");
            return false;
        } else {
            return directory.mkdirs();
        }
    }
}
