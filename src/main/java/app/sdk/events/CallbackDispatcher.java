/*
 * Fans SDK channel and publication events out to registered delegates. Registration, removal and
 * dispatch are each wrapped in a Runnable handed to ThreadUtils.runInBackground, so callers return
 * before any list change or callback happens. Each enum constant selects one delegate callback,
 * and the error argument is forwarded only for the error-kind events.
 */
package app.sdk.events;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer.PSCChannelDelegate;
import com.dratazo.sdk.external.PSCViewer.PSCPublicationDelegate;

import app.stub.StubProvider;
import app.stub.impl.Stub;
import app.util.ThreadUtils;

import java.util.ArrayList;

public class CallbackDispatcher {
    public static CallbackDispatcher instance = null;

    /**
     * Shared with the add and remove tasks, which mutate these lists directly, while dispatch
     * iterates them.
     */
    public ArrayList<PSCChannelDelegate> channelDelegates = new ArrayList<>();
    public ArrayList<PSCPublicationDelegate> publicationDelegates = new ArrayList<>();

    /**
     * Each value maps to one PSCPublicationDelegate callback in dispatchPublicationEvent.
     */
    public enum PublicationEvent {
        Start,
        Progress,
        Finish,
        Error,
        Update,
        Display,
        DisplayError,
        Reloading,
        Reload,
        BackPressed,
        Close
    }

    /**
     * Start, Finish and Error map to the channel synchronization start, finish and error
     * callbacks.
     */
    public enum ChannelEvent {
        Start,
        Finish,
        Error
    }

    /**
     * Lazily created on first call and kept in the static instance field.
     */
    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            instance = new CallbackDispatcher();
        }
        return instance;
    }

    /**
     * The delegate is not yet in channelDelegates when this returns; it is added when the queued
     * task runs.
     */
    public void addChannelDelegate(PSCChannelDelegate delegate) {
        ThreadUtils.runInBackground(new AddChannelDelegateTask(this, delegate));
    }

    /**
     * Removal is likewise deferred, and removing a delegate that was never added changes nothing.
     */
    public void removeChannelDelegate(PSCChannelDelegate delegate) {
        ThreadUtils.runInBackground(new RemoveChannelDelegateTask(this, delegate));
    }

    /**
     * error is used only for Error and may be null for Start and Finish.
     */
    public void dispatchChannelEvent(final ChannelEvent event, final PSCChannel channel, final PSCException error) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case Start: {
                        for (PSCChannelDelegate delegate : channelDelegates) {
                            delegate.onChannelSynchronizationStart(channel);
                        }
                        break;
                    }
                    case Finish: {
                        for (PSCChannelDelegate delegate : channelDelegates) {
                            delegate.onChannelSynchronizationFinish(channel);
                        }
                        break;
                    }
                    case Error: {
                        for (PSCChannelDelegate delegate : channelDelegates) {
                            delegate.onChannelSynchronizationError(channel, error);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * publication must be non-null because its name is read for the log line before any delegate
     * is called. error is passed on only for Error and DisplayError.
     */
    public void dispatchPublicationEvent(final PublicationEvent event, final PSCPublication publication, final PSCException error) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
            // Logs the publication name with the event's constant name, such as Progress, for
            // every event before the switch.
            Stub stub = StubProvider.getStub();
            String name = publication.getName();
            String eventName = event.name();
            stub.logInfo(name, eventName);
            switch (event) {
                case Start: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDownloadStart(publication);
                    }
                    break;
                }
                case Progress: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDownloadProgress(publication);
                    }
                    break;
                }
                case Finish: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDownloadFinish(publication);
                    }
                    break;
                }
                case Error: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDownloadError(publication, error);
                    }
                    break;
                }
                case Update: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationUpdated(publication);
                    }
                    break;
                }
                case Display: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDisplayed(publication);
                    }
                    break;
                }
                case DisplayError: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationDisplayError(publication, error);
                    }
                    break;
                }
                case Reloading: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationReloading(publication);
                    }
                    break;
                }
                case Reload: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationReloaded(publication);
                    }
                    break;
                }
                case BackPressed: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationBackPressed(publication);
                    }
                    break;
                }
                case Close: {
                    for (PSCPublicationDelegate delegate : publicationDelegates) {
                        delegate.onPublicationClosed(publication);
                    }
                    break;
                }
            }

            }
        });
    }

}
