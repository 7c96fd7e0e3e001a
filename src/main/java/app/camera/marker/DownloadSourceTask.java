/*
 * Streams the download into a sibling ".part" file and renames it onto the cached name only after
 * the whole body has been read, so an interrupted fetch does not leave a partial file under that
 * name. The online check only decides whether to fetch; the hand-off to loadSource depends on
 * whatever file exists afterwards, new or kept from before.
 */
package app.camera.marker;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote source into the cache folder under its file name, then hands the file to the
 * view. Offline, or when the fetch fails, a copy fetched before is shown.
 */
public class DownloadSourceTask implements Runnable {
    public final MediaView owner;
    public final Context context;
    public final String fileName;
    public final String url;

    public DownloadSourceTask(MediaView owner, Context context, String fileName, String url) {
        this.owner = owner;
        this.context = context;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public void run() {
        File file = new File(context.getCacheDir(), fileName);
        if (MediaView.isOnline(owner, context)) {
            File part = new File(context.getCacheDir(), fileName + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both streams close here, before the connection is disconnected in the finally
                // block.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                // Reached only when the stream was copied without an exception.
                part.renameTo(file);
            } catch (Exception e) {
                // Any failure, an HTTP error status included, drops the partial file and leaves an
                // earlier copy in place.
                part.delete();
            }
        }
        // Also reached offline or after a failed fetch, so an earlier copy is still shown.
        if (file.exists()) {
            owner.loadSource(file);
        }
    }
}
