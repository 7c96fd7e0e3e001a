/*
 * Ranges nearby beacons with the AltBeacon library and reports their distances to views. start
 * creates the BeaconManager once with a custom parser and then binds. Ranging begins in
 * ensurePermissions, reached from onBeaconServiceConnect or directly when already bound, once the
 * location and Bluetooth permissions are held. Each ranging callback lands in
 * didRangeBeaconsInRegion, which sorts beacons nearest first and matches each one against the
 * attached BeaconListener views of dataMap by their two identifiers. stop stops ranging and
 * unbinds, so a later start can bind again.
 */
package app.scene.detectors;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;
import app.scene.core.Element;
import androidx.core.content.ContextCompat;

public class BeaconScanner extends BaseSensorListener implements BeaconConsumer, RangeNotifier {
    public BeaconManager beaconManager = null;
    /**
     * Null identifiers make the region match every beacon.
     */
    public Region region = new Region("all-beacons-region", null, null, null);
    /**
     * The notifier registered when ranging starts; by default this scanner itself.
     */
    public RangeNotifier rangeNotifier = this;

    public BeaconScanner(Context context) {
        super(context);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        // Sorting nearest first sends the first near event to the closest matching beacon; the
        // collection is sorted in place.
        Collections.sort((List)beacons, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                Beacon b1 = (Beacon)o1;
                Beacon b2 = (Beacon)o2;
                return Double.compare(b1.getDistance(), b2.getDistance());
            }
        });

        // Shared across all beacons and views in one callback: once isNear returns true, no
        // further near checks run until the next callback.
        boolean nearSent = false;

        for (Beacon b : beacons) {
            // Beacons whose service UUID or type code differs from these fixed values are skipped.
            if (b.getServiceUuid() != 65194 || b.getBeaconTypeCode() != 0) {
                continue;
            }
            // The parser layout defines two identifier fields, read here by position.
            Identifier id1 = b.getIdentifiers().get(0);
            Identifier id2 = b.getIdentifiers().get(1);

            for (String eventKey : dataMap.keySet()) {
                Element v = ((ViewProxyManager) manager).getViewProxy(eventKey);
                if (v == null || !(v instanceof BeaconListener)) {
                    continue;
                }

                if (!v.isAttached()) {
                    continue;
                }

                BeaconListener proxy = (BeaconListener) v;

                // An identifier that cannot be parsed throws IllegalArgumentException, which skips
                // only that view.
                try {
                    // A view lacking either identifier is never matched; both are parsed as hex
                    // with a 0x prefix and must equal the beacon's.
                    if (proxy.getIdentifierOne() != null && proxy.getIdentifierTwo() != null) {
                        if (Identifier.parse("0x" + proxy.getIdentifierOne()).compareTo(id1) != 0 ||
                                Identifier.parse("0x" + proxy.getIdentifierTwo()).compareTo(id2) != 0) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    // Each number in the key's list selects an event: 0x90 asks isNear with the
                    // distance, and 0x107 sends onRanged.
                    for (Number e : dataMap.get(eventKey)) {
                        if (!nearSent && e.intValue() == 0x90) {
                            nearSent = proxy.isNear(b.getDistance());
                        } else if (e.intValue() == 0x107) {
                            proxy.onRanged(b.getDistance());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Invalid ID
                    e.printStackTrace();
                    continue;
                }
            }
        }
    }

    /**
     * Together with unbindService, this satisfies BeaconConsumer by delegating to this component's
     * context.
     */
    public Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public void unbindService(ServiceConnection serviceConnection) {
        getContext().unbindService(serviceConnection);
    }

    @Override
    public void start() {
        listening = true;

        // The parser and sample settings are applied only on the first start, so restarts do not
        // add a duplicate parser.
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstanceForApplication(getContext());

            BeaconParser beaconParser = new BeaconParser();
            beaconParser.setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
            beaconManager.getBeaconParsers().add(beaconParser);
            // RSSI samples older than 5000 ms drop out of the running average used for distance.
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000L);
            RangedBeacon.setSampleExpirationMilliseconds(5000L);
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000L);
        }

        BeaconManager instance = beaconManager;
        if (instance != null) {
            // Binding connects this consumer, which then starts ranging through
            // onBeaconServiceConnect; a consumer already bound is not connected again.
            instance.bind(this);

            // Permissions are checked here only when this consumer is bound.
            if (instance.isBound(this)) {
                ensurePermissions();
            }
        }
    }

    @Override
    public void stop() {
        listening = false;

        // Ranging stops before unbinding; a RemoteException is printed and the manager is kept for
        // a later start.
        if (beaconManager != null) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager.unbind(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        if (beaconManager != null) {
            ensurePermissions();
        }
    }

    /**
     * Both branches start ranging and then replace all range notifiers with rangeNotifier, so
     * calls from both start and onBeaconServiceConnect leave a single notifier. If any permission
     * is missing, all three are requested, and anything short of a full grant leaves ranging off.
     */
    public final void ensurePermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)  {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                beaconManager.removeAllRangeNotifiers();
                if (rangeNotifier != null) {
                    beaconManager.addRangeNotifier(rangeNotifier);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Dexter.withActivity(AppUtils.getForegroundActivity())
                .withPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            try {
                                beaconManager.startRangingBeaconsInRegion(region);
                                beaconManager.removeAllRangeNotifiers();
                                if (rangeNotifier != null) {
                                    beaconManager.addRangeNotifier(rangeNotifier);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
        }
    }
}
