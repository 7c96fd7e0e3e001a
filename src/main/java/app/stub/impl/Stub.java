package app.stub.impl;

import android.view.View;

import app.scene.core.Priority;

import com.dratazo.sdk.external.PSCException;

/**
 * Has no state or behaviour of its own: every hook is a call point that does nothing.
 */
public class Stub {

    public void logInfo(String name, String event) {
    }

    public void logError(Exception e) {
    }

    public void onException(PSCException exception) {
    }

    public void report(Throwable t) {
    }

    /**
     * Stands where DeviceInfo.canAllocate reported memory; does nothing.
     */
    public void loadProgress(Priority priority, long totalMegs, long availableMegs) {
    }

    public void scanException(Exception e) {
    }

    public void out() {
    }

    public void onImageLoaded(View view, String proxyId, String source) {
    }
}
