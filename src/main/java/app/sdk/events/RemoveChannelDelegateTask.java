/*
 * Runnable that removes the first delegate equal to the given one from the dispatcher's channel
 * list. If none is registered, the run changes nothing.
 */
package app.sdk.events;

import com.dratazo.sdk.external.PSCViewer.PSCChannelDelegate;

public class RemoveChannelDelegateTask implements Runnable {
    public final CallbackDispatcher dispatcher;
    public final PSCChannelDelegate delegate;

    public RemoveChannelDelegateTask(CallbackDispatcher dispatcher, final PSCChannelDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        dispatcher.channelDelegates.remove(delegate);
    }
}
