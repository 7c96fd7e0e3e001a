/*
 * A singleton socket that takes publication updates and beacon actions from the server. In
 * development it connects to UrlConfig.getHost(). Otherwise the url is null, so SocketClient
 * creates no socket: channel names are still recorded, but nothing is sent or received. onMessage
 * parses the "data" string into a map. Key "update" merges the incoming publication into the
 * registry's existing model, dispatches an Update event and ticks the registry. Key "beacon" hands
 * the nested "data" map to BeaconManager.
 */
package app.channel.socket;

import app.sdk.events.BeaconManager;
import app.sdk.events.CallbackDispatcher;
import app.publication.cache.PublicationRegistry;
import dratazo.sync.UrlConfig;
import app.util.AppContext;
import app.util.JsonUtils;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicationSocket extends SocketClient {

    public static PublicationSocket instance;
    public String userId;

    public PublicationSocket(String url) {
        super(url);
    }

    public static PublicationSocket getInstance() {
        if (instance == null) {
            instance = new PublicationSocket(AppContext.isDevelopment() ? UrlConfig.getHost() : null);
        }
        return instance;
    }

    /**
     * The signed-in user's id is a channel as well: the previous user's channel is left first.
     */
    public void setUserId(String userId) {
        // On the first call this.userId is null, and unsubscribe ignores null. The same holds for
        // subscribe, so setUserId(null) only leaves the old channel.
        unsubscribe(this.userId);
        this.userId = userId;
        subscribe(userId);
    }

    @Override
    public void onMessage(Object... args) {
        JSONObject data = (JSONObject)args[0];

        if (data != null) {
            String strData = null;
            try {
                // A message without a "data" string leaves strData null and is dropped silently.
                strData = data.getString("data");
            } catch (JSONException e) {
            }

            if (strData != null) {
                HashMap map = JsonUtils.fromJson(strData, HashMap.class);
                if (map != null) {
                    String key = (String)map.get("key");
                    if (key != null) {
                        if (key.equals("update")) {
                            HashMap publicationData = (HashMap)map.get("publication");
                            if (publicationData != null) {
                                PublicationRegistry registry = PublicationRegistry.getInstance();

                                PSCPublicationModel publicationModel = new PSCPublicationModel(publicationData);
                                // Only publications already in the registry are updated; an update
                                // for an unknown id is discarded.
                                PSCPublicationModel existingModel = registry.findModelById(publicationModel.id);
                                if (existingModel != null) {
                                    PSCPublication existingPublication = registry.findPublicationById(existingModel.id);
                                    // An update that arrives while the publication is downloading
                                    // is dropped, not held for later.
                                    if (existingPublication != null && !existingPublication.isDownloading()) {
                                        existingModel.updateFrom(publicationModel);
                                        CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Update,
                                                existingPublication, null);
                                        // Ticks are debounced in the registry, so a burst of
                                        // updates triggers one list task.
                                        registry.tick();
                                    }
                                }
                            }
                        } else if (key.equals("beacon")) {
                            BeaconManager.getInstance().handleAction((HashMap) map.get("data"));
                        }
                    }
                }
            }
        }
    }
}
