// Stand-in for SmartLocation's LocationParams (SmartLocation is not served by the registry), written
// from the app's calls: how often location fixes are asked for.
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    /** Fine fixes, as often as every half second, on any move. */
    public static final LocationParams NAVIGATION = new LocationParams(500, 0);

    public final long interval;
    public final float distance;

    public LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }
}
