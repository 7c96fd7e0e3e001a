/*
 * Persists objects as JSON files named ".__psc_" plus a key inside the app files directory, using
 * one Jackson ObjectMapper. loadObject and readObject read synchronously, while saveObject writes
 * or deletes on ThreadUtils.backgroundExecutor, so a load straight after a save may still see the
 * old file. keyFromFile turns a stored file back into its key.
 */
package app.sdk.events;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;

import app.stub.StubProvider;
import app.util.AppUtils;
import app.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LocalStorage {
    public static LocalStorage instance = null;

    public ObjectMapper serializer;

    public LocalStorage() {
        serializer = new ObjectMapper();
        // Clear the AUTO_CLOSE_TARGET feature bit on the mapper's factory
        serializer.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    public static LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }
        return instance;
    }

    /**
     * Makes the files directory where the objects are stored.
     */
    public void init() {
        new File(AppUtils.getFilesDirPath()).mkdirs();
    }

    /**
     * Returns null for a null or missing file and for any read or parse failure, which is logged
     * through the stub.
     */
    public Object readObject(File file, Class type) {
        Object object = null;
        try {
            if (file != null && file.exists()) {
                byte[] data = FileUtils.readFileToByteArray(file);
                object = serializer.readValue(data, type);
            }
        } catch (Exception e) {
            StubProvider.getStub().logError(e);
        }

        return object;
    }

    public Object loadObject(String key, Class type) {
        // For example, key "session" gives <files dir>/.__psc_session. The key is not escaped, so
        // a separator inside it points into a subdirectory.
        String path = AppUtils.getFilesDirPath() + File.separator + ".__psc_" + key;
        return readObject(new File(path), type);
    }

    public String keyFromFile(File file) {
        if (file != null) {
            String name = file.getName();
            String prefix = ".__psc_";
            if (name.startsWith(prefix)) {
                // replace strips every occurrence of the prefix, not only the leading one; for
                // example, ".__psc_a.__psc_b" yields "ab".
                return name.replace(prefix, "");
            }
        }
        return null;
    }

    /**
     * A null value deletes the stored file instead of writing one. I/O errors while writing go to
     * Log.e, and other failures, such as serialization errors, go to the stub logger.
     */
    public void saveObject(final String key, final Object value) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = null;
                    if (value != null) {
                        data = serializer.writeValueAsBytes(value);
                    }
                    String path = AppUtils.getFilesDirPath() + File.separator + ".__psc_" + key;
                    if (data != null) {
                        OutputStream stream = null;
                        try {
                            stream = new FileOutputStream(new File(path));
                            stream.write(data);
                            stream.flush();
                            stream.close();
                        } catch (IOException e) {
                            Log.e("Storage", "Failed create file", e);
                        } finally {
                            if (stream != null) {
                                try {
                                    // This second close matters only when write or flush threw
                                    // before the close in the try block.
                                    stream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        new File(path).delete();
                    }
                } catch (Exception e) {
                    StubProvider.getStub().logError(e);
                }
            }
        };
        ThreadUtils.backgroundExecutor.execute(task);
    }
}
