/*
 * Implements the SDK channel on top of a PSCChannelModel held by ChannelRegistry, looking the
 * model up lazily and deriving the id, name, icon URL, type and publications from it.
 * Synchronizing goes through SyncTask on the scheduled executor. When this channel isn't the
 * default and a default exists, the default is synchronized silently first, and fetchPublications
 * then requests this channel's publications. beginSync and takeWaiting share the syncing flag and
 * the waiting list, so overlapping requests join the running sync; SyncDoneCallback and
 * ChannelSyncCallback clear the flag.
 */
package app.channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import app.publication.cache.PublicationRegistry;
import app.sdk.events.CallbackDispatcher;
import dratazo.sync.UrlConfig;
import sync.channel.ChannelSyncRequest;
import sync.channel.SynchronizeCallbackWrapper;
import app.util.AppUtils;
import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelChannel extends PSCChannel {

    /**
     * Cached model, filled by getModel on its first successful lookup.
     */
    public PSCChannelModel model;
    /**
     * The last computed icon URL and the icon id it was built from; getIconUrl rebuilds the URL
     * only when the id changes.
     */
    public String iconUrl;
    public String lastIconId;
    /**
     * Guards against overlapping syncs. It is set by run() and fetchPublications and cleared by
     * SyncDoneCallback and ChannelSyncCallback. A sync requested while one is running starts
     * nothing: its callback waits in waiting and gets the running sync's outcome.
     */
    public volatile Boolean syncing = false;
    public final ArrayList<PSCChannelSynchronizeCallback> waiting = new ArrayList<>();

    /**
     * Sets syncing and returns true; while a sync runs, puts the callback in waiting instead and
     * returns false.
     */
    public synchronized boolean beginSync(PSCChannelSynchronizeCallback callback) {
        // The check and the set happen under this object's lock, so two concurrent callers can't
        // both start a sync.
        if (!syncing) {
            syncing = true;
            return true;
        }
        // A null callback is dropped, and its caller gets no outcome.
        if (callback != null) {
            waiting.add(callback);
        }
        return false;
    }

    /** Empties waiting and returns what it held. */
    public synchronized ArrayList<PSCChannelSynchronizeCallback> takeWaiting() {
        // Copying before clearing lets callers run the callbacks after the lock is released.
        ArrayList<PSCChannelSynchronizeCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        return callbacks;
    }

    /**
     * Returns null while the registry maps no model to this exact instance; a null result isn't
     * cached, so later calls look again.
     */
    public final PSCChannelModel getModel() {
        if (model == null) {
            model = ChannelRegistry.getInstance().getModelOf(this);
        }
        return model;
    }

    @Override
    public String getIconUrl() {
        PSCChannelModel model = getModel();
        if (model != null) {
            // androidIconId wins over iconId; with neither set, the URL from an earlier call is
            // returned, or null if there was none.
            String iconId = model.androidIconId;
            if (iconId == null) {
                iconId = model.iconId;
            }

            if (iconId != null && (iconUrl == null || !iconId.equals(lastIconId))) {
                lastIconId = iconId;
                // psc-default is returned as the URL itself; any other id, for example abc, gives
                // the data host followed by /resource/abc-2x_fill_200_200.
                if (iconId.equals("psc-default")) {
                    iconUrl = iconId;
                } else {
                    iconUrl = UrlConfig.getDataHost() + "/resource/" + iconId + "-2x_fill_200_200";
                }
            }
        }

        return iconUrl;
    }

    @Override
    public String getId() {
        PSCChannelModel model = getModel();
        if (model != null) {
            return model.id;
        }
        return null;
    }

    @Override
    public String getName() {
        PSCChannelModel model = getModel();
        if (model != null) {
            return model.name;
        }
        return null;
    }

    @Override
    public ArrayList<PSCPublication> getPublications() {
        // Always returns a new list; publications not found in PublicationRegistry are skipped.
        ArrayList<PSCPublication> result = new ArrayList<>();

        PSCChannelModel model = getModel();
        if (model != null) {
            // The publications list of maps takes precedence; publicationsIds is read only when
            // publications is null, not when it is empty.
            ArrayList publications = model.publications;
            if (publications != null) {
                for (Object aPublication : publications) {
                    if (aPublication instanceof HashMap) {
                        HashMap publication = (HashMap) aPublication;
                        // In each entry, publication_id is preferred over id; entries that aren't
                        // maps are skipped.
                        String id = (String) publication.get("publication_id");
                        if (id == null) {
                            id = (String) publication.get("id");
                        }

                        if (id != null) {
                            PSCPublication editionPublication = PublicationRegistry.getInstance().findPublicationById(id);
                            if (editionPublication != null) {
                                result.add(editionPublication);
                            }
                        }

                    }
                }
            } else {
                ArrayList publicationsIds = model.publicationsIds;
                if (publicationsIds != null) {
                    for (Object aPublicationsId : publicationsIds) {
                        if (aPublicationsId instanceof String) {
                            PSCPublication publication = PublicationRegistry.getInstance().findPublicationById((String) aPublicationsId);
                            if (publication != null) {
                                result.add(publication);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public PSCChannel.PSCChannelType getType() {
        PSCChannelModel model = getModel();
        if (model != null) {
            String type = model.type;
            if (type != null) {
                // kiosk and kiosk_annual are Multiple regardless of content. Other types depend on
                // the resolved publications: two found give Multiple, one or none give Single. A
                // null type gives Unknown.
                if (type.equals("kiosk") || type.equals("kiosk_annual")) {
                    return PSCChannel.PSCChannelType.Multiple;
                } else if (getPublications().size() > 1) {
                    return PSCChannel.PSCChannelType.Multiple;
                } else {
                    return PSCChannel.PSCChannelType.Single;
                }
            }
        }
        return PSCChannel.PSCChannelType.Unknown;
    }

    @Override
    public boolean isDefault() {
        PSCChannelModel model = getModel();
        if (model != null) {
            // This is the registry's resource channel id, which on phones may be the mobile one;
            // the result is false when resources define no params.
            HashMap<String, String> params = ChannelRegistry.getInstance().channelParams;
            if (params != null) {
                String channelId = params.get("channel_id");

                return model.id.equals(channelId);
            }
        }
        return false;
    }

    @Override
    public boolean isEqual(PSCChannel channel) {
        if (channel != null) {
            PSCChannelModel channelModel = getModel();
            // Equality is by model id, so two channel instances with the same id match; the result
            // is false if either lacks a model.
            PSCChannelModel otherModel = ChannelRegistry.getInstance().getModelOf(channel);
            if (channelModel != null && otherModel != null) {
                return channelModel.id.equals(otherModel.id);
            }

        }
        return false;
    }

    @Override
    public void synchronize(PSCChannelSynchronizeCallback callback, boolean silent) {
        // Returns at once; the work runs on the scheduled executor and reports through the
        // callback.
        SyncTask task = new SyncTask(this, silent, callback);
        ThreadUtils.scheduledExecutor.execute(task);
    }

    private class SyncTask implements Runnable {

        private final ModelChannel channel;
        private final boolean silent;
        private final PSCChannelSynchronizeCallback callback;

        SyncTask(ModelChannel channel, boolean silent, PSCChannelSynchronizeCallback callback) {
            this.channel = channel;
            this.silent = silent;
            this.callback = callback;
        }

        @Override
        public void run() {
            CallbackDispatcher.ChannelEvent evtStart = CallbackDispatcher.ChannelEvent.Start;

            // If a sync is already running, the callback waits for it and no Start event fires.
            if (channel.beginSync(callback)) {
                PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();

                if (channel.isDefault() || defaultChannel == null) {
                    // The flag is released just before fetchPublications because that method calls
                    // beginSync itself and would otherwise queue this request as a waiter.
                    channel.syncing = false;

                    if (!silent) {
                        CallbackDispatcher.getInstance().dispatchChannelEvent(evtStart, channel, null);
                    }

                    fetchPublications(channel, callback, silent);
                } else {
                    // Here the flag stays set through the default channel's silent sync, so
                    // requests for this channel made meanwhile join the waiting list.
                    if (!silent) {
                        CallbackDispatcher.getInstance().dispatchChannelEvent(evtStart, channel, null);
                    }

                    // The default channel is synchronized first, then this channel
                    defaultChannel.synchronize(new SyncDoneCallback(this), true);
                }
            }
        }

        /**
         * Continues with this channel's fetch whether the default channel's sync succeeded or
         * failed, releasing the flag first for the same reason as above.
         */
        private class SyncDoneCallback extends PSCChannelSynchronizeCallback {

            private final SyncTask task;

            SyncDoneCallback(SyncTask task) {
                this.task = task;
            }

            @Override
            public void onComplete() {
                task.channel.syncing = false;
                fetchPublications(task.channel, task.callback, task.silent);
            }

            @Override
            public void onError(PSCException e) {
                task.channel.syncing = false;
                fetchPublications(task.channel, task.callback, task.silent);
            }
        }
    }

    /**
     * Only one fetch per channel at a time. Setting the flag before the request makes concurrent
     * calls wait for its outcome. Every outcome, including no network or an unregistered channel,
     * is reported through the same wrapper, which reaches ChannelSyncCallback and clears the flag.
     */
    public static void fetchPublications(ModelChannel channel, PSCChannel.PSCChannelSynchronizeCallback callback, Boolean silent) {
        if (channel.beginSync(callback)) {

            ChannelSyncCallback cb =
                    new ChannelSyncCallback(channel, silent, channel, callback);
            // A channel unknown to the registry is reported as ChannelIsNull instead of being
            // requested.
            PSCChannelModel model = ChannelRegistry.getInstance().getModelOf(channel);

            SynchronizeCallbackWrapper wrapped = new SynchronizeCallbackWrapper(cb);
            if (AppUtils.isNetworkConnected()) {
                if (model != null) {
                    // The request path carries the model token, then the id, and ends in .json.
                    AsyncHttpGet jsonObjReq =
                            new AsyncHttpGet(UrlConfig.getHost() + "/api/channels/get_publications_by_channel/" + model.token + "/" + model.id + ".json");

                    ChannelSyncRequest channelSyncRequest =
                            new ChannelSyncRequest(
                                    channel,
                                    wrapped);

                    // Runs asynchronously; ChannelSyncRequest is given the wrapper through which
                    // the outcome is reported.
                    AsyncHttpClient.getDefaultInstance().executeString(jsonObjReq, channelSyncRequest);
                } else {
                    PSCException exception =
                            new PSCException(PSCException.PSCExceptionType.ChannelIsNull);
                    wrapped.onError(exception);
                }
            } else {
                // Without a network connection nothing is requested, and the error still goes
                // through the wrapper, so waiters and the flag are handled as for a failed
                // request.
                PSCException exception =
                        new PSCException(PSCException.PSCExceptionType.NoInternetConnection);
                wrapped.onError(exception);
            }
        }
    }

}
