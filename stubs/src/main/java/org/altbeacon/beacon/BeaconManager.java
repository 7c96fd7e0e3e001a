// Stand-in for AltBeacon's BeaconManager (AltBeacon is not served by the registry), written from the
// app's calls. Ranging runs a Bluetooth LE scan (Android's BluetoothLeScanner) while a region is
// ranged; every scan period (1.1 s) each range notifier gets, per ranged region, the beacons heard
// in that period that the beacon parsers read and the region matches.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    static final long SCAN_PERIOD = 1100;
    static BeaconManager instance;

    final Context context;
    final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<>();
    final Set<Region> rangedRegions = new CopyOnWriteArraySet<>();
    /** Every beacon heard while ranging, by identifiers, so its signal samples build up. */
    final Map<List<Identifier>, Beacon> tracked = new HashMap<>();
    /** The beacons heard in the current scan period. */
    final Map<List<Identifier>, Beacon> heard = new LinkedHashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothLeScanner scanner;
    ScanCallback scanCallback;

    BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * bind calls onBeaconServiceConnect at once, on the caller's thread and before bind returns,
     * while AltBeacon connects to its scanning service and calls back later. A consumer that is
     * already bound gets no second call.
     */
    public void bind(BeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            consumer.onBeaconServiceConnect();
        }
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    /**
     * The last consumer to leave stops all ranging.
     */
    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            stopScan();
        }
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    /**
     * @throws RemoteException never here; kept for the callers that catch it
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        // Ranging starts here whether or not any consumer is bound; AltBeacon throws
        // RemoteException when none is.
        rangedRegions.add(region);
        startScan();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        if (rangedRegions.isEmpty()) {
            stopScan();
        }
    }

    synchronized void startScan() {
        if (scanCallback != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            android.util.Log.w("BeaconManager", "Bluetooth LE scanning is not available");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onScanned(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanned(result);
                }
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(cycle, SCAN_PERIOD);
    }

    synchronized void stopScan() {
        handler.removeCallbacks(cycle);
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // the adapter was turned off
            }
        }
        scanCallback = null;
        scanner = null;
        heard.clear();
        tracked.clear();
    }

    synchronized void onScanned(ScanResult result) {
        if (result.getScanRecord() == null) {
            return;
        }
        for (BeaconParser parser : beaconParsers) {
            Beacon parsed = parser.fromScanData(result.getScanRecord().getBytes(),
                    result.getScanRecord().getDeviceName(), result.getDevice().getAddress());
            if (parsed != null) {
                Beacon beacon = tracked.get(parsed.identifiers);
                if (beacon == null) {
                    beacon = parsed;
                    tracked.put(parsed.identifiers, parsed);
                }
                beacon.rssi.addMeasurement(result.getRssi());
                heard.put(beacon.identifiers, beacon);
                return;
            }
        }
    }

    final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            List<Beacon> beacons;
            synchronized (BeaconManager.this) {
                if (scanCallback == null) {
                    return;
                }
                beacons = new ArrayList<>(heard.values());
                heard.clear();
                handler.postDelayed(this, SCAN_PERIOD);
            }
            for (Region region : rangedRegions) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    if (region.matchesBeacon(beacon)) {
                        inRegion.add(beacon);
                    }
                }
                for (RangeNotifier notifier : rangeNotifiers) {
                    notifier.didRangeBeaconsInRegion(new ArrayList<>(inRegion), region);
                }
            }
        }
    };
}
