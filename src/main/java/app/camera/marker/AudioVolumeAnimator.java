package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

/**
 * Feeds the owner a volume interpolated linearly by the animator fraction: fraction 0.25 between 0
 * and 8 gives 2.
 */
public class AudioVolumeAnimator extends AnimationTarget.AnimationUpdater {

    public final AudioElement owner;
    public final float end;
    public final float start;

    public AudioVolumeAnimator(AudioElement owner, float start, float end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean update(ValueAnimator animator) {
        float completed = animator.getAnimatedFraction();
        this.owner.applyVolume(this.start + completed * (this.end - this.start));
        return false;
    }
}
