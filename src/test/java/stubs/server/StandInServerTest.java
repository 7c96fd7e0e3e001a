/*
 * Starts a StandInServer over the sample data folder on a free loopback port before each test and
 * stops it after, then drives it through plain HTTP calls and a socket.io client. The call helper
 * turns each request into an Answer holding status, body and the session cookie, which a later
 * call can send back. One test walks the channel listing and the sign-in that opens a locked
 * publication; the other asks for a zip, waits for its announcement on the socket and reads the
 * archive.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The stand-in server against the sample data folder, through the rules the app's sync and download code rely on. */
public class StandInServerTest {
    private StandInServer server;
    private String host;
    private Socket socket;

    /**
     * One HTTP reply: the body comes from the error stream when the status is 400 or more, and
     * cookie keeps only the name=value pair.
     */
    private static class Answer {
        int status;
        byte[] body;
        String cookie;

        Map<?, ?> json() throws Exception {
            return new ObjectMapper().readValue(body, Map.class);
        }
    }

    @Before
    public void start() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so the server can bind that port itself.
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        host = "http://127.0.0.1:" + port;
        server = new StandInServer(new File("stubs/data"), port);
        server.start();
    }

    @After
    public void stop() {
        // Only the zip test opens a socket, so it is null in the others.
        if (socket != null) {
            socket.close();
        }
        server.stop();
    }

    private Answer call(String method, String path, String body, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those read the
        // error stream, which may be null when there is no body; that gives an empty array.
        try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer.body = in != null ? in.readAllBytes() : new byte[0];
        }
        String setCookie = connection.getHeaderField("Set-Cookie");
        // Drops the attributes after the first ";" so the value can be sent back as a Cookie
        // header unchanged.
        answer.cookie = setCookie != null ? setCookie.split(";")[0] : null;
        return answer;
    }

    @Test
    public void channelListsPublicationsAndSignInOpensTheLockedOne() throws Exception {
        // The path carries the channel's token; the same path with a wrong token gets 404.
        Answer channel = call("GET", "/api/channels/get_publications_by_channel/demo-token/demo.json", null, null);
        assertEquals(200, channel.status);
        assertEquals("demo", ((Map<?, ?>) channel.json().get("channel")).get("id"));
        List<Object> ids = new ArrayList<>();
        for (Object publication : (List<?>) channel.json().get("publications")) {
            ids.add(((Map<?, ?>) publication).get("id"));
            // The listing never exposes the sign-in flag, even for publications that need a
            // session.
            assertFalse(((Map<?, ?>) publication).containsKey(HttpRoutes.SIGN_IN_FLAG));
            Map<?, ?> folder = (Map<?, ?>) ((List<?>) ((Map<?, ?>) publication).get("folders")).get(0);
            assertEquals("mobile", folder.get("type"));
            assertEquals("prod", folder.get("status"));
        }
        assertEquals(Arrays.asList("pub-welcome", "pub-tour", "pub-members", "pub-scene", "pub-sensors", "pub-media", "pub-services"), ids);
        assertEquals(404, call("GET", "/api/channels/get_publications_by_channel/wrong/demo.json", null, null).status);

        // pub-welcome opens without a session, while pub-members answers 401 until a successful
        // sign-in supplies the session cookie; a wrong password also gets 401.
        assertEquals(200, call("POST", "/api/publications/pub-welcome.json", "{\"channel_id\":\"demo\"}", null).status);
        assertEquals(401, call("POST", "/api/publications/pub-members.json", "{\"channel_id\":\"demo\"}", null).status);
        assertEquals(401, call("POST", "/users/sign_in.json", "{\"user\":{\"email\":\"demo@example.com\",\"password\":\"bad\"}}", null).status);
        Answer signIn = call("POST", "/users/sign_in.json", "{\"user\":{\"email\":\"demo@example.com\",\"password\":\"demo-password\"}}", null);
        assertEquals(200, signIn.status);
        assertEquals("user-demo", signIn.json().get("id"));
        assertTrue(signIn.cookie.startsWith("_dratazo_session="));
        Answer locked = call("POST", "/api/publications/pub-members.json", "{\"links\":[]}", signIn.cookie);
        assertEquals(200, locked.status);
        assertEquals("pub-members", locked.json().get("id"));
    }

    @Test
    public void zipIsBuiltAfterItsRequestAndAnnouncedOnTheSocket() throws Exception {
        String id = "zip-test";
        // Two paths relative to the data folder and one full URL on this host; the archive must
        // name its entries exactly as requested, in request order.
        List<String> names = Arrays.asList("resources/media/hello.txt", "resources/media/textures/sparkle.zip", host + "/resources/media/dot.png");
        // No zip exists under this id before it is requested.
        assertEquals(404, call("GET", "/zips/" + id, null, null).status);

        BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        IO.Options options = new IO.Options();
        // A new connection for this socket, not one shared with other clients in the process.
        options.forceNew = true;
        socket = IO.socket(host, options);
        socket.on("message", args -> messages.add((JSONObject) args[0]));
        // Registers for the channel named by the zip id, then echoes "joined" to it; receiving
        // that echo shows the registration is in place before the zip request, so the completion
        // message cannot be missed.
        socket.on(Socket.EVENT_CONNECT, args -> {
            socket.emit("register", "{\"channels\":[\"" + id + "\"]}");
            socket.emit("echo", "{\"channels\":[\"" + id + "\"],\"message\":\"joined\"}");
        });
        socket.connect();
        JSONObject joined = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull(joined);
        assertEquals("joined", joined.getString("data"));

        String request = new ObjectMapper().writeValueAsString(Map.of("zips", names));
        // The first request is accepted with 202 and built afterwards, then announced on the
        // socket as "success"; repeating it once built gets 200.
        assertEquals(202, call("POST", "/api/popeye/zips/" + id + "?job_id=socketio." + id, request, null).status);
        JSONObject done = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull(done);
        assertEquals(id, done.getString("channel"));
        assertEquals("success", done.getString("data"));
        assertEquals(200, call("POST", "/api/popeye/zips/" + id + "?job_id=socketio." + id, request, null).status);

        Answer zip = call("GET", "/zips/" + id, null, null);
        assertEquals(200, zip.status);
        List<String> entries = new ArrayList<>();
        // Each entry is read in full before the next; hello.txt must match its source file byte
        // for byte, and sparkle.zip stays a zip whose first entry is frame0.txt.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("resources/media/hello.txt")) {
                    assertEquals(new String(Files.readAllBytes(new File("stubs/data/resources/media/hello.txt").toPath())), new String(content));
                } else if (entry.getName().endsWith("sparkle.zip")) {
                    assertEquals("frame0.txt", new ZipInputStream(new ByteArrayInputStream(content)).getNextEntry().getName());
                }
            }
        }
        assertEquals(names, entries);
    }
}
