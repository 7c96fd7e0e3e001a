/*
 * Gesture layout that drops touches while user interaction is off, returning false so neither it
 * nor its children see them.
 */
package app.camera.marker;

import android.content.Context;
import android.view.MotionEvent;

public class InteractiveWidget extends GestureTransformLayout {
    public InteractiveWidget(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!getUserInteraction()) {
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }
}
