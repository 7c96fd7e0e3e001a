/*
 * Runs Bluetooth LE in both roles for the elements in dataMap that implement BleDataListener. As a
 * central it scans for and connects to peripherals advertising the listeners' service UUIDs, and
 * as a peripheral it opens a GATT server and advertises those same services so centrals can
 * connect. setDataMap collects the service and characteristic UUIDs, start and initBluetooth bring
 * up scanning, advertising and a state receiver, and stopBluetooth tears all of it down and resets
 * every queue. Received values pass through handleCharacteristicData to dispatchToDetectors, which
 * calls each matching listener's handleMessage. Values from sendMessage are queued as writes per
 * connected GATT and as notifications per connected central, and each queue sends one item per
 * processWriteQueue or processNotifyQueue call under lock.
 */
package f.p.b.i.l.f.j2.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;

import app.scene.core.Element;
import app.scene.detectors.BaseSensorListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;
import lib.logging.core.output.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class BLEDetector extends BaseSensorListener {
    public static final UUID MESSAGE_SERVICE_UUID = UUID.fromString("0000fadd-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Reports the adapter state to each listener found in dataMap as message type 2, true for on
     * and false for off. The turning-on and turning-off states are dropped, so listeners only see
     * the two settled states. It does nothing until initBluetooth has obtained the adapter.
     */
    public final void notifyAdapterState() {
        if (bluetoothAdapter == null) return;
        int state = bluetoothAdapter.getState();
        if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;

        for (String elementId : dataMap.keySet()) {
            Element e = ((ViewProxyManager) manager).getViewProxy(elementId);
            if (e != null && e instanceof BleDataListener ) {
                // 2 = bluetooth adapter state
                ((BleDataListener) e).handleMessage(2, null, state == BluetoothAdapter.STATE_ON);
            }
        }
    }

    /**
     * Routes one received characteristic value and returns true only when a value under
     * MESSAGE_SERVICE_UUID is not a number. Text that parses as a float, including "NaN" or
     * "Infinity", goes out as type 0 with the float, and any other text goes out as type 1 with
     * null data. With uartStyle, text chunks are instead buffered per characteristic until the
     * literal "EOM" arrives: "hel", "lo", "EOM" leave "hello" buffered, then one type 1 dispatch
     * fires. The battery level characteristic is matched by its own UUID in any service and sent
     * as type 0 with the unsigned byte at offset 0.
     */
    public static boolean handleCharacteristicData(BLEDetector detector, BluetoothGattCharacteristic characteristic, boolean uartStyle) {

        boolean result = false;

        if (characteristic.getService().getUuid().equals(MESSAGE_SERVICE_UUID)) {
            String stringValue = characteristic.getStringValue(0);
            try {
                float value = Float.parseFloat(stringValue);
                detector.dispatchToDetectors(0, characteristic, value);
            } catch (Exception e) {
                // not a number, so it is part of a message
                if (uartStyle) {
                    if (stringValue.equals("EOM")) { // end of message marker
                        // A failing dispatch is caught here so the buffer below is still removed
                        // and the next message starts empty.
                        try {
                            detector.dispatchToDetectors(1, characteristic, null);

                        } catch (Exception de) {
                            de.printStackTrace();
                        }
                        // Removed only after the dispatch returns, so the joined text is still in
                        // partialValues while listeners handle this type 1 message.
                        detector.partialValues.remove(characteristic);
                    } else { // keep appending longer messages, which will be terminated by "EOM"
                        String v = detector.partialValues.get(characteristic);
                        if (v == null) {
                            detector.partialValues.put(characteristic, stringValue);
                        } else {
                            detector.partialValues.put(characteristic, v + stringValue);
                        }
                    }
                } else {
                    detector.dispatchToDetectors(1, characteristic, null);
                }
                result = true;
            }

        } else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            detector.dispatchToDetectors(0, characteristic, value);
        }

        return result;

    }

    /**
     * Text buffered per characteristic object by uartStyle handling until "EOM" arrives.
     */
    public HashMap<BluetoothGattCharacteristic, String> partialValues = new HashMap<>();
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BluetoothLeAdvertiser leAdvertiser;
    public BluetoothGattServer gattServer;
    /**
     * Set once initBluetooth commits to starting with the adapter on, and cleared by
     * stopBluetooth. initBluetooth returns at once while it is true, and the state receiver uses
     * it to decide whether to start or stop.
     */
    public boolean scanning = false;
    public ScanCallback scanCallback;
    public AdvertiseCallback advertiseCallback;
    public BluetoothGattServerCallback gattServerCallback;
    public BroadcastReceiver stateReceiver;
    /**
     * Characteristics whose notifications are still to be enabled on a remote GATT.
     * processWriteQueue drains this list before any value write, and isIdle treats a non-empty
     * list as busy.
     */
    public ArrayList<BluetoothGattCharacteristic> pendingNotifyCharacteristics = new ArrayList<>();
    public ArrayList<BluetoothGattCharacteristic> pendingWriteCharacteristics = new ArrayList<>();
    /**
     * Mirrors the characteristics currently in pendingWriteCharacteristics, so a characteristic
     * sits in the write queue at most once and its extra values wait in pendingWriteValues.
     */
    public HashSet<BluetoothGattCharacteristic> queuedCharacteristics = new HashSet<>();
    /**
     * Values still to be written, oldest first, per characteristic: sendMessage appends and
     * processWriteQueue takes from the front.
     */
    private HashMap<BluetoothGattCharacteristic, ArrayList<Object>> pendingWriteValues = new HashMap<>();
    /**
     * Notifications waiting for the GATT server, each a map with "characteristic" and "device"
     * plus either "value" or "EOM" set to true.
     */
    public ArrayList<HashMap> notifyQueue = new ArrayList<>();
    /**
     * True while a descriptor or characteristic write has been handed to a remote GATT and the
     * next queue item must wait.
     */
    public boolean writeInProgress = false;
    /**
     * True while a notification is in flight; GattServerHandler.onNotificationSent clears it and
     * starts the next one.
     */
    public boolean notifyInProgress = false;
    /**
     * Guards the queues, flags and connection maps across Bluetooth callback threads and
     * sendMessage callers. The send methods recurse while holding it, which works because Java
     * monitors are reentrant.
     */
    public final Object lock = new Object();
    /**
     * Remote peripherals this device has connected to as a central. An entry is added on the first
     * scan result for a device, so later results do not connect again.
     */
    public HashMap<BluetoothDevice, BluetoothGatt> connectedGatts = new HashMap<>();
    /**
     * Centrals currently connected to this device's GATT server, kept up to date by
     * GattServerHandler.
     */
    public HashSet<BluetoothDevice> connectedDevices = new HashSet<>();
    /**
     * Used as a set of devices already reported as paired; the stored value is always true.
     */
    public HashMap<BluetoothDevice, Boolean> pairedDevices = new HashMap<>();
    /**
     * Service UUIDs gathered from the listeners, or null when none gave a valid one. Null means
     * the scan is unfiltered and no GATT server or advertising is started.
     */
    public ArrayList<ParcelUuid> serviceUuids = new ArrayList<>();
    /**
     * Characteristic UUIDs per service, merged across listeners that share a service;
     * startAdvertising builds the server's characteristics from it.
     */
    public HashMap<ParcelUuid, ArrayList<UUID>> characteristicsByService = new HashMap<>();

    public BLEDetector(Context c) {
        super(c);
    }

    /**
     * Rebuilds serviceUuids and characteristicsByService from the listeners in the new map. A
     * listener whose service UUID does not parse is skipped with a printed trace. Listeners on the
     * same service merge their lists without duplicates, so [A, B] and [B, C] give [A, B, C]. When
     * already listening, Bluetooth is stopped and started again so scan filters, GATT services and
     * advertisement use the new UUIDs, while the state receiver stays registered.
     */
    @Override
    public void setDataMap(HashMap hm) {
        dataMap = hm;
        serviceUuids = new ArrayList<>();
        characteristicsByService = new HashMap<>();
        for (String elementId : dataMap.keySet()) {
            Element e = ((ViewProxyManager) manager).getViewProxy(elementId);
            if (e != null && e instanceof BleDataListener) {
                String sUuid_ = ((BleDataListener) e).getServiceUuid();
                try {
                    ParcelUuid pUuid = ParcelUuid.fromString(sUuid_);
                    if (!serviceUuids.contains(pUuid)) {
                        serviceUuids.add(pUuid);
                    }
                    ArrayList<UUID> characteristics = ((BleDataListener) e).getCharacteristicUuids();
                    ArrayList<UUID> existing = characteristicsByService.get(pUuid);
                    if (existing == null) {
                        characteristicsByService.put(pUuid, characteristics);
                    } else {
                        for (UUID ch : characteristics) {
                            if (!existing.contains(ch)) {
                                existing.add(ch);
                            }
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        }
        if (serviceUuids.isEmpty()) {
            serviceUuids = null;
        }
        if (listening) {
            stopBluetooth(false);
            initBluetooth();
        }
    }

    /**
     * Reports a device only the first time: it records it in pairedDevices, sends type 3 with true
     * to each listener found in dataMap, and returns true. Later calls for the same device, such
     * as a subscription after the connect that already reported it, return false and send nothing.
     * A device can be reported again only after onDeviceUnpaired or stopBluetooth clears it.
     */
    public static boolean onDevicePaired(BLEDetector detector, BluetoothDevice device) {
        boolean result = false;
        Boolean x = detector.pairedDevices.get(device);
        if (x == null) {
            synchronized (detector.lock) {
                Logger.debug("PSCBLEDetectorView", "Paired with device: " + device);
                detector.pairedDevices.put(device, true);
                for (String elementId : detector.dataMap.keySet()) {
                    Element e = ((ViewProxyManager) detector.manager).getViewProxy(elementId);
                    if (e != null && e instanceof BleDataListener) {
                        // 3 = pairing state
                        ((BleDataListener) e).handleMessage(3, null, true);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Mirror of onDevicePaired: only a device recorded as paired is removed and reported, as type
     * 3 with false, returning true. Unlike pairing, only listeners whose element is attached
     * receive it.
     */
    public static boolean onDeviceUnpaired(BLEDetector detector, BluetoothDevice device) {
        boolean result = false;
        Boolean x = detector.pairedDevices.get(device);
        if (x != null) {
            synchronized (detector.lock) {
                Logger.debug("PSCBLEDetectorView", "UnPaired with device: " + device);
                detector.pairedDevices.remove(device);
                for (String elementId : detector.dataMap.keySet()) {
                    Element e = ((ViewProxyManager) detector.manager).getViewProxy(elementId);
                    if (e != null && e instanceof BleDataListener && e.isAttached()) {
                        ((BleDataListener) e).handleMessage(3, null, false);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Marks the detector as listening before initBluetooth, so the state receiver and setDataMap
     * know to restart Bluetooth later.
     */
    @Override
    public void start() {
        listening = true;
        initBluetooth();
    }

    /**
     * Also unregisters the state receiver, unlike the restarts in setDataMap and on adapter off,
     * so a later switch-on no longer restarts anything.
     */
    @Override
    public void stop() {
        listening = false;
        stopBluetooth(true);
    }

    /**
     * Delivers a message to each attached listener whose service UUID, lower-cased, equals the
     * characteristic's service UUID string and whose characteristic list contains the
     * characteristic's UUID. UUID.toString yields lower case, so a listener service given in upper
     * case still matches.
     */
    @TargetApi(18)
    public final void dispatchToDetectors(int messageType, BluetoothGattCharacteristic characteristic, Object data) {
        UUID characteristicUuid = characteristic.getUuid();
        for (String elementId : dataMap.keySet()) {
            Element e = ((ViewProxyManager) manager).getViewProxy(elementId);
            if (e != null && e instanceof BleDataListener && e.isAttached()) {
                BleDataListener ble = ((BleDataListener) e);
                if (ble.getServiceUuid() != null && ble.getServiceUuid().toLowerCase().equals(characteristic.getService().getUuid().toString())) {
                    ArrayList<UUID> detectorUuids = ble.getCharacteristicUuids();
                    if (detectorUuids.contains(characteristicUuid)) {
                        // try the upper case uuid first, then the lower case one
                        boolean handled = ble.handleMessage(messageType, characteristicUuid.toString().toUpperCase(), data);
                        if (!handled) {
                            ble.handleMessage(messageType, characteristicUuid.toString().toLowerCase(), data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires the LE system feature and API 21 or later. Once the adapter is on, it also requires
     * support for multiple advertisements, so a device that can scan but not advertise that way
     * counts as unsupported. An adapter that is present but off also answers true.
     */
    @TargetApi(21)
    public boolean isBleSupported() {
        if (!AppContext.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        // Before the adapter is read (the detector not started yet) it counts as supported.
        return bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON || bluetoothAdapter.isMultipleAdvertisementSupported();
    }

    /**
     * Only strings and byte arrays are written into the characteristic; any other value, including
     * null, leaves its current value in place.
     */
    private static void applyValue(BluetoothGattCharacteristic characteristic, Object value) {
        if (value instanceof String) {
            characteristic.setValue((String) value);
        } else if (value instanceof byte[]) {
            characteristic.setValue((byte[]) value);
        }
    }

    /**
     * True only when no subscription or write is queued and no write is in flight. It ignores
     * notifyQueue, which sendMessage checks separately.
     */
    public final boolean isIdle() {
        return pendingNotifyCharacteristics.isEmpty() && pendingWriteCharacteristics.isEmpty() && !writeInProgress;
    }

    /**
     * Starts at most one GATT operation per call, and each later item needs another call after the
     * current one finishes. A pending subscription always goes first. Otherwise the head
     * characteristic is written with its oldest value and, if values remain, goes back to the end,
     * so characteristics take turns: A with [a1, a2] and B with [b1] are written a1, b1, a2. With
     * both lists empty it only clears writeInProgress.
     */
    @TargetApi(21)
    public final void processWriteQueue(final BluetoothGatt gatt) {
        synchronized (lock) {
            // subscriptions are handled before writes:
            // enable the notification locally and write the notification descriptor

            try {
                if (!pendingNotifyCharacteristics.isEmpty()) {
                    final BluetoothGattCharacteristic characteristic = pendingNotifyCharacteristics.remove(0);

                    gatt.setCharacteristicNotification(characteristic, true);

                    // A characteristic without this descriptor throws here, and the catch below
                    // moves on to the next queued item.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        writeInProgress = true;
                    } else {
                        throw new Exception("writeDescriptor failed!");
                    }

                } else if (!pendingWriteCharacteristics.isEmpty()) {
                    BluetoothGattCharacteristic characteristic = pendingWriteCharacteristics.remove(0);
                    queuedCharacteristics.remove(characteristic);
                    ArrayList<Object> values = pendingWriteValues.get(characteristic);
                    if (values != null && !values.isEmpty()) {
                        // The value is taken off the list before the write is tried, so a refused
                        // write does not come back with it.
                        applyValue(characteristic, values.remove(0));
                        if (!values.isEmpty()) {
                            pendingWriteCharacteristics.add(characteristic);
                            queuedCharacteristics.add(characteristic);
                        }
                    }
                    // With no queued value, the characteristic is written with whatever value it
                    // already holds.
                    if (gatt.writeCharacteristic(characteristic)) {
                        writeInProgress = true;
                    } else {
                        throw new Exception("writeCharacteristic failed!");
                    }

                } else {
                    writeInProgress = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                writeInProgress = false; // clear the flag and go on with the next queued item
                // Any failure, such as a missing descriptor or a refused write, lands here. The
                // recursive call re-enters the held lock and keeps going until an operation starts
                // or both queues are empty.
                processWriteQueue(gatt);
            }
        }
    }

    /**
     * Sends at most one queued notification per call, without asking the central for confirmation.
     * On success it leaves notifyInProgress set so sendMessage only queues, and
     * GattServerHandler.onNotificationSent clears it and calls back here for the next entry. An
     * "EOM" entry sends the literal text EOM instead of a value.
     */
    @TargetApi(21)
    public final void processNotifyQueue() {
        synchronized (lock) {
            // do actual notifications
            if (!notifyQueue.isEmpty()) {
                HashMap h = notifyQueue.remove(0);
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) h.get("characteristic");
                BluetoothDevice device = (BluetoothDevice) h.get("device");
                Object EOM = h.get("EOM");
                if (EOM != null && (boolean) EOM) {
                    characteristic.setValue("EOM");
                } else {
                    applyValue(characteristic, h.get("value"));
                }
                try {
                    boolean result = gattServer.notifyCharacteristicChanged(device, characteristic, false);
                    if (result) {
                        notifyInProgress = true;
                    } else {
                        throw new Exception("notifyCharacteristicChanged failed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyInProgress = false; // clear the flag and go on with the next queued notification
                    // The failed entry is already off the queue, so it is dropped. This also
                    // happens when no server is open, and a bad entry cannot stall the queue.
                    processNotifyQueue();
                }
            } else {
                notifyInProgress = false;
            }
        }
    }

    /**
     * Sends a value on the characteristic with the given UUID in both roles. As a central it
     * queues a write on each matching characteristic of each connected GATT. As a peripheral it
     * queues a notification of that characteristic to each connected central in each served
     * service. The central side compares the argument as text with the lower-case UUID.toString,
     * so an upper-case argument matches no remote characteristic, while the peripheral side parses
     * it and accepts either case.
     */
    @TargetApi(18)
    public void sendMessage(final String characteristicUUID, Object value, boolean endOfMessage) {
        // if connected to a gatt, write the data to the remote characteristic as a central
        Logger.verbose("PSCBLEDetectorView", "sendBLEMessage " + value);
        synchronized (lock) {
            for (Map.Entry<BluetoothDevice, BluetoothGatt> entry : connectedGatts.entrySet()) {
                BluetoothGatt gatt = entry.getValue();
                for (BluetoothGattService service : gatt.getServices()) {
                    BluetoothGattCharacteristic characteristic;
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & 4) > 0 && c.getUuid().toString().equals(characteristicUUID)) {
                            characteristic = c;
                            // load the characteristic and write it
                            if (value instanceof String) {
                                characteristic.setValue((String) value);
                            } else if (value instanceof byte[]) {
                                characteristic.setValue((byte[]) value);
                            }
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            ArrayList<Object> values = pendingWriteValues.get(characteristic);
                            if (values == null) {
                                values = new ArrayList<>();
                                pendingWriteValues.put(characteristic, values);
                            }
                            values.add(value);
                            // A characteristic already in the queue only gets the value appended.
                            // Otherwise it is queued, and the queue is started only if nothing was
                            // queued or in flight before, so no write is started while another is
                            // pending.
                            if (!queuedCharacteristics.contains(characteristic)) {
                                boolean wasIdle = isIdle();
                                pendingWriteCharacteristics.add(characteristic);
                                queuedCharacteristics.add(characteristic);
                                if (wasIdle) {
                                    processWriteQueue(gatt);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The central part's lock is released here, and the peripheral part takes it again for
        // each served characteristic.
        if (!connectedDevices.isEmpty() && gattServer != null) {
            // if we have any centrals subscribed, notify those characteristics
            for (ParcelUuid uuid : serviceUuids) {
                BluetoothGattCharacteristic characteristic = gattServer.getService(UUID.fromString(uuid.toString()))
                        .getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    synchronized (lock) {
                        for (BluetoothDevice device : connectedDevices) {
                            if (value instanceof String) {
                                characteristic.setValue((String) value);
                            } else if (value instanceof byte[]) {
                                characteristic.setValue((byte[]) value);
                            }
                            // The idle check is taken before adding, so only a call that found the
                            // queue empty and nothing in flight starts sending. With two centrals
                            // and endOfMessage set, the queue gains value then EOM for the first
                            // and value then EOM for the second.
                            boolean wasIdle = notifyQueue.isEmpty() && !notifyInProgress;
                            HashMap hm = new HashMap();
                            hm.put("characteristic", characteristic);
                            hm.put("device", device);
                            hm.put("value", value);
                            notifyQueue.add(hm);
                            if (endOfMessage) {
                                HashMap hm2 = new HashMap();
                                hm2.put("characteristic", characteristic);
                                hm2.put("device", device);
                                hm2.put("EOM", true);
                                notifyQueue.add(hm2);
                            }
                            if (wasIdle) {
                                processNotifyQueue();
                            }
                            // else it will be sent when onNotificationSent is called
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the GATT server once, reusing the same GattServerHandler across restarts. It adds a
     * primary service for each service UUID that has a characteristic list, each characteristic
     * allowing notify and write without response with read and write permission. It then
     * advertises every service UUID, connectable, at low latency, with no timeout and without
     * device name or power level. With serviceUuids null nothing is opened or advertised. Each
     * call makes a new AdvertiseCallback, and stopBluetooth stops advertising through the latest
     * one.
     */
    @TargetApi(21)
    public final void startAdvertising() {
        if (gattServer == null && serviceUuids != null) {
            gattServer = bluetoothManager.openGattServer(getContext(), gattServerCallback == null ? gattServerCallback = new GattServerHandler(this) : gattServerCallback);
            for (ParcelUuid uuid : serviceUuids) {
                // service built from uuid supplied by BleDataListener
                BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid.toString()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                ArrayList<UUID> characteristics = characteristicsByService.get(uuid);
                if (characteristics != null) {
                    for (UUID characteristicUuid : characteristics) {
                        BluetoothGattCharacteristic bgc = new BluetoothGattCharacteristic(characteristicUuid,
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
                        service.addCharacteristic(bgc);
                    }
                    gattServer.addService(service);
                }
            }
        }

        if (serviceUuids != null) {
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    Logger.error("PSCBLEDetectorView", "Peripheral Advertise Failed: " + errorCode);
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    Logger.debug("PSCBLEDetectorView", "Peripheral Advertise Started.");
                }
            };

            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .build();

            AdvertiseData.Builder adv = new AdvertiseData.Builder();
            adv.setIncludeTxPowerLevel(false)
                    .setIncludeDeviceName(false);
            for (ParcelUuid uuid : serviceUuids) {
                adv.addServiceUuid(uuid);
            }
            leAdvertiser.startAdvertising(settings, adv.build(), advertiseCallback);
        }
    }

    /**
     * Does nothing while already scanning. Otherwise it obtains, on first use, the manager from
     * the foreground activity, then the adapter, LE scanner and advertiser. The do-while(false)
     * lets a missing manager, adapter or scanner break out and skip the later lookups, while a
     * missing advertiser is only logged. A failed lookup leaves its field null, so it is retried
     * on the next call.
     */
    @TargetApi(18)
    public final void initBluetooth() {

        if (scanning) return;

        do {

            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) AppUtils.getForegroundActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Logger.error("PSCBLEDetectorView", "Unable to initialize BluetoothManager.");
                    break;
                }
            }

            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothAdapter.");
                    break;
                }
            }

            // getBluetoothLeScanner returns null while Bluetooth is off, so with the adapter off
            // the loop ends here and the call after switch-on obtains the scanner.
            if (leScanner == null) {
                try {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                } catch (NoSuchMethodError nsme) {
                    // the method may be missing at runtime
                }
                if (leScanner == null) {
                    Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothLeScanner.");
                    break;
                }
            }

            if (leAdvertiser == null) {
                try {
                    leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                } catch (NoSuchMethodError nsme) {
                    // the method may be missing at runtime
                }

                if (leAdvertiser == null) {
                    // only needed for advertising mode
                    Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothLeAdvertiser.");
                }
            }

        } while (false);

        // Sent before the support check, so listeners learn the adapter state even when BLE is
        // then reported unsupported.
        notifyAdapterState();

        if (!isBleSupported()) {
            Logger.error("PSCBLEDetectorView", "BLE Not Supported");
            return;
        }

        // With the adapter not yet on, only the state receiver is registered; its STATE_ON case
        // calls initBluetooth again while listening.
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) { // wait for bluetooth to be switched on
            registerStateReceiver();

        } else {
            // Set before the permission check, so a call arriving while the permission request is
            // open returns at once instead of starting a second scan.
            scanning = true;

            if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)) {

                startLeScan();
                startAdvertising();
                // Registered here too so that a later switch-off stops Bluetooth; the null check
                // inside makes a second registration do nothing.
                registerStateReceiver();
            } else {

                // Call Dexter for permission
                Dexter.withActivity(AppUtils.getForegroundActivity())
                        .withPermissions(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH
                        ).withListener(new PermissionResultListener(this)).onSameThread().check();

                // see rest of permission handling in PermissionResultListener
            } // permissions check
        } // state on/off

    } // initBluetooth

    /**
     * Registers one receiver for adapter state changes, kept until stop or stopBluetooth(true). On
     * STATE_ON it reports the state and restarts Bluetooth if listening and not scanning. On
     * STATE_OFF it reports the state and stops Bluetooth without unregistering itself, so the next
     * switch-on can restart. Other states are ignored.
     */
    public final void registerStateReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                notifyAdapterState();
                                if (!scanning && listening) {
                                    initBluetooth();
                                }
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                notifyAdapterState();
                                if (scanning) {
                                    stopBluetooth(false);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }
            };
            // A failure to register is swallowed, but stateReceiver stays set, so later calls do
            // not try again.
            try {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                getContext().registerReceiver(stateReceiver, filter);
            } catch (Error e) {
                // registering the receiver can fail; ignore it
            }
        }
    }

    /**
     * Scans at low latency, filtered to the listeners' service UUIDs when there are any. When
     * serviceUuids is null the scan is unfiltered, so any advertising device found is connected
     * to.
     */
    @TargetApi(21)
    public final void startLeScan() {

        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                Logger.error("PSCBLEDetectorView", "LEScanner scan Failed: " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                // Each device is connected to once. Its GATT is stored right away, so repeated
                // results for it are ignored until stopBluetooth clears the map.
                if (connectedGatts.get(device) == null) {
                    Logger.verbose("PSCBLEDetectorView", "connectToDevice: " + device.toString());
                    synchronized (lock) {
                        connectedGatts.put(device, device.connectGatt(AppUtils.getForegroundActivity(), false, new CentralGattCallback(BLEDetector.this, device)));
                    }
                }
            }
        };

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        ArrayList<ScanFilter> filters = null;
        if (serviceUuids != null) {
            filters = new ArrayList<>();
            for (ParcelUuid suuid : serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(suuid).build());
            }
        }
        leScanner.startScan(filters, settings, scanCallback);

    }

    /**
     * Clears scanning first so initBluetooth can run again. It then stops the scan and disconnects
     * and closes each central-side GATT, which happens only when a scanner was obtained. It also
     * stops advertising and cancels each central's connection before closing the GATT server.
     * gattServer is set to null so startAdvertising opens a fresh one.
     */
    public final void stopBluetooth(boolean unregisterStateReceiver) {
        scanning = false;
        if (leScanner != null) {
            if (scanCallback != null) {
                leScanner.stopScan(scanCallback);
            }
            for (BluetoothGatt gatt : connectedGatts.values()) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
        }
        if (leAdvertiser != null && advertiseCallback != null) {
            leAdvertiser.stopAdvertising(advertiseCallback);
        }
        if (gattServer != null) {
            try {
                for (BluetoothDevice device : connectedDevices) gattServer.cancelConnection(device);
                gattServer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gattServer = null;
        }

        // the state receiver is only unregistered when asked to
        if (unregisterStateReceiver && stateReceiver != null) {
            try {
                getContext().unregisterReceiver(stateReceiver);
            } catch (Error e) {
            }
            stateReceiver = null;
        }

        // Every queue, buffer, flag and connection map is replaced with a new one, dropping unsent
        // writes and notifications and forgetting pairings without sending unpair messages.
        // serviceUuids and characteristicsByService are kept for the next start.
        partialValues = new HashMap<>();
        pendingNotifyCharacteristics = new ArrayList<>();
        pendingWriteCharacteristics = new ArrayList<>();
        queuedCharacteristics = new HashSet<>();
        pendingWriteValues = new HashMap<>();
        notifyQueue = new ArrayList<>();
        writeInProgress = false;
        notifyInProgress = false;
        connectedGatts = new HashMap<>();
        connectedDevices = new HashSet<>();
        pairedDevices = new HashMap<>();
    }

} // BLEDetector
