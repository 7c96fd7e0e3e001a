package app.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;

/**
 * Holds the gesture detector that a unit feeds its touches to. Its timing messages (long press,
 * double tap) run on the main thread, where the touches arrive, whichever thread makes it.
 */
public class TouchHandler {

    public final GestureDetector detector;

    public TouchHandler(Context context, GestureDetector.OnGestureListener listener) {
        this.detector = new GestureDetector(context, listener, new Handler(Looper.getMainLooper()));
    }
}
