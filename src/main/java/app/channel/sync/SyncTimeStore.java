package app.channel.sync;

import android.content.SharedPreferences;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import app.sync.Prefs;

/**
 * Keeps the last sync time, in seconds, per channel id in the shared preferences.
 */
public class SyncTimeStore {

    // region Singleton

    /** The synchronized version of instance getter */
    public static synchronized SyncTimeStore getInstance() {
        if (instance == null) {
            instance = new SyncTimeStore();
        }

        return instance;
    }
    public static SyncTimeStore instance;

    // endregion

    // Stores the current time in seconds under the current channel's id
    public void saveSyncTime() {
        PSCChannel pscChannel = PSCViewer.getInstance().getCurrentChannel();
        String channelId = pscChannel != null ? pscChannel.getId() : null;

        // With no current channel or id nothing is written, and any earlier stored time stays.
        if (channelId != null) {
            // For example, 1,700,000,000,123 ms becomes 1,700,000,000 s.
            long time = (System.currentTimeMillis() / 1000L);
            SharedPreferences preferences = Prefs.preferences;
            // Prefs.preferences is null until Prefs.init runs; the time is dropped in that case.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(channelId, time);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        }
    }

    // Drops the time stored under the channel's id, so its next launch syncs
    public void removeSyncTime(PSCChannel channel) {
        String channelId = channel != null ? channel.getId() : null;
        SharedPreferences preferences = Prefs.preferences;
        if (channelId != null && preferences != null) {
            preferences.edit().remove(channelId).apply();
        }
    }
}
