/*
 * Tries fixed method and path patterns in order and answers from files in the data folder, read
 * fresh on every request. Zip builds go to ZipJobs and admin messages go to StandInServer.send.
 * Sign-in sessions are held only in memory, so they last until the server process ends. A
 * publication's sign-in flag is removed from the map read for each reply, so the file on disk
 * keeps it and clients never see it.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server: the HTTP endpoints the app calls, answered from the data folder:
 *   channels/{channelId}.json        the channel object; its "publications" ([{publication_id|id}])
 *                                    or "publications_ids" name the publication files
 *   publications/{id}.json           a publication; "stub_sign_in_required": true answers 401
 *                                    to a request without a signed-in session (the key is not served)
 *   users.json                       [{id, email, password, ...}] for sign-in
 *   projects/{projectId}.json        the project JSON, served as is
 *   {resource name}                  zip entries, named from the data folder (see ZipJobs)
 *   images/{id}.{ext}                images by id, whatever size is asked
 *   dataproviders/{id}.json          data providers, served as is
 * and POST /admin/message {"channel","data"} to push a socket "message" (data sent as a string).
 */
class HttpRoutes {
    static final String SIGN_IN_FLAG = "stub_sign_in_required";
    static final String SESSION = "_dratazo_session";

    static final Pattern CHANNEL = Pattern.compile("/api/channels/get_publications_by_channel/([^/]+)/([^/]+)\\.json");
    static final Pattern PUBLICATION = Pattern.compile("/api/publications/([^/]+)\\.json");
    static final Pattern PROJECT = Pattern.compile("/assets/get_all/([^/]+?)(/-?\\d+)?\\.json");
    static final Pattern ZIP = Pattern.compile("/zips/([^/]+)");
    static final Pattern ZIP_REQUEST = Pattern.compile("/api/popeye/zips/([^/]+)");
    static final Pattern IMAGE = Pattern.compile("/resource/([^/]+?)(-\\d+x_(fill|fit)_\\d+_\\d+)?");
    static final Pattern DATA_PROVIDER = Pattern.compile("/assets/dataproviders/get/([^/]+)\\.json");

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, String body) {
            return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object body) throws IOException {
            return new Reply(status, "application/json; charset=utf-8", StandInServer.JSON.writeValueAsBytes(body));
        }

        static Reply file(File file, String type) throws IOException {
            return file.isFile() ? new Reply(200, type, Files.readAllBytes(file.toPath())) : notFound();
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", new byte[0]);
        }
    }

    final File data;
    final StandInServer server;
    final ZipJobs zips;
    /** Session tokens handed out by sign-in. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    HttpRoutes(File data, StandInServer server) {
        this.data = data;
        this.server = server;
        this.zips = new ZipJobs(data, server);
    }

    Reply handle(String method, String path, String cookie, byte[] body) throws IOException {
        Reply reply = route(method, path, cookie, body);
        System.out.println(method + " " + path + " -> " + reply.status);
        return reply;
    }

    private Reply route(String method, String path, String cookie, byte[] body) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m;
        if (get && (m = CHANNEL.matcher(path)).matches()) {
            return channel(m.group(1), m.group(2));
        } else if (post && (m = PUBLICATION.matcher(path)).matches()) {
            Map<String, Object> publication = publication(m.group(1));
            if (publication == null) {
                return Reply.notFound();
            }
            if (Boolean.TRUE.equals(publication.remove(SIGN_IN_FLAG)) && !signedIn(cookie)) {
                return Reply.json(401, "{\"error\":\"You need to sign in before continuing.\"}");
            }
            return Reply.json(200, publication);
        } else if (post && path.equals("/users/sign_in.json")) {
            return signIn(StandInServer.map(new String(body, StandardCharsets.UTF_8)).get("user"));
        } else if (get && (m = PROJECT.matcher(path)).matches()) {
            return Reply.file(new File(data, "projects/" + m.group(1) + ".json"), "application/json");
        } else if (get && (m = ZIP.matcher(path)).matches()) {
            File zip = zips.ready(m.group(1));
            return zip != null ? Reply.file(zip, "application/zip") : Reply.notFound();
        } else if (post && (m = ZIP_REQUEST.matcher(path)).matches()) {
            Object names = StandInServer.map(new String(body, StandardCharsets.UTF_8)).get("zips");
            if (!(names instanceof List)) {
                return Reply.json(400, "{\"error\":\"zips missing\"}");
            }
            return Reply.json(zips.request(m.group(1), (List<?>) names), "{}");
        } else if (get && (m = IMAGE.matcher(path)).matches()) {
            return image(m.group(1));
        } else if (get && (m = DATA_PROVIDER.matcher(path)).matches()) {
            return Reply.file(new File(data, "dataproviders/" + m.group(1) + ".json"), "application/json");
        } else if (post && path.equals("/admin/message")) {
            Map<String, Object> message = StandInServer.map(new String(body, StandardCharsets.UTF_8));
            Object value = message.get("data");
            String text = value instanceof String ? (String) value : StandInServer.JSON.writeValueAsString(value);
            return Reply.json(200, "{\"clients\":" + server.send((String) message.get("channel"), text) + "}");
        }
        return Reply.notFound();
    }

    private Reply channel(String token, String id) throws IOException {
        Map<String, Object> channel = read(new File(data, "channels/" + id + ".json"));
        if (channel == null || !token.equals(channel.get("token"))) {
            return Reply.notFound();
        }
        List<Object> ids = new ArrayList<>();
        if (channel.get("publications") instanceof List) {
            for (Object entry : (List<?>) channel.get("publications")) {
                Map<String, Object> map = StandInServer.map(entry);
                ids.add(map.containsKey("publication_id") ? map.get("publication_id") : map.get("id"));
            }
        } else if (channel.get("publications_ids") instanceof List) {
            ids.addAll((List<?>) channel.get("publications_ids"));
        }
        List<Object> publications = new ArrayList<>();
        for (Object publicationId : ids) {
            Map<String, Object> publication = publicationId != null ? publication(publicationId.toString()) : null;
            if (publication != null) {
                publication.remove(SIGN_IN_FLAG);
                publications.add(publication);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("channel", channel);
        reply.put("publications", publications);
        return Reply.json(200, reply);
    }

    private Map<String, Object> publication(String id) throws IOException {
        return read(new File(data, "publications/" + id + ".json"));
    }

    private Reply signIn(Object credentials) throws IOException {
        Map<String, Object> given = StandInServer.map(credentials);
        File file = new File(data, "users.json");
        List<?> users = file.isFile() ? StandInServer.JSON.readValue(file, List.class) : List.of();
        for (Object entry : users) {
            Map<String, Object> user = StandInServer.map(entry);
            if (user.get("email") != null && user.get("email").equals(given.get("email"))
                    && user.get("password") != null && user.get("password").equals(given.get("password"))) {
                user.remove("password");
                String token = UUID.randomUUID().toString();
                sessions.put(token, String.valueOf(user.get("id")));
                Reply reply = Reply.json(200, user);
                reply.headers.put("Set-Cookie", SESSION + "=" + token + "; path=/; HttpOnly");
                return reply;
            }
        }
        return Reply.json(401, "{\"error\":\"Invalid email or password.\"}");
    }

    private boolean signedIn(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION) && sessions.containsKey(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private Reply image(String id) throws IOException {
        File[] files = new File(data, "images").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.contains(".") && name.substring(0, name.lastIndexOf('.')).equals(id)) {
                    String type = URLConnection.guessContentTypeFromName(name);
                    return Reply.file(file, type != null ? type : "application/octet-stream");
                }
            }
        }
        return Reply.notFound();
    }

    private static Map<String, Object> read(File file) throws IOException {
        return file.isFile() ? StandInServer.map(StandInServer.JSON.readValue(file, Map.class)) : null;
    }
}
