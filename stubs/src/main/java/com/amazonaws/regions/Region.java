package com.amazonaws.regions;

/**
 * Stand-in for the cloud push service's client library (not served here): a region by name.
 */
public class Region {
    public final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(Regions region) {
        return new Region(region.getName());
    }
}
