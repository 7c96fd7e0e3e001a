/*
 * Adapts the HTTP client's string callback for a publication sync. It keeps the caller's callback,
 * the publication and the retry flag, and defers each completed response to PublicationSyncTask on
 * ThreadUtils.scheduledExecutor.
 */
package app.sync.publication;

import com.dratazo.sdk.external.PSCPublication;

import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

public final class SyncCallbackWrapper extends AsyncHttpClient.StringCallback {
    public final PSCPublication.PSPublicationSynchronizeCallback callback;

    public final PSCPublication publication;

    // Whether this sync already follows an automatic sign-in
    public final boolean retried;

    public SyncCallbackWrapper(
            PSCPublication.PSPublicationSynchronizeCallback callback,
            PSCPublication publication,
            boolean retried) {
        super();
        this.callback = callback;
        this.publication = publication;
        this.retried = retried;
    }

    @Override
    public void onCompleted(Exception e, AsyncHttpResponse response, String body) {
        // The task reads callback, publication and retried back from this wrapper.
        PublicationSyncTask task = new PublicationSyncTask(this, e, response, body);
        ThreadUtils.scheduledExecutor.execute(task);
    }
}
