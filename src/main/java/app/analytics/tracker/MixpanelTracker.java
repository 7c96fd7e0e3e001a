/*
 * Sends events and screen views to Mixpanel, using the config's "code" as the project token. A
 * campaign becomes super properties, with utm_source taken from the campaign URL and utm_medium
 * set to "referral". These are registered once per change, so Mixpanel attaches them to later
 * events instead of sending a separate event. Each track call is skipped while the user has opted
 * out. clear flushes queued events and drops the handle, after which tracking calls do nothing.
 */
package app.analytics.tracker;

import android.content.Context;

import app.stub.StubProvider;
import app.util.AppUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelTracker implements AnalyticsTracker {

    public MixpanelAPI mixpanel = null;
    public String campaign = null;

    /**
     * The code is passed as the Mixpanel token, and false is the opt-out-by-default flag of
     * MixpanelAPI.getInstance.
     */
    public MixpanelTracker(Context applicationContext, HashMap data) {
        String mixpanelId = (String) data.get("code");
        if (mixpanelId != null) {
            mixpanel = MixpanelAPI.getInstance(applicationContext, mixpanelId, false);
        }
    }

    @Override
    public void trackEvent(String value, String categoryStr, String label) {
        if (mixpanel != null) {
            // If building the properties fails, the event is still sent, with null properties.
            JSONObject params = null;
            try {
                params = new JSONObject();
                params.put("category", categoryStr);
                if (label != null) {
                    params.put("label", label);
                }
            } catch (Exception e) {
                params = null;
            }
            // Nothing is sent while the user has opted out of tracking.
            if (!mixpanel.hasOptedOutTracking()) {
                mixpanel.track(value, params);
            }
        }
    }

    @Override
    public void setCampaign(String utm) {
        if (utm != null) {
            // A campaign equal to the stored one is not registered again. The campaign field below
            // is updated even when mixpanel is null or utm is null.
            if (!utm.equals(campaign)) {
                if (mixpanel != null) {
                    JSONObject properties = null;
                    try {
                        String utmValue;
                        try {
                            utmValue = URLEncoder.encode(AppUtils.getHostAndPath(utm), "UTF-8");
                        } catch (Exception e) {
                            if (StubProvider.getStub() == null) throw null;
                            utmValue = AppUtils.getUriLastSegment(utm);
                        }
                        properties = new JSONObject();
                        properties.put("utm_source", utmValue);
                        properties.put("utm_medium", "referral");
                    } catch (JSONException e) {
                        properties = null;
                    }
                    if (properties != null) {
                        mixpanel.registerSuperProperties(properties);
                    }
                }
            }
        }
        campaign = utm;
    }

    @Override
    public void trackScreen(String screen) {
        if (mixpanel != null) {
            JSONObject params = null;
            try {
                params = new JSONObject();
                // Screen views go out as a "Screen view" event with the fixed category "Display";
                // putting a null screen removes that key from the JSONObject.
                params.put("screen", screen);
                params.put("category", "Display");
            } catch (Exception e) {
                params = null;
            }
            if (!mixpanel.hasOptedOutTracking()) {
                mixpanel.track("Screen view", params);
            }
        }
    }

    @Override
    public void clear() {
        // flush sends queued events before the handle is dropped.
        if (this.mixpanel != null) {
            this.mixpanel.flush();
        }
        campaign = null;
        mixpanel = null;
    }

}
