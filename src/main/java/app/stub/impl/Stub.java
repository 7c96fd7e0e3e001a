package app.stub.impl;

import app.scene.core.Priority;

/**
 * Has no state or behaviour of its own.
 */
public class Stub {

    /**
     * Stands where DeviceInfo.canAllocate reported memory; does nothing.
     */
    public void loadProgress(Priority priority, long totalMegs, long availableMegs) {
    }
}
