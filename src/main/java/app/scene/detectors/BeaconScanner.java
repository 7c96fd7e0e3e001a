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

import org.altbeacon.beacon.service.BeaconService;

import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;
import app.player.core.engine.view.ViewProxy;
import d.h.f.a_2;
import n.a.a.c_2;
import n.a.a.d_2;
import n.a.a.f_2;
import n.a.a.g_2;
import n.a.a.h_2;
import n.a.a.k_2;
import n.a.a.l_2;

/**
 * Ranges one region with all identifiers open and sends distances of matching beacons to attached
 * BeaconListener views.
 */
public class BeaconScanner extends BaseSensorListener implements d_2, k_2 {
    public f_2 beaconManager = null;
    public l_2 region = new l_2("all-beacons-region", null, null, null);
    public k_2 rangeNotifier = this;

    public BeaconScanner(Context context) {
        super(context);
    }

    @Override
    public void A(Collection<c_2> beacons, l_2 region) {

        // Nearest first, so the single isNear hit per callback goes to the closest matching
        // beacon. beacons must be a List here.
        Collections.sort((List)beacons, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                c_2 b1 = (c_2)o1;
                c_2 b2 = (c_2)o2;
                return Double.compare(b1.a(), b2.a());
            }
        });

        // Once any isNear call returns true, no further isNear calls are made in this callback,
        // across all beacons and views.
        boolean nearSent = false;

        for (c_2 b : beacons) {
            if (b.w != 65194 || b.u != 0) {
                continue;
            }
            h_2 id1 = b.k.get(0);
            h_2 id2 = b.k.get(1);

            for (String eventKey : dataMap.keySet()) {
                ViewProxy v = ((ViewProxyManager) manager).getViewProxy(eventKey);
                if (v == null || !(v instanceof BeaconListener)) {
                    continue;
                }

                if (!v.isAttached()) {
                    continue;
                }

                BeaconListener proxy = (BeaconListener) v;

                try {
                    if (proxy.getIdentifierOne() != null && proxy.getIdentifierTwo() != null) {
                        // Stored identifiers get a 0x prefix before parsing, so they must be given
                        // without one.
                        if (h_2.h("0x" + proxy.getIdentifierOne()).compareTo(id1) != 0 ||
                                h_2.h("0x" + proxy.getIdentifierTwo()).compareTo(id2) != 0) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    // Code 0x90 gets isNear until one returns true; code 0x107 gets every ranging
                    // update.
                    for (Number e : dataMap.get(eventKey)) {
                        if (!nearSent && e.intValue() == 0x90) {
                            nearSent = proxy.isNear(b.a());
                        } else if (e.intValue() == 0x107) {
                            proxy.onRanged(b.a());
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

    public Context getAppContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void b(ServiceConnection serviceConnection) {
        getContext().unbindService(serviceConnection);
    }

    @Override
    public void start() {
        listening = true;

        // Manager and parser are set up only on the first start; later starts reuse them.
        if (beaconManager == null) {
            beaconManager = f_2.e(getContext());

            g_2 beaconParser = new g_2();
            // This layout declares two i: fields, which the ranging callback relies on when it
            // reads identifiers 0 and 1.
            beaconParser.g("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
            beaconManager.h.add(beaconParser);
            n.a.a.o.k_2.b = 5000L;
            n.a.a.o.g_2.p = 5000L;
            n.a.a.o.k_2.b = 5000L;
        }

        f_2 instance = beaconManager;
        if (instance != null) {
            // Bind this consumer to the beacon service
            if (!instance.g()) {
                n.a.a.n.c_2.g("BeaconManager", "Method invocation will be ignored.");
            } else {
                // putIfAbsent under the consumer map lock makes a repeated start a no-op for this
                // consumer.
                synchronized (instance.b) {
                    f_2.c_2 consumerInfo = instance.new c_2();
                    if (instance.b.putIfAbsent(this, consumerInfo) != null) {
                        n.a.a.n.c_2.a("BeaconManager", "This consumer is already bound");
                    } else {
                        n.a.a.n.c_2.a("BeaconManager", "This consumer is not bound.  Binding now: %s", this);
                        // In this branch ranging starts directly through n() instead of binding a
                        // service.
                        if (instance.m) {
                            n();
                        } else {
                            Intent intent = new Intent(getAppContext(), BeaconService.class);
                            // From API 26 a foreground service is started unless, as the log says,
                            // a consumer is already bound.
                            if (Build.VERSION.SDK_INT >= 26 && instance.n_3 != null) {
                                if (instance.f()) {
                                    n.a.a.n.c_2.d("BeaconManager",
                                            "Not starting foreground beacon scanning service.  A consumer is already bound, so it should be started");
                                } else {
                                    n.a.a.n.c_2.d("BeaconManager", "Starting foreground beacon scanning service.");
                                    instance.a.startForegroundService(intent);
                                }
                            }
                            f_2.b_2 serviceConnection = consumerInfo.b;
                            getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                        instance.b.size();
                    }
                }
            }

            // Permissions are checked here only when this consumer is registered and a connection
            // exists; otherwise ranging waits for n().
            boolean bound = true;
            synchronized (beaconManager.b) {
                if (beaconManager.b.get(this) == null || !beaconManager.m && beaconManager.c == null) {
                    bound = false;
                }
            }
            if (bound) {
                ensurePermissions();
            }
        }
    }

    @Override
    public void stop() {
        listening = false;

        // Stops ranging the region and unbinds; a RemoteException is only logged, and listening
        // stays false.
        if (beaconManager != null) {
            try {
                beaconManager.i(region);
                beaconManager.j(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void n() {
        // beaconManager is null only before the first start.
        if (beaconManager != null) {
            ensurePermissions();
        }
    }

    /**
     * Ranging starts only with coarse location and both Bluetooth permissions. Otherwise Dexter
     * asks on the foreground activity, and ranging starts only if all three are granted. A denial
     * leaves ranging off until this method runs again.
     */
    public final void ensurePermissions() {
        if (a_2.a(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                a_2.a(getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                a_2.a(getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)  {
            try {
                beaconManager.h(region);
                // Notifiers are cleared first so repeated calls never register this one twice.
                beaconManager.d.clear();
                if (rangeNotifier != null) {
                    beaconManager.d.add(rangeNotifier);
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
                                beaconManager.h(region);
                                beaconManager.d.clear();
                                if (rangeNotifier != null) {
                                    beaconManager.d.add(rangeNotifier);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The rationale step is skipped and the system dialog is shown directly.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
        }
    }
}
