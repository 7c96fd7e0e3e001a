/*
 * Synchronizes the cached publication through PublicationSynchronizer and wraps the caller's
 * callback so that syncing is cleared before the result is forwarded. Clearing the flag lets
 * startDownload schedule a new sync after this one ends. Failures are also passed to the stub, and
 * a NotAllowed failure marks the model so the next startDownload call syncs again.
 */
package app.publication.cache;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.stub.StubProvider;
import app.sync.publication.PublicationSynchronizer;

public class PublicationSyncTask implements Runnable {
    public final CachedPublication cachedPublication;
    public final PSCPublication.PSPublicationSynchronizeCallback callback;

    public PublicationSyncTask(CachedPublication cachedPublication, PSCPublication.PSPublicationSynchronizeCallback callback) {
        this.cachedPublication = cachedPublication;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The model is taken before the sync starts and is the one onError later updates.
        PSCPublicationModel model = this.cachedPublication.getModel();

        // resets the syncing flag before forwarding the result
        final PSCPublication.PSPublicationSynchronizeCallback syncCallback = new PSCPublication.PSPublicationSynchronizeCallback() {
            @Override
            public void onComplete(PSCPublication publication) {
                // The flag is cleared before the callback runs, because a successful callback
                // calls startDownload, which checks this flag.
                cachedPublication.syncing = false;
                PSCPublication.PSPublicationSynchronizeCallback callback = PublicationSyncTask.this.callback;
                if (callback != null) {
                    callback.onComplete(publication);
                }
            }

            @Override
            public void onError(PSCPublication publication, PSCException exception) {
                // Storing -2 as lastSyncTime makes startDownload's elapsed-seconds check exceed
                // 300, so the next download request syncs first.
                if (exception != null && exception.type == PSCException.PSCExceptionType.NotAllowed) {
                    /** if a not allowed occurs we set the last sync time to -2
                     * to ensure it is sync before the end of the cache time **/
                    model.lastSyncTime = -2;
                }
                cachedPublication.syncing = false;
                PSCPublication.PSPublicationSynchronizeCallback callback = PublicationSyncTask.this.callback;
                if (callback != null) {
                    callback.onError(publication, exception);
                }
                // NOTIFY STUB
                StubProvider.getStub().onException(exception);
            }
        };

        PublicationSynchronizer.synchronize(this.cachedPublication, syncCallback, false);
    }
}
