/*
 * Recolours the switch thumb on every checked-state change. A checked switch multiplies the thumb
 * by the AppearanceManager primary colour, and an unchecked switch clears that tint.
 */
package com.dratazo.components.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import app.appearance2.AppearanceManager;

public class SwitchDynamicColor extends SwitchCompat {


    public SwitchDynamicColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The checked state is already set by super, so any failure here only leaves the thumb
        // tint unchanged.
        try {
            if (checked) {
                int color = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY).intValue();
                this.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                this.getThumbDrawable().clearColorFilter();
            }
        } catch (Exception e) {

        }

    }


}
