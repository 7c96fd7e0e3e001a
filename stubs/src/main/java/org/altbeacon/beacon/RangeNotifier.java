// Stand-in for AltBeacon's RangeNotifier (AltBeacon is not served by the registry), written from the
// app's calls.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
