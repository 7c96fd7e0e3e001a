// Stand-in for Fotoapparat's lens selectors (Fotoapparat is not served by the registry), written from
// the app's calls: each picks the first camera that faces its way, or none.
package io.fotoapparat.selector;

import android.hardware.Camera;

import io.fotoapparat.characteristic.LensPosition;
import kotlin.jvm.functions.Function1;

public class LensPositionSelectorsKt {

    public static Function1<Iterable<? extends LensPosition>, LensPosition> back() {
        return facing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Function1<Iterable<? extends LensPosition>, LensPosition> front() {
        return facing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static Function1<Iterable<? extends LensPosition>, LensPosition> facing(final int facing) {
        return new Function1<Iterable<? extends LensPosition>, LensPosition>() {
            @Override
            public LensPosition invoke(Iterable<? extends LensPosition> lenses) {
                for (LensPosition lens : lenses) {
                    if (lens.facing == facing) {
                        return lens;
                    }
                }
                return null;
            }
        };
    }
}
