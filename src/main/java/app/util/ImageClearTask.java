/*
 * Runnable that cancels any Glide request on the given ImageView and frees its resource, using the
 * application context.
 */
package app.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class ImageClearTask implements Runnable {

    public final ImageView imageView;

    public ImageClearTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void run() {
        Glide.with(AppContext.getApplication()).clear(this.imageView);
    }

}
