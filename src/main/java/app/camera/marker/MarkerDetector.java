/*
 * Finds image markers in camera frames by OpenCV feature matching and reports them to JavaScript.
 * request indexes the marker settings, keeps the resources whose images are in the asset cache,
 * and builds the feature extractor on a background executor. setFrameListener then passes frames
 * to a one-thread pool, which matches each frame against every marker image and checks that the
 * homography is plausible. Each plausible hit goes to a listener that counts repeated hits per
 * marker and fires a MARKER event once the marker's nMatches is reached, then closes the detector
 * if it is started. close runs on the main thread, removes the preview and restarts a camera
 * session that was running before.
 */
package app.camera.marker;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Features2d;
import org.opencv.imgcodecs.Imgcodecs;

import app.scene.detectors.CameraSessionManager;
import app.scene.detectors.FrameListenerHost;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.Releasable2;
import app.util.AssetCache;
import app.util.ThreadUtils;
import io.fotoapparat.preview.Frame;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import opencv.features.FeatureExtractor;
import opencv.features.FeatureProvider;

public class MarkerDetector extends ComponentProxy implements FrameListenerHost, Releasable2 {

	/**
	 * DetectorStarter sets this and close clears it; each of them checks it first, so neither does
	 * its work twice.
	 */
	public boolean started = false;
	/**
	 * Set by DetectorStarter; when true, close rebuilds and restarts the shared "cameraDetector"
	 * session.
	 */
	public boolean cameraWasRunning = false;
	/**
	 * Stays null until the background setup in request finishes, and frames that arrive before
	 * then are ignored.
	 */
	public FeatureProvider matcher = null;
    public String detectorId = "cameraDetector";
	/**
	 * Id of the most recent marker that had settings; a hit on a different id clears markerCounts.
	 */
	public String lastMarker = null;
	/**
	 * Hit counts since the last reset; the clear on every marker change keeps at most one id here.
	 */
	public HashMap<String, Number> markerCounts = new HashMap<>();
	public CameraContainerView overlayView = null;
	public CameraSessionManager cameraDetector = null;
	public ThreadPoolExecutor executor;
	public int maxThreads = 1;

