/*
 * Runnable that removes the first delegate equal to the given one from the dispatcher's
 * publication list, leaving the list unchanged when no equal delegate is registered.
 */
package app.sdk.events;

import com.dratazo.sdk.external.PSCViewer.PSCPublicationDelegate;

public class RemovePublicationDelegateTask implements Runnable {
    public final CallbackDispatcher dispatcher;
    public final PSCPublicationDelegate delegate;

    public RemovePublicationDelegateTask(CallbackDispatcher dispatcher, final PSCPublicationDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        dispatcher.publicationDelegates.remove(delegate);
    }
}
