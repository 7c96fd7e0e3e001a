/*
 * A base socket.io client that keeps the set of channel names the app wants and mirrors it to the
 * server through "register" and "unregister" events. On each "connect" it sends the whole set
 * again, so channels added while offline are registered once the connection comes up. While
 * connected, subscribe and unsubscribe also send single-channel updates. Incoming "message" events
 * go to onMessage, which subclasses override. Access to the channel set is synchronized on the
 * instance.
 */
package app.channel.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import app.stub.StubProvider;
import app.util.JsonUtils;

import java.util.HashMap;
import java.util.TreeSet;

public class SocketClient {

    public Socket socket = null;
    public TreeSet<String> channels = new TreeSet<>();

    public SocketClient(String url) {
        // With a null url, socket stays null: send does nothing and isConnected is false, but
        // subscribe still records channels.
        if (url == null) {
            return;
        }

        try {
            socket = IO.socket(url);

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    TreeSet<String> snapshot;
                    // The set is copied under the lock, so a subscribe on another thread cannot
                    // change it while registration iterates it.
                    synchronized (SocketClient.this) {
                        snapshot = new TreeSet<>(SocketClient.this.channels);
                    }
                    SocketClient.this.registerChannels(snapshot);
                }
            });

            socket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    SocketClient.this.onMessage(args);
                }
            });

            // connect the socket
            socket.connect();

        } catch (Exception e) {
            // If IO.socket throws, socket stays null and the client behaves as if it had no url.
            StubProvider.getStub();
        }
    }

    public synchronized void subscribe(String channel) {
        if (channel != null) {
            // Duplicates are ignored, so each channel is registered at most once per connection
            // from here.
            if (!channels.contains(channel)) {
                channels.add(channel);
                // When offline, the channel is only stored; the connect handler registers it later
                // with the rest of the set.
                if (isConnected()) {
                    TreeSet<String> tmpSet = new TreeSet<>();
                    tmpSet.add(channel);
                    registerChannels(tmpSet);
                }
            }
        }
    }

    public void send(String eventName, HashMap data) {
        if (socket != null) {
            // For example, subscribe("abc") while connected emits "register" with the JSON of
            // {"channels": ["abc"]}.
            String payload = JsonUtils.toJson(data);
            if (payload != null) {
                socket.emit(eventName, payload);
            }
        }
    }

    public synchronized boolean isSubscribed(String channel) {
        if (channel != null) {
            return channels.contains(channel);
        }
        return false;
    }

    public boolean isConnected() {
        return socket != null ? socket.connected() : false;
    }

    // overridden by the concrete sockets
    public void onMessage(Object... args) {
        // Throwing null raises a NullPointerException, so any subclass that gets messages must
        // override this.
        throw null;
    }

    public final void registerChannels(TreeSet<String> channels) {
        // A null or empty set sends nothing, such as a connect before any subscribe.
        if (channels != null && channels.size() != 0) {
            HashMap map = new HashMap();
            map.put("channels", channels);
            send("register", map);
        }
    }

    public synchronized void unsubscribe(String channel) {
        if (channel != null) {
            if (channels.contains(channel)) {
                channels.remove(channel);
                if (isConnected()) {
                    TreeSet<String> tmpSet = new TreeSet<>();
                    tmpSet.add(channel);
                    if (tmpSet.size() != 0) {
                        HashMap map = new HashMap();
                        map.put("channels", tmpSet);
                        send("unregister", map);
                    }
                }
            }
        }
    }
}
