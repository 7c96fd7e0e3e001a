/*
 * Lottie image delegate for an AnimationLayer: Lottie calls fetchBitmap for each image asset it
 * needs, and the bitmap is decoded from disk.
 */
package app.camera.marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;

/**
 * Reads the images of a layer's animation from its folder (the tag).
 */
public class ActionBinding implements ImageAssetDelegate
{

        public final String tag;
		
        public final AnimationLayer host;
        public ActionBinding(AnimationLayer host, String tag)
        {
                this.host = host;
                this.tag = tag;
        }

        @Override
        public Bitmap fetchBitmap(LottieImageAsset asset)
        {
                // The path is tag, a slash, then directory and file name joined directly, so the
                // directory name must end with its own separator; an unreadable file gives null.
                return BitmapFactory.decodeFile(tag + "/" + asset.getDirName() + asset.getFileName());
        }
}
