package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.resources.DrawableIds;

import com.dratazo.sdk.external.PSCHelper;

import h.a.a.a.a.a_2;
import h.a.a.a.a.b_2;
import h.a.a.a.a.e_2;
import h.a.a.a.a.f_2;

import java.util.Iterator;

/**
 * Static helpers that queue styled notifications on the e_2.b() queue and drop the ones tied to an
 * activity.
 */
public class NotificationHelper {
    /**
     * Runs on the calling thread, while show only changes the same list on the main thread, so
     * call this from the main thread. A null activity matches no entry, because equals(null) on a
     * non-null f_4 is false.
     */
    public static void removeForActivity(Activity activity) {
        e_2 notificationQueue = e_2.b();

        Iterator<b_2> notificationIterator = notificationQueue.a.iterator();

        while (notificationIterator.hasNext()) {
            b_2 notificationView = notificationIterator.next();

            // Entries whose f_4 is null are always kept.
            if (notificationView.f_4 != null && notificationView.f_4.equals(activity)) {
                if (notificationView.e()) {
                    // The view is detached only when e() holds, and a view with no parent is left
                    // as it is.
                    ViewGroup parent = (ViewGroup) notificationView.d().getParent();

                    if (parent != null) {
                        parent.removeView(notificationView.d());
                    }
                }

                // Cancel every message still pending for this notification
                notificationQueue.removeMessages(-1040157475, notificationView);
                notificationQueue.removeMessages(794631, notificationView);
                notificationQueue.removeMessages(-1040155167, notificationView);

                // Removal goes through the iterator so the walk over the same list can go on.
                notificationIterator.remove();
            }
        }
    }

    public static void show(Activity activity, PSCHelper.PSCNotificationType type, String text, int duration, ViewGroup root, final View.OnClickListener listener) {
        // A null activity falls back to the current one. If that is null too, nothing is queued
        // and the listener is never called.
        if (activity == null) {
            activity = AppUtils.getForegroundActivity();
        }

        if (activity != null) {
            int durationInMilliseconds = duration;
            // Zero and negative durations all become -1, so 0 and -500 give the same config.
            if (durationInMilliseconds <= 0) {
                durationInMilliseconds = -1;
            }

            a_2.b_2 configBuilder = new a_2.b_2();
            configBuilder.a = durationInMilliseconds;
            a_2 config = new a_2(configBuilder, null);

            f_2 content;

            if (type == PSCHelper.PSCNotificationType.Success) {
                f_2.b_2 styleBuilder = new f_2.b_2();
                styleBuilder.m = DrawableIds.psc_icon_success40dp;
                styleBuilder.l = 16;
                // Pixel sizes follow screen density: at density 2.0, 12dp gives 24px and 60dp
                // gives 120px.
                styleBuilder.o = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.h_4 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.b = Color.parseColor("#48c17b");
                styleBuilder.a = config;
                content = styleBuilder.a();
            } else if (type == PSCHelper.PSCNotificationType.Warning) {
                f_2.b_2 styleBuilder = new f_2.b_2();
                styleBuilder.m = DrawableIds.psc_icon_warning40dp;
                styleBuilder.l = 16;
                styleBuilder.o = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.h_4 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.b = Color.parseColor("#f19251");
                styleBuilder.a = config;
                content = styleBuilder.a();
            } else if (type == PSCHelper.PSCNotificationType.Error) {
                f_2.b_2 styleBuilder = new f_2.b_2();
                styleBuilder.m = DrawableIds.psc_icon_error40dp;
                styleBuilder.l = 16;
                styleBuilder.o = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.h_4 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.b = Color.parseColor("#f4635b");
                styleBuilder.a = config;
                content = styleBuilder.a();
            }
            else {
                // Any other type, including null, gets the info icon and the blue colour.
                f_2.b_2 styleBuilder = new f_2.b_2();
                styleBuilder.m = DrawableIds.psc_icon_info40dp;
                styleBuilder.l = 16;
                styleBuilder.o = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.h_4 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics()));
                styleBuilder.b = Color.parseColor("#1895fb");
                styleBuilder.a = config;
                content = styleBuilder.a();
            }

            b_2 notification = null;

            if (root != null) {
                notification = new b_2(activity, text, content, root);
            } else {
                notification = new b_2(activity, text, content);
            }

            // A copy is needed because notification is assigned in two branches, so the anonymous
            // classes cannot capture it.
            final b_2 finalNotification = notification;

            notification.e = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The queue's c runs before the caller's listener. A null listener only skips
                    // the second call.
                    e_2.b().c(finalNotification);

                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            };

            final b_2 runnableNotification = notification;

            // The list only grows on the main thread. When show is already on it, the notification
            // is queued before show returns.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    e_2 notificationQueue = e_2.b();
                    notificationQueue.a.add(runnableNotification);
                    notificationQueue.a();
                }
            });
        }
    }
}
