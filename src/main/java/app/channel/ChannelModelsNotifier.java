/*
 * Snapshots the registry's channel models and saves them to local storage under the key "_c" on a
 * background thread; ChannelRegistry queues one after each debounced refresh signal.
 */
package app.channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;

import app.sdk.events.LocalStorage;

import java.util.Collection;

public class ChannelModelsNotifier implements Runnable {
    public final ChannelRegistry parent;

    public ChannelModelsNotifier(ChannelRegistry parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        Collection<PSCChannelModel> models = null;
        if (parent.modelsById != null) {
            models = parent.modelsById.values();
        }

        if (models != null) {
            LocalStorage.getInstance().saveObject("_c", models);
        }
    }
}
