/*
 * Animation step that moves and scales the owner's inner image view together. On each frame it
 * sets x, y, scaleX and scaleY to their start value plus the fraction times the distance to their
 * end value. At fraction 0.5, x from 0 to 100 and scale from 1 to 2 give x 50 and scale 1.5.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import app.animation.AnimationTarget;

public class ImageTransformAnimator extends AnimationTarget.AnimationUpdater {

    public final ClippedImageView owner;
    public final float endScaleX;
    public final float endScaleY;
    public final float endX;
    public final float endY;
    public final float startScaleX;
    public final float startScaleY;
    public final float startX;
    public final float startY;

    public ImageTransformAnimator(ClippedImageView owner, float startX, float endX, float startY, float endY, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
        this.owner = owner;
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
        this.startScaleX = startScaleX;
        this.endScaleX = endScaleX;
        this.startScaleY = startScaleY;
        this.endScaleY = endScaleY;
    }

    @Override
    public boolean update(ValueAnimator animator) {
        float completed = animator.getAnimatedFraction();
        ImageView view = this.owner.imageView;
        // The owner's image view may be absent; then this frame changes nothing.
        if (view != null) {
            view.setX(this.startX + completed * (this.endX - this.startX));
            this.owner.imageView.setY(this.startY + completed * (this.endY - this.startY));
            this.owner.imageView.setScaleX(this.startScaleX + completed * (this.endScaleX - this.startScaleX));
            this.owner.imageView.setScaleY(this.startScaleY + completed * (this.endScaleY - this.startScaleY));
        }
        return false;
    }
}
