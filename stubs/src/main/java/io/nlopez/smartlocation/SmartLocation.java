// Stand-in for SmartLocation (not served by the registry), written from the app's calls: location
// updates from Android's LocationManager (GPS, else the network provider) on the main thread. One
// set of updates runs per application; stop ends it.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    static android.location.LocationListener running;

    private final Context context;

    SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private final Context context;
        private LocationParams params = LocationParams.NAVIGATION;

        LocationControl(Context context) {
            this.context = context;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /**
         * Needs a location permission (a SecurityException otherwise); ends the updates running
         * before.
         */
        public void start(final OnLocationUpdatedListener listener) {
            stop();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener updates = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
                }
            };
            synchronized (SmartLocation.class) {
                running = updates;
            }
            manager.requestLocationUpdates(provider, params.interval, params.distance, updates, Looper.getMainLooper());
        }

        public void stop() {
            android.location.LocationListener updates;
            synchronized (SmartLocation.class) {
                updates = running;
                running = null;
            }
            if (updates != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
            }
        }
    }
}
