/*
 * Carries sort and filter notifications from dispatch to registered sort/filter listeners in
 * batches, and holds a separate list of appearance listeners that this class only stores. The
 * constructor wires the subject once: buffer collects items until a debounced copy of the same
 * stream fires, so a batch closes only after 300 ms pass with no new notification. Each batch goes
 * through CollectionUtils.uniq, and every resulting notification is sent to every listener in a
 * snapshot of the list. getInstance lazily creates one shared bus.
 */
package app.notify;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.collections.CollectionUtils;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Holds the listener lists. Sort/filter notifications pushed into subject are buffered over 300 ms
 * windows, and each batch goes through CollectionUtils.uniq before delivery.
 */
public class NotificationBus {

    // region Fields

    public ArrayList<AppearanceListener> listeners = new ArrayList<>();
    public ArrayList<SortFilterListener> sortFilterListeners = new ArrayList<>();
    public PublishSubject<SortFilterListener.SortFilterNotification> subject;

    // endregion

    // region Constructors

    @SuppressLint("CheckResult")
    public NotificationBus() {

        PublishSubject<SortFilterListener.SortFilterNotification> notifications = PublishSubject.create();
        subject = notifications;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Notifications are collected in batches whose end is given by a 300 ms timed boundary on the subject
        Observable<SortFilterListener.SortFilterNotification> boundary = notifications.debounce(300L, unit, Schedulers.computation());
        // Runs on a computation-scheduler thread, because buffer emits when the debounced boundary
        // emits, not on the thread that called dispatch.
        Consumer<List<SortFilterListener.SortFilterNotification>> onNext = new Consumer<List<SortFilterListener.SortFilterNotification>>() {

            @Override
            public void accept(List<SortFilterListener.SortFilterNotification> list) {
                if (list != null) {
                    List<SortFilterListener.SortFilterNotification> uniqueNotifications = CollectionUtils.uniq(list);

                    // Copying under the same lock that add and remove use lets listeners register
                    // or unregister during callbacks without touching the list being iterated.
                    List<SortFilterListener> snapshot;
                    synchronized (sortFilterListeners) {
                        snapshot = new ArrayList<>(sortFilterListeners);
                    }
                    // Delivery is listener by listener: each listener receives the whole batch
                    // before the next one gets any of it.
                    for (SortFilterListener listener : snapshot) {
                        for (SortFilterListener.SortFilterNotification n : uniqueNotifications) {
                            listener.onSortFilterChanged(n);
                        }
                    }
                }
            }
        };
        // Example: SORT at 0 ms, FILTER at 100 ms and SORT at 250 ms close one batch of three at
        // 550 ms; notifications arriving every 200 ms keep restarting the timer and hold the batch
        // back.
        notifications.buffer(boundary).subscribe(onNext);
    }

    // endregion

    public void addAppearanceListener(AppearanceListener listener) {
        listeners.add(listener);
    }

    public void removeAppearanceListener(AppearanceListener listener) {
        listeners.remove(listener);
    }

    public void addSortFilterListener(SortFilterListener listener) {
        synchronized (sortFilterListeners) {
            sortFilterListeners.add(listener);
        }
    }

    public void removeSortFilterListener(SortFilterListener listener) {
        synchronized (sortFilterListeners) {
            sortFilterListeners.remove(listener);
        }
    }

    public void dispatch(SortFilterListener.SortFilterNotification notification) {
        subject.onNext(notification);
    }

    // region Singleton

    /** The synchronized version of instance getter */
    public static synchronized NotificationBus getInstance() {
        if (instance == null) {
            instance = new NotificationBus();
        }

        return instance;
    }
    public static NotificationBus instance;

    // endregion
}
