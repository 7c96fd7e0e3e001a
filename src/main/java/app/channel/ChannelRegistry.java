/*
 * Keeps the app's channels in memory as two maps that change together: channel id to model, and
 * model to its ModelChannel. It also holds the default channel and the channel parameters read
 * from app resources. registerChannel turns a raw map of link parameters into a model and passes
 * it to mergeModel, which either fills in an existing model field by field or adds the new model
 * with a fresh channel. setDefaultChannel reloads or refreshes analytics trackers, sets their
 * campaign and registers for push. Calls to resetCounter are debounced into a background save of
 * the models by ChannelModelsNotifier.
 */
package app.channel;

import android.net.Uri;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;

import app.analytics.AnalyticsManager;
import app.analytics.tracker.AnalyticsTracker;
import app.push.PushManager;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.subjects.PublishSubject;

public class ChannelRegistry {

    /**
     * Set only through setDefaultChannel and null when there is none; changing it also resets
     * analytics trackers and push registration.
     */
    public PSCChannel defaultChannel;
    /**
     * Each model stored in modelsById has its ModelChannel here; getModelOf searches this map
     * backward by channel identity.
     */
    public HashMap<PSCChannelModel, PSCChannel> channelsByModel;
    /**
     * Stays null unless resources give a non-empty channel id, token and name;
     * ModelChannel.isDefault compares its model id against the channel_id entry here.
     */
    public HashMap<String, String> channelParams;

    /**
     * When an id is merged again, the first model instance stays stored, so the channel mapped to
     * it in channelsByModel stays the same.
     */
    public HashMap<String, PSCChannelModel> modelsById;

    public static ChannelRegistry instance = null;
    /**
     * Each value pushed by resetCounter feeds the debounced save set up in the constructor.
     */
    public PublishSubject<Integer> refreshSubject;

    /**
     * Creates the registry lazily on the first call; construction reads resources and sets up the
     * save pipeline, so the first caller pays for both.
     */
    public static ChannelRegistry getInstance() {
        if (instance == null) {
            instance = new ChannelRegistry();
        }
        return instance;
    }

