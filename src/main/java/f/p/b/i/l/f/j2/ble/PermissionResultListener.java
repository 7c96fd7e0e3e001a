package f.p.b.i.l.f.j2.ble;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Finishes BLEDetector.initBluetooth once the location and Bluetooth permissions are answered:
 * with all of them granted, scanning, advertising and the state receiver start; otherwise the
 * detector is left not scanning.
 */
public class PermissionResultListener implements MultiplePermissionsListener {
    public final BLEDetector detector;

    public PermissionResultListener(BLEDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
            detector.startLeScan();
            detector.startAdvertising();
            detector.registerStateReceiver();
        } else {
            detector.scanning = false;
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // The rationale step is skipped and the system dialog is shown directly.
        token.continuePermissionRequest();
    }
}
