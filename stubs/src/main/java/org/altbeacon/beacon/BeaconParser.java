// Stand-in for AltBeacon's BeaconParser (AltBeacon is not served by the registry), written from the
// app's calls. It reads beacons sent as 16-bit UUID service data, the kind the app's layout
// describes: terms "s:a-b=uuid" (service UUID, little-endian), "m:a-b=hex" (type code), "p:a-b:dB"
// (calibrated power, a signed byte, plus a correction to 1 m) and "i:a-b" (identifiers), where a-b are
// byte offsets into the service data, UUID included.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconParser {
    private int[] service;
    private int serviceUuid;
    private int[] matcher;
    private byte[] matcherValue;
    private int[] power;
    private int powerCorrection;
    private final List<int[]> identifiers = new ArrayList<>();

    public BeaconParser setBeaconLayout(String layout) {
        identifiers.clear();
        for (String term : layout.split(",")) {
            char kind = term.charAt(0);
            String spec = term.substring(2);
            String range = spec.split("[=:]")[0];
            String[] ends = range.split("-");
            int[] span = {Integer.parseInt(ends[0]), Integer.parseInt(ends[1])};
            if (kind == 's') {
                service = span;
                serviceUuid = Integer.parseInt(spec.substring(spec.indexOf('=') + 1), 16);
            } else if (kind == 'm') {
                matcher = span;
                String hex = spec.substring(spec.indexOf('=') + 1);
                matcherValue = new byte[hex.length() / 2];
                for (int i = 0; i < matcherValue.length; i++) {
                    matcherValue[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
            } else if (kind == 'p') {
                power = span;
                int colon = spec.indexOf(':');
                powerCorrection = colon < 0 ? 0 : Integer.parseInt(spec.substring(colon + 1));
            } else if (kind == 'i') {
                identifiers.add(span);
            } else {
                throw new IllegalArgumentException("Unsupported layout term: " + term);
            }
        }
        return this;
    }

    /**
     * @param scanRecord the advertisement as received (AD structures)
     * @return null unless the record holds service data that fits the layout
     */
    Beacon fromScanData(byte[] scanRecord, String name, String address) {
        if (service == null) {
            return null;
        }
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            int end = Math.min(i + 1 + length, scanRecord.length);
            if ((scanRecord[i + 1] & 0xff) == 0x16) {
                Beacon beacon = fromServiceData(java.util.Arrays.copyOfRange(scanRecord, i + 2, end), name, address);
                if (beacon != null) {
                    return beacon;
                }
            }
            i = end;
        }
        return null;
    }

    Beacon fromServiceData(byte[] data, String name, String address) {
        int last = Math.max(service[1], matcher != null ? matcher[1] : 0);
        last = Math.max(last, power != null ? power[1] : 0);
        for (int[] span : identifiers) {
            last = Math.max(last, span[1]);
        }
        if (data.length <= last) {
            return null;
        }
        int uuid = 0;
        for (int b = service[1]; b >= service[0]; b--) {
            uuid = (uuid << 8) | (data[b] & 0xff);
        }
        if (uuid != serviceUuid) {
            return null;
        }
        int typeCode = 0;
        if (matcher != null) {
            for (int b = matcher[0]; b <= matcher[1]; b++) {
                if (data[b] != matcherValue[b - matcher[0]]) {
                    return null;
                }
                typeCode = (typeCode << 8) | (data[b] & 0xff);
            }
        }
        List<Identifier> ids = new ArrayList<>();
        for (int[] span : identifiers) {
            ids.add(Identifier.fromBytes(data, span[0], span[1] + 1));
        }
        int txPower = (power != null ? data[power[0]] : 0) + powerCorrection;
        return new Beacon(ids, serviceUuid, typeCode, txPower, name, address);
    }
}
