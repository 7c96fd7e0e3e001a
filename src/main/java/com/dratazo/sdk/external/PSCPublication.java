/*
 * Abstract contract for a downloadable publication. It exposes identity, display and
 * download-state queries together with download and cancel actions. Nested callback classes report
 * cache, synchronization and download events. Each callback method throws NullPointerException
 * unless it is overridden.
 */
package com.dratazo.sdk.external;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class PSCPublication {

    public static class PSCPublicationCacheCallback {
        public void onComplete(PSCPublication publication) {
            throw null;
        }
    }

    public static class PSPublicationSynchronizeCallback {
        public void onError(PSCPublication publication, PSCException exception) {
            throw null;
        }
        public void onComplete(PSCPublication publication) {
            throw null;
        }
    }

    /**
     * A subclass overrides onProgress to receive updates between start and onComplete, and reads
     * the current state from the publication that is passed in.
     */
    public static class PSCPublicationDownloadCallback {
        public void onError(PSCPublication publication, PSCException exception) {
            throw null;
        }
        public void onProgress(PSCPublication publication) {
            throw null;
        }
        public void onComplete(PSCPublication publication) {
            throw null;
        }
    }

    /**
     * These are the stages a publication's download reports through getDownloadState, from None up
     * to Finished.
     */
    public enum PSCPublicationDownloadState {
        None, Preparing, Downloading, Caching, Finished
    }

    public abstract String getId();
    public abstract String getName();
    public abstract Drawable getPlaceHolder();
    public abstract Uri getIconUri();
    public abstract long getUpdatedDate();
    public abstract boolean isDownloaded();
    public abstract boolean isDownloading();
    public abstract float getDownloadingProgress();
    public abstract boolean isUpdateWaitingToDownload();
    public abstract boolean isUpdateWaitingToDisplay();
    public abstract boolean isDisplaying();
    public abstract boolean isMy();
    public abstract boolean isDebug();
    public abstract PSCPublicationDownloadState getDownloadState();
    public abstract String getCurrentProjectKey();
    /**
     * Compares identity with another publication through this abstract check rather than through
     * equals.
     */
    public abstract boolean isEqual(PSCPublication publication);
    public abstract void download();
    public abstract void cancelDownload();
}
