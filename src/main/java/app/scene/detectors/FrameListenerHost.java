/*
 * Declares a setter that takes a camera preview Frame from the camera library.
 */
package app.scene.detectors;

import io.fotoapparat.preview.Frame;

public interface FrameListenerHost {
    public void setFrameListener(Frame frameListener);
}
