/*
 * Runnable that appends a publication delegate to the dispatcher's publicationDelegates list
 * unless an equal one is already in it. The dispatcher iterates that list when fanning out
 * publication events.
 */
package app.sdk.events;

import com.dratazo.sdk.external.PSCViewer.PSCPublicationDelegate;

public class AddPublicationDelegateTask implements Runnable {
    public final CallbackDispatcher dispatcher;
    public final PSCPublicationDelegate delegate;

    public AddPublicationDelegateTask(CallbackDispatcher dispatcher, final PSCPublicationDelegate delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        if (!dispatcher.publicationDelegates.contains(delegate)) {
            dispatcher.publicationDelegates.add(delegate);
        }
    }
}
