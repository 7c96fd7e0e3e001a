/*
 * Abstract user type whose callback reports the resulting user or an error. Each callback method
 * throws NullPointerException unless it is overridden.
 */
package com.dratazo.sdk.external;

public abstract class PSCUser {

    public static class PSCUserCallback {
        public void onError(PSCException exception) {
            throw null;
        }
        public void onComplete(PSCUser user) {
            throw null;
        }
    }

}
