/*
 * Null-tolerant wrapper around a synchronize callback. onComplete and onError forward to the
 * wrapped callback when one was given and do nothing when it is null, so callers can pass it on
 * without checking.
 */
package sync.channel;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

public final class SynchronizeCallbackWrapper extends PSCChannel.PSCChannelSynchronizeCallback {

    public final PSCChannel.PSCChannelSynchronizeCallback callback;

    public SynchronizeCallbackWrapper(PSCChannel.PSCChannelSynchronizeCallback callback) {
        this.callback = callback;
    }

    public void onComplete() {
        PSCChannel.PSCChannelSynchronizeCallback callback = this.callback;
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void onError(PSCException exception) {
        PSCChannel.PSCChannelSynchronizeCallback callback = this.callback;
        if (callback != null) {
            callback.onError(exception);
        }
    }
}
