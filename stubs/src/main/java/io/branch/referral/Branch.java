package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the deep-link client (its library is not served here), written from the app's calls.
 * A session hands the link's query parameters, plus "~referring_link" (the link itself), to the
 * listener on the main thread; a start without a link gets an empty object ("no link").
 */
public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;
    private JSONObject latestParams = new JSONObject();

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                // Read from the query as written: getQueryParameter encodes the name it looks up,
                // so names such as ":channel_id" would not be found.
                String query = data.getEncodedQuery();
                for (String pair : query != null ? query.split("&") : new String[0]) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        params.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
                    }
                }
                params.put("~referring_link", data.toString());
            }
        } catch (Exception ignored) {
        }
        latestParams = params;
        final JSONObject result = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(result, null);
            }
        });
        return true;
    }

    public JSONObject getLatestReferringParamsSync() {
        return latestParams;
    }
}
