/*
 * Checks that push registration follows the push_notifications settings in a channel's data, and
 * what happens when a push arrives. The first test shows that no endpoint is stored when the GCM
 * entry has no appId. The second waits for the device token, the application endpoint and the
 * topic to be stored. It then delivers a push to the app's messaging service, reads the
 * notification that results and sends its tap intent. The folder screen for the open publication
 * must come back with the same loader.
 */
package com.dratazo.sdk.core.misc.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.camera.marker.ServicesScene;
import app.publication.download.PublicationCache;
import app.push.PushManager;
import app.util.AppUtils;

/** J48: push registration from the channel's settings, and a push shown as a notification that opens the publication. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One scene per test instance; the After method stops it, so its server and state end with
     * each test.
     */
    private final ServicesScene scene = new ServicesScene();

    @After
    public void tearDown() {
        scene.stop();
    }

    /** Without the optional app id no device token is had, and no endpoint is asked for without one. */
    @Test
    public void withoutAnAppIdNoEndpointIsAskedFor() throws Exception {
        // Cleared so registration starts from nothing and is not already done by an earlier test.
        PushManager.instance = null;
        scene.start(folder.newFolder(), Map.of("push_notifications", Map.of(
                "GCM", List.of(Map.of("token", "arn:aws:sns:eu-west-1:000000000000:app/GCM/radio", "senderId", "000000000000")))));
        assertNull(scene.sync());
        // The condition is never true, so the loop runs the full 2000 ms and registration has
        // every chance to happen before the check.
        scene.run(2000, () -> false);
        assertNull(AppUtils.getStringPref("kPSCApplicationEndPoint"));
    }

    @Test
    public void aPushShowsItsNotificationWhoseTapOpensThePublication() throws Exception {
        PushManager.instance = null;
        scene.start(folder.newFolder(), Map.of("push_notifications", Map.of(
                "GCM", List.of(Map.of("token", "arn:aws:sns:eu-west-1:000000000000:app/GCM/radio",
                        "senderId", "000000000000", "appId", "1:000000000000:android:0123456789abcdef")),
                "topic", List.of(Map.of("token", "arn:aws:sns:eu-west-1:000000000000:demo")))));
        assertNull(scene.sync());
        // Token, endpoint, then the channel's topic.
        scene.run(10000, () -> AppUtils.getStringPref("kPSCAWSTopicArn-demo") != null);
        assertNotNull(AppUtils.getStringPref("kPSCGCMDeviceToken"));
        assertEquals("arn:aws:sns:eu-west-1:000000000000:app/GCM/radio", AppUtils.getStringPref("kPSCApplicationArn"));
        assertNotNull(AppUtils.getStringPref("kPSCApplicationEndPoint"));

        scene.open("pub-services");
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("message", "A new issue is out");
        // Finds the service by the messaging action within the app's own package, so the test does
        // not name the service class.
        ResolveInfo service = app.getPackageManager().resolveService(push, 0);
        // create then startCommand hands the push intent to the service the way the system would.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), push).create().startCommand(0, 1);

        // The push is read from notification id 1.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("A new issue is out", shadowOf(notification).getContentText());
        // getSavedIntent reads the intent inside the PendingIntent without sending it; the real
        // send is made below.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PSCProjectFolderActivity.class.getName(), tap.getComponent().getClassName());

        // The tap names the open publication's loader; the single-task folder screen comes back.
        notification.contentIntent.send();
        // Again a fixed wait for the full 3000 ms, so the tap's activity start is carried out.
        scene.run(3000, () -> false);
        assertSame(scene.folder, scene.host.activities.get(scene.host.activities.size() - 1));
        // The loader is looked up by the id and time extras the tap carried, so this proves the
        // tap named the loader of the screen that came back.
        assertSame(scene.folder.folderState, PublicationCache.getInstance()
                .getLoader(tap.getStringExtra("psc_p_id"), tap.getLongExtra("psc_p_time", 0L)));
    }
}
