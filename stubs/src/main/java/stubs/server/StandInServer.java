package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelPipeline;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server (hosts psc_host, psc_data_host and psc_popeye_host, all one
 * port): the HTTP endpoints of HttpRoutes and the Socket.IO side (EIO3, for socket.io-client
 * 1.0.x) on 127.0.0.1 only, answering from a data folder read on each request.
 *
 * Socket.IO: "register"/"unregister" carry {"channels":[...]} (as a JSON string or object) and
 * join/leave those rooms; "echo" {"channels":[...],"message":"..."} is sent on to those rooms
 * as "message" {"channel","data"}. The server also sends "message" when a zip is built (again
 * to a client that registers for it later) and on POST /admin/message.
 *
 * Usage: StandInServer [data folder, default stubs/data] [port, default 8090]; see the README.
 */
public class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();

    public final SocketIOServer socket;
    final HttpRoutes routes;

    public StandInServer(File dataFolder, int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Content-Length stays the zip's size, which the app's progress reads.
        config.setHttpCompression(false);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        routes = new HttpRoutes(dataFolder, this);
        try {
            // The initializer the constructor made is replaced below before it starts: its timer is stopped.
            Field factory = SocketIOServer.class.getDeclaredField("pipelineFactory");
            Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            factory.setAccessible(true);
            scheduler.setAccessible(true);
            ((CancelableScheduler) scheduler.get(factory.get(socket))).shutdown();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Requests outside /socket.io go to the HTTP routes on the same port.
        socket.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "standInHttp", new HttpHandler(routes));
            }
        });
        socket.addEventListener("register", Object.class, (client, data, ack) -> {
            for (String channel : channels(data)) {
                client.joinRoom(channel);
                // A zip built before its client joined the room is announced to it now.
                if (routes.zips.ready(channel) != null) {
                    client.sendEvent("message", message(channel, "success"));
                }
            }
        });
        socket.addEventListener("unregister", Object.class, (client, data, ack) -> {
            for (String channel : channels(data)) {
                client.leaveRoom(channel);
            }
        });
        socket.addEventListener("echo", Object.class, (client, data, ack) -> {
            Map<String, Object> map = map(data);
            for (String channel : channels(map)) {
                send(channel, map.get("message"));
            }
        });
    }

    public void start() {
        socket.start();
    }

    public void stop() {
        socket.stop();
        routes.zips.shutdown();
    }

    /** Sends "message" {"channel":channel,"data":data} to the channel's room; returns how many clients it reached. */
    public int send(String channel, Object data) {
        int count = 0;
        for (SocketIOClient client : socket.getRoomOperations(channel).getClients()) {
            client.sendEvent("message", message(channel, data));
            count++;
        }
        return count;
    }

    static Map<String, Object> message(String channel, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("channel", channel);
        message.put("data", data);
        return message;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object data) {
        try {
            if (data instanceof String) {
                data = JSON.readValue((String) data, Map.class);
            }
        } catch (Exception e) {
            return new HashMap<>();
        }
        return data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
    }

    static List<String> channels(Object data) {
        List<String> result = new ArrayList<>();
        Object channels = map(data).get("channels");
        if (channels instanceof List) {
            for (Object channel : (List<?>) channels) {
                if (channel instanceof String) {
                    result.add((String) channel);
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        StandInServer server = new StandInServer(data, port);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " serving " + data.getAbsolutePath());
        Thread.currentThread().join();
    }
}
