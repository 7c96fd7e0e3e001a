/*
 * Starts the launcher under Robolectric with every app host aimed at a loopback port that nothing
 * listens on, so channel sync fails and the launcher must end on its error dialog. The @Before
 * method rewrites the static UrlConfig hosts before any test runs. Each test then launches through
 * AppHost and runs it until the latest dialog differs from the one recorded before launch. The
 * tests then check the texts that AppHost collected under "Dialog".
 */
package com.dratazo.viewer.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;
import com.gospelurbain.radio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import app.run.AppHost;
import app.util.AppUtils;
import dratazo.sync.UrlConfig;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /** Points the app's hosts at a loopback port nothing listens on. */
    @Before
    public void noServer() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at the end of the try
        // leaves that port with no listener, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        // All three hosts get the same URL, so every request the app makes goes to the closed
        // port.
        UrlConfig.host = UrlConfig.dataHost = UrlConfig.popeyeHost = "http://" + address + ":" + closedPort;
    }

    /** J1/J2 with no server answering: loading screen, channel sync, then the sync error to retry. */
    @Test
    public void launcherStartWithoutServerShowsTheSyncError() throws Exception {
        AppHost host = new AppHost(null, null);
        // Recorded so that the wait below ends on a dialog shown by this launch, not on one left
        // from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity launcher = host.launch(null);
        assertEquals(LauncherActivity.class, launcher.getClass());
        // Drives the app until a new dialog appears, with 20000 as the bound given to AppHost.run.
        host.run(20000, () -> ShadowDialog.getLatestDialog() != before);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        List<String> texts = host.shown.get("Dialog");
        assertEquals(launcher.getString(R.string.error_dialog_title), texts.get(0));
        // The message must equal what AppUtils gives for a web service failure, which ties the
        // dialog to the failed sync.
        assertEquals(AppUtils.getErrorMessage(new PSCException(PSCException.PSCExceptionType.WebServiceFailed)), texts.get(1));
        assertTrue(texts.contains(launcher.getString(R.string.global_retry)));
    }

    /** A link's channel (keys with the ':' prefix) is synced before the default one, which the error then offers. */
    @Test
    public void linkChannelComesBeforeTheDefault() throws Exception {
        AppHost host = new AppHost(null, null);
        Dialog before = ShadowDialog.getLatestDialog();
        // Query keys with a leading ':' carry the linked channel's id and token.
        Activity launcher = host.launch(Uri.parse("gospelurbainradio://open?:channel_id=linked&:channel_token=linked-token"));
        host.run(20000, () -> ShadowDialog.getLatestDialog() != before);

        // The linked channel is the current one even though its sync failed.
        assertEquals("linked", PSCViewer.getInstance().getCurrentChannel().getId());
        assertTrue(host.shown.get("Dialog").contains(launcher.getString(R.string.global_cancel)));
    }
}
