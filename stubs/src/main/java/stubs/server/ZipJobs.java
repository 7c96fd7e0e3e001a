package stubs.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in server: builds the zips the app asks for. A POST of {"zips":[names]}
 * starts a build (202) unless one is under way (202) or done (200); a failed one answers 500
 * once and is then forgotten, so the next request builds again. The zip holds one entry per
 * name, named exactly as the name, with the bytes of the data folder's file of that name (a
 * name that is a URL, like the fonts' D/fonts/{family}/{file}, uses its path). A missing "x.zip"
 * whose folder x exists is zipped from that folder. On success the zip id's room gets "message"
 * {"channel":id,"data":"success"}, on failure "failure" (a resource missing or a name with a
 * ".." segment).
 */
class ZipJobs {
    enum State { BUILDING, READY, FAILED }

    static class Job {
        volatile State state = State.BUILDING;
        volatile File file;
    }

    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in-zips");
        thread.setDaemon(true);
        return thread;
    });
    final File data;
    final StandInServer server;
    private File dir;

    ZipJobs(File data, StandInServer server) {
        this.data = data;
        this.server = server;
    }

    synchronized int request(String id, List<?> names) {
        Job job = jobs.get(id);
        if (job != null) {
            State state = job.state;
            if (state == State.FAILED) {
                jobs.remove(id);
            }
            return state == State.READY ? 200 : state == State.BUILDING ? 202 : 500;
        }
        Job created = new Job();
        jobs.put(id, created);
        executor.execute(() -> build(id, new LinkedHashSet<>(names), created));
        return 202;
    }

    File ready(String id) {
        Job job = jobs.get(id);
        return job != null && job.state == State.READY ? job.file : null;
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private void build(String id, Iterable<?> names, Job job) {
        try {
            if (dir == null) {
                dir = Files.createTempDirectory("stand-in-zips").toFile();
                dir.deleteOnExit();
            }
            File file = new File(dir, id + ".zip");
            file.deleteOnExit();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                for (Object name : names) {
                    out.putNextEntry(new ZipEntry(name.toString()));
                    write(out, name.toString());
                    out.closeEntry();
                }
            }
            job.file = file;
            job.state = State.READY;
            server.send(id, "success");
        } catch (IOException | RuntimeException e) {
            System.out.println("zip " + id + " failed: " + e);
            job.state = State.FAILED;
            server.send(id, "failure");
        }
    }

    private void write(OutputStream out, String name) throws IOException {
        String path = name.contains("://") ? URI.create(name).getPath().substring(1) : name;
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                throw new IOException("bad resource name " + name);
            }
        }
        File file = new File(data, path);
        File folder = new File(data, path.replaceAll("\\.zip$", ""));
        if (file.isFile()) {
            Files.copy(file.toPath(), out);
        } else if (path.endsWith(".zip") && folder.isDirectory()) {
            ZipOutputStream nested = new ZipOutputStream(out);
            addFolder(nested, folder, "");
            nested.finish();
        } else {
            throw new FileNotFoundException(name);
        }
    }

    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
