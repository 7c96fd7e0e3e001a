/*
 * Abstract contract for a channel that groups publications, exposes identity and display data, and
 * synchronizes itself, reporting the outcome through a callback class.
 */
package com.dratazo.sdk.external;

import java.util.ArrayList;

public abstract class PSCChannel {

    /**
     * Each base method throws NullPointerException through throw null, so a subclass must override
     * any method that will be invoked.
     */
    public static class PSCChannelSynchronizeCallback {
        public void onError(PSCException exception) {
            throw null;
        }
        public void onComplete() {
            throw null;
        }
    }

    public enum PSCChannelType {
        Unknown, Single, Multiple
    }

    public abstract String getId();
    public abstract String getName();
    public abstract boolean isDefault();
    public abstract String getIconUrl();
    public abstract ArrayList<PSCPublication> getPublications();
    public abstract PSCChannelType getType();

    public abstract void synchronize(PSCChannelSynchronizeCallback callback, boolean overrideDefaultHeaders);
    public abstract boolean isEqual(PSCChannel channel);

}
