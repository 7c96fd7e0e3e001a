/*
 * Builds analytics trackers from a channel's configuration and sends events to all of them.
 * loadTrackers looks up the channel's model through ChannelRegistry and walks its analytics map.
 * For each entry with a code it creates one FirebaseTracker or MixpanelTracker and stores it in
 * the shared trackers map, keyed by channel id, provider key and code. trackEvent turns an
 * EventCategory into a display name and sends the event to every stored tracker. clearTrackers
 * calls clear on each tracker before emptying the map, and getInstance hands out one shared
 * manager so all these calls see the same map.
 */
package app.analytics;

import android.app.Application;

import app.analytics.tracker.AnalyticsTracker;
import app.analytics.tracker.FirebaseTracker;
import app.analytics.tracker.MixpanelTracker;
import app.channel.ChannelRegistry;
import app.util.AppContext;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class AnalyticsManager {

    public static AnalyticsManager instance;

    /**
     * Synchronized so that two threads making the first call at once cannot each construct a
     * manager; later calls return the stored object.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Keys have the form "<channel id>_<provider key>_<code>", built in loadTrackers; a tracker is
     * only put when it is non-null.
     */
    public HashMap<String, AnalyticsTracker> trackers = new HashMap<>();

    /**
     * Maps a provider key from the channel's analytics map to a TrackerType; any other string, or
     * null, yields UNKNOWN, which loadTrackers skips.
     */
    public static TrackerType getTrackerType(String type) {
        if (type != null) {
            if (type.equals("PSCFirebaseAndroid")) {
                return TrackerType.GOOGLE;
            }
            else if (type.equals("PSCAnalyticsMixPanel")) {
                return TrackerType.MIXPANEL;
            }
        }
        return TrackerType.UNKNOWN;
    }

    /**
     * Each tracker gets its own clear call first, so providers can reset or flush. The map is
     * emptied only after the loop, so no entry is removed while keySet is being iterated; an empty
     * map is left alone.
     */
    public void clearTrackers() {
        if (trackers != null && trackers.size() > 0) {
            for (String key: trackers.keySet()) {
                AnalyticsTracker tracker = trackers.get(key);
                if (tracker != null) {
                    tracker.clear();
                }
            }
            trackers.clear();
        }
    }

    /**
     * Only adds trackers and never removes existing ones; a null channel, missing model or missing
     * analytics map leaves the map unchanged. The expected shape is a map from provider key to a
     * list of maps, each holding a String "code".
     */
    public void loadTrackers(PSCChannel channel) {
        if (channel != null) {

            PSCChannelModel channelModel = ChannelRegistry.getInstance().getModelOf(channel);
            if (channelModel != null) {

                HashMap analytics = channelModel.analytics;
                if (analytics != null) {

                    Set<String> keys = analytics.keySet();
                    for (String key: keys) {
                        TrackerType type = getTrackerType(key);
                        if (type != TrackerType.UNKNOWN) {
                            // The value must be a list of maps; anything else makes this cast, or
                            // the element cast in the loop, throw ClassCastException.
                            ArrayList<HashMap> codeArray = (ArrayList<HashMap>)analytics.get(key);
                            if (codeArray != null) {
                                for (HashMap codeHash: codeArray) {

                                    if (codeHash != null) {
                                        String code = (String)codeHash.get("code");
                                        if (code != null) {

                                            // Example: channel id 7, key "PSCFirebaseAndroid" and
                                            // code "abc" give "7_PSCFirebaseAndroid_abc".
                                            String trackerCode = String.format(Locale.ENGLISH, "%s_%s_%s", channelModel.id, key, code);
                                            // An already loaded code is skipped, so loading the
                                            // same channel twice creates no duplicate trackers.
                                            if (!trackers.containsKey(trackerCode)) {
                                                AnalyticsTracker tracker = null;
                                                // Without an Application no tracker is built and
                                                // nothing is stored, so a later loadTrackers call
                                                // can still add this entry.
                                                Application application = AppContext.getApplication();
                                                if (application != null) {
                                                    if (type == TrackerType.GOOGLE) {
                                                        String firebaseId = (String)codeHash.get("code");
                                                        if (firebaseId != null) {
                                                            tracker = new FirebaseTracker(application, codeHash);
                                                        }
                                                    }
                                                    else if (type == TrackerType.MIXPANEL) {
                                                        String mixPanelId = (String)codeHash.get("code");
                                                        if (mixPanelId != null) {
                                                            tracker = new MixpanelTracker(application, codeHash);
                                                        }
                                                    }

                                                }
                                                if (tracker != null) {
                                                    trackers.put(trackerCode, tracker);
                                                }

                                            }

                                        }
                                    }

                                }
                            }
                        }

                    }

                }

            }

        }
    }

    /**
     * Sends the same event to every stored tracker. The category name is worked out in the loop; a
     * null or UNKNOWN category becomes "Unknown", and ACTION, for example, becomes "Action".
     */
    public void trackEvent(String value, EventCategory category, String label) {
        if (trackers != null && trackers.size() > 0) {
            for (String key: trackers.keySet()) {
                AnalyticsTracker tracker = trackers.get(key);
                if (tracker != null) {
                    String categoryStr = "Unknown";
                    if (category == EventCategory.DISPLAY) {
                        categoryStr = "Display";
                    }
                    else if (category == EventCategory.ACTION) {
                        categoryStr = "Action";
                    }
                    else if (category == EventCategory.USER_INTERACTION) {
                        categoryStr = "User Interaction";
                    }
                    else if (category == EventCategory.APPLICATION) {
                        categoryStr = "Application";
                    }
                    tracker.trackEvent(value, categoryStr, label);
                }
            }
        }
    }

    /**
     * GOOGLE entries are backed by FirebaseTracker and MIXPANEL entries by MixpanelTracker.
     */
    public enum TrackerType {
        GOOGLE,
        MIXPANEL,
        UNKNOWN,
    }

    public enum EventCategory {
        APPLICATION,
        DISPLAY,
        USER_INTERACTION,
        ACTION,
        UNKNOWN
    }

}
