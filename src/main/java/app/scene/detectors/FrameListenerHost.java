package app.scene.detectors;

import a.a.r.a_2;

public interface FrameListenerHost {
    public void setFrameListener(a_2 frameListener);
}
