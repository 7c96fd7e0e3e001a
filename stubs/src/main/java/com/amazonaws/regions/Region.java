// Stand-in for the AWS SDK's Region (the AWS SDK is not served here): a region by name.
package com.amazonaws.regions;

public final class Region {
    private final String name;

    Region(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
