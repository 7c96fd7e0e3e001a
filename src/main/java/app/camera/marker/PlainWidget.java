/*
 * StackView with only the context constructor and no added behavior.
 */
package app.camera.marker;

import android.content.Context;

public class PlainWidget extends StackView {

    public PlainWidget(Context context) {
        super(context);
    }

}
