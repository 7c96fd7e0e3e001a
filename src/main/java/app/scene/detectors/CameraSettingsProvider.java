/*
 * Supplies CameraSessionManager with a view's lens position, frame processor and camera view.
 */
package app.scene.detectors;

public interface CameraSettingsProvider {
    public String getLensPosition();
    public io.fotoapparat.preview.FrameProcessor getFrameProcessor();
    public io.fotoapparat.view.CameraView getInternalCameraView();
}
