/*
 * Forwards a property value from one scene element to the elements synchronised with it. The link
 * tables live in a ResourceDataView registered as "synchroListener" in the manager's view proxies.
 * pendingProperties maps a proxy id to a property and then to a list of link maps with "_id",
 * "property" and "reverse". pendingVariables, keyed by proxy id plus property, marks the source
 * side as reversed. The result is true only when the call was not pending, the property is enabled
 * and the listener view exists.
 */
package app.animation.property;

import app.camera.marker.ResourceDataView;
import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;

import java.util.ArrayList;
import java.util.HashMap;

public class SynchroPropertyUpdater {
    public Element proxy = null;

    public ResourceDataView synchro = null;
    public HashMap<String, Boolean> propertyEnabled = new HashMap<>();

    public boolean pending = false;

    public SynchroPropertyUpdater(Element proxy) {
        this.proxy = proxy;
    }

    public boolean applyProperty(String property, float newValue, boolean force, boolean isAnimation) {
        boolean applied = true;
        // A set pending flag suppresses forwarding for one call; the property must also be present
        // in propertyEnabled.
        if (!this.pending && this.hasProperty(property)) {
            // Looked up lazily and cached; if it is absent, the field stays null and the lookup is
            // retried on the next call.
            if (this.synchro == null)
                this.synchro = (ResourceDataView) ((ViewProxyManager) this.proxy.getManager()).viewProxies.get("synchroListener");

            ResourceDataView synchro = this.synchro;
            if (synchro != null) {
                String proxyId = this.proxy.getProxyId();
                HashMap links = (HashMap) synchro.pendingProperties.get(proxyId);
                if (links != null && ((HashMap) synchro.pendingProperties.get(proxyId)).get(property) != null) {
                    for (HashMap link : (ArrayList<HashMap>) links.get(property)) {
                        String linkedId = (String) link.get("_id");
                        String linkedProperty = (String) link.get("property");
                        // Skips a link that points back to the same element and property, so a
                        // value is not reported to its own source.
                        if (linkedId.equals(proxyId) && linkedProperty.equals(property))
                            continue;

                        Boolean reversed = Boolean.FALSE;
                        HashMap reversedProperties = synchro.pendingVariables;
                        if (reversedProperties != null && reversedProperties.get(proxyId + property) != null)
                            reversed = (Boolean) synchro.pendingVariables.get(proxyId + property);

                        // Counts the source reversal plus the link reversal. Two reversals cancel,
                        // so 30 stays 30, while a single one turns 30 into 70.
                        int reverseCount;
                        if (reversed != null && reversed)
                            reverseCount = 1;
                        else
                            reverseCount = 0;

                        Element linked = ((ViewProxyManager) synchro.manager).viewProxies.get(linkedId);
                        // Links to missing ids or to elements that are not SyncableTrigger are
                        // skipped silently.
                        if (linked != null && linked instanceof SyncableTrigger) {
                            float value = newValue;
                            if ((Boolean) link.get("reverse"))
                                reverseCount++;
                            // exactly one reversal mirrors the value on the 0..100 scale
                            if (reverseCount == 1)
                                value = 100f - value;
                            ((SyncableTrigger) linked).reportValue(linkedProperty, value, isAnimation);
                        }
                    }
                }
            } else {
                applied = false;
            }
        } else {
            applied = false;
        }

        // With force the pending flag is left as it was; otherwise each call clears it.
        if (!force)
            this.pending = false;

        return applied;
    }

    /**
     * Only presence counts, so an entry mapped to Boolean.FALSE still enables the property.
     */
    public boolean hasProperty(String property) {
        return propertyEnabled.size() > 0 && propertyEnabled.get(property) != null;
    }
}
