/*
 * Contract every tracker meets: events, screens, campaigns, and releasing provider resources.
 */
package app.analytics.tracker;

public interface AnalyticsTracker {

    void trackEvent(String value, String categoryStr, String label);
    void trackScreen(String screen);
    void setCampaign(String campaign);

    void clear();

}
