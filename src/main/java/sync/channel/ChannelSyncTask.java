/*
 * Turns one channel sync response into registry updates and a callback. A transport error goes
 * straight to onError. Otherwise the JSON is parsed into a channel model and publication models,
 * and the channel is merged into ChannelRegistry. Each publication is then added or refreshed in
 * PublicationRegistry. Publications of the channel that are no longer listed in the result are
 * removed unless they are busy. Each run ends in one onComplete or onError call, unless an
 * exception escapes first.
 */
package sync.channel;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.channel.ChannelRegistry;
import app.publication.cache.PublicationRegistry;
import app.util.JsonUtils;

import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelSyncTask implements Runnable {
    public final ChannelSyncRequest request;
    public final String json;
    public final Exception error;

    public ChannelSyncTask(ChannelSyncRequest request, Exception error, String json) {
        this.request = request;
        this.error = error;
        this.json = json;
    }

    @Override
    public void run() {
        if (this.error != null) {
            this.request.callback.onError(new PSCException(PSCException.PSCExceptionType.WebServiceFailed, this.error));
        } else {
            Map<String, Object> data = null;
            // A null parse result, or a response without a channel object, leaves data null and
            // ends in the ChannelIsNull error below.
            HashMap<String, Object> response = JsonUtils.fromJson(this.json, HashMap.class);
            if (response != null) {
                HashMap<String, Object> channelResponse = (HashMap<String, Object> )response.get("channel");
                // When the publications key is absent, the list built below stays empty. Every
                // existing publication of the channel then becomes a removal candidate.
                Collection<Object> publicationResponse = (Collection<Object>)response.get("publications");
                if (channelResponse != null) {
                    ArrayList<PSCPublicationModel> publications = new ArrayList<>();
                    data = new HashMap<>();

                    PSCChannelModel channel = new PSCChannelModel(channelResponse);
                    data.put("channel", channel);

                    if (publicationResponse != null) {
                        for (HashMap<String, Object> publicationData : (Collection<HashMap<String, Object>>)(Collection<?>)publicationResponse) {
                            // Every publication from this response is marked as not shared before
                            // its model is built.
                            publicationData.put("shared", false);
                            PSCPublicationModel publicationModel = new PSCPublicationModel(publicationData);
                            publications.add(publicationModel);
                        }
                    }

                    data.put("publications", publications);
                }
            }
            if (data != null) {
                PSCChannelModel channelModel = (PSCChannelModel)data.get("channel");
                Collection<PSCPublicationModel> publicationModels = (Collection<PSCPublicationModel>)data.get("publications");
                // The channel's publications as they were before this response is merged.
                List<PSCPublication> existingPublications = this.request.channel.getPublications();
                ChannelRegistry.getInstance().mergeModel(channelModel);
                ChannelRegistry.getInstance().resetCounter();
                if (publicationModels != null) {
                    ArrayList<PSCPublication> publications = new ArrayList<PSCPublication>();
                    PublicationRegistry registry = PublicationRegistry.getInstance();
                    for (PSCPublicationModel publicationModel : publicationModels) {
                        PSCPublication foundPublication = registry.findPublicationById(publicationModel.id);
                        // A new publication is always added. An existing one is only refreshed
                        // when it is not downloading, so an active download keeps its current
                        // model.
                        if (foundPublication == null) {
                            registry.addOrUpdate(publicationModel);
                        } else if (!foundPublication.isDownloading()) {
                            registry.addOrUpdate(publicationModel);
                        }
                        // Looked up again so the list holds the registry's own instances, which
                        // the difference below compares with existingPublications.
                        PSCPublication createdPublication = registry.findPublicationById(publicationModel.id);
                        if (createdPublication != null) {
                            publications.add(createdPublication);
                        }
                    }

                    // Whatever difference returns for the old and new lists is removed, except
                    // publications that are downloading or displaying, which stay in the registry.
                    Collection<PSCPublication> pubsToDelete = CollectionUtils.difference(existingPublications, publications);
                    for (PSCPublication pubToDelete : pubsToDelete) {
                        if (!pubToDelete.isDownloading() && !pubToDelete.isDisplaying()) {
                            registry.remove(pubToDelete);
                        }
                    }

                    // Called once, after all additions and removals for this response are done.
                    registry.tick();

                    this.request.callback.onComplete();
                } else {
                    this.request.callback.onError(new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
                }
            } else {
                this.request.callback.onError(new PSCException(PSCException.PSCExceptionType.ChannelIsNull));
            }
        }
    }
}
