/*
 * A ComponentProxy that adds only a pass-through constructor.
 */
package app.camera.marker;

import android.content.Context;

public class SimpleMediaView extends ComponentProxy {
    public SimpleMediaView(Context context) {
        super(context);
    }
}
