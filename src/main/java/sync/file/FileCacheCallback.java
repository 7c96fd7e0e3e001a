/*
 * HTTP file-download callback that carries a cache key, a timestamp and an optional listener. On
 * completion it passes the error and downloaded file to a FileReadTask on the shared scheduled
 * executor.
 */
package sync.file;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.ThreadUtils;

import java.io.File;

public final class FileCacheCallback extends AsyncHttpClient.FileCallback {
    public final String cacheKey;
    public final long timestamp;
    public final FileCacheListener listener;

    public FileCacheCallback(String cacheKey, long timestamp, FileCacheListener listener) {
        this.cacheKey = cacheKey;
        this.timestamp = timestamp;
        this.listener = listener;
    }

    @Override
    public void onCompleted(Exception data, AsyncHttpResponse iRequest, File file) {
        FileReadTask task = new FileReadTask(this, data, file);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
