/*
 * Animation step that moves the owner's corner radius linearly by the animator fraction, truncated
 * to an int: from 0 to 10 at fraction 0.25 gives 2.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

public class CornerRadiusAnimator extends AnimationTarget.AnimationUpdater {

    public final int from;
    public final ClippedImageView owner;
    public final int to;

    public CornerRadiusAnimator(ClippedImageView owner, int from, int to) {
        this.owner = owner;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean update(ValueAnimator animator) {
        float completion = animator.getAnimatedFraction();
        this.owner.setCornerRadius((int) (((float) this.from) + completion * ((float) (this.to - this.from))));
        return true;
    }
}
