package app.camera.marker;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.util.AssetCache;
import app.util.DeviceInfo;

/**
 * J51: an HD image (stype imagehd) opening on its default marker within its zoom limits and bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class HdImageUnitTest {

    @Test
    public void defaultMarkerIsShownAtTheZoomAndPlaceTheLimitsAllow() throws Exception {
        UnitScene scene = new UnitScene();
        // EGL can't be asked here.
        DeviceInfo.maxTextureSize = 4096;
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(AssetCache.resolveCachedPath("hd.png")));
        MapWidget map = scene.unit("h", "{stype: 'imagehd', source: 'hd.png'}");
        scene.set("h", "transform", "{left: 0, top: 0, width: 400, height: 200}");
        scene.set("h", "minZoom", "1");
        scene.set("h", "maxZoom", "3");
        scene.set("h", "bounds", "'0,0,1500,1000'");
        scene.set("h", "markers", "{far: {data: [1800, 500, 5]}}");
        scene.set("h", "defMarker", "'far'");
        scene.open();
        scene.idle(100);

        // Zoom 5 is held to 3 (3 times the 0.2 that fits the image), x 1800 to the bounds' 1500.
        float[] values = new float[9];
        map.imageView.getImageMatrix().getValues(values);
        assertArrayEquals(new float[] {0.6f, 0, 200 - 1500 * 0.6f, 0, 0.6f, 100 - 500 * 0.6f},
                new float[] {values[Matrix.MSCALE_X], values[Matrix.MSKEW_X], values[Matrix.MTRANS_X],
                        values[Matrix.MSKEW_Y], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_Y]}, 0.01f);
    }
}
