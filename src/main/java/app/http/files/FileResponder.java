package app.http.files;

import i.a.a.a_2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class FileResponder extends a_2 {
    public static FileResponder instance;

    public FileResponder() {
        super(18618);
    }

    // Serves the local file named by the request, typed by its file name
    @Override
    public o_2 e(m_2 request) {
        String path = ((l_2) request).f_4;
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
        return new o_2(o_2.d_2.OK, mime, stream, -1L);
    }
}
