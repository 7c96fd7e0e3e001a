package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

/**
 * Linearly interpolates the four shape bounds by the animation's fraction.
 */
public class ShapeBoundsAnimator extends AnimationTarget.AnimationUpdater {

    /** The target view. */
    public final ShapeLayer shape;

    /** The starting value. */
    public final float startLeft;

    /** The starting value. */
    public final float startTop;

    /** The starting value. */
    public final float startWidth;

    /** The starting value. */
    public final float startHeight;

    /** The ending value. */
    public final float endLeft;

    /** The ending value. */
    public final float endTop;

    /** The ending value. */
    public final float endWidth;

    /** The ending value. */
    public final float endHeight;

    /**
     * Constructs a <code>ShapeBoundsAnimator</code> with the specified properties.
     *
     * @param target The target view,
     * @param startLeft The starting value.
     * @param endLeft The ending value.
     * @param startTop The starting value.
     * @param endTop The ending value.
     * @param startWidth The starting value.
     * @param endWidth The ending value.
     * @param startHeight The starting value.
     * @param endHeight The ending value.
     */
    public ShapeBoundsAnimator(ShapeLayer target, float startLeft, float endLeft, float startTop, float endTop, float startWidth, float endWidth, float startHeight, float endHeight) {
        // Constructor arguments come as start/end pairs per property (left, top, width, height),
        // unlike the field order.
        this.shape = target;
        this.startLeft = startLeft;
        this.endLeft = endLeft;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    /** {@inheritDoc} */
    @Override
    public boolean update(ValueAnimator animation) {
        float curr = animation.getAnimatedFraction();

        // For example, startLeft 10, endLeft 50 and fraction 0.5 give 30.
        shape.setShapeBoundsLeft((endLeft - startLeft)*curr + startLeft);
        shape.setShapeBoundsTop((endTop - startTop)*curr + startTop);
        shape.setShapeBoundsWidth((endWidth - startWidth)*curr + startWidth);
        shape.setShapeBoundsHeight((endHeight - startHeight)*curr + startHeight);

        // Always false, the opposite of BorderColorAnimator.update.
        return false;
    }
}
