// Stand-in for Fotoapparat's LensPosition (Fotoapparat is not served by the registry), written from
// the app's calls: one of the device's cameras, by its id and facing (android.hardware.Camera's).
package io.fotoapparat.characteristic;

public class LensPosition {
    public final int cameraId;
    public final int facing;

    public LensPosition(int cameraId, int facing) {
        this.cameraId = cameraId;
        this.facing = facing;
    }
}
