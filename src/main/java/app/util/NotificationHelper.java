/*
 * Builds a Crouton notification for an activity, or for the foreground activity when none is
 * given. It picks an icon and background color by notification type, then hands the notification
 * to Crouton's queue on the main thread. Each notification hides itself on tap before passing the
 * tap to an optional caller listener. removeForActivity clears the queued notifications for one
 * activity, and both entry points work on Crouton's shared per-activity queue.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.resources.DrawableIds;

import com.dratazo.sdk.external.PSCHelper;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Static helpers that queue styled notifications (Crouton) and drop the ones tied to an
 * activity.
 */
public class NotificationHelper {
    /**
     * Runs on the calling thread, while show only changes Crouton's queue on the main thread, so
     * call this from the main thread.
     */
    public static void removeForActivity(Activity activity) {
        Crouton.clearCroutonsForActivity(activity);
    }

    /**
     * Shows text in the style for the given type. duration is in milliseconds, and root, if given,
     * is the view group that hosts the notification.
     */
    public static void show(Activity activity, PSCHelper.PSCNotificationType type, String text, int duration, ViewGroup root, final View.OnClickListener listener) {
        // A null activity is replaced by the foreground one. If that is also null, the method
        // returns without showing anything or raising an error.
        if (activity == null) {
            activity = AppUtils.getForegroundActivity();
        }

        if (activity != null) {
            int durationInMilliseconds = duration;
            // Zero and negative durations both become -1 before they reach Crouton's
            // Configuration. For example, 0 and -500 become -1, and 3000 stays 3000.
            if (durationInMilliseconds <= 0) {
                durationInMilliseconds = -1;
            }

            Configuration.Builder configBuilder = new Configuration.Builder();
            configBuilder.setDuration(durationInMilliseconds);
            Configuration config = configBuilder.build();

            // All four branches share one layout: 12 dp padding and a 60 dp height, converted to
            // pixels with the activity's display metrics. At density 2.0 these are 24 px and 120
            // px. Only the icon and background color differ between branches.
            Style content;

            if (type == PSCHelper.PSCNotificationType.Success) {
                Style.Builder styleBuilder = new Style.Builder();
                styleBuilder.setImageResource(DrawableIds.psc_icon_success40dp);
                styleBuilder.setGravity(Gravity.CENTER_VERTICAL);
                styleBuilder.setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setBackgroundColorValue(Color.parseColor("#48c17b"));
                styleBuilder.setConfiguration(config);
                content = styleBuilder.build();
            } else if (type == PSCHelper.PSCNotificationType.Warning) {
                Style.Builder styleBuilder = new Style.Builder();
                styleBuilder.setImageResource(DrawableIds.psc_icon_warning40dp);
                styleBuilder.setGravity(Gravity.CENTER_VERTICAL);
                styleBuilder.setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setBackgroundColorValue(Color.parseColor("#f19251"));
                styleBuilder.setConfiguration(config);
                content = styleBuilder.build();
            } else if (type == PSCHelper.PSCNotificationType.Error) {
                Style.Builder styleBuilder = new Style.Builder();
                styleBuilder.setImageResource(DrawableIds.psc_icon_error40dp);
                styleBuilder.setGravity(Gravity.CENTER_VERTICAL);
                styleBuilder.setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setBackgroundColorValue(Color.parseColor("#f4635b"));
                styleBuilder.setConfiguration(config);
                content = styleBuilder.build();
            }
            else {
                Style.Builder styleBuilder = new Style.Builder();
                styleBuilder.setImageResource(DrawableIds.psc_icon_info40dp);
                styleBuilder.setGravity(Gravity.CENTER_VERTICAL);
                styleBuilder.setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, activity.getResources().getDisplayMetrics())));
                styleBuilder.setBackgroundColorValue(Color.parseColor("#1895fb"));
                styleBuilder.setConfiguration(config);
                content = styleBuilder.build();
            }

            Crouton notification = null;

            // With a root, the Crouton is attached to that view group. Otherwise only the activity
            // is passed, and Crouton places the notification itself.
            if (root != null) {
                notification = Crouton.makeText(activity, text, content, root);
            } else {
                notification = Crouton.makeText(activity, text, content);
            }

            // This final copy is what the anonymous click listener captures.
            final Crouton finalNotification = notification;

            notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hide runs before the caller's listener. A null listener only skips
                    // the second call.
                    Crouton.hide(finalNotification);

                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });

            final Crouton runnableNotification = notification;

            // runOnUiThread runs show at once when already on the main thread, and otherwise posts
            // it to the main handler.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runnableNotification.show();
                }
            });
        }
    }
}
