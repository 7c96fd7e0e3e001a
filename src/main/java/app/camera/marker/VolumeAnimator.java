/*
 * Animation step that drives a VideoWidget's volume linearly through setVolume, which stores the
 * value and applies it once a player exists: 0 to 1 at fraction 0.3 gives 0.3.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

    public class VolumeAnimator extends AnimationTarget.AnimationUpdater
    {
        public final VideoWidget owner;
        public final float from;
        public final float to;

        public VolumeAnimator(VideoWidget owner, float from, float to)
        {
                this.owner = owner;
                this.from = from;
                this.to = to;
        }
        @Override
        public boolean update(ValueAnimator animator)
        {
                float completion = animator.getAnimatedFraction();
                owner.setVolume(from + completion * (to - from));
                return false;
        }
    }
