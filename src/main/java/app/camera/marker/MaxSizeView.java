/*
 * A layout that caps its measured size at optional maximum width and height values and passes
 * gestures it does not handle up the view hierarchy. onMeasure lets the superclass measure first
 * and then clamps the result, and the two setters store a new limit and call requestLayout so the
 * clamp is applied on the next pass. The double-tap, fling and single-tap-confirmed callbacks each
 * walk the parent chain when this view declines the gesture. Single-tap-up propagation is
 * delegated to AppUtils.
 */
package app.camera.marker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import app.util.AppUtils;

public class MaxSizeView extends GestureTransformLayout {

    /** The max width for this view. */
    public int maxWidth = 0;

    /** The max height for this view. */
    public int maxHeight = 0;

    public MaxSizeView(Context context) {
        super(context);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean ok = super.onDoubleTap(e);

        // When this view declines the tap, each GestureTransformLayout ancestor gets the same
        // callback, nearest first, and the walk stops at the first one that returns true.
        if (!ok) {
            ViewParent obj = getParent();
            while (obj != null) {
                if (obj instanceof GestureTransformLayout) {
                    if (((GestureTransformLayout)obj).onDoubleTap(e)) {
                        break;
                    }
                }
                obj = obj.getParent();
            }

            // Returns false even when an ancestor consumed the tap, so callers always see this
            // view as not having handled it.
            return false;
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ok = false;

        // If either event is null, neither this view nor its ancestors see the fling, and false is
        // returned.
        if (e1 != null && e2 != null) {
            ok = super.onFling(e1, e2, velocityX, velocityY);
            if (!ok) {
                ViewParent obj = getParent();
                while (obj != null) {
                    if (obj instanceof GestureTransformLayout) {
                        if (((GestureTransformLayout)obj).onFling(e1, e2, velocityX, velocityY)) {
                            break;
                        }
                    }
                    obj = obj.getParent();
                }

                return false;
            }
        }

        return ok;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures normally, and only the result is clamped. For example, a
        // measured 800x600 with maxWidth 500 and maxHeight 0 becomes 500x600, because 0 means no
        // limit on that axis.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int wS = w;
        int hS = h;

        if (maxWidth != 0)
            wS = Math.min(wS, maxWidth);

        if (maxHeight != 0)
            hS = Math.min(hS, maxHeight);

        setMeasuredDimension(wS, hS);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean ok = super.onSingleTapConfirmed(e);

        if (!ok) {
            ViewParent obj = getParent();
            while (obj != null) {
                if (obj instanceof GestureTransformLayout) {
                    if (((GestureTransformLayout)obj).onSingleTapConfirmed(e)) {
                        break;
                    }
                }
                obj = obj.getParent();
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean ok = super.onSingleTapUp(e);

        if (!ok) {
            // Unlike the other callbacks, propagation here is handed to
            // AppUtils.dispatchSingleTapUp, starting from the parent.
            AppUtils.dispatchSingleTapUp(e, getParent());

            return false;
        }

        return true;
    }

    /**
     * Sets the maximum height property for the current view.
     *
     * @param height The maximum height, 0 for none.
     */
    public void setMaximumHeight(int height) {
        this.maxHeight = height;

        // requestLayout is needed because the limit is applied only inside onMeasure, so the new
        // value has no effect until the next measure pass.
        requestLayout();
    }

    /**
     * Sets the maximum width property for the current view.
     *
     * @param width The maximum width, 0 for none.
     */
    public void setMaximumWidth(int width) {
        this.maxWidth = width;

        // Same as the height setter: the width limit takes effect on the next layout pass, and 0
        // removes it.
        requestLayout();
    }
}
