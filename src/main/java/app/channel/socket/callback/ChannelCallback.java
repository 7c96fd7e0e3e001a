/*
 * Default handlers that do nothing; subclasses override what they need.
 */
package app.channel.socket.callback;

public class ChannelCallback {
    public void onSuccess(String channel) {}

    public void onFailure(String channel) {}
}
