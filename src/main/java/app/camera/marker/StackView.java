package app.camera.marker;

import android.content.Context;

import app.animation.property.SynchroPropertyUpdater;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows one stack out of data's "stacks" list, synchronized as a 0–100 "states" property.
 */
public class StackView extends TransformStackView implements SyncableTrigger {

    /** The property synchronizer. */
    public SynchroPropertyUpdater syncable = null;

    /** The current stack. */
    public String currentStack = null;

    /**
     * Constructs a <code>StackView</code> with the specified context.
     *
     * @param context The current context.
     */
    public StackView(Context context) {
        super(context);
    }

    @Override
    public void handleEvent(final String sceneIdentifier, final String eventIdentifier, final HashMap eventObject) {
        if (running) {
            // stackId is escaped and inserted between single quotes in the script.
            final String target = (String) eventObject.get("stackId");

            ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['"+escapeForScript(target)+"'])", null);
        }
    }

    private static String escapeForScript(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Set the current stack identifier.
     *
     * @param stackID The stack identifier.
     * @param anim Should we transition.
     */
    public void setStack(String stackID, Boolean anim) {
        this.currentStack = stackID;

        // A null anim counts as false. jsSync is false for this call.
        pushProgress(anim == null ? false : anim, false);
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        if (syncable == null) {
            syncable = new SynchroPropertyUpdater(this);
        }

        return syncable;
    }

    /** {@inheritDoc} */
    @Override
    public boolean pushProgress(boolean anim, boolean jsSync) {
        ArrayList models = (ArrayList) data.get("stacks");
        // Fewer than two stacks gives no progress, which also keeps models.size() - 1 from being
        // zero.
        if (models == null || models.size() <= 1)
            return false;

        // A currentStack not in the list gives -1 and so a negative value. With 5 stacks, index 2
        // gives 2*100/4 = 50 (integer division).
        int layerIndex = models.indexOf(currentStack);

        return getSyncable().applyProperty("states", layerIndex * 100 / (models.size() - 1), anim, jsSync);
    }

    /** {@inheritDoc} */
    @Override
    public void reportValue(String name, float value, boolean anim) {
        final ArrayList models = (ArrayList) this.data.get("stacks");
        // Assumes "stacks" is present and not empty.
        final int count = models.size();

        // find the new current stack index
        int transientLayerIndex = (int) (Math.max(Math.min(value, 100), 0) * count / 100);
        // value is clamped to 0–100 and then truncated. With count 4, value 50 gives 2, and value
        // 100 gives 4, which is clamped to 3.
        transientLayerIndex = Math.min(transientLayerIndex, count - 1);
        transientLayerIndex = Math.max(transientLayerIndex, 0);

        // if it changed, trigger the correct event
        String transientLayer = (String) models.get(transientLayerIndex);
        // Only a change sets the synchronizer pending and calls the script. anim passes 0 instead
        // of undefined.
        if (currentStack == null || !currentStack.equals(transientLayer)) {
            // mark the synchronizer as pending
            getSyncable().pending = true;

            // set current layer
            currentStack = transientLayer;

            // notify the layer change
            String script = "window.core.triggerFunction('" + proxyId + "', 'layer', ["
                    + "{ layerId: " + transientLayerIndex + ", fromView: true}"
                    + ", "
                    + (anim ? "0" : "undefined")
                    + "])";

            // evaluate script
            ((ViewProxyManager) manager).evaluateScript(script, null);
        }
    }
}
