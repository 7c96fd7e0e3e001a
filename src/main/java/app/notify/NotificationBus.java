package app.notify;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.collections.CollectionUtils;

/**
 * Holds the listener lists. Sort/filter notifications pushed into subject are buffered over 300 ms
 * windows, and each batch goes through CollectionUtils.uniq before delivery.
 */
public class NotificationBus {

    // region Fields

    public ArrayList<AppearanceListener> appearanceListeners = new ArrayList<>();
    /**
     * Iterated during every batch delivery; changing it while delivery runs can throw
     * ConcurrentModificationException.
     */
    public ArrayList<SortFilterListener> sortFilterListeners = new ArrayList<>();
    /**
     * Callers emit notifications here; the subscription made in the constructor drains it.
     */
    public a.d.j.a_2<SortFilterListener.SortFilterNotification> subject;

    // endregion

    // region Constructors

    @SuppressLint("CheckResult")
    public NotificationBus() {

        a.d.j.a_2<SortFilterListener.SortFilterNotification> notifications = new a.d.j.a_2<>();
        subject = notifications;
        // The window unit is milliseconds, so the 300L below means 0.3 seconds.
        TimeUnit unit = TimeUnit.MILLISECONDS;
        a.d.c_2 scheduler = a.d.i.a_2.a_5;
        a.d.g.b.b_2.a(unit, "unit is null");
        a.d.g.b.b_2.a(scheduler, "scheduler is null");
        // Notifications are collected in batches whose end is given by a 300 ms timed boundary on the subject
        a.d.g.e.a.c_2 boundary = new a.d.g.e.a.c_2<>(notifications, 300L, unit, scheduler);
        a.d.g.h.b_2 bufferSupplier = a.d.g.h.b_2.INSTANCE;
        a.d.g.b.b_2.a(boundary, "boundary is null");
        a.d.g.b.b_2.a(bufferSupplier, "bufferSupplier is null");
        a.d.a_2 observable = new a.d.g.e.a.b_2<>(notifications, boundary, bufferSupplier);
        a.d.f.b_2 onNext = new a.d.f.b_2() {

            @Override
            public void a(Object o) {
                // Null batches are skipped without calling any listener.
                List list = (List) o;
                if (list != null) {
                    List<SortFilterListener.SortFilterNotification> uniqueNotifications = CollectionUtils.uniq(list);

                    // Listeners form the outer loop, so each listener receives the whole batch in
                    // order before the next one does.
                    for (SortFilterListener listener : sortFilterListeners) {
                        for (SortFilterListener.SortFilterNotification n : uniqueNotifications) {
                            listener.onSortFilterChanged(n);
                        }
                    }
                }
            }
        };
        a.d.f.b_2 onError = a.d.g.b.a_2.c;
        a.d.f.a_2 onComplete = a.d.g.b.a_2.a_5;
        a.d.f.b_2 onSubscribe = a.d.g.b.a_2.b;
        a.d.g.b.b_2.a(onNext, "onNext is null");
        a.d.g.b.b_2.a(onError, "onError is null");
        a.d.g.b.b_2.a(onComplete, "onComplete is null");
        a.d.g.b.b_2.a(onSubscribe, "onSubscribe is null");
        // The returned subscription is discarded, hence the CheckResult suppression on the
        // constructor.
        observable.e(new a.d.g.d.a_2<>(onNext, onError, onComplete, onSubscribe));
    }

    // endregion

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
