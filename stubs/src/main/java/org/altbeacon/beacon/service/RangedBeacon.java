// Stand-in for AltBeacon's RangedBeacon settings (AltBeacon is not served by the registry), written
// from the app's calls: the time a ranged beacon's signal samples are kept.
package org.altbeacon.beacon.service;

public class RangedBeacon {

    public static void setSampleExpirationMilliseconds(long milliseconds) {
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(milliseconds);
    }
}
