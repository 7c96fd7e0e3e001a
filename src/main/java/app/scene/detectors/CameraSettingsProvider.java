package app.scene.detectors;

/**
 * getLensPosition must not return null; "back" picks the back camera, any other value the front.
 */
public interface CameraSettingsProvider {
    public String getLensPosition();
    public a.a.r.b_2 getFrameProcessor();
    public a.a.w.b_2 getInternalCameraView();
}
