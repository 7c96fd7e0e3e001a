package app.camera.marker;

import java.util.HashMap;

/**
 * Applies the crop as it is once a crop animation has ended.
 */
public class CropApplyTask implements Runnable {
    public final ClippedImageView image;
    public final HashMap crop;

    public CropApplyTask(ClippedImageView image, HashMap crop) {
        this.image = image;
        this.crop = crop;
    }

    @Override
    public void run() {
        this.image.setCrop(this.crop);
    }
}
