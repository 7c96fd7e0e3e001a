package app.http.files;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class FileResponder extends NanoHTTPD {
    public static FileResponder instance;

    public FileResponder() {
        super(18618);
    }

    // Serves the local file named by the request, typed by its file name
    @Override
    public Response serve(IHTTPSession request) {
        String path = request.getUri();
        FileInputStream stream = null;
        try {
            FileInputStream stream2 = new FileInputStream(path);
            stream = stream2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (stream == null)
            return null;
        String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
        return newChunkedResponse(Response.Status.OK, mime, stream);
    }
}
