/*
 * Receives accelerometer axes already remapped by DeviceOrientationListener for the rotation.
 */
package app.scene.detectors;

public interface OrientationListener {
    public void onOrientationChanged(float x, float y, float z);
}
