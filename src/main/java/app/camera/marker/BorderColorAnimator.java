package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

/**
 * Interpolates a shape's border weight and color by the animation's fraction.
 */
public class BorderColorAnimator extends AnimationTarget.AnimationUpdater {

    /** The target shape. */
    public final ShapeLayer shape;

    /** The starting weight. */
    public final float startWeight;

    /** The ending weight. */
    public final float endWeight;

    /** The starting color. */
    public final int startColor;

    /** The ending color. */
    public final int endColor;

    /**
     * Constructs a <code>BorderColorAnimator</code> with the specified properties.
     *
     * @param target The target view,
     * @param start The starting weight.
     * @param end The ending weight.
     * @param startC The starting color.
     * @param endC The ending color.
     */
    public BorderColorAnimator(ShapeLayer target, float start, float end, int startC, int endC) {
        this.shape = target;
        this.startWeight = start;
        this.endWeight = end;
        this.startColor = startC;
        this.endColor = endC;
    }

    /** {@inheritDoc} */
    @Override
    public boolean update(ValueAnimator animation) {
        float curr = animation.getAnimatedFraction();

        // Linear interpolation. For example, start 2, end 6 and fraction 0.25 give 3.
        shape.setBorderWeight((endWeight - startWeight) * curr + startWeight);
        // The color goes through the shape's own colorEvaluator. Its result is cast to Integer.
        shape.setBorderColor((Integer)shape.colorEvaluator.evaluate(curr, startColor, endColor));

        // Always true, the opposite of ShapeBoundsAnimator.update.
        return true;
    }
}
