/*
 * Receives the result of a publication's model script and relays it to a
 * PublicationLoader.LoadCallback, storing the result on the loader first so the callback can read
 * it.
 */
package app.publication.download;

import app.scene.manager.ViewProxyManager;

import com.dratazo.sdk.external.PSCException;

import java.util.HashMap;

public class ModelLoadCallback extends ViewProxyManager.EventListener {
    private final PublicationLoader loader;
    private final PublicationLoader.LoadCallback callback;

    public ModelLoadCallback(PublicationLoader loader, PublicationLoader.LoadCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onEvent(HashMap result) {
        // Assigned even when null, which clears data from an earlier load; a null result is
        // reported as an Unknown error.
        this.loader.data = result;
        if (result != null) {
            if (this.callback != null) {
                this.callback.onSuccess();
            }
        } else {
            if (this.callback != null) {
                this.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        }
    }
}
