package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

/**
 * Feeds the owner a rate interpolated linearly by the animator fraction: 1 to 2 at fraction 0.25
 * gives 1.25.
 */
public class AudioRateAnimator extends AnimationTarget.AnimationUpdater {

    public final AudioElement owner;
    public final float end;
    public final float start;

    public AudioRateAnimator(AudioElement owner, float start, float end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean update(ValueAnimator animator) {
        float completed = animator.getAnimatedFraction();
        this.owner.applyRate(this.start + completed * (this.end - this.start));
        return false;
    }
}
