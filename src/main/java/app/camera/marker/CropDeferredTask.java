package app.camera.marker;

import java.util.HashMap;

/**
 * Applies the crop of an image view that has no size yet, once it has been laid out.
 */
public class CropDeferredTask implements Runnable {
    public final ClippedImageView image;
    public final HashMap crop;

    public CropDeferredTask(ClippedImageView image, HashMap crop) {
        this.image = image;
        this.crop = crop;
    }

    @Override
    public void run() {
        this.image.imageView.post(new CropApplyTask(this.image, this.crop));
    }
}
