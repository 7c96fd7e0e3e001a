/*
 * Sends a POST that asks the server for a publication's current data and hands the response to
 * SyncCallbackWrapper, whose task updates the registry and notifies the callback. Failures found
 * before the request is sent go straight to the callback's onError. These are no network, no
 * cached model or a build error.
 */
package app.sync.publication;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.channel.ChannelRegistry;
import app.publication.cache.PublicationRegistry;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.JsonUtils;
import dratazo.sync.UrlConfig;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PublicationSynchronizer extends UrlConfig {

    /**
     * The retried flag passes through unchanged; PublicationSyncTask reads it to allow at most one
     * automatic sign-in per chain of sync calls.
     */
    public static void synchronize(final PSCPublication publication, final PSCPublication.PSPublicationSynchronizeCallback callback, boolean retried) {
        if (!AppUtils.isNetworkConnected()) {
            if (callback != null) {
                callback.onError(publication, new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            // Only publications already known to the registry can be synced, and the model also
            // supplies the links sent in development mode.
            PSCPublicationModel pubi = PublicationRegistry.getInstance().findModelById(publication.getId());
            if (pubi != null) {
                try {
                    // With host H and id 42, the request goes to "H/api/publications/42.json".
                    AsyncHttpRequest lr = new AsyncHttpPost(String.format("%s/api/publications/%s.json", UrlConfig.getHost(), publication.getId()));
                    HashMap<String, Object> body = new HashMap<>();
                    PSCChannel channel = ChannelRegistry.getInstance().defaultChannel;
                    // Development mode sends the stored session cookie and the model's links.
                    // Otherwise the default channel's id is sent when a default channel exists,
                    // and the body may be empty.
                    if (AppContext.isDevelopment()) {
                        String cookie = AppUtils.getStringPrefWithDefault("_com.dratazo.dratazo.cookie", null);
                        ArrayList<String> links = pubi.links;
                        if (cookie != null) {
                            lr.addHeader("Cookie", cookie);
                        }
                        if (links != null) {
                            body.put("links", links);
                        }
                    } else if (channel != null) {
                        body.put("channel_id", channel.getId());
                    }
                    // JSONObjectBody takes a JSONObject, so the map is serialized with JsonUtils
                    // and parsed again; a failure here is caught below and reported as Unknown.
                    JSONObject postParams = new JSONObject(JsonUtils.toJson(body));
                    lr.setBody(new JSONObjectBody(postParams));
                    AsyncHttpClient prq = AsyncHttpClient.getDefaultInstance();
                    prq.executeString(lr, new SyncCallbackWrapper(callback, publication, retried));
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(publication, new PSCException(PSCException.PSCExceptionType.Unknown, e));
                    }
                }
            } else if (callback != null) {
                callback.onError(publication, new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
            }
        }
    }
}
