/*
 * Callback contract telling listeners that sorting or filtering changed.
 */
package app.notify;

public interface SortFilterListener {
    void onSortFilterChanged(SortFilterNotification notification);

    enum SortFilterNotification {
        SORT_NOTIFICATION, FILTER_NOTIFICATION
    }
}
