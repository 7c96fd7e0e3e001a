/*
 * Loads an image as a bitmap with Glide into an ImageView. The request priority follows the SDK
 * priority, and oversized images are scaled to fit the device's largest surface size. The source
 * is the local cache path derived from the URL, and the callback hears about success or failure.
 * The request is built on the calling thread, while attaching it to the view is posted to the UI
 * thread. A null URL clears the view instead.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import app.scene.core.Priority;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public final class ImageLoadTask
        implements Runnable {

    // Immutable model data
    public final String url;
    public final Priority priority;
    public final int width;
    public final int height;
    /**
     * Optional; when it is null, no listener is attached.
     */
    public final ImageCallback callback;
    public final ImageView imageView;

    public ImageLoadTask(String url, Priority priority, int width, int height, ImageCallback callback, ImageView imageView) {
        this.url = url;
        this.priority = priority;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.imageView = imageView;
    }

    @Override
    public void run() {

        if (this.url != null) {

            // Bitmap request builder
            RequestBuilder<Bitmap> loader = Glide.with(AppContext.getApplication()).asBitmap();

            RequestOptions reqOpts = new RequestOptions();

            // Map sdk priority to glide's one
            switch (priority) {
                case IMMEDIATE:
                    reqOpts = reqOpts.priority(com.bumptech.glide.Priority.IMMEDIATE);
                    break;
                case HIGH:
                    reqOpts = reqOpts.priority(com.bumptech.glide.Priority.HIGH);
                    break;
                case NORMAL:
                    reqOpts = reqOpts.priority(com.bumptech.glide.Priority.NORMAL);
                    break;
                case LOW:
                    reqOpts = reqOpts.priority(com.bumptech.glide.Priority.LOW);
                    break;
                default:
                    reqOpts = reqOpts.priority(com.bumptech.glide.Priority.NORMAL);
                    break;
            }

            RequestOptions requestOptions = reqOpts;

            // Scaling keeps the aspect ratio by dividing both sides by the longer side over the
            // limit; for example, 4096 x 2048 with a 2048 limit gives a rate of 2 and a 2048 x
            // 1024 override.
            if (this.width > DeviceInfo.getMaxTextureSize() || this.height > DeviceInfo.getMaxTextureSize()) {
                Point sizePoint = null;
                int width = this.width;
                int height = this.height;
                int maxSize = DeviceInfo.getMaxTextureSize();

                if (!(width <= maxSize && height <= maxSize)) {
                    if (width > height) {
                        float rate = width;
                        rate /= maxSize;
                        sizePoint = new Point(maxSize, (int) (height / rate));
                    } else {
                        float rate = height;
                        rate /= maxSize;
                        sizePoint = new Point((int) (width / rate), maxSize);
                    }
                }

                if (sizePoint != null) {
                    requestOptions = requestOptions.override(sizePoint.x, sizePoint.y);
                }
            }

            loader = loader.apply(requestOptions);

            if (this.callback != null) {
                RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        Bitmap bitmap = resource;
                        callback.onImageLoaded(bitmap, dataSource);
                        // Returning false lets Glide go on and set the bitmap on the target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException imageError, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        callback.onImageLoadFailed();
                        // Returning false also leaves Glide's own failure handling in place.
                        return false;
                    }
                };
                loader = loader.listener(listener);
            }

            // The model is the file path from AssetCache, which hashes the URL and creates the
            // file's directory if needed; it is not the URL itself.
            loader = loader.load(AssetCache.resolveCachedPath(this.url));

            final RequestBuilder<Bitmap> finalLoader = loader;
            // into must run on the main thread, so only this last step is posted there.
            ThreadUtils.runOnUiThread(new Runnable() {
                                          public void run() {
                                              finalLoader.into(imageView);
                                          }
                                      }
            );

        } else {
            AppUtils.clearImage(imageView);

            if (callback != null) {
                // The empty case is reported through the success method rather than as a failure.
                callback.onImageLoaded(null, null);
            }
        }
    }

}
