// Stand-in for AltBeacon's Beacon (AltBeacon is not served by the registry), written from the app's
// calls: one beacon as last heard, its distance estimated from its calibrated power at 1 m and its
// averaged signal strength (free-space path loss).
package org.altbeacon.beacon;

import java.util.List;

import org.altbeacon.beacon.service.RunningAverageRssiFilter;

public class Beacon {
    final List<Identifier> identifiers;
    final int serviceUuid;
    final int beaconTypeCode;
    final int txPower;
    final String bluetoothName;
    final String bluetoothAddress;
    final RunningAverageRssiFilter rssi = new RunningAverageRssiFilter();

    Beacon(List<Identifier> identifiers, int serviceUuid, int beaconTypeCode, int txPower, String bluetoothName, String bluetoothAddress) {
        this.identifiers = identifiers;
        this.serviceUuid = serviceUuid;
        this.beaconTypeCode = beaconTypeCode;
        this.txPower = txPower;
        this.bluetoothName = bluetoothName;
        this.bluetoothAddress = bluetoothAddress;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public int getServiceUuid() {
        return serviceUuid;
    }

    public int getBeaconTypeCode() {
        return beaconTypeCode;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * In metres: 1 at the calibrated power, ten times that for every 20 dB less.
     */
    public double getDistance() {
        return Math.pow(10, (txPower - rssi.getAverage()) / 20.0);
    }
}
