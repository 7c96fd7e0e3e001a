/*
 * Sends events and screen views to Firebase Analytics, and reports a campaign once after it
 * changes. setCampaign only records the campaign and marks it pending. The next trackScreen logs
 * campaign_details and app_open with it and then clears the flag, so a campaign is reported on the
 * first screen view after it changes. clear resets analytics data and drops the Firebase handle,
 * after which trackEvent and trackScreen do nothing.
 */
package app.analytics.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.util.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class FirebaseTracker implements AnalyticsTracker {

    public FirebaseAnalytics firebase;
    public String campaignSource = null;
    public Boolean campaignSent = false;

    /**
     * The handle is created only when data holds a non-null "code"; the code's value is not passed
     * to Firebase, which returns its instance for the given context.
     */
    public FirebaseTracker(Context applicationContext, HashMap data) {
        String firebaseId = (String) data.get("code");
        if (firebaseId != null) {
            firebase = FirebaseAnalytics.getInstance(applicationContext);
        }
    }

    @Override
    public void trackEvent(String value, String categoryStr, String label) {
        if (firebase != null) {
            Bundle bundle = new Bundle();
            bundle.putString("category", categoryStr);
            if (label != null) {
                bundle.putString("label", label);
            }

            firebase.logEvent(value, bundle);
        }
    }

    @Override
    public void setCampaign(String campaign) {
        if (campaign != null) {
            // Repeating the same campaign does not set the flag again. A null campaign leaves the
            // flag as it is but clears the stored source, so trackScreen sends no report for it.
            if (!campaign.equals(campaignSource)) {
                campaignSent = true;
            }
        }
        campaignSource = campaign;
    }

    @Override
    public void trackScreen(String screen) {
        if (firebase != null && screen != null) {

            if (campaignSent && campaignSource != null) {

                String utmValue;
                try {
                    // The medium is the URL-encoded host and path of the campaign; if UTF-8 is
                    // reported unsupported, the URI's last segment is used instead.
                    utmValue = URLEncoder.encode(AppUtils.getHostAndPath(campaignSource), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    utmValue = AppUtils.getUriLastSegment(campaignSource);
                }
                Bundle bundle = new Bundle();
                bundle.putString("source", campaignSource);
                bundle.putString("medium", utmValue);
                firebase.logEvent("campaign_details", bundle);
                firebase.logEvent("app_open", bundle);
                campaignSent = false;
            }

            Activity activity = AppUtils.getForegroundActivity();
            firebase.setCurrentScreen(activity, screen, null);
        }
    }

    @Override
    public void clear() {
        FirebaseAnalytics firebase = this.firebase;
        if (firebase != null) {
            firebase.resetAnalyticsData();
        }
        campaignSource = null;
        this.firebase = null;
    }

}
