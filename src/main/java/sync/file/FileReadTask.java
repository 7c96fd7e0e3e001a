/*
 * Reads a downloaded file into PublicationCache and reports the outcome. On a download error, or
 * an exception while reading, the listener gets onError with type Unknown. Otherwise the text is
 * stored under key "m" in the entry for the request's timestamp, within the time map for the cache
 * key. The key is then pushed to saveSubject and the listener gets onSuccess. An empty file gets
 * onError instead. The file is deleted at the end whenever the listener calls return normally.
 */
package sync.file;

import com.dratazo.sdk.external.PSCException;

import app.publication.download.PublicationCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TreeMap;

public class FileReadTask implements Runnable {

    public final Exception error;
    public final File file;
    public final FileCacheCallback cacheRequest;

    public FileReadTask(FileCacheCallback cacheRequest, Exception error, File file) {
        this.cacheRequest = cacheRequest;
        this.error = error;
        this.file = file;
    }

    @Override
    public void run() {
        PSCException.PSCExceptionType pscExceptionType = PSCException.PSCExceptionType.Unknown;
        if (this.error != null) {
            if (this.cacheRequest.listener != null) {
                this.cacheRequest.listener.onError(new PSCException(pscExceptionType, this.error));
            }
        } else {
            String data = null;
            try {
                StringBuilder s = new StringBuilder();
                // A null file throws here inside the try and is reported through onError.
                FileInputStream f = new FileInputStream(this.file);

                // InputStreamReader decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(f));
                char[] buf = new char[1024];
                int numRead = 0;

                // Reads in chunks of up to 1024 chars until end of stream. For example, a
                // 2500-char file takes reads of 1024, 1024 and 452, then -1.
                while ((numRead = reader.read(buf, 0, buf.length)) != -1) {
                    s.append(buf, 0, numRead);
                }
                reader.close();

                data = s.toString();

                if (data.length() > 0) {
                    PublicationCache cache = PublicationCache.getInstance();
                    String cacheKey = this.cacheRequest.cacheKey;
                    // Boxed to Long so it matches the TreeMap's key type.
                    Long timestamp = this.cacheRequest.timestamp;

                    TreeMap<Long, HashMap> m = cache.getTimeMap(cacheKey, true);

                    HashMap d = m.get(timestamp);
                    // The per-timestamp map is created only if absent. An existing entry for the
                    // same timestamp keeps its other keys, and only "m" is overwritten.
                    if (d == null) {
                        d = new HashMap();

                        m.put(timestamp, d);
                    }

                    d.put("m", data);
                    // Notifies saveSubject subscribers with the key; this happens only for
                    // non-empty content.
                    cache.saveSubject.onNext(cacheKey);
                }
                f.close();
                // An empty file counts as a failure and is reported with no cause.
                if (data.length() > 0) {
                    if (this.cacheRequest.listener != null) {
                        this.cacheRequest.listener.onSuccess();
                    }
                } else {
                    if (this.cacheRequest.listener != null) {
                        this.cacheRequest.listener.onError(new PSCException(pscExceptionType, null));
                    }
                }
            } catch (Exception e) {
                if (this.cacheRequest.listener != null) {
                    this.cacheRequest.listener.onError(new PSCException(pscExceptionType, e));
                }
            }
        }
        // Reached after both success and error paths, so the downloaded file does not remain on
        // disk.
        if (this.file != null) {
            this.file.delete();
        }
    }
}
