/*
 * A circle progress view styled as a thin spinner, with no text, a 2dp bar, a 60dp spinning
 * segment, no contours and seeking disabled. It switches between an indeterminate spinning mode
 * with a white rim and a determinate mode that restores the rim color captured at construction.
 */
package com.dratazo.sdk.misc.controls.progressbars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import at.grabner.circleprogress.CircleProgressView;

public class PSCCircularProgressBar extends CircleProgressView {

    public Boolean indeterminate = false;
    /**
     * The initializer runs after the superclass constructor returns and before the body below, so
     * it captures the rim color set from the layout attributes.
     */
    public int defaultRimColor = getRimColor();

    public PSCCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = getResources();
        setAutoTextSize(false);
        setTextSize(0);
        // Converts 2dp to whole pixels, so on a display with density 3 the bar is 6px wide.
        int stroke = Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics())
        );
        setBarWidth(stroke);

        setSpinningBarLength(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics())
        );

        setInnerContourSize(0);
        setOuterContourSize(0);

        setSpinSpeed(8.0f);
        setSeekModeEnabled(false);
    }

    public void setIndeterminate(Boolean indeterminate) {
        // Acts only on a real change, so repeating the current mode neither restarts nor stops the
        // spin.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            if (indeterminate) {
                setRimColor(Color.parseColor("#FFFFFFFF"));
                spin();
            } else {
                setRimColor(defaultRimColor);
                stopSpinning();
            }
        }
    }

    public void setProgress(float progressPercent) {
        // While indeterminate, progress updates are dropped rather than stored, so the bar does
        // not show them when determinate mode returns.
        if (!indeterminate) {
            setValue(progressPercent);
        }
    }
}
