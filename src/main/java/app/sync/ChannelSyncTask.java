/*
 * Switches the app to a given channel and synchronizes it when its stored sync time is missing or
 * more than 300 seconds old. run first cancels downloads of the previous channel's publications
 * and registers the new channel as default. It then either starts a synchronize whose callbacks
 * save the time and apply appearance, or applies appearance right away. On every path, a non-null
 * SyncCallback is invoked on a background thread after a 1000 ms delay.
 */
package app.sync;

import android.content.SharedPreferences;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import app.appearance2.AppearanceManager;
import app.channel.sync.SyncTimeStore;
import app.channel.ChannelRegistry;

public final class ChannelSyncTask implements Runnable {
    public final PSCChannel channel;
    public final SyncCallback callback;

    public ChannelSyncTask(PSCChannel channel, SyncCallback callback) {
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void run() {
        PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();

        // Downloads are cancelled only when moving to a different channel or to none; reselecting
        // the same channel leaves them running.
        if (currentChannel != null && (channel == null || !currentChannel.isEqual(channel))) {
            for (PSCPublication publication : currentChannel.getPublications()) {
                publication.cancelDownload();
            }
        }

        ChannelRegistry.getInstance().setDefaultChannel(channel);

        if (channel != null) {
            // check if it's necessary to sync

            SyncTimeStore.getInstance();
            // The stored time is read under the viewer's current channel id, the same key
            // SyncTimeStore.saveSyncTime writes.
            PSCChannel syncedChannel = PSCViewer.getInstance().getCurrentChannel();
            String channelId = syncedChannel != null ? syncedChannel.getId() : null;
            SharedPreferences preferences;
            long lastSync;
            if (channelId != null && (preferences = Prefs.preferences) != null) {
                lastSync = preferences.getLong(channelId, 0L);
            } else {
                lastSync = 0L;
            }

            // Times are in seconds, and 0 means nothing stored. Example: a last sync of 1000 and a
            // current time of 1301 give 301 > 300, so a sync runs; at 1300 the difference is 300
            // and no sync runs.
            boolean needSync = lastSync == 0 || (System.currentTimeMillis() / 1000L) - lastSync > 300;

            if (needSync) {
                channel.synchronize(new PSCChannel.PSCChannelSynchronizeCallback() {
                    @Override
                    public void onComplete() {
                        ChannelRegistry.getInstance().setDefaultChannel(ChannelSyncTask.this.channel);
                        SyncTimeStore.getInstance().saveSyncTime();

                        AppearanceManager.getInstance().applyChannel(ChannelSyncTask.this.channel);

                        if (callback != null) {
                            PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSyncSuccess(ChannelSyncTask.this.channel);
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onError(final PSCException exception) {
                        AppearanceManager.getInstance().applyChannel(ChannelSyncTask.this.channel);

                        if (callback != null) {
                            PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSyncError(ChannelSyncTask.this.channel, exception);
                                }
                            }, 1000);
                        }
                    }
                }, true);

                // Skips the immediate success path below, leaving the synchronize callbacks as the
                // only report.
                return;
            }
        }

        // Reached when channel is null or the last sync is recent enough; a null channel is also
        // reported as success.
        AppearanceManager.getInstance().applyChannel(channel);

        if (callback != null) {
            PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSyncSuccess(channel);
                }
            }, 1000);
        }
    }
}
