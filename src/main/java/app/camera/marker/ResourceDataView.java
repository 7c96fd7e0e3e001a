/*
 * ComponentProxy carrying two maps, pending properties and pending variables, both created empty
 * with the view.
 */
package app.camera.marker;

import android.content.Context;

import java.util.HashMap;

public class ResourceDataView extends ComponentProxy {

    public HashMap pendingProperties;
    public HashMap pendingVariables;

    public ResourceDataView(Context context) {
        super(context);
        pendingProperties = new HashMap();
        pendingVariables = new HashMap();
    }

}
