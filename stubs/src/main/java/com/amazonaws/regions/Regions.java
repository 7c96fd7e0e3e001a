package com.amazonaws.regions;

/**
 * Stand-in for the cloud push service's client library (not served here): the regions the app names.
 */
public enum Regions {
    EU_WEST_1("eu-west-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
