/*
 * Runnable that adds one channel delegate to the dispatcher's shared list, skipping it when an
 * equal delegate is already there, so repeated registrations do not cause repeated callbacks.
 */
package app.sdk.events;

import com.dratazo.sdk.external.PSCViewer.PSCChannelDelegate;

public class AddChannelDelegateTask implements Runnable {
    public final CallbackDispatcher dispatcher;
    public final PSCChannelDelegate delegate;

    public AddChannelDelegateTask(CallbackDispatcher dispatcher, final PSCChannelDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        if (!dispatcher.channelDelegates.contains(delegate)) {
            dispatcher.channelDelegates.add(delegate);
        }
    }
}
