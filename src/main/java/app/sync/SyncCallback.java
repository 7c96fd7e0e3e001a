/*
 * Base class with empty handlers, so subclasses override only the outcome they need.
 */
package app.sync;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

public class SyncCallback {
    public void onSyncSuccess(PSCChannel channel) {
    }

    public void onSyncError(PSCChannel channel, PSCException error) {
    }
}
