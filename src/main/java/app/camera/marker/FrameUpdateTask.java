/*
 * Applies a FrameUpdate's frame to its layer once loading has finished or been skipped.
 */
package app.camera.marker;

public class FrameUpdateTask implements Runnable {
    public final FrameUpdate owner;

    public FrameUpdateTask(FrameUpdate frameUpdate) {
        owner = frameUpdate;
    }

    @Override
    public void run() {

        AnimationLayer layer = owner.layer;

        // The view is skipped when missing or when the layer is blinded, but markers, currentFrame
        // and progress still update. Markers see the new frame as fromTime and the old one as
        // toTime before currentFrame changes.
        if(layer.animationView != null && layer.blinded == false) {
            layer.animationView.setProgress(((float)owner.frame)/layer.frameCount);
        }

        owner.layer.triggerMarkers(owner.frame, owner.previousFrame, owner.immediate);

        layer.currentFrame = owner.frame;
        layer.pushProgress(owner.immediate, false);
    }
}
