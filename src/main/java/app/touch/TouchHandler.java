package app.touch;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Holds the gesture detector that a unit feeds its touches to.
 */
public class TouchHandler {

    public final GestureDetector detector;

    public TouchHandler(Context context, GestureDetector.OnGestureListener listener) {
        this.detector = new GestureDetector(context, listener);
    }
}
