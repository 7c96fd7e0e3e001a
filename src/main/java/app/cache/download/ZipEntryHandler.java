package app.cache.download;

import app.stub.StubProvider;
import app.util.AssetCache;

import lib.io.FileUtils;
import lib.zip.IdentityNameMapper;
import lib.zip.NameMapper;
import lib.zip.ZipEntryProcessor;
import lib.zip.ZipProcessException;
import lib.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipEntryHandler implements ZipEntryProcessor {

    public ZipEntryHandler(PublicationDownload manifest) {
    }

    /**
     * Backslashes count as separators. Absolute names and any ".." segment are rejected, so
     * "a/../b" fails while "a/..b" passes.
     */
    private static void checkEntryName(String name) throws IOException {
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
    public void extract(InputStream inputStream, ZipEntry zipEntry) throws IOException {
        String path = zipEntry.getName();
        checkEntryName(path);
        // Zips under an "extracts" or "textures" directory (e.g. "p/textures/t1.zip") are unpacked
        // instead of copied. The whole name must match.
        if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(path).matches()) {
            // The target folder is the resolved path of the entry, including its ".zip" name.
            String absolutePath = AssetCache.resolveCachedPath(path);
            File folder = new File(absolutePath);

            // Nested archives are unpacked into their own folder
            NameMapper mapper = IdentityNameMapper.INSTANCE;
            ZipUtils.log.debug("Extracting {} into '{}'.", inputStream, folder);
            ZipUtils.Unpacker unpacker = new ZipUtils.Unpacker(folder, mapper);
            ZipInputStream zipStream = null;
            try {
                zipStream = ZipUtils.openZipStream(inputStream, null);
                ZipEntry nextEntry;
                while ((nextEntry = zipStream.getNextEntry()) != null) {
                    try {
                        // Entries inside the nested archive pass the same name check before
                        // extraction.
                        checkEntryName(nextEntry.getName());
                        unpacker.extract(zipStream, nextEntry);
                    } catch (IOException e) {
                        throw new ZipProcessException("Failed to process zip entry '" + nextEntry.getName() + " with action "
                                + unpacker, e);
                    }
                }
            } catch (IOException e) {
                throw new ZipProcessException(e);
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        throw new ZipProcessException(e);
                    }
                }
            }
            StubProvider.getStub();
        } else {
            // Every other entry is copied byte for byte to its resolved cache path.
            String absolutePath = AssetCache.resolveCachedPath(path);
            try {
                FileUtils.copyStreamToFile(inputStream, new File(absolutePath));
                StubProvider.getStub();
            } catch (IOException e) {
                StubProvider.getStub();
                throw e;
            }
        }
    }
}
