/*
 * Turns a type name string into an Element, either new or reused from a pool. obtain checks pools,
 * a stack of elements per name, and calls create when none is waiting. create first settles the
 * context, falling back from the caller's context to the foreground activity and then to the
 * application context. It then matches the name against a fixed chain of case-sensitive
 * comparisons, each naming one concrete class, and any name not in the chain yields a
 * GestureTransformLayout. A shared factory can be held in the static instance field.
 */
package app.scene.core;

import android.content.Context;

import app.camera.marker.AnimationLayer;
import app.camera.marker.ArWebViewHost;
import app.camera.marker.AudioElement;
import app.camera.marker.CameraContainerView;
import app.camera.marker.ClippedImageView;
import app.camera.marker.DeferredLayer;
import app.camera.marker.DraggableObject;
import app.camera.marker.ExtendedProxy;
import app.camera.marker.FrameAnimationView;
import app.camera.marker.GestureTransformLayout;
import app.camera.marker.InteractiveWidget;
import app.camera.marker.MapWidget;
import app.camera.marker.MarkerDetector;
import app.camera.marker.MediaView;
import app.camera.marker.ModuleDownloadPager;
import app.camera.marker.PlainVideoWidget;
import app.camera.marker.PlainWidget;
import app.camera.marker.PurchaseView;
import app.camera.marker.RecyclerContainer;
import app.camera.marker.ResourceDataView;
import app.camera.marker.RichTextView;
import app.camera.marker.SchemaView;
import app.camera.marker.ShapeLayer;
import app.camera.marker.SimpleMediaView;
import app.camera.marker.SnapScrollLayout;
import app.camera.marker.StackPager;
import app.camera.marker.StackView;
import app.camera.marker.SyncableResourceView;
import app.camera.marker.TimeBasedTimelinePlayer;
import app.camera.marker.TransformStackView;
import app.camera.marker.VibrationView;
import app.camera.marker.VideoObject;
import app.camera.marker.VideoWidget;
import app.camera.marker.WebViewHost;
import app.scene.detectors.AudioLevelMonitor;
import app.scene.detectors.BeaconScanner;
import app.scene.detectors.CameraSessionManager;
import app.scene.detectors.DeviceOrientationListener;
import app.scene.detectors.LocationProvider;
import app.scene.detectors.NetworkProvider;
import app.scene.detectors.OrientationProvider;
import f.p.b.i.l.f.j2.ble.BLEDetector;
import app.scene.sensors.AccelerometerProgress;
import app.scene.sensors.AccuracyRangeTrigger;
import app.scene.sensors.BleObjectTrigger;
import app.scene.sensors.GeofenceTrigger;
import app.scene.sensors.GyroscopeTrigger;
import app.scene.sensors.OrientationTrigger;
import app.scene.sensors.TimerTrigger;
import app.util.AppContext;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Stack;

public class ElementFactory {
    /**
     * Static holder for a shared factory; it is not assigned within this class.
     */
    public static ElementFactory instance = null;
    /**
     * Keyed by the same type names create accepts. obtain only takes from these stacks and nothing
     * in this class adds to them, so filling them is the caller's part.
     */
    public HashMap<String, Stack<Element>> pools = new HashMap<>();

    // Reuses a pooled element of the given type, or creates a new one
    public Element obtain(String element, Context activity) {
        // A missing key and an empty stack both fall through to create. pop removes the element,
        // so the same instance is not handed out twice, and the most recently pooled one comes
        // first.
        Stack<Element> pool = this.pools.get(element);
        return (pool == null || pool.empty()) ? create(element, activity) : pool.pop();
    }

