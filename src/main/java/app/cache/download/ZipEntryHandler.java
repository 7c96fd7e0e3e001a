/*
 * Extracts each entry of a downloaded project zip into the asset cache, as a ZipUtil.iterate
 * callback. Any entry name that is absolute or has a '..' segment is rejected. Entries under an
 * extracts or textures folder ending in .zip are unpacked as nested archives into a folder at the
 * entry's cached path, with their inner names checked the same way. Other entries are copied as
 * single files.
 */
package app.cache.download;

import app.stub.StubProvider;
import app.util.AssetCache;

import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipException;
import org.zeroturnaround.zip.ZipUtil;
import org.zeroturnaround.zip.commons.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public class ZipEntryHandler implements ZipEntryCallback {

    public ZipEntryHandler(PublicationDownload manifest) {
    }

    private static void checkEntryName(String name) throws IOException {
        // Backslashes are normalized first, so "a\\..\\b" is checked as "a/../b" and rejected.
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/") || new File(name).isAbsolute()) {
            throw new IOException("Illegal zip entry name: " + name);
        }
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                throw new IOException("Illegal zip entry name: " + name);
            }
        }
    }

    @Override
    public void process(InputStream inputStream, ZipEntry zipEntry) throws IOException {
        String path = zipEntry.getName();
        checkEntryName(path);
        // A folder named extracts or textures must come right before the file. For example,
        // "assets/textures/wood.zip" matches, but a top-level "textures.zip" is copied as a plain
        // file.
        if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(path).matches()) {
            String absolutePath = AssetCache.resolveCachedPath(path);
            File folder = new File(absolutePath);

            // Nested archives are unpacked into their own folder
            ZipUtil.unpack(inputStream, folder, new NameMapper() {
                @Override
                public String map(String name) {
                    try {
                        checkEntryName(name);
                    } catch (IOException e) {
                        // NameMapper cannot throw a checked IOException, so the rejection is
                        // wrapped in the unchecked ZipException. That aborts the unpack and
                        // reaches DownloadResultTask's catch, which fails the download.
                        throw new ZipException("Failed to process zip entry '" + name + "'", e);
                    }
                    // Accepted names are kept unchanged, so nested files land under the folder at
                    // their own relative paths.
                    return name;
                }
            });
            StubProvider.getStub();
        } else {
            String absolutePath = AssetCache.resolveCachedPath(path);
            try {
                FileUtils.copy(inputStream, new File(absolutePath));
                StubProvider.getStub();
            } catch (IOException e) {
                StubProvider.getStub();
                // The error is rethrown so the whole iteration stops and the download fails
                // instead of continuing with a missing file.
                throw e;
            }
        }
    }
}
