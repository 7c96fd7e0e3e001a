/*
 * Layout that builds on GestureTransformLayout, handing the given context straight to the parent
 * constructor.
 */
package app.camera.marker;

import android.content.Context;

import java.util.HashMap;

public class DetectorOverlay extends GestureTransformLayout {
    public DetectorOverlay(Context context) {
        super(context);
    }

    public void handleEvent(String eventId, String event, HashMap data) {
    }
}
