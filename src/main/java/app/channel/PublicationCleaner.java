package app.channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCPublication;

import app.publication.cache.PublicationRegistry;
import app.push.PushManager;

import java.util.ArrayList;

/**
 * Removes a channel along with every publication that no other registered channel lists, then
 * unsubscribes its push notifications and drops it from the registry. Does nothing when the
 * channel has no model.
 */
public class PublicationCleaner implements Runnable {
    public final ModelChannel channel;

    public PublicationCleaner(ModelChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        // When removing the channel we don't remove the publications if they are linked to another channel

        PSCChannelModel model = channel.getModel();
        if (model != null) {
            boolean pending = false;
            ArrayList<PSCPublication> publications = new ArrayList<>(channel.getPublications());
            for (PSCPublication publication : publications) {
                // This runs while the channel is still registered. The check leaves this channel
                // itself out.
                if (!ChannelRegistry.getInstance().isPublicationRegisteredInAnotherChannelThan(channel, publication)) {
                    // Removing the publication
                    PublicationRegistry.getInstance().remove(publication);

                    pending = true;
                }
            }

            // The registry is ticked once after all removals, and only if something was removed.
            if (pending) {
                PublicationRegistry.getInstance().tick();
            }

            // Unsubscribing from the push notifications
            PushManager.getInstance().unsubscribeChannel(channel);

            // Removing the channel from the registry
            ChannelRegistry.getInstance().remove(channel);

            ChannelRegistry.getInstance().resetCounter();
        }
    }
}
