package app.trigger.api;

import channel.bind.BindResult;

/**
 * Supplies a BindResult through getChannel(), which takes no arguments.
 */
public interface ChannelProvider {
    public BindResult getChannel();
}
