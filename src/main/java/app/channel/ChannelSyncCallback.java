package app.channel;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;

import app.sdk.events.CallbackDispatcher;

/**
 * Ends a fetch: it clears syncing so a later sync can start, fires Finish or Error unless silent,
 * then forwards to the caller's callback if one was given, and to the callbacks of requests that
 * waited for this sync. fetchPublications passes the same channel as both channel and
 * modelChannel.
 */
public class ChannelSyncCallback extends PSCChannel.PSCChannelSynchronizeCallback {

    public final ModelChannel channel;
    public final Boolean silent;
    public final ModelChannel modelChannel;
    public final PSCChannel.PSCChannelSynchronizeCallback callback;

    public ChannelSyncCallback(ModelChannel channel, Boolean silent, ModelChannel modelChannel, PSCChannel.PSCChannelSynchronizeCallback callback) {
        this.channel = channel;
        this.silent = silent;
        this.modelChannel = modelChannel;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        channel.syncing = false;

        if (!silent) {
            CallbackDispatcher.getInstance().dispatchChannelEvent(CallbackDispatcher.ChannelEvent.Finish, modelChannel, null);
        }

        if (callback != null) {
            callback.onComplete();
        }
        for (PSCChannel.PSCChannelSynchronizeCallback waiting : channel.takeWaiting()) {
            waiting.onComplete();
        }
    }

    @Override
    public void onError(PSCException exception) {
        channel.syncing = false;

        if (!silent) {
            CallbackDispatcher.getInstance().dispatchChannelEvent(CallbackDispatcher.ChannelEvent.Error, modelChannel, exception);
        }

        if (callback != null) {
            callback.onError(exception);
        }
        for (PSCChannel.PSCChannelSynchronizeCallback waiting : channel.takeWaiting()) {
            waiting.onError(exception);
        }
    }

}
