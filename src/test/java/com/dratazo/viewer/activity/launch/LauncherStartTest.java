package com.dratazo.viewer.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.dratazo.sdk.external.PSCException;
import com.gospelurbain.radio.R;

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

    /** J1/J2 with no server answering: loading screen, channel sync, then the sync error to retry. */
    @Test
    public void launcherStartWithoutServerShowsTheSyncError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        UrlConfig.host = UrlConfig.dataHost = UrlConfig.popeyeHost = "http://" + address + ":" + closedPort;

        AppHost host = new AppHost(null, null);
        Activity launcher = host.launch();
        assertEquals(LauncherActivity.class, launcher.getClass());
        host.run(20000, () -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        List<String> texts = host.shown.get("Dialog");
        assertEquals(launcher.getString(R.string.error_dialog_title), texts.get(0));
        assertEquals(AppUtils.getErrorMessage(new PSCException(PSCException.PSCExceptionType.WebServiceFailed)), texts.get(1));
        assertTrue(texts.contains(launcher.getString(R.string.global_retry)));
    }
}
