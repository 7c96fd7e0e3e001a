/*
 * Runnable that starts a MarkerDetector's camera preview. It records whether the shared
 * "cameraDetector" session was listening and adds the detector to the activity's open views. It
 * then builds a fresh camera session and preview container, registers both with the view proxy
 * manager, and shows the container full-screen over the overview view, which it paints black. Runs
 * that find started already set do nothing, until close clears it.
 */
package app.camera.marker;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.scene.detectors.BaseSensorListener;
import app.scene.detectors.CameraSessionManager;
import app.scene.manager.ViewProxyManager;

public class DetectorStarter implements Runnable {
	public final MarkerDetector detector;

	public DetectorStarter(MarkerDetector detector) {
		this.detector = detector;
	}

	@Override
	public void run() {
		if (!detector.started) {
			ViewProxyManager manager = (ViewProxyManager) detector.manager;
			BaseSensorListener session = (CameraSessionManager) manager.viewProxies.get("cameraDetector");
			// Close reads this flag to restart the shared session once this detector's own session
			// ends; a missing session counts as not listening.
			detector.cameraWasRunning = session != null && session.listening;

			manager.activity.openViews.add(detector);

			ViewGroup parent = (ViewGroup) manager.viewProxies.get("overview");

			parent.setBackgroundColor(Color.BLACK);

			detector.cameraDetector = new CameraSessionManager(detector.getContext());
			detector.cameraDetector.request(detector.manager, detector.detectorId, new HashMap());
			manager.registerViewProxy(detector.cameraDetector.proxyId, detector.cameraDetector);

			detector.overlayView = new CameraContainerView(detector.getContext(), detector.detectorId);

			detector.overlayView.request(detector.manager, detector.proxyId + "camera", new HashMap());
			manager.registerViewProxy(detector.overlayView.getProxyId(), detector.overlayView);
			detector.overlayView.resume();
			detector.overlayView.attach();

			ArrayList <String> detectors = new ArrayList<>();
			detectors.add(detector.proxyId);
			detector.overlayView.setPreviewTargets(detectors);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			layoutParams.gravity = Gravity.CENTER;
			parent.addView(detector.overlayView, layoutParams);

			HashMap dataMap = new HashMap<>();
			dataMap.put(detector.overlayView.getProxyId(), 0);

			// The map naming the overlay's proxy id is set before reconcileSessions and start, so
			// both of them see it.
			detector.cameraDetector.dataMap = dataMap;
			detector.cameraDetector.reconcileSessions();

			detector.cameraDetector.start();

			// This flag is set only after every step above has run, so close tears down only a
			// detector whose views and session all exist.
			detector.started = true;
		}
	}
}
