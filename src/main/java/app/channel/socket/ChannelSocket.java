/*
 * A singleton socket client that passes server results to a callback kept for each channel.
 * onMessage reads "channel" and "data" from the incoming JSON object and calls onSuccess or
 * onFailure on the callback registered for that channel. subscribeWithCallback stores the
 * callback, then asks SocketClient to subscribe; unsubscribeWithCallback drops the callback, then
 * unsubscribes.
 */
package app.channel.socket;

import app.stub.StubProvider;
import app.channel.socket.callback.ChannelCallback;
import dratazo.sync.UrlConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSocket extends SocketClient {

    public static ChannelSocket instance;

    public HashMap<String, ChannelCallback> callbacks = null;

    public ChannelSocket(String url) {
        super(url);
        callbacks = new HashMap<>();
    }

    public static ChannelSocket getInstance() {
        if (instance == null) {
            instance = new ChannelSocket(UrlConfig.getPopeyeHost());
        }
        return instance;
    }

    @Override
    public void onMessage(Object... args) {
        JSONObject data = (JSONObject) args[0];

        if (data != null) {
            try {
                String channel = data.getString("channel");
                String info = data.getString("data");
                StubProvider.getStub();

                ChannelCallback callback = callbacks.get(channel);
                // Any data value other than "success" or "failure" is ignored, as is a channel
                // with no registered callback.
                if (callback != null && (info.equals("success") || info.equals("failure"))) {
                    if (info.equals("success")) {
                        callback.onSuccess(channel);
                    } else if (info.equals("failure")) {
                        callback.onFailure(channel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void subscribeWithCallback(String channel, ChannelCallback callback) {
        if (channel != null) {
            // The first callback for a channel wins: a second call with the same channel keeps the
            // older callback but still subscribes again, which SocketClient ignores for a known
            // channel.
            if (!callbacks.containsKey(channel)) {
                callbacks.put(channel, callback);
            }
        }
        // Reached even for a null channel; SocketClient.subscribe does nothing with null.
        super.subscribe(channel);
    }

    public void unsubscribeWithCallback(String channel) {
        if (channel != null) {
            if (callbacks.containsKey(channel)) {
                callbacks.remove(channel);
            }
        }
        super.unsubscribe(channel);
    }
}
