/*
 * Asks the script engine to create a world by id and, when the script returns, fires that world's
 * creationCompleted event and marks its DeferredLayer as created. The holder's host is read again
 * in the result callback, so a holder unbound in between, with host null, skips those steps. The
 * first completion across all holders clears the static WorldHolder.pendingSelect flag and calls
 * settle on the pager to select the current page.
 */
package app.ui.folder;

import app.camera.marker.DeferredLayer;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.world.WorldViewController;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;

public class WorldCreateTask implements Runnable {
    public WorldCreateTask(WorldHolder holder, String worldId, DeferredLayer view, WorldViewController pager) {
        this.holder = holder;
        this.worldId = worldId;
        this.view = view;
        this.pager = pager;
    }

    public final WorldHolder holder;
    public final WorldViewController pager;
    public final String worldId;
    public final DeferredLayer view;

    @Override
    public void run() {
        ((PSCV8Manager) this.holder.host).evaluateScript(new StringBuilder("window.core.createWorld('").append(this.worldId).append("')").toString(), new ViewProxyManager.ScriptCallback() {
            @Override
            public void onResult(String result) {
                JsCallback host = WorldCreateTask.this.holder.host;
                if (null != host) {
                    ((ViewProxyManager) host).evaluateScript(new StringBuilder("window.core.triggerEvent('").append(WorldCreateTask.this.worldId).append("', 'creationCompleted')").toString(), null);
                    WorldCreateTask.this.view.setWorldCreated(true);

                    // the first created world triggers the initial selection
                    if (WorldHolder.pendingSelect) {
                        WorldHolder.pendingSelect = false;
                        WorldCreateTask.this.pager.settle();
                    }
                }
            }
        });
    }
}
