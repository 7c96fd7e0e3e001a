/*
 * Contract for triggers: accept reported values, expose a SynchroPropertyUpdater, and push
 * progress on request.
 */
package app.trigger.api;

import app.animation.property.SynchroPropertyUpdater;

public interface SyncableTrigger {

    public void reportValue(String key, float value, boolean audioHitOnly);
    public SynchroPropertyUpdater getSyncable();
    public boolean pushProgress(boolean forcePush, boolean hdWebView);
}
