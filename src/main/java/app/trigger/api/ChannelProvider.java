package app.trigger.api;

import org.jdeferred.Promise;

/**
 * Supplies a Promise through getChannel(), which takes no arguments.
 */
public interface ChannelProvider {
    public Promise getChannel();
}
