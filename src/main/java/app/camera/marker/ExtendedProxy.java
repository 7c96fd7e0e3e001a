/*
 * Adds a free-form extras map and a timestamp that starts at -1 to ComponentProxy.
 */
package app.camera.marker;

import android.content.Context;

import java.util.HashMap;

public class ExtendedProxy extends ComponentProxy {

    public HashMap<String, Object> extras = new HashMap<>();
    public long timestamp = -1;

    public ExtendedProxy(Context context) {
        super(context);
    }

}
