/*
 * Animates a ShapeLayer's corner radius: on each animator update it computes a radius with
 * ScriptBuilder.lerp from the animated fraction and the start and end radii, truncates it to int
 * and stores it on the target.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;
import app.text.ScriptBuilder;

public class CornerRadiusAnimationListener extends AnimationTarget.AnimationUpdater
{
    public final ShapeLayer target;
    public final float endRadius;
    public final float startRadius;

    public CornerRadiusAnimationListener(ShapeLayer target, float start, float end) {
        this.target = target;
        this.startRadius = start;
        this.endRadius = end;
    }

    @Override
    public boolean update(ValueAnimator valueAnimator) {
        float per = valueAnimator.getAnimatedFraction();
        // The int result selects setCornerRadius(int); no redraw is requested here.
        int newCornerRadius = (int)ScriptBuilder.lerp(endRadius, startRadius, per, startRadius);

        target.setCornerRadius(newCornerRadius);

        return true;
    }
}
