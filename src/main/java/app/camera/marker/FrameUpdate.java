/*
 * Carries one frame change for an AnimationLayer. Running it loads the layer's animation when
 * needed and passes a FrameUpdateTask as the callback that applies the frame, either at once or
 * after loading.
 */
package app.camera.marker;

public class FrameUpdate implements Runnable{

    public final AnimationLayer layer;
    public final int frame;
    public final int previousFrame;
    public final boolean immediate;

    public FrameUpdate(AnimationLayer layer, int frame, int previousFrame, boolean immediate) {
        this.layer = layer;
        this.frame = frame;
        this.previousFrame = previousFrame;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        AnimationLayer.loadAnimation(layer, new FrameUpdateTask(this));
    }
}
