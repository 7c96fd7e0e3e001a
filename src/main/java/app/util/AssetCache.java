package app.util;

import android.annotation.SuppressLint;
import android.app.Application;

import app.storage.StorageHelper;

import java.io.File;

/**
 * This class manages what will be stored under the devices file and retrieve it on demand.
 */
public class AssetCache {

    @SuppressLint("StaticFieldLeak")
    public static StorageHelper fileCache;

    /**
     * Find a corresponding resource under the file archive.
     *
     * @param path resource location
     * @return the cached file
     */
    public static File getCacheFile(String path) {
        return new File(resolveCachedPath(path));
    }

    /**
     * Get the asset directory
     *
     * @return assets directory string
     */
    public static String getAssetsDir() {
        return new StringBuilder().append(fileCache.context.getFilesDir().getAbsolutePath())
                .append(File.separator)
                .append("_psc_assets")
                .toString();
    }

    /**
     * Resolve and create the cache directory for a given resource path.
     *
     * @param path resource location
     * @return the resolved path
     */
    public static String resolveCachedPath(String path) {
        String md5String = AppUtils.md5Hex(path);
        String firstDigit = md5String.substring(md5String.length() - 1);
        String otherDigits = md5String.substring(md5String.length() - 3, md5String.length() - 1);

        String fileDir = new StringBuilder().append(AssetCache.getAssetsDir())
                .append(File.separator).append(firstDigit)
                .append(File.separator).append(otherDigits)
                .toString();

        if (!new File(fileDir).exists()) {
            fileCache.createDirectory(fileDir);
        }

        return fileDir + File.separator + md5String;
    }

    /**
     * Creates the asset directory
     */
    public static void initCache() {
        Application app = AppContext.getApplication();

        if (fileCache == null) {
            fileCache = new StorageHelper(app);
        }

        if (!new File(AssetCache.getAssetsDir()).exists()) {
            fileCache.createDirectory(AssetCache.getAssetsDir());
        }
    }
}
