package app.util;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;

/**
 * Callback notified with the result of an image load.
 */
public interface ImageCallback {
    /**
     * A null bitmap (and source) means there was no image to load.
     */
    void onImageLoaded(Bitmap bitmap, DataSource dataSource);

    void onImageLoadFailed();
}
