/*
 * Callback that receives a device location update in one call.
 */
package app.scene.detectors;

import android.location.Location;

public interface LocationListener {
    public void onLocation(Location location);
}
