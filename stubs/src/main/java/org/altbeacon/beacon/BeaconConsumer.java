// Stand-in for AltBeacon's BeaconConsumer (AltBeacon is not served by the registry), written from
// the app's calls.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    /** Called once bind has connected the consumer; ranging can start from here. */
    void onBeaconServiceConnect();
}
