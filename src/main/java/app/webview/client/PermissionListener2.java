/*
 * Dexter listener that finishes a file chooser request after the permission dialog. When every
 * requested permission is granted, it hands the page's callback to the web view and opens the
 * camera; otherwise it answers the page with null.
 */
package app.webview.client;

import android.webkit.ValueCallback;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionListener2 implements MultiplePermissionsListener {
    public final CustomWebView.ChromeClient owner;
    public final ValueCallback callback;

    public PermissionListener2(CustomWebView.ChromeClient owner, ValueCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
        if (multiplePermissionsReport.areAllPermissionsGranted()) {
            this.owner.getCustomWebView().fileCallback = callback;
            this.owner.openCamera();
        } else if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // Goes straight on to the system dialog without showing any rationale.
        permissionToken.continuePermissionRequest();
    }

}
