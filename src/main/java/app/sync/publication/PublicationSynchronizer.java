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

import f.j.a.f0.b_2;
import f.j.a.f0.i_2;
import f.j.a.f0.k_2;
import f.j.a.f0.g0.a_2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PublicationSynchronizer extends UrlConfig {

    public static void synchronize(final PSCPublication publication, final PSCPublication.PSPublicationSynchronizeCallback callback, boolean retried) {
        if (!AppUtils.isNetworkConnected()) {
            if (callback != null) {
                callback.onError(publication, new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            PSCPublicationModel pubi = PublicationRegistry.getInstance().findModelById(publication.getId());
            if (pubi != null) {
                try {
                    k_2 lr = new i_2(String.format("%s/api/publications/%s.json", UrlConfig.getHost(), publication.getId()));
                    HashMap<String, Object> body = new HashMap<>();
                    PSCChannel channel = ChannelRegistry.getInstance().defaultChannel;
                    if (AppContext.isDevelopment()) {
                        String cookie = AppUtils.getStringPrefWithDefault("_com.dratazo.dratazo.cookie", null);
                        ArrayList<String> links = pubi.links;
                        if (cookie != null) {
                            lr.c.a("Cookie", cookie);
                        }
                        if (links != null) {
                            body.put("links", links);
                        }
                    } else if (channel != null) {
                        body.put("channel_id", channel.getId());
                    }
                    JSONObject postParams = new JSONObject(JsonUtils.toJson(body));
                    lr.e = new a_2(postParams);
                    b_2 prq = b_2.h();
                    prq.g(lr, new SyncCallbackWrapper(callback, publication, retried));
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
