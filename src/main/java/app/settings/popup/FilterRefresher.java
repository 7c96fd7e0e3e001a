/*
 * Rebuilds the popup's filter rows from the stored preferences, redraws the filter list and
 * dispatches the filter notification. toggleFilter runs it through runOnUiThread after saving a
 * switch.
 */
package app.settings.popup;

import app.notify.NotificationBus;
import app.notify.SortFilterListener.SortFilterNotification;

public class FilterRefresher implements Runnable {
    public final SettingsPopupWindow popup;

    public FilterRefresher(SettingsPopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        SettingsPopupWindow.FilterAdapter filterAdapter = popup.filterAdapter;
        filterAdapter.items = popup.buildFilterItems();
        filterAdapter.notifyDataSetChanged();
        NotificationBus.getInstance().dispatch(SortFilterNotification.FILTER_NOTIFICATION);
    }
}