	public MarkerDetector(Context context) {
		super(context);
		// One core and one maximum thread with a queue of capacity one, so one frame is matched
		// while at most one waits; any further submission throws RejectedExecutionException.
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 5000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1, true));
	}

	@Override
	public Promise request(JsCallback manager, String id, HashMap data) {
		// Resolved once the matcher and its listener are in place, or at once when no marker image
		// is usable.
		final DeferredObject single = new DeferredObject();

		this.proxyId = id;
		this.data = data;
		this.manager = manager;

        // The camera detector of this unit is named after it.
        detectorId = "cameraDetector" + id;

        // Markers are indexed before the resource loop, because the loop reads each marker's
        // sensitivity from values.
        loadValues((HashMap<String, Object>) data.get("markers"));

		Object resourcesObj = data.get("resources");
		final ArrayList <ArrayList> sourceImages = new ArrayList<>();

		if (resourcesObj != null && resourcesObj instanceof ArrayList) {
			ArrayList<ArrayList> resources = (ArrayList <ArrayList>) resourcesObj;

			for (ArrayList item : resources) {
				// Element 0 is the marker id and element 1 the asset key; resources whose file is
				// not cached are skipped.
				File cachedImage = AssetCache.getCacheFile((String) item.get(1));

				if (cachedImage.exists()) {
					ArrayList imageObj = new ArrayList();

					imageObj.add(item.get(0));
					imageObj.add(cachedImage);

					// Defaults to 1 when the marker has no settings map; a map without sensitivity
					// yields null, which matching treats like 1 (eight matches needed).
					Number sensitivity = 1;
					Object value = values.get(item.get(0));
					if (value instanceof HashMap)
						sensitivity = (Number) ((HashMap) value).get("sensitivity");
					imageObj.add(sensitivity);

					sourceImages.add(imageObj);
				}
			}

			if (!sourceImages.isEmpty()) {
				ThreadUtils.scheduledExecutor.execute(new Runnable() {
					@Override
					public void run() {
						//let heavy initialization stuff run in separate thread
						matcher = new FeatureExtractor(sourceImages);
						((FeatureExtractor) matcher).listener = new MarkerListener() {
							@Override
							public void onMarkerFound(String markerId) {
								//marker has been found, now we need to check if its hit rate is over minimum threshold
								Object valueObj = values.get(markerId);
								if (valueObj instanceof HashMap) {
									HashMap value = (HashMap) valueObj;
									// With the default of 1, the first hit fires the event.
									Number nMatches = 1; //number of matches

									if (value.get("nMatches") instanceof Number) {
										nMatches = (Number) value.get("nMatches");
									}

									//reset hit counter if marker changes
									if (lastMarker != null && !lastMarker.equals(markerId)) {
										markerCounts.clear();
									}

									//now, check if marker hit rate is over minimum threshold
									if (!markerCounts.containsKey(markerId)) {
										markerCounts.put(markerId, 0);
									}

									int value2 = markerCounts.get(markerId).intValue();
									markerCounts.put(markerId, ++value2);

									Log.d("MarkerDetector", String.valueOf(markerCounts.get(markerId).intValue()));

									// With nMatches 3, the marker must be hit three times with no
									// other marked id in between (counts 1, 2, 3) before the event
									// fires; 0 or 1 fires on the first hit.
									if (nMatches.intValue() == 1 || markerCounts.get(markerId).intValue() >= nMatches.intValue()) {
										String script = "window.core.triggerEvent('" + id + "', 'MARKER', ['" + markerId + "'])";

										((ViewProxyManager) manager).evaluateScript(script, null);

										// Cleared after firing, so the next detection counts again
										// from zero.
										markerCounts.clear();

										// The listener runs on the executor thread; close hands
										// its view work to the main thread.
										if (started) {
											close();
										}
									}

									// Updated even after firing, so a later hit on a different
									// marker still clears the counts.
									lastMarker = markerId;
								}
							}
						};

						single.resolve(null);
					}
				});
			} else
				single.resolve(null);
		} else {
			single.resolve(null);
		}

		return single;
	}

	/**
	 * Index the marker data by its id attribute for easy reference
	 */
	@Override
	public void loadValues(HashMap<String, Object> markerData) {
		// values is replaced, so markers from an earlier call are dropped. For example, {m1:
		// {data: {id: "a", nMatches: 3}}} gives values["a"] = {id: "a", nMatches: 3}; entries
		// without a data map are skipped.
		values = new HashMap<>();
		if (markerData != null && markerData.size() > 0) {
			for (String key : markerData.keySet()) {
				Object value = markerData.get(key);
				if (value instanceof HashMap) {
					value = ((HashMap) value).get("data");
					if (value instanceof HashMap) {
						values.put(((HashMap) value).get("id"), value);
					}
				}
			}
		}
	}

	/**
	 * Closes the marker detector if it's running and stops its camera
	 */
	@Override
	public void close() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Checked again when the runnable runs, so a second queued close finds started
				// false and does nothing.
				if (started) {
					((ViewProxyManager) manager).activity.openViews.remove(MarkerDetector.this);

					ViewGroup parent = (ViewGroup) ((ViewProxyManager) manager).viewProxies.get("overview");

					parent.removeView(overlayView);

					parent.setBackgroundColor(Color.TRANSPARENT);


					// The session is stopped before it is unregistered and released, and the field
					// is nulled so no later code reaches the released object.
					cameraDetector.stop();
					((ViewProxyManager) manager).unregisterViewProxy(cameraDetector.proxyId);
					cameraDetector.release();
					cameraDetector = null;


					((ViewProxyManager) manager).unregisterViewProxy(overlayView.getProxyId());
					overlayView.release();
					overlayView = null;

					if (cameraWasRunning) {
						//restart the camera session
						CameraSessionManager session = (CameraSessionManager) ((ViewProxyManager) manager).viewProxies.get("cameraDetector");

						// Reconciling with an empty map and then with the saved map makes the
						// shared session rebuild its sessions from scratch before it starts again.
						HashMap<String, ArrayList<Number>> temp = session.dataMap;
						
						session.dataMap = new HashMap<>();
						session.reconcileSessions();
						session.stop();

						session.dataMap = temp;
						session.reconcileSessions();
						session.start();

					}

					started = false;
				}
			}
		};

		final Runnable r = runnable;

		// Views may only be changed on the main thread, so the teardown runs inline there and is
		// otherwise posted to the main looper.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			// on main thread
			runnable.run();
		}
		else{
			final Handler handler = new Handler (Looper.getMainLooper());

			Runnable runnable2 = new Runnable() {
				@Override
				public void run() {
					r.run();
				}
			};

			handler.post(runnable2);
		}
	}
	
	@Override
	public void setFrameListener(final Frame frame) {
		// called for every camera frame. A new matching task is only started while no other task is queued,
		// so the thread pool doesn't get overloaded
		if (matcher != null) {
			// With maxThreads 1, a task is submitted only while the queue is empty. A submit that
			// races another can still be rejected, and that case is caught below.
			if (executor.getQueue().size() < maxThreads) {
				try {
					executor.execute(new Runnable() {

						@Override
						public void run() {
							// now let's retrieve the image
							FeatureExtractor featureExtractor = (FeatureExtractor) matcher;
							byte[] imageData = frame.getImage();
							int width = frame.getSize().width;
							int height = frame.getSize().height;
							if (!featureExtractor.images.isEmpty()) {
								Mat descriptors = new Mat();
								MatOfKeyPoint keypoints = new MatOfKeyPoint();
								// The bytes fill a single-channel 8-bit Mat of the frame's size.
								Mat frameMat = new Mat(height, width, CvType.CV_8UC1);
								frameMat.put(0, 0, imageData);

								// transpose and mirror to rotate the camera image
								Mat region = frameMat.submat(0, frameMat.rows(), 0, frameMat.cols());
								// Transposing and then flipping around the vertical axis turns the
								// frame 90 degrees clockwise, so a 640x480 frame becomes 480 wide
								// and 640 tall.
								Mat image = region.t();
								Core.flip(image, image, 1);

								// Frame keypoints and descriptors are computed once and reused for
								// every marker.
								featureExtractor.detector.detect(image, keypoints);
								featureExtractor.extractor.compute(image, keypoints, descriptors);

								for (int i = 0; i < featureExtractor.images.size(); i++) {
									Mat markerImage = featureExtractor.images.get(i);
									MatOfKeyPoint markerKeypoints = featureExtractor.keypoints.get(i);
									Mat markerDescriptors = featureExtractor.descriptors.get(i);
									String markerId = (String) featureExtractor.imageEntries.get(i).get(0);
									Number sensitivity = (Number) featureExtractor.imageEntries.get(i).get(2);
									DescriptorMatcher descriptorMatcher = DescriptorMatcher.create(5);

									if (!markerDescriptors.empty() && !descriptors.empty()) {
										List<MatOfDMatch> knnMatches = new ArrayList<>();
										// Marker descriptors are the query and frame descriptors
										// the train set, so below queryIdx indexes marker
										// keypoints and trainIdx indexes frame keypoints.
										descriptorMatcher.knnMatch(markerDescriptors, descriptors, knnMatches, 2);

										// ratio test on the two nearest neighbours
										LinkedList<DMatch> goodMatches = new LinkedList<>();
										for (MatOfDMatch knnMatch : knnMatches) {
											DMatch[] pair = knnMatch.toArray();
											// Pairs with fewer than two neighbours are skipped.
											// For distances 20 and 40 the best match is kept (20
											// <= 28, both under 64); for 30 and 40 it is dropped
											// (30 > 28).
											if (pair.length == 2) {
												if (pair[0].distance <= (double) pair[1].distance * 0.7f
														&& pair[0].distance < 64.0 && pair[1].distance < 64.0) {
													goodMatches.add(knnMatch.toArray()[0]);
												}
											}
										}

										// a higher sensitivity needs fewer matches
										int minMatches = 8;
										if (sensitivity != null) {
											// Sensitivity 2 needs 4 matches, 0.5 needs 16, and 16
											// needs 1 because of the floor; 0 gives infinity,
											// which the cast turns into Integer.MAX_VALUE.
											minMatches = Math.max(1, (int) (1.0 / sensitivity.doubleValue() * 8.0));
										}

										if (goodMatches.size() >= minMatches) {
											LinkedList<Point> markerPoints = new LinkedList<>();
											LinkedList<Point> framePoints = new LinkedList<>();
											List<KeyPoint> markerKeypointList = markerKeypoints.toList();
											List<KeyPoint> frameKeypointList = keypoints.toList();
											for (int j = 0; j < goodMatches.size(); j++) {
												markerPoints.addLast(markerKeypointList.get(goodMatches.get(j).queryIdx).pt);
												framePoints.addLast(frameKeypointList.get(goodMatches.get(j).trainIdx).pt);
											}

											MatOfPoint2f markerPointMat = new MatOfPoint2f();
											markerPointMat.fromList(markerPoints);
											MatOfPoint2f framePointMat = new MatOfPoint2f();
											framePointMat.fromList(framePoints);
											// Maps marker points onto frame points; an empty
											// result means no homography was found.
											Mat homography = Calib3d.findHomography(markerPointMat, framePointMat, 8, 5.0);
											markerPointMat.release();
											framePointMat.release();

											boolean plausible;
											if (!homography.empty()) {
												// A sensitivity of 8 or more skips every shape
												// check.
												if (sensitivity != null && !(sensitivity.doubleValue() < 8.0)) {
													plausible = true;
												} else {
													// reject homographies that flip, over-scale or strongly warp the marker
													double[] h00 = homography.get(0, 0);
													double[] h11 = homography.get(1, 1);
													double[] h10 = homography.get(1, 0);
													double[] h01 = homography.get(0, 1);
													double[] h20 = homography.get(2, 0);
													double[] h21 = homography.get(2, 1);
													// A negative determinant of the upper-left 2x2 block
													// means the marker appears mirrored.
													plausible = h00 != null && h11 != null && h10 != null && h01 != null
															&& !(h00[0] * h11[0] - h10[0] * h01[0] < 0.0);
													if (h00 != null && h10 != null) {
														// For example, h00 = 3 and h10 = 4 give a scale of
														// 5, which lies outside 0.1 to 4 and is rejected.
														double scaleX = Math.sqrt(h10[0] * h10[0] + h00[0] * h00[0]);
														if (scaleX > 4.0 || scaleX < 0.1) {
															plausible = false;
														}
													} else {
														plausible = false;
													}
													if (h11 != null && h01 != null) {
														double scaleY = Math.sqrt(h11[0] * h11[0] + h01[0] * h01[0]);
														if (scaleY > 4.0 || scaleY < 0.1) {
															plausible = false;
														}
													} else {
														plausible = false;
													}
													if (h20 != null && h21 != null) {
														// Perspective terms h20 = 0.001 and h21 = 0.002 give
														// about 0.00224, over the limit, so the match is
														// rejected.
														if (Math.sqrt(h21[0] * h21[0] + h20[0] * h20[0]) > 0.002) {
															plausible = false;
														}
													} else {
														plausible = false;
													}
												}
											} else {
												plausible = false;
											}

											if (plausible) {
												// Each plausible match overwrites the same
												// matches.png in external storage.
												if (FeatureExtractor.needsStoragePermission) {
													// dump the matches for inspection
													MatOfDMatch drawnMatches = new MatOfDMatch();
													drawnMatches.fromList(goodMatches);
													Mat output = image.clone();
													Features2d.drawMatches(markerImage, markerKeypoints, image, keypoints, drawnMatches, output,
															new Scalar(255.0, 0.0, 0.0), new Scalar(0.0, 0.0, 255.0), new MatOfByte(), 2);
													Imgcodecs.imwrite(Environment.getExternalStorageDirectory().toString() + "/matches.png", output);
													output.release();
												}
												// matcher is published before its listener is
												// assigned, so a frame processed in that gap finds
												// null here. Several markers can each report a hit
												// in the same frame.
												MarkerListener listener = featureExtractor.listener;
												if (listener != null) {
													listener.onMarkerFound(markerId);
												}
											}
											homography.release();
										}
									}
								}
								// Releases the native buffers created for this frame.
								image.release();
								region.release();
								frameMat.release();
								descriptors.release();
								keypoints.release();
							}
						}
					});
				}
				catch (RejectedExecutionException e) {
					// the executor is busy, this frame is skipped
				}
			}
		}
	}

	/**
	 * Base callback with an empty onMarkerFound; request overrides it to count hits and fire the
	 * MARKER event.
	 */
	public static class MarkerListener {
		public void onMarkerFound(String markerId){

		}
	}
}
