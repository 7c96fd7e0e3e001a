/*
 * Feeds device location fixes to scene elements that implement LocationListener. start asks for
 * fine and coarse location permission if either is missing; requestLocation then starts
 * SmartLocation updates. Each fix goes to every attached listener element found through the
 * manager by the ids in dataMap. stop ends those updates for the same context.
 */
package app.scene.detectors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;

import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;

import java.util.List;

public class LocationProvider extends BaseSensorListener {

	public LocationProvider(Context context) {
		super(context);
	}

	@Override
	public void start() {
		listening = true;
		// Both permissions must already be granted; if either is missing, the request path below
		// runs instead.
		if ( ContextCompat.checkSelfPermission(
				getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(
						getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			requestLocation();
		} else {
			// The permission dialog needs a foreground activity, and onSameThread makes the
			// listener run on the calling thread.
			Dexter.withActivity(AppUtils.getForegroundActivity()).withPermissions(
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			).withListener(new MultiplePermissionsListener() {
				@Override
				public void onPermissionRationaleShouldBeShown(
						List<PermissionRequest> permissions,
						PermissionToken token) {
					// No rationale is shown; the system request simply continues.
					token.continuePermissionRequest();
				}

				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					// If any permission is denied, no updates start, though listening stays true.
					if ( report.areAllPermissionsGranted() ) {
						requestLocation();
					}
				}
			}).onSameThread()
					.check();
		}
	}

	@Override
	public void stop() {
		listening = false;
		Context context = getContext();
		SmartLocation.with(context).location().stop();
	}

	public final void requestLocation() {

		Context context = getContext();
		// The control is bound to the same context that stop later uses to end updates.
		SmartLocation.LocationControl control = SmartLocation.with(context).location().config(LocationParams.NAVIGATION);

		OnLocationUpdatedListener callback = new OnLocationUpdatedListener() {
			@Override
			public void onLocationUpdated(Location location) {
				// Each fix is pushed to every id in dataMap whose proxy is a LocationListener and
				// is currently attached; detached or other elements are skipped.
				for ( String id : dataMap.keySet() ) {
					Element element = ((ViewProxyManager) manager).getViewProxy(id);
					if ( element != null && element instanceof LocationListener ) {
						if ( element.isAttached() ) {
							((LocationListener) element).onLocation(location);
						}
					}
				}
			}
		};
		control.start(callback);
	}
}
