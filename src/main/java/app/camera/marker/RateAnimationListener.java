/*
 * Animates a VideoWidget's playback rate linearly from startRate to endRate by the animator's
 * fraction.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

public class RateAnimationListener extends AnimationTarget.AnimationUpdater
{
    public final VideoWidget target;
    public final float endRate;
    public final float startRate;

    public RateAnimationListener(VideoWidget target, float start, float end) {
        this.target = target;
        this.startRate = start;
        this.endRate = end;
    }

    @Override
    public boolean update(ValueAnimator valueAnimator) {

        float per = valueAnimator.getAnimatedFraction();
        // With start 1, end 2 and fraction 0.25 the rate is 1.25. Unlike the corner radius
        // updater, this returns false.
        float rate = startRate + ((endRate - startRate) * per);

        target.setRate(rate);

        return false;
    }
}
