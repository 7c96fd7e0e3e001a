/*
 * ComponentProxy that acts as a SyncableTrigger: it looks up the manager's "moduleListener" proxy
 * and creates a single SynchroPropertyUpdater for itself on first use, caching both. Progress
 * pushes and reported values do nothing here.
 */
package app.camera.marker;

import android.content.Context;

import app.animation.property.SynchroPropertyUpdater;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;

import java.util.ArrayList;

public class SyncableResourceView extends ComponentProxy implements SyncableTrigger {

    public ModuleDownloadPager moduleListenerCache;
    public SynchroPropertyUpdater syncableCache;
    public ArrayList<String> pendingResourceIds;

    public SyncableResourceView(Context context) {
        super(context);
        moduleListenerCache = null;
        syncableCache = null;
        pendingResourceIds = new ArrayList<>();
    }

    public ModuleDownloadPager getModuleListener() {
        if (moduleListenerCache == null) {
            // A null lookup is not cached, so it is retried on the next call; manager must be a
            // ViewProxyManager.
            moduleListenerCache = (ModuleDownloadPager) ((ViewProxyManager) manager).viewProxies.get("moduleListener");
        }
        return moduleListenerCache;
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        if (syncableCache == null) {
            // Created once per view and reused, so every caller shares the same updater state.
            syncableCache = new SynchroPropertyUpdater(this);
        }
        return syncableCache;
    }

    @Override
    public boolean pushProgress(boolean fastReport, boolean slowReport) {
        // Always reports that nothing was pushed.
        return false;
    }

    @Override
    public void reportValue(String key, float progress, boolean fast) {
    }

}
