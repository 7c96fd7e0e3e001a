/*
 * Runs an embedded NanoHTTPD server that answers each request by streaming the file whose path is
 * the request URI, only when that file resolves inside the app's files folder. The static instance
 * field can hold one shared server.
 */
package app.http.files;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

import app.util.AppContext;

public class FileResponder extends NanoHTTPD {
    public static FileResponder instance;

    public FileResponder() {
        // NanoHTTPD listens on this fixed port once started.
        super(18618);
    }

    // Serves the local file named by the request, typed by its file name, when it lies inside the
    // app's files folder
    @Override
    public Response serve(IHTTPSession request) {
        String path = request.getUri();
        FileInputStream stream = null;
        try {
            // Canonical paths resolve "..", and the trailing separator keeps a sibling folder with
            // the same name prefix from matching.
            if (new File(path).getCanonicalPath().startsWith(AppContext.getApplication().getFilesDir().getCanonicalPath() + File.separator)) {
                FileInputStream stream2 = new FileInputStream(path);
                stream = stream2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stream == null)
            return null;
        // The content type comes from the file extension and is null for unknown extensions.
        String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
        return newChunkedResponse(Response.Status.OK, mime, stream);
    }
}
