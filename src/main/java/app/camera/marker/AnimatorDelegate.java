/*
 * Adapts an AnimationTarget to the AnimationUpdater callback by passing each animator update
 * straight to it and returning its result, with the owning layout kept alongside.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

public class AnimatorDelegate extends AnimationTarget.AnimationUpdater {

    public final AnimationTarget animator;

    public final SnapScrollLayout owner;

    public AnimatorDelegate(SnapScrollLayout owner_, AnimationTarget animator_) {
        super();
        owner = owner_;
        animator = animator_;
    }

    @Override
    public boolean update(ValueAnimator animation) {
        return animator.update(animation);
    }
}
