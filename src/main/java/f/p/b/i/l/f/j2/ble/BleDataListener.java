package f.p.b.i.l.f.j2.ble;

import java.util.ArrayList;
import java.util.UUID;

public interface BleDataListener {
    String getServiceUuid();
    ArrayList<UUID> getCharacteristicUuids();
    // messageType: 0 = data, 1 = message packet, 2 = bluetooth adapter state, 3 = pairing state
    boolean handleMessage(int messageType, String characteristic, Object value);
}
