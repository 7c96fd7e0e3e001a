/*
 * Runnable that reports a failed object download to the script side, evaluating a triggerEvent
 * call with the owner's proxy id through the owner's manager, cast to ViewProxyManager.
 */
package app.camera.marker;

import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;

public class DownloadErrorNotifier implements Runnable {

    public final SyncableResourceView owner;

    public DownloadErrorNotifier(SyncableResourceView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JsCallback callback = owner.manager;
        String script = "window.core.triggerEvent('" + owner.proxyId + "', 'OBJECT_DOWNLOAD_ERROR')";
        ((ViewProxyManager) callback).evaluateScript(script, null);
    }
}
