/*
 * Serves files read-only to content URI clients by turning the URI path into a file path on disk.
 * getFilePath reads paths shaped "/<n>/<rest>", in which the last n characters of rest are the
 * file's path inside a cache folder and the leading part names that folder. The leading part is
 * rewritten and resolved through AssetCache, and the joined path is accepted only if it stays
 * inside the resolved folder. getType and openFile both go through getFilePath; insert, update,
 * delete and query do nothing.
 */
package com.dratazo.sdk.core.misc.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import app.util.AssetCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFileProvider extends ContentProvider {

    public static final Pattern PATH_PATTERN;

    static {
        PATH_PATTERN = Pattern.compile("/([0-9]+)/(.+)");
    }

    /**
     * Example: "/10/files/a-extract/index.html" gives n=10 and rest "files/a-extract/index.html",
     * so the folder part "files/a-extract/" becomes "files/a.zip" before resolving, and the result
     * is "//<resolved>/index.html". A path that does not match, or escapes the folder, yields
     * "//not_found". If n is larger than rest's length, substring throws.
     */
    public static String getFilePath(Uri uri) {
        Matcher matcher = PATH_PATTERN.matcher(uri.getPath());
        String filePath = "//not_found";
        if (matcher.find()) {
            MatchResult matchResult = matcher.toMatchResult();
            // The first path segment gives the length of the file path kept at the end
            int totalLength = Integer.parseInt(matchResult.group(1));
            String realFilePath = matchResult.group(2);
            String cacheName = realFilePath.substring(0, realFilePath.length() - totalLength);
            cacheName = cacheName.replace("-extract/", ".zip");
            // Puts back the double slash after an http or https scheme that is followed by only
            // one slash.
            cacheName = cacheName.replaceAll("(https?):/([^/])", "$1://$2");
            cacheName = AssetCache.resolveCachedPath(cacheName);
            String candidatePath = new StringBuilder("//").append(cacheName).append("/").append(realFilePath.substring(realFilePath.length() - totalLength)).toString();
            if (isInsideFolder(new File("//" + cacheName), new File(candidatePath))) {
                filePath = candidatePath;
            }
        }

        return filePath;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The folder
     * itself counts as inside. The trailing separator stops "/a/bc" from matching folder "/a/b".
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return path.equals(folderPath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns null when the resolved path has no dot after index 0, as with "//not_found", or when
     * MimeTypeMap does not know the extension.
     */
    @Override
    public String getType(Uri uri) {
        String path = getFilePath(uri);
        String extension = null;
        int i = path.lastIndexOf('.');
        if (i > 0) {
            extension = path.substring(i + 1);
        }

        String guess = null;
        if (extension != null) {
            guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return guess;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The requested mode is ignored and the file is always opened read-only. A missing file,
     * including "//not_found", makes ParcelFileDescriptor.open throw FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getFilePath(uri));
        int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;

        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
