// Stand-in for the AWS SDK's RegionUtils (the AWS SDK is not served here): the region of a name.
package com.amazonaws.regions;

public final class RegionUtils {
    private RegionUtils() {
    }

    public static Region getRegion(String regionName) {
        return new Region(regionName);
    }
}
