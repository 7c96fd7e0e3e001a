/*
 * Callback contract for appearance changes, naming whether style, color or all of it changed.
 */
package app.notify;

public interface AppearanceListener {
    void onAppearanceChanged(AppearanceNotification notification);

    enum AppearanceNotification {
        APPEARANCE_NOTIFICATION_STYLE, APPEARANCE_NOTIFICATION_COLOR, APPEARANCE_NOTIFICATION_ALL
    }
}
