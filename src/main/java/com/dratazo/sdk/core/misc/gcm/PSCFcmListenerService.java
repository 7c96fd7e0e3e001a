/*
 * Turns each incoming Firebase data message into a single system notification, and re-registers
 * for push whenever the Firebase token changes. onMessageReceived takes the text from the data
 * payload's message entry and builds a tap target from the app's foreground state and
 * PublicationRegistry. It then posts the notification under the app's label and icon. onNewToken
 * clears the PushManager subscriptions and then registers the viewer's current channel again.
 */
package com.dratazo.sdk.core.misc.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCViewer;

import app.publication.cache.PublicationRegistry;
import app.push.PushManager;
import app.resources.DrawableIds;
import app.util.AppContext;
import app.util.AppUtils;

public class PSCFcmListenerService extends FirebaseMessagingService {
    public PSCFcmListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = this.getApplicationContext();
        // Null when the payload has no message entry. The notification then shows no body text.
        String alert = message.getData().get("message");
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent launchIntent = null;
                Activity topActivity = AppUtils.getForegroundActivity();
                // With no app screen in front, tapping starts the app's launcher activity.
                // Otherwise it opens PSCProjectFolderActivity on the publication last opened.
                if (topActivity == null) {
                    launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                } else {
                    launchIntent = new Intent(context, PSCProjectFolderActivity.class);
                    // Carries the registry's last publication id and update time so the folder
                    // screen can reopen that publication.
                    launchIntent.putExtra("psc_p_id", PublicationRegistry.getInstance().lastId);
                    launchIntent.putExtra("psc_p_time", PublicationRegistry.getInstance().lastUpdate);
                }

                if (launchIntent != null) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means each new message replaces the
                    // extras of the earlier pending intent. FLAG_IMMUTABLE is the mutability flag
                    // that newer Android versions require.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if (contentIntent != null) {
                        // The bundled info icon is the fallback large icon when the app's own info
                        // cannot be read.
                        int icon = DrawableIds.psc_icon_info40dp;
                        android.app.NotificationManager mNM = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        String applicationName = null;
                        ApplicationInfo applicationInfo = null;
                        try {
                            // A lookup failure is swallowed. The null applicationInfo then selects
                            // the fallback title and icon below.
                            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                        } catch (Exception e) {
                        }
                        if (applicationInfo != null) {
                            icon = applicationInfo.icon;
                            // getApplicationLabel returns a CharSequence, and this cast expects it
                            // to be a String.
                            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
                        } else {
                            applicationName = ":-)";
                        }

                        if (mNM != null) {
                            // AppContext.getAppId() is used as the notification channel id.
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, AppContext.getAppId());
                            mBuilder.setSmallIcon(DrawableIds.psc_icon_info40dp);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
                            mBuilder.setContentTitle(applicationName);
                            mBuilder.setContentText(alert);
                            mBuilder.setDefaults(Notification.DEFAULT_ALL);
                            mBuilder.setAutoCancel(true);
                            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            mBuilder.setContentIntent(contentIntent);
                            // The fixed id 1 makes each new message replace the previous
                            // notification instead of stacking.
                            mNM.notify(1, mBuilder.build());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Subscriptions are cleared before registering, so registration starts from an empty
        // subscription set for the new token.
        PushManager.getInstance().clearSubscriptions();
        PushManager.getInstance().register(PSCViewer.getInstance().getCurrentChannel());
    }


}