    /**
     * Always returns a new instance and does not consult the pools.
     */
    public Element create(String element, Context activity) {
        Element result;
        // A null context is replaced by the foreground activity when there is one, otherwise by
        // the application context.
        if (activity == null) {
            Context localActivity = AppUtils.getForegroundActivity();
            if (localActivity != null) {
                activity = localActivity;
            } else {
                activity = AppContext.getApplication();
            }
        }
        // Names match exactly and case-sensitively, so "text" falls to the last branch. The class
        // chosen need not resemble the name: "BlowSensor" yields a TimerTrigger and "PepperChat" a
        // PlainVideoWidget.
        if (element.equals("Text")) {
            result = new RichTextView(activity);
        } else if (element.equals("Audio")) {
            result = new AudioElement(activity);
        } else if (element.equals("FullVideo")) {
            result = new VideoObject(activity);
        } else if (element.equals("Video")) {
            result = new VideoWidget(activity);
        } else if (element.equals("Camera")) {
            result = new CameraContainerView(activity);
        } else if (element.equals("HGallery")) {
            // Both gallery names use StackPager and differ only in the second argument, 0 for
            // HGallery and 1 for VGallery.
            result = new StackPager(activity, 0);
        } else if (element.equals("VGallery")) {
            result = new StackPager(activity, 1);
        } else if (element.equals("SynchroListener")) {
            result = new ResourceDataView(activity);
        } else if (element.equals("AnalyticsListener")) {
            result = new SimpleMediaView(activity);
        } else if (element.equals("AccelerometerDetector")) {
            // Names ending in Detector map to classes from app.scene.detectors, except
            // BLEDetector, whose class comes from another package.
            result = new DeviceOrientationListener(activity);
        } else if (element.equals("BlowDetector")) {
            result = new AudioLevelMonitor(activity);
        } else if (element.equals("LocationDetector")) {
            result = new LocationProvider(activity);
        } else if (element.equals("MotionDetector")) {
            result = new OrientationProvider(activity);
        } else if (element.equals("NetworkDetector")) {
            result = new NetworkProvider(activity);
        } else if (element.equals("BeaconDetector")) {
            result = new BeaconScanner(activity);
        } else if (element.equals("BLEDetector")) {
            result = new BLEDetector(activity);
        } else if (element.equals("CameraDetector")) {
            result = new CameraSessionManager(activity);
        } else if (element.equals("Image")) {
            result = new ClippedImageView(activity);
        } else if (element.equals("HTML")) {
            result = new WebViewHost(activity);
        } else if (element.equals("PepperChat")) {
            result = new PlainVideoWidget(activity);
        } else if (element.equals("PDF")) {
            result = new MediaView(activity);
        } else if (element.equals("bodymovin")) {
            result = new AnimationLayer(activity);
        } else if (element.equals("object3d")) {
            result = new ArWebViewHost(activity);
        } else if (element.equals("Timer")) {
            result = new TimeBasedTimelinePlayer(activity);
        } else if (element.equals("Sequence")) {
            result = new FrameAnimationView(activity);
        } else if (element.equals("GraphicWorld")) {
            result = new TransformStackView(activity);
        } else if (element.equals("LayerStack")) {
            result = new StackView(activity);
        } else if (element.equals("Layout")) {
            result = new RecyclerContainer(activity);
        } else if (element.equals("Popup")) {
            result = new InteractiveWidget(activity);
        } else if (element.equals("PopupRootStateStack")) {
            result = new PlainWidget(activity);
        } else if (element.equals("DragNDrop")) {
            result = new DraggableObject(activity);
        } else if (element.equals("Mapbox")) {
            result = new MapWidget(activity);
        } else if (element.equals("HScroll")) {
            // The three scroll names share SnapScrollLayout and differ only in its second
            // argument: 1 for HScroll, 2 for VScroll and 0 for HVScroll.
            result = new SnapScrollLayout(activity, 1);
        } else if (element.equals("VScroll")) {
            result = new SnapScrollLayout(activity, 2);
        } else if (element.equals("HVScroll")) {
            result = new SnapScrollLayout(activity, 0);
        } else if (element.equals("World")) {
            // World is the only branch that configures its view after construction; color 0 is
            // fully transparent.
            DeferredLayer view = new DeferredLayer(activity);
            view.setBackgroundColor(0);
            result = view;
        } else if (element.equals("Primitive")) {
            result = new ShapeLayer(activity);
        } else if (element.equals("MotionSensor")) {
            // Names ending in Sensor map to classes from app.scene.sensors.
            result = new OrientationTrigger(activity);
        } else if (element.equals("CompassSensor")) {
            result = new GyroscopeTrigger(activity);
        } else if (element.equals("LocationSensor")) {
            result = new GeofenceTrigger(activity);
        } else if (element.equals("BlowSensor")) {
            result = new TimerTrigger(activity);
        } else if (element.equals("ShakeSensor")) {
            result = new AccelerometerProgress(activity);
        } else if (element.equals("BeaconSensor")) {
            result = new AccuracyRangeTrigger(activity);
        } else if (element.equals("BLESensor")) {
            result = new BleObjectTrigger(activity);
        } else if (element.equals("Module")) {
            result = new SyncableResourceView(activity);
        } else if (element.equals("DataProvider")) {
            result = new SchemaView(activity);
        } else if (element.equals("InAppPurchase")) {
            result = new PurchaseView(activity);
        } else if (element.equals("Recognizer")) {
            result = new MarkerDetector(activity);
        } else if (element.equals("ModuleListener")) {
            result = new ModuleDownloadPager(activity);
        } else if (element.equals("ProjectListener")) {
            result = new VibrationView(activity);
        } else if (element.equals("IdleListener")) {
            result = new ExtendedProxy(activity);
        } else {
            // Fallback for any unmatched name, so a misspelt type still produces an element
            // instead of failing.
            result = new GestureTransformLayout(activity);
        }

        // Every branch assigns result, so it is never null.
        return result;
    }
}