    /**
     * Reads the bundled channel settings; channelParams is left null when channel_id is missing or
     * empty.
     */
    public ChannelRegistry() {
        String channelId = AppUtils.getStringByName("channel_id");
        String channelToken = null;
        if (channelId != null && channelId.length() > 0) {
            channelToken = AppUtils.getStringByName("channel_token");
            String channelName = AppUtils.getStringByName("channel_name");
            String channelIconId = AppUtils.getStringByName("channel_icon_id");

            // On phones a mobile id and token replace the general pair only when both are
            // non-empty; for example, a mobile id set with an empty mobile token keeps the general
            // pair. The name and icon id are never replaced.
            if (DeviceInfo.isPhone()) {
                String mobileChannelId = AppUtils.getStringByName("mobile_channel_id");
                String mobileChannelToken = AppUtils.getStringByName("mobile_channel_token");

                if (mobileChannelId != null && mobileChannelId.length() > 0 &&
                        mobileChannelToken != null && mobileChannelToken.length() > 0) {
                    channelId = mobileChannelId;
                    channelToken = mobileChannelToken;
                }
            }

            // The token checked here is the mobile one when it replaced the general one; a missing
            // icon id becomes an empty string so all four keys are present.
            if (channelToken != null && channelToken.length() > 0 && channelName != null && channelName.length() > 0) {
                if (channelIconId == null) {
                    channelIconId = "";
                }
                channelParams = new HashMap<>();
                channelParams.put("channel_id", channelId);
                channelParams.put("channel_token", channelToken);
                channelParams.put("channel_name", channelName);
                channelParams.put("channel_icon_id", channelIconId);
            }
        }

        // These maps and the subject are created for every instance, so they are non-null once the
        // constructor returns.
        channelsByModel = new HashMap<>();
        modelsById = new HashMap<>();
        refreshSubject = PublishSubject.create();
        // Saves the channel models at most once per second
        refreshSubject
                .debounce(1, TimeUnit.SECONDS)
                .subscribe(new Observer<Integer>() {
                    // Errors and completion are ignored; this class never calls onCompleted or
                    // onError on the subject.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Integer value) {
                        // The save runs on the background executor rather than the subscriber's
                        // thread, with a new notifier for each debounced emission.
                        ChannelModelsNotifier channelModelsNotifier = new ChannelModelsNotifier(ChannelRegistry.this);
                        ThreadUtils.backgroundExecutor.execute(channelModelsNotifier);
                    }
                });
    }

    /**
     * Adds the model with a new ModelChannel when its id is unknown. Otherwise it copies each
     * non-null field of the incoming model onto the stored one, so a null field keeps the stored
     * value. Lists and maps are replaced whole, except linksStored, which is merged. In the merge
     * case the incoming instance is discarded, keeping the stored model and its channel mapping
     * intact.
     */
    public void mergeModel(PSCChannelModel model) {
        if (model != null) {
            String id = model.id;
            PSCChannelModel existingModel = null;
            if (modelsById != null) {
                existingModel = modelsById.get(id);
            }

            if (existingModel != null) {
                String newValue;
                if ((newValue = model.id) != null) {
                    existingModel.id = newValue;
                }
                if ((newValue = model.token) != null) {
                    existingModel.token = newValue;
                }
                if ((newValue = model.revokeToken) != null) {
                    existingModel.revokeToken = newValue;
                }
                ArrayList<String> newArrayValue;
                if ((newArrayValue = model.links) != null) {
                    existingModel.links = newArrayValue;
                }
                if ((newValue = model.revokeTokenStored) != null) {
                    existingModel.revokeTokenStored = newValue;
                }
                if ((newArrayValue = model.linksStored) != null) {
                    if (existingModel.linksStored != null) {
                        // Union of both lists, the previously stored links placed last
                        ArrayList<String> result =
                                (ArrayList<String>) app.collections.CollectionUtils.union(existingModel.linksStored, newArrayValue);
                        // For example, stored [a, b] merged with incoming [b, c] ends as [c, a,
                        // b]: removeAll leaves only the new links, and addAll puts every stored
                        // link after them in their old order.
                        result.removeAll(existingModel.linksStored);
                        result.addAll(existingModel.linksStored);
                        existingModel.linksStored = result;
                    } else {
                        // With nothing stored yet, the incoming list is taken as it is.
                        existingModel.linksStored = newArrayValue;
                    }
                }
                if ((newValue = model.name) != null) {
                    existingModel.name = newValue;
                }
                if ((newValue = model.iconId) != null) {
                    existingModel.iconId = newValue;
                }
                if ((newValue = model.androidIconId) != null) {
                    existingModel.androidIconId = newValue;
                }
                if ((newValue = model.type) != null) {
                    existingModel.type = newValue;
                }
                HashMap newHashMapValue;
                if ((newHashMapValue = model.custom) != null) {
                    existingModel.custom = newHashMapValue;
                }
                ArrayList newArrayListValue;
                if ((newArrayListValue = model.publicationsIds) != null) {
                    existingModel.publicationsIds = newArrayListValue;
                }
                if ((newArrayListValue = model.publications) != null) {
                    existingModel.publications = newArrayListValue;
                }
                if ((newHashMapValue = model.analytics) != null) {
                    existingModel.analytics = newHashMapValue;
                }
                if ((newHashMapValue = model.pushNotifications) != null) {
                    existingModel.pushNotifications = newHashMapValue;
                }
                if ((newHashMapValue = model.inAppPurchases) != null) {
                    existingModel.inAppPurchases = newHashMapValue;
                }
            } else {
                // The new channel's model field starts null and is resolved later through
                // getModelOf, which matches this exact instance.
                ModelChannel channel = new ModelChannel();
                modelsById.put(model.id, model);
                channelsByModel.put(model, channel);
            }
        }
    }

    /**
     * Resolves id to model, then model to channel; returns null when either step finds nothing.
     */
    public PSCChannel getChannelById(String id) {
        PSCChannelModel model = null;
        if (modelsById != null) {
            model = modelsById.get(id);
        }

        PSCChannel channel = null;
        if (channelsByModel != null && model != null) {
            channel = channelsByModel.get(model);
        }

        return channel;
    }

    /**
     * Each key may appear plain or with a leading colon, and the plain key wins when both are
     * present. Returns null unless both an id and a token are found; a missing name becomes an
     * empty string.
     */
    public PSCChannel registerChannel(HashMap channelAndroid) {
        if (channelAndroid != null) {
            String channelId = (String) channelAndroid.get("channel_id");
            String channelToken = (String) channelAndroid.get("channel_token");
            String channelName = (String) channelAndroid.get("channel_name");

            if (channelId == null) {
                channelId = (String) channelAndroid.get(":channel_id");
            }

            if (channelToken == null) {
                channelToken = (String) channelAndroid.get(":channel_token");
            }

            if (channelName == null) {
                channelName = (String) channelAndroid.get(":channel_name");
            }

            if (channelName == null) {
                channelName = "";
            }

            if (channelId != null && channelToken != null) {
                HashMap<String, Object> channelModelAndroid = new HashMap<>();
                String channelIconId = (String) channelAndroid.get("channel_icon_id");
                // Only the plain ~referring_link key is read. It becomes the single entry of
                // linksStored, so mergeModel places it before any links already stored.
                String link = (String) channelAndroid.get("~referring_link");
                String revokeToken = (String) channelAndroid.get("revoke_token");

                if (revokeToken == null) {
                    revokeToken = (String) channelAndroid.get(":revoke_token");
                }

                if (channelIconId == null) {
                    channelIconId = (String) channelAndroid.get(":channel_icon_id");
                }

                channelModelAndroid.put("id", channelId);
                channelModelAndroid.put("token", channelToken);
                channelModelAndroid.put("name", channelName);

                // The revoke token goes to revokeTokenStored, not revokeToken. Absent optional
                // keys are left out of the map so that the merge keeps the stored values.
                if (revokeToken != null) {
                    channelModelAndroid.put("revokeTokenStored", revokeToken);
                }

                if (link != null) {
                    ArrayList<String> linksArrayList = new ArrayList<>();
                    linksArrayList.add(link);
                    channelModelAndroid.put("linksStored", linksArrayList);
                }

                if (channelIconId != null) {
                    channelModelAndroid.put("iconId", channelIconId);
                }

                PSCChannelModel channelModel = new PSCChannelModel(channelModelAndroid);

                // Merging with the registered channel, if it existed
                mergeModel(channelModel);

                // Returning the channel
                return getChannelById(channelModel.id);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reverse lookup that scans every model and compares its channel with ==, so only the exact
     * ModelChannel instance stored in channelsByModel matches; the cost grows with the number of
     * channels.
     */
    public PSCChannelModel getModelOf(PSCChannel channel) {
        // Looping on the models
        if (modelsById != null) {
            for (PSCChannelModel model : modelsById.values()) {
                PSCChannel channel2 = channelsByModel.get(model);
                if (channel2 == channel) {
                    return model;
                }
            }
        }

        return null;
    }

    /**
     * Checks the publications of every other registered channel with isEqual; returns false for
     * null input or when no other channel holds the publication.
     */
    public boolean isPublicationRegisteredInAnotherChannelThan(PSCChannel channel, PSCPublication publication) {
        if (channel != null && publication != null) {
            ArrayList<PSCChannel> channels = null;
            if (channelsByModel != null) {
                // Works on a copy so that removing the given channel below leaves channelsByModel
                // untouched.
                channels = new ArrayList<>(channelsByModel.values());
            }
            if (channels != null) {
                channels.remove(channel);
                for (PSCChannel otherChannel : channels) {
                    for (PSCPublication otherPublication : otherChannel.getPublications()) {
                        if (otherPublication.isEqual(publication)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * When the channel matches the default, clears the default first. That clears trackers,
     * removes the saved default preference and calls push registration with null. It then drops
     * the channel's model from both maps.
     */
    public void remove(ModelChannel channel) {
        if (channel != null) {
            if (defaultChannel != null && defaultChannel.isEqual(channel)) {
                setDefaultChannel(null);
            }

            PSCChannelModel model = getModelOf(channel);
            if (modelsById != null) {
                modelsById.remove(model.id);
            }
            if (channelsByModel != null) {
                channelsByModel.remove(model);
            }
        }
    }

    /**
     * The subscriber ignores the value 0. Each call restarts the one-second wait, so a burst of
     * calls ends in a single save once a full second passes with no call. Being synchronized keeps
     * the onNext calls serialized across threads, as Rx subjects expect.
     */
    public synchronized void resetCounter() {
        refreshSubject.onNext(0);
    }

    /**
     * Runs three steps in order: reset or refresh the trackers, set the campaign on every loaded
     * tracker, then register push for the resulting default. Push registration runs even when the
     * channel is null or unchanged.
     */
    public void setDefaultChannel(PSCChannel channel) {
        // Updating the default channel
        // The channel is changing?
        if (defaultChannel != channel) {
            // Saving the new channel as default channel
            defaultChannel = channel;
            // Trackers are cleared on any change; when the new channel has no model they stay
            // empty and the saved _c_c preference is left as it was.
            AnalyticsManager.getInstance().clearTrackers();
            if (defaultChannel != null) {
                PSCChannelModel model = getModelOf(defaultChannel);
                if (model != null) {
                    AppUtils.putPref("_c_c", model.id);
                    AnalyticsManager.getInstance().loadTrackers(defaultChannel);
                }
            } else {
                AppUtils.removePref("_c_c");
            }
        } else if (defaultChannel != null) {
            // Have the trackers changed?
            Boolean hasTrackersChanged;
            // Same channel again: trackers are reloaded only when the model's analytics no longer
            // match the loaded set.
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

            if (defaultChannel != null) {

                PSCChannelModel newModel = ChannelRegistry.getInstance().getModelOf(defaultChannel);

                if (newModel != null) {
                    HashMap<String, Object> analytics = newModel.analytics;

                    if (analytics != null) {

                        Set<String> codes = analytics.keySet();
                        // Counts tracker entries that have a code, under each analytics key of a
                        // known tracker type. For example, one known key with two entries, one of
                        // them lacking a code, counts 1.
                        int nbTrackers = 0;

                        PSCChannelModel channelModel = ChannelRegistry.getInstance().getModelOf(defaultChannel);

                        if (channelModel != null) {
                            analytics = channelModel.analytics;
                            if (analytics != null) {
                                codes = analytics.keySet();
                                for (String code : codes) {
                                    AnalyticsManager.TrackerType type = AnalyticsManager.getTrackerType(code);

                                    if (type != AnalyticsManager.TrackerType.UNKNOWN) {
                                        ArrayList<HashMap<String, String>> trackers = (ArrayList<HashMap<String, String>>) analytics.get(code);

                                        if (trackers != null) {
                                            for (HashMap<String, String> tracker : trackers) {
                                                if (tracker != null) {
                                                    String trackerCode = tracker.get("code");
                                                    if (trackerCode != null) {
                                                        ++nbTrackers;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A different count means the trackers changed; with equal counts, every
                        // expected key must already be loaded.
                        if (nbTrackers != analyticsManager.trackers.size()) {
                            hasTrackersChanged = true;
                        } else {
                            hasTrackersChanged = false;
                            for (String code : codes) {
                                AnalyticsManager.TrackerType type = AnalyticsManager.getTrackerType(code);

                                if (type != AnalyticsManager.TrackerType.UNKNOWN) {
                                    ArrayList<HashMap<String, String>> trackers = (ArrayList<HashMap<String, String>>) analytics.get(code);

                                    if (trackers != null) {
                                        for (HashMap<String, String> tracker : trackers) {
                                            if (tracker != null) {
                                                String trackerCode = tracker.get("code");
                                                if (trackerCode != null) {
                                                    // Loaded trackers are keyed as model id, analytics
                                                    // key and tracker code joined by underscores; for
                                                    // example, model 42, key k and code t give 42_k_t.
                                                    String uniqueTrackerKey = String.format(Locale.ENGLISH, "%s_%s_%s", newModel.id, code, trackerCode);
                                                    if (!analyticsManager.trackers.containsKey(uniqueTrackerKey)) {
                                                        hasTrackersChanged = true;
                                                        // break leaves only the inner loop; the flag stays
                                                        // true while the outer loop continues.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With no analytics map, the loaded trackers are kept as they are.
                        hasTrackersChanged = false;
                    }
                } else {
                    hasTrackersChanged = false;
                }
            } else {
                hasTrackersChanged = false;
            }

            if (hasTrackersChanged) {
                AnalyticsManager.getInstance().clearTrackers();
                AnalyticsManager.getInstance().loadTrackers(defaultChannel);
            }
        }

        // Updating the campaign
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

        if (defaultChannel != null) {
            PSCChannelModel model = ChannelRegistry.getInstance().getModelOf(defaultChannel);

            if (model != null) {
                String deepLink = null;
                String campaign = null;
                // mergeModel keeps previously stored links at the end, so once a model has stored
                // links this last entry stays the same across later merges.
                ArrayList<String> links = model.linksStored;
                if (links != null && links.size() > 0) {
                    deepLink = links.get(links.size() - 1);
                }

                if (deepLink != null) {
                    Uri uri = Uri.parse(deepLink);
                    if (uri != null) {
                        // Keeps only the scheme, host and path, dropping the query and fragment; a
                        // missing scheme or host appears as the text null in its place.
                        campaign = String.format(Locale.ENGLISH, "%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPath());
                    }
                }

                // Every loaded tracker gets the same campaign; nothing is set when the last link
                // is absent or no tracker is loaded.
                if (campaign != null && analyticsManager.trackers != null && analyticsManager.trackers.size() > 0) {
                    for (String key : analyticsManager.trackers.keySet()) {
                        AnalyticsTracker tracker = analyticsManager.trackers.get(key);
                        if (tracker != null) {
                            tracker.setCampaign(campaign);
                        }

                    }
                }
            }
        }

        // Registering to the push notifications
        PushManager.getInstance().register(defaultChannel);
    }
}
