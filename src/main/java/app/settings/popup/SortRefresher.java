/*
 * Rebuilds the popup's sort rows so the check follows the saved sort key, redraws the list and
 * dispatches the sort notification. applySortChoice runs it through runOnUiThread after saving a
 * new key.
 */
package app.settings.popup;

import app.notify.NotificationBus;
import app.notify.SortFilterListener.SortFilterNotification;

public class SortRefresher implements Runnable {
    public final SettingsPopupWindow popup;

    public SortRefresher(SettingsPopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        SettingsPopupWindow.SortAdapter sortAdapter = popup.sortAdapter;
        sortAdapter.items = popup.buildSortItems();
        sortAdapter.notifyDataSetChanged();
        NotificationBus.getInstance().dispatch(SortFilterNotification.SORT_NOTIFICATION);
    }
}
