/*
 * Runs Bluetooth beacon detection on demand and reports ranged Eddystone UID beacons to the
 * signed-in user's own socket channel. handleAction starts or stops a lazily built scanner, and
 * each start renews a 60-second window. A StopDetectTask on the main-thread handler stops scanning
 * once no start has arrived for that long. Ranging results arrive through didRangeBeaconsInRegion,
 * which throttles to one report per two seconds and serialises each beacon's name, first two
 * identifiers and distance into an echo message.
 */
package app.sdk.events;

import android.os.Handler;
import android.os.Looper;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import app.channel.socket.PublicationSocket;
import app.channel.socket.SocketClient;
import app.scene.detectors.BeaconScanner;
import app.user.UserSession;
import app.util.AppContext;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconManager implements RangeNotifier {
    public static BeaconManager instance = null;

    public BeaconScanner detector = null;
    /**
     * Time of the latest startDetect, or -1 when no stop check is pending. handleAction uses -1 to
     * avoid scheduling a second StopDetectTask.
     */
    public long lastDetectTime = -1;
    public long lastSyncTime = -1;
    public Handler handler = new Handler(Looper.getMainLooper());

    public static BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // lastSyncTime starts at -1, so the first callback passes. It is reset before the user
        // check, so a callback with no user still blocks the next two seconds.
        if (System.currentTimeMillis() - lastSyncTime > 2000) {
            PSCUser user = PSCViewer.getInstance().getCurrentUser();
            lastSyncTime = System.currentTimeMillis();
            if (user != null) {
                List<HashMap<String, Object>> beaconUpdate = new ArrayList<>();
                for (Beacon beacon: beacons) {
                    // Eddystone UID frames only
                    if (beacon.getServiceUuid() == 0xfeaa) {
                        if (beacon.getBeaconTypeCode() == 0) {
                            HashMap<String, Object> beaconData = new HashMap<>();
                            beaconData.put("name", beacon.getBluetoothName());
                            // Reads identifiers 0 and 1, so a frame with fewer than two
                            // identifiers would throw here.
                            beaconData.put("id1", beacon.getIdentifiers().get(0).toString());
                            beaconData.put("id2", beacon.getIdentifiers().get(1).toString());
                            beaconData.put("distance", beacon.getDistance());
                            beaconUpdate.add(beaconData);
                        }
                    }
                }
                HashMap<String, Object> message = new HashMap<>();
                message.put("key", "beacon");
                HashMap<String, Object> data = new HashMap<>();
                data.put("action", "status");
                data.put("beacons", beaconUpdate);
                message.put("data", data);
                SocketClient client = PublicationSocket.getInstance();
                PSCUserModel userModel = UserSession.getInstance().getCurrentUser();
                String userId = userModel != null ? userModel.id : null;
                String json = JsonUtils.toJson(message);
                // Nothing is sent without both serialised JSON and a session user id. The
                // payload's channel set holds only that id.
                if (json != null && userId != null) {
                    HashMap<String, Object> payload = new HashMap<>();
                    TreeSet<String> channels = new TreeSet<>();
                    channels.add(userId);
                    payload.put("channels", channels);
                    payload.put("message", json);
                    client.send("echo", payload);
                }
            }

        }
    }

    /**
     * Checks whether startDetect was called within the last 60 seconds. For example, with a start
     * at 0 s and another at 50 s, the check at 60 s sees 10 s elapsed and reschedules, and the
     * check at 120 s sees 70 s and stops.
     */
    public class StopDetectTask implements Runnable {

        @Override
        public void run() {
            if (System.currentTimeMillis() - lastDetectTime > 60000) {
                // Resetting to -1 lets the next startDetect schedule a fresh check.
                lastDetectTime = -1;
                HashMap<String, Object> values = new HashMap<>();
                values.put("action", "stopDetect");
                handleAction(values);
            } else {
                handler.postDelayed(this, 60000);
            }
        }
    }

    /**
     * Unknown or missing actions are ignored, and a non-String action value throws
     * ClassCastException at the cast. stopDetect keeps the scanner for reuse by a later start.
     */
    public void handleAction(HashMap values) {
        if (values == null || values.get("action") == null) {
            return;
        }

        String action = (String)values.get("action");

        if (action != null) {
            if (action.equals("startDetect")) {
                if (detector == null) {
                    detector = new BeaconScanner(AppContext.getApplication());
                    detector.rangeNotifier = this;
                }
                detector.start();
                if (lastDetectTime == -1) {
                    handler.postDelayed(new StopDetectTask(), 60000);
                }
                lastDetectTime = System.currentTimeMillis();
            } else if (action.equals("stopDetect")) {
                if (detector != null) {
                    detector.stop();
                }
            }
        }
    }
}
