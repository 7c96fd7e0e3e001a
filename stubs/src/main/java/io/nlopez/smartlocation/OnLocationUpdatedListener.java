// Stand-in for SmartLocation's listener (SmartLocation is not served by the registry), written from
// the app's calls.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
