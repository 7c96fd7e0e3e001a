/*
 * Receives the callbacks of the GATT server opened by BLEDetector.startAdvertising and feeds them
 * back into that detector. Writes from a central are dispatched through handleCharacteristicData,
 * connection changes update connectedDevices and the pairing reports, and a notification
 * subscription also counts as pairing. Each sent notification releases the detector's notify queue
 * for the next entry.
 */
package f.p.b.i.l.f.j2.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import lib.logging.core.output.Logger;

import java.util.Arrays;
import java.util.UUID;

public class GattServerHandler extends BluetoothGattServerCallback {

    public final BLEDetector detector;

    public GattServerHandler(BLEDetector detector) {
        super();
        this.detector = detector;
    }

    /**
     * Stores the written bytes in the server's characteristic and hands it on with uartStyle
     * false, so each write is dispatched on its own rather than buffered until "EOM". When the
     * central asks for a response, it gets success with the same bytes echoed back.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        Logger.verbose("PSCBLEDetectorView", "Peripheral onCharacteristicWriteRequest " + characteristic.getUuid().toString() );
        characteristic.setValue(value);
        BLEDetector.handleCharacteristicData(detector, characteristic, false);
        if (responseNeeded) {
            detector.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

    }

    /**
     * Runs under the detector's lock, so changes to connectedDevices are ordered with
     * sendMessage's iteration, which holds the same lock. A connect records the central and
     * reports pairing. A disconnect removes it, cancels the server connection and reports
     * unpairing, which reaches listeners only if the device had been reported as paired.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        super.onConnectionStateChange(device, status, newState);
        Logger.debug("PSCBLEDetectorView", "Peripheral onConnectionStateChange " +status + " "+ newState);
        synchronized (detector.lock) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug("PSCBLEDetectorView", "Peripheral STATE_CONNECTED " + device );
                detector.connectedDevices.add(device);
                BLEDetector.onDevicePaired(detector, device);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug("PSCBLEDetectorView", "Peripheral STATE_DISCONNECTED " + device.toString() );
                detector.connectedDevices.remove(device);
                detector.gattServer.cancelConnection(device);
                BLEDetector.onDeviceUnpaired(detector, device);
            }
        }
    }

    /**
     * Only enabling notifications on the notification descriptor counts as a subscription, and a
     * device already reported on connect is not reported again. Every descriptor write that asks
     * for a response gets success with its bytes echoed, whether or not it matched.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        if (descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) {
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                Logger.verbose("PSCBLEDetectorView", "Peripheral subscribeToCharacteristic " + device.toString() );
                BLEDetector.onDevicePaired(detector, device);
            }
        }
        if (responseNeeded) {
            detector.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    /**
     * Clears notifyInProgress and sends the next queued notification whatever the status, so a
     * failed delivery is not retried.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        super.onNotificationSent(device, status);
        Logger.verbose("PSCBLEDetectorView", "Peripheral onNotificationSent " + device.toString() + " " + status);
        detector.notifyInProgress = false;
        detector.processNotifyQueue();
    }
}
