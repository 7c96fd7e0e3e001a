/*
 * WebViewHost with only the context constructor and no added behavior.
 */
package app.camera.marker;

import android.content.Context;

public class PlainVideoWidget extends WebViewHost {

    public PlainVideoWidget(Context context) {
        super(context);
    }
}
