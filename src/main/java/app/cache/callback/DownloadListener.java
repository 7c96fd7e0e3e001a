/*
 * Receives a download's outcome and progress; the error and progress hooks do nothing unless
 * overridden.
 */
package app.cache.callback;

import com.dratazo.sdk.external.PSCException;

public class DownloadListener {
    public void onSuccess() {
        throw null;
    }

    public void onError(PSCException e) {

    }

    public void onProgress(float percent) {

    }
}
