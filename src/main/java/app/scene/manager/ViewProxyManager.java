/*
 * Keeps a registry of scene elements keyed by proxy id and routes script-side requests to them:
 * building elements, reading and writing their properties, invoking their actions and building
 * property animations. createViewProxy picks an element kind from the unit's id, stype or type and
 * stores it in viewProxies. getProperty, setProperty, invokeMethod and startAnimations look
 * elements up there and dispatch on the name they are given and the element's runtime class; a
 * pair that matches no branch does nothing. Results and events go back to the script layer as
 * strings passed to evaluateScript. pendingOpens holds open requests made before their target
 * exists, animations tracks running AnimationManagers by proxy id, and release or recycle tear the
 * registry down.
 */
package app.scene.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.malmstein.fenster.view.FensterVideoView;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.ScriptExecutor;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import app.camera.marker.AnimationLayer;
import app.camera.marker.AnimatorDelegate;
import app.camera.marker.AudioElement;
import app.camera.marker.AudioRateAnimator;
import app.camera.marker.AudioVolumeAnimator;
import app.camera.marker.BorderColorAnimator;
import app.camera.marker.CameraContainerView;
import app.camera.marker.CancelDownloadTask;
import app.camera.marker.ClippedImageView;
import app.camera.marker.ComponentProxy;
import app.camera.marker.ContentSizeTask;
import app.camera.marker.ContentSizeTask2;
import app.camera.marker.CornerRadiusAnimationListener;
import app.camera.marker.CornerRadiusAnimator;
import app.camera.marker.CropApplyTask;
import app.camera.marker.CropDeferredTask;
import app.camera.marker.DeferredCall;
import app.camera.marker.DelegatingRunnable;
import app.camera.marker.DetectorOverlay;
import app.camera.marker.DetectorStarter;
import app.camera.marker.DownloadCompleteTask;
import app.camera.marker.DownloadErrorNotifier;
import app.camera.marker.DraggableObject;
import app.camera.marker.ExtendedProxy;
import app.camera.marker.FlagResetRunnable;
import app.camera.marker.FrameAnimationView;
import app.camera.marker.GestureTransformLayout;
import app.camera.marker.ImageTransformAnimator;
import app.camera.marker.InteractiveWidget;
import app.camera.marker.LayerAnimationListener;
import app.camera.marker.MapWidget;
import app.camera.marker.MarkerDetector;
import app.camera.marker.ModuleDownloadPager;
import app.camera.marker.ModuleDownloadTask;
import app.camera.marker.ModuleRemovalCallback;
import app.camera.marker.ProgressUpdater;
import app.camera.marker.ProxyRequestCallback;
import app.camera.marker.PurchaseView;
import app.camera.marker.RateAnimationListener;
import app.camera.marker.RecyclerContainer;
import app.camera.marker.ResourceDataView;
import app.camera.marker.RichTextView;
import app.camera.marker.SchemaResponseCallback;
import app.camera.marker.SchemaView;
import app.camera.marker.ShapeBoundsAnimator;
import app.camera.marker.ShapeLayer;
import app.camera.marker.SimpleMediaView;
import app.camera.marker.SnapScrollLayout;
import app.camera.marker.StackPager;
import app.camera.marker.StackView;
import app.camera.marker.SyncableResourceView;
import app.camera.marker.TimeBasedTimelinePlayer;
import app.camera.marker.TimelinePlayer;
import app.camera.marker.VibrationView;
import app.camera.marker.VideoObject;
import app.camera.marker.VideoOpenTask;
import app.camera.marker.VideoWidget;
import app.camera.marker.VolumeAnimator;
import app.camera.marker.WebViewHost;

import app.scene.detectors.BaseSensorListener;
import f.p.b.i.l.f.j2.ble.BLEDetector;
import app.scene.sensors.AccelerometerProgress;
import app.scene.sensors.AccuracyRangeTrigger;
import app.scene.sensors.BaseTrigger;
import app.scene.sensors.BleObjectTrigger;
import app.scene.sensors.GyroscopeTrigger;
import app.scene.sensors.OrientationTrigger;
import app.scene.sensors.TimerTrigger;
import app.trigger.api.SyncableTrigger;

import app.collections.CollectionUtils;
import app.collections.KeyMapper;
import app.scene.core.Element;
import app.scene.core.ElementFactory;
import app.animation.AnimationManager;
import app.animation.AnimationTarget;
import app.analytics.AnalyticsManager;
import app.analytics.tracker.AnalyticsTracker;
import app.routing.RoutingHolder;
import app.publication.download.PublicationCache;
import app.util.AppContext;
import app.util.GlideClearTask;
import app.util.JsonUtils;
import app.util.ThreadUtils;
import dratazo.sync.UrlConfig;

import org.jdeferred.Promise;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

public class ViewProxyManager implements JsCallback {

    /**
     * Every lookup in this class goes through this map, keyed by the script's proxy ids.
     * createViewProxy and registerViewProxy add entries but never overwrite an existing id.
     * removeViewProxy drops single entries and release empties the map. recycle releases the
     * elements but leaves their entries in place.
     */
    public HashMap<String, Element> viewProxies = new HashMap();

    /**
     * Passed to ElementFactory.obtain for every element createViewProxy builds, so it has to be
     * set before elements are created; release sets it back to null.
     */
    public PSCProjectFolderActivity activity = null;
    /**
     * Read by the animation end listener in startAnimations: an entry for a proxy id makes that
     * animation's end mark its manager as started and consume the flag, instead of removing the
     * manager and firing the script's animate event. release clears it and sets it to null, and
     * the listener checks for that null.
     */
    public HashMap<String, Boolean> animationFlags = new HashMap();
    /**
     * Maps a unit id that was asked to open before its element existed to the proxy id of the
     * widget that asked. invokeMethod's open adds entries, its close removes them, and
     * createViewProxy consumes the entry once the unit is built.
     */
    public HashMap<String, String> pendingOpens = new HashMap();
    /**
     * Wrapped with Collections.synchronizedMap because animator callbacks and startAnimations both
     * change it; the pass over its values in startAnimations holds the map's lock, as the wrapper
     * requires for iteration. A new startAnimations call with the same proxy id replaces the
     * stored manager.
     */
    public Map<String, AnimationManager> animations = Collections.synchronizedMap(new HashMap());
    /**
     * Set only through the constructor and cleared by release; no method in this class calls it.
     */
    public EventListener eventListener = null;

    /**
     * The folder id the constructor searches for among the folders of the first project in
     * projectJson.
     */
    public String folderId = null;
    /**
     * Derived once in the constructor from the folder's width and height; stays false when the
     * folder, its data or either dimension is missing or not a number.
     */
    public boolean isPortrait = false;
    /**
     * Kept as given; only the constructor parses it.
     */
    public String projectJson = null;

    /**
     * Reads projectJson as a list of projects and looks only at the first one's folders, so the
     * JSON has to hold at least one project. Every folder visited needs a non-null _id, since
     * equals is called on it. When the folder with this folderId has numeric width and height in
     * its data, isPortrait is true only for width strictly below height: 768 by 1024 gives true,
     * 1024 by 768 or 800 by 800 gives false. If several folders match, the last one with numeric
     * dimensions decides.
     */
    public ViewProxyManager(String folderId, String projectJson, EventListener listener) {
        this.folderId = folderId;
        this.projectJson = projectJson;
        this.eventListener = listener;

        // JsonUtils hands back untyped collections, so the project list, its folders and each
        // folder's data are cast to ArrayList and HashMap below; JSON of another shape fails at
        // those casts.
        ArrayList<HashMap<String,Object>> projects = JsonUtils.fromJson(projectJson, ArrayList.class);
        if (projects != null) {
            ArrayList<HashMap<String,Object>> folders = (ArrayList<HashMap<String,Object>>) projects.get(0).get("folders");
            if (folders != null) {
                for (HashMap<String,Object> folder : folders) {
                    if (folder.get("_id").equals(folderId)) {
                        Object dataObj = folder.get("data");
                        if (dataObj != null && dataObj instanceof HashMap) {
                            HashMap<String,Object> data = (HashMap<String,Object>)dataObj;
                            Object width = data.get("width");
                            Object height = data.get("height");
                            if (width instanceof Number && height instanceof Number) {
                                // Compares the int parts: a width of 1080.9 and a height of 1080.2
                                // both become 1080, so the folder counts as square and isPortrait
                                // is false.
                                isPortrait = ((Number) width).intValue() < ((Number) height).intValue();
                            }
                        }
                    }
                }
            }
        }
    }

    public void evaluateScript(String script, ScriptCallback callback) {

    }

    /**
     * Tears the manager down for good: the activity and listener are dropped, animationFlags and
     * animations are cleared and set to null, pendingOpens is emptied but kept, and every element
     * is cleared before viewProxies is emptied. Because animations becomes null, startAnimations
     * is not to be called afterwards; the animator listeners copy both fields to locals and check
     * for null, so an end or cancel arriving after release skips the map work.
     */
    public void release() {
        this.activity = null;
        this.eventListener = null;

        if (animationFlags != null) {
            animationFlags.clear();
            animationFlags = null;
        }

        if (pendingOpens != null) {
            pendingOpens.clear();
        }

        if (animations != null) {
            animations.clear();
            animations = null;
        }

        // An exception from any element's clear stops the loop and is swallowed, so the elements
        // after it are not cleared and viewProxies keeps all its entries in that case.
        try {
            for (Element obj : viewProxies.values()) {
                obj.clear();
            }
            viewProxies.clear();
        } catch(Exception e) {
        }
    }

    /**
     * Unlike release, this calls each element's release and leaves viewProxies, animations and the
     * other maps intact, so the manager stays usable afterwards. The Glide clearing task is handed
     * to the UI thread and System.gc only requests a collection. A Throwable from any element ends
     * the loop silently, skipping the rest.
     */
    public void recycle() {
        try {
            for (Element obj : viewProxies.values()) {
                obj.release();
            }
        } catch(Throwable t) { }

        ThreadUtils.runOnUiThread(new GlideClearTask());

        System.gc();
    }

    /**
     * Returns null for an unknown id; createViewProxy, startAnimations and the pending-open
     * handling all check for that null.
     */
    public Element getViewProxy(String proxyId) {
        return viewProxies.get(proxyId);
    }

    /**
     * Subclasses have to override onEvent: the base version executes throw null, which raises a
     * NullPointerException.
     */
    public static class EventListener {
        public void onEvent(HashMap jsonEvent) {
            // must be overridden
            throw null;
        }
    }

    /**
     * The default callback ignores the result; override onResult to receive it.
     */
    public static class ScriptCallback {
        public void onResult(String result) {
        }
    }

    /**
     * Builds and registers the element for proxyId only when none is stored yet and info is given.
     * The fixed listener and detector ids are matched first, then info's stype and, for primitive
     * and dataProvider, its type, in the order written: the first matching branch wins, so a unit
     * whose type is primitive and whose stype is blesensor becomes Primitive. Any unit not matched
     * by id needs a non-null stype, because stype.equals runs before any fallback; unmatched units
     * get Unit. Returns the Promise from request only for a newly built element, otherwise null.
     */
    public Promise createViewProxy(String proxyId, HashMap<String, Object> info) {
        Promise viewProxy = null;

        Element element = viewProxies.get(proxyId);

        if (element == null && info != null) {

            // The factory lives in a static field and is created on the first element request that
            // needs it.
            if (ElementFactory.instance == null) {
                ElementFactory.instance = new ElementFactory();
            }

            ElementFactory factory = ElementFactory.instance;

            String type = (String) info.get("type");
            String stype = (String) info.get("stype");

            // The fixed listener and detector ids are tested by proxyId alone, so their info needs
            // no stype or type.
            if (proxyId.equals("synchroListener")) {
                element = factory.obtain("SynchroListener", activity);
            }
            else if (proxyId.equals("analyticsListener")) {
                element = factory.obtain("AnalyticsListener", activity);
            }
            else if (proxyId.equals("accelerometerDetector")) {
                element = factory.obtain("AccelerometerDetector", activity);
            }
            else if (proxyId.equals("blowDetector")) {
                element = factory.obtain("BlowDetector", activity);
            }
            else if (proxyId.equals("locationDetector")) {
                element = factory.obtain("LocationDetector", activity);
            }
            else if (proxyId.equals("motionDetector")) {
                element = factory.obtain("MotionDetector", activity);
            }
            else if (proxyId.equals("networkDetector")) {
                element = factory.obtain("NetworkDetector", activity);
            }
            else if (proxyId.equals("beaconDetector")) {
                element = factory.obtain("BeaconDetector", activity);
            }
            else if (proxyId.equals("bleDetector")) {
                element = factory.obtain("BLEDetector", activity);
            }
            else if (proxyId.equals("cameraDetector")) {
                element = factory.obtain("CameraDetector", activity);
            }
            else if (proxyId.equals("moduleListener")) {
                element = factory.obtain("ModuleListener", activity);
            }
            else if (proxyId.equals("projectListener")) {
                element = factory.obtain("ProjectListener", activity);
            }
            else if (proxyId.equals("idleListener")) {
                element = factory.obtain("IdleListener", activity);
            }
            else if (stype.equals("audio")) {
                element = factory.obtain("Audio", this.activity);
            }
            else if (stype.equals("image")) {
                element = factory.obtain("Image", this.activity);
            }
            else if (stype.equals("video")) {
                element = factory.obtain("FullVideo", this.activity);
            }
            else if (stype.equals("videoplayer")) {
                element = factory.obtain("Video", this.activity);
            }
            else if (stype.equals("camera")) {
                element = factory.obtain("Camera", this.activity);
            }
            else if (stype.equals("sequence")) {
                element = factory.obtain("Sequence", this.activity);
            }
            else if (stype.equals("timer")) {
                element = factory.obtain("Timer", this.activity);
            }
            else if (stype.equals("html")) {
                Object properties = info.get("properties");
                String mainUrl = (String) info.get("mainUrl");
                // The extension test runs on the lower-cased URL, so Report.PDF also yields a PDF
                // element; it is checked before qichatFileName, so a PDF URL wins even when that
                // property is set.
                if (mainUrl != null && mainUrl.toLowerCase().endsWith(".pdf")) {
                    element = factory.obtain("PDF", this.activity);
                }
                else if (properties instanceof HashMap && ((HashMap) properties).get("qichatFileName") != null) {
                    element = factory.obtain("PepperChat", this.activity);
                }
                // Catches both fall-through cases: no mainUrl or a non-PDF one, together with
                // properties that are missing, not a HashMap or without qichatFileName.
                if (element == null) {
                    element = factory.obtain("HTML", this.activity);
                }
            }
            else if (stype.equals("bodymovin")) {
                element = factory.obtain("bodymovin", this.activity);
            }
            else if (stype.equals("object3d")) {
                element = factory.obtain("object3d", this.activity);
            }
            else if (stype.equals("Text")) {
                element = factory.obtain("Text", this.activity);
            }
            else if (stype.equals("layerstack") || stype.equals("button") || stype.equals("group") || stype.equals("statestack")) {
                element = factory.obtain("LayerStack", this.activity);
            }
            else if (stype.equals("flexbox") || stype.equals("list") || stype.equals("collection")) {
                element = factory.obtain("Layout", this.activity);
            }
            else if (stype.equals("popup") || stype.equals("popupss")) {
                element = factory.obtain("Popup", activity);
            }
            else if (stype.equals("popUpRootStateStack")) {
                element = factory.obtain("PopupRootStateStack", activity);
            }
            else if (stype.equals("dragdrop")) {
                element = factory.obtain("DragNDrop", this.activity);
            }
            else if (stype.equals("graphicWorld")) {
                element = factory.obtain("GraphicWorld", activity);
            }
            else if (stype.equals("statestack")) {
                element = factory.obtain("GraphicWorld", activity);
            }
            else if (stype.equals("imagehd")) {
                element = factory.obtain("Mapbox", this.activity);
            }
            else if (stype.equals("group")) {
                element = factory.obtain("GraphicWorld", this.activity);
            }
            else if (stype.equals("scrollable")) {
                // A missing or non-numeric scrollFlags makes the cast or unboxing throw, the catch
                // keeps 0, and the unit becomes HVScroll.
                int scrollFlags = 0;
                try {
                    scrollFlags = ((Number) info.get("scrollFlags")).intValue();
                }
                catch(Exception e) { }
                // Bit 1 enables the horizontal axis and bit 2 the vertical: flags 3 give
                // GraphicWorld, 1 gives HScroll, 2 gives VScroll and 0 gives HVScroll. Other bits
                // are ignored, so 5 acts like 1.
                boolean scrollX = (scrollFlags & 1) != 0;
                boolean scrollY = (scrollFlags & 2) != 0;

                if (scrollX && scrollY) {
                    element = factory.obtain("GraphicWorld", activity);
                } else if (scrollX) {
                    element = factory.obtain("HScroll", this.activity);
                } else if (scrollY) {
                    element = factory.obtain("VScroll", this.activity);
                } else {
                    element = factory.obtain("HVScroll", this.activity);
                }
            }
            else if (stype.equals("gallery")) {
                // direction has to be a present Number; exactly 1 yields VGallery, and any other
                // value, 0 or 2 included, yields HGallery.
                if (((Number) info.get("direction")).intValue() != 1) {
                    element = factory.obtain("HGallery", this.activity);
                }
                else {
                    element = factory.obtain("VGallery", this.activity);
                }
            }
            else if (stype.equals("TMWorld")) {
                element = factory.obtain("World", this.activity);
            }
            else if (stype.equals("module")) {
                element = factory.obtain("Module", activity);
            }
            else if (stype.equals("inapppurchase")) {
                element = factory.obtain("InAppPurchase", this.activity);
            }
            else if (stype.equals("recognizer")) {
                element = factory.obtain("Recognizer", activity);
            }
            else if (type.equals("primitive")) {
                element = factory.obtain("Primitive", this.activity);
            }
            else if (type.equals("dataProvider")) {
                element = factory.obtain("DataProvider", this.activity);
            }
            else if (stype.equals("motionsensor")) {
                element = factory.obtain("MotionSensor", this.activity);
            }
            else if (stype.equals("compasssensor")) {
                element = factory.obtain("CompassSensor", this.activity);
            }
            else if (stype.equals("locationsensor")) {
                element = factory.obtain("LocationSensor", this.activity);
            }
            else if (stype.equals("blowsensor")) {
                element = factory.obtain("BlowSensor", this.activity);
            }
            else if (stype.equals("shakesensor")) {
                element = factory.obtain("ShakeSensor", this.activity);
            }
            else if (stype.equals("beaconsensor")) {
                element = factory.obtain("BeaconSensor", this.activity);
            }
            else if (stype.equals("blesensor")) {
                element = factory.obtain("BLESensor", this.activity);
            }
            else {
                // Any stype not listed above, and any type other than primitive or dataProvider,
                // ends here.
                element = factory.obtain("Unit", this.activity);
            }

            // request receives this manager, the id and the raw info; its Promise is what the
            // caller gets back.
            viewProxy = element.request(this, proxyId, info);

            // If request already stored an entry for this id, that entry is kept and the new
            // element is not put over it.
            if (!this.viewProxies.containsKey(proxyId)) {
                this.viewProxies.put(proxyId, element);
            }

            // The element was asked to open before it existed
            if (this.pendingOpens.containsKey(proxyId)) {
                // The entry is removed before showing, so a parked open is honoured once. The
                // recorded id is the proxy id of the widget that asked. When that widget still
                // exists, the new element is shown only if the widget's isChildOf check with the
                // new element returns true; when the widget is gone, the element is shown
                // unconditionally.
                String parentId = this.pendingOpens.get(proxyId);
                this.pendingOpens.remove(proxyId);
                Element parentElement = getViewProxy(parentId);
                if (parentElement != null) {
                    boolean hasSharedParent = parentElement.isChildOf(element);
                    if (hasSharedParent) {
                        element.show();
                    }
                }
                else {
                    element.show();
                }
            }
        }
        else if (element != null) {
            // Element already exists but has no data yet: request it again
            if (element.getData() == null) {
                // Only an existing element without data is asked again; the Promise of this repeat
                // request is dropped, so the caller receives null.
                element.request(this, proxyId, info);
            }
        }
        return viewProxy;
    }

    /**
     * The first registration of an id stores the element and passes a registerViewProxy call for
     * it to evaluateScript; later registrations of the same id do nothing and leave the first
     * element in place.
     */
    public void registerViewProxy(String proxyId, Element proxy) {

        if (!this.viewProxies.containsKey(proxyId)) {

            if (!this.viewProxies.containsKey(proxyId)) {
                this.viewProxies.put(proxyId, proxy);
            }

            // The id is placed raw inside single quotes in the script text, so ids are expected to
            // contain no quote character.
            evaluateScript("window.core.registerViewProxy('" + proxyId + "')", null);
        }
    }

    /**
     * Lets callers on any thread remove an element. On the main thread the removal runs at once;
     * otherwise it is posted to the main looper and runs later, so the entry is still present when
     * this method returns. The detach in removeViewProxy changes the view tree, which Android
     * allows only on the main thread.
     */
    public void removeViewProxyOnMain(String proxyId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeViewProxy(proxyId);
        }
        else {
            final String finalProxyId = proxyId;
            // A new Handler on the main looper is made per call, and the id is copied to a final
            // local for the anonymous Runnable.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeViewProxy(finalProxyId);
                }
            });
        }
    }

    /**
     * The element is cleared, dropped from viewProxies and, if it is a GestureTransformLayout,
     * detached from its parent ViewGroup. An unknown id is ignored. Callers off the main thread go
     * through removeViewProxyOnMain because of that detach.
     */
    public void removeViewProxy(String proxyId) {

        Element element = this.viewProxies.get(proxyId);
        if (element != null) {

            element.clear();

            this.viewProxies.remove(proxyId);

            if (element instanceof GestureTransformLayout) {
                GestureTransformLayout layout = (GestureTransformLayout)element;
                if (layout.getParent() != null) {
                    ((ViewGroup)layout.getParent()).removeView(layout);
                }
            }
        }
    }

    /**
     * Only ids currently registered are removed and reported to the script through an
     * unregisterViewProxy call, so a second call for the same id does nothing.
     */
    public void unregisterViewProxy(String proxyId) {
        if (this.viewProxies.containsKey(proxyId)) {
            removeViewProxy(proxyId);
            evaluateScript("window.core.unregisterViewProxy('" + proxyId + "')", null);
        }
    }

    /**
     * For a known id, the property name is turned into a getter name and the value is returned for
     * the few element classes handled here; an unknown id or an unsupported pair yields null. For
     * a known id propertyName has to be non-empty, since charAt(0) is read before any other check.
     */
    public Object getProperty(String elementId, String propertyName) {
        Element element = this.viewProxies.get(elementId);
        if (element != null) {
            // Only the first character is upper-cased, so frame becomes getFrame and isPlaying
            // becomes getIsPlaying.
            String methodName = "get" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
            if (methodName.equals("getUserInteraction") && element instanceof GestureTransformLayout) {
                return ((GestureTransformLayout)element).getUserInteraction();
            }
            else if (methodName.equals("getPosition") && element instanceof VideoWidget) {
                return ((VideoWidget)element).getPosition();
            }
            else if (methodName.equals("getPosition") && element instanceof AudioElement) {
                AudioElement audio = (AudioElement)element;
                // A prepared player reports its live position; otherwise the stored positionMillis
                // is used, which relaunch also sets. Milliseconds become seconds as a float: 2500
                // gives 2.5.
                int position = audio.isPrepared() ? audio.player.getCurrentPosition() : audio.positionMillis;
                return (float)position / (float)1000;
            }
            else if (methodName.equals("getIsPlaying") && element instanceof TimelinePlayer) {
                return ((TimelinePlayer)element).getIsPlaying();
            }
            else if (methodName.equals("getFrame") && element instanceof FrameAnimationView) {
                return ((FrameAnimationView)element).getFrame();
            }
            else if (methodName.equals("getTime") && element instanceof TimeBasedTimelinePlayer) {
                return ((TimeBasedTimelinePlayer)element).getTime();
            }
        }

        return null;
    }

    /**
     * Builds the setter name the same way as getProperty and tests the pairs in the order written;
     * the first pair whose name and class both match handles the value and later ones are not
     * tried. So if an element is both a GestureTransformLayout and a ComponentProxy, setHidden,
     * setMarkers and setMuted go to the GestureTransformLayout branches. Values are cast without
     * checks: a value of the wrong type throws ClassCastException, and a null unboxed through
     * intValue or floatValue throws NullPointerException. Unsupported pairs and unknown ids are
     * ignored.
     */
    public void setProperty(String elementId, String propertyName, Object value) {
        Element element = this.viewProxies.get(elementId);
        if (element != null) {
            // Only the first character changes: zindex becomes setZindex, so script names have to
            // match these spellings exactly, including the case of every later letter.
            String methodName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
            if (methodName.equals("setBackground") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setBackground((HashMap<String, Object>)value);
            }
            else if (methodName.equals("setHidden") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setHidden((Boolean)value);
            }
            else if (methodName.equals("setMarkers") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setMarkers((HashMap<String, Object>)value);
            }
            else if (methodName.equals("setOpacity") && element instanceof GestureTransformLayout) {
                // A string opacity is parsed first, so "0.5" becomes 0.5f; a non-numeric string is
                // logged and leaves the opacity unchanged.
                try {
                    if (value instanceof String) {
                        value = Float.valueOf((String) value);
                    }
                    ((GestureTransformLayout)element).setOpacity((Number)value);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if (methodName.equals("setTransform") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setTransform((HashMap<String, Object>)value);
            }
            else if (methodName.equals("setUserInteraction") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setUserInteraction((Boolean)value);
            }
            else if (methodName.equals("setAnchorPoint") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setAnchorPoint((ArrayList<Number>)value);
            } else if (methodName.equals("setMuted") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setMuted((Boolean)value);
            } else if (methodName.equals("setZindex") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setZindex((Number)value);
            } else if (methodName.equals("setIncludeInLayout") && element instanceof GestureTransformLayout) {
                ((GestureTransformLayout)element).setIncludeInLayout((Boolean)value);
            } else if (methodName.equals("setHidden") && element instanceof ComponentProxy) {
                // hidden is stored first, then show or hide runs only when it disagrees with
                // active: hidden false on an inactive proxy shows it, hidden true on an active one
                // hides it, and a value that already matches does nothing.
                ComponentProxy componentProxy = ((ComponentProxy) element);
                componentProxy.hidden = (Boolean) value;
                if (!componentProxy.hidden && !componentProxy.active) {
                    componentProxy.show();
                } else if (componentProxy.hidden && componentProxy.active) {
                    componentProxy.hide();
                }
            } else if (methodName.equals("setMarkers") && element instanceof ComponentProxy) {
                ((ComponentProxy)element).loadValues((HashMap<String, Object>) value);
            } else if (methodName.equals("setMuted") && element instanceof ComponentProxy) {
                ((ComponentProxy)element).setRetainable((Boolean) value);
            } else if (methodName.equals("setSource") && element instanceof RichTextView) {
                ((RichTextView)element).setSource((HashMap<String, Object>) value);
            } else if (methodName.equals("setMainUrl") && element instanceof WebViewHost) {
                ((WebViewHost)element).setMainUrl((String) value);
            } else if (methodName.equals("setIsOnline") && element instanceof WebViewHost) {
                ((WebViewHost)element).setIsOnline((Boolean) value);
            } else if (methodName.equals("setIsZoom") && element instanceof WebViewHost) {
                ((WebViewHost)element).setIsZoom((Boolean) value);
            } else if (methodName.equals("setIsScroll") && element instanceof WebViewHost) {
                ((WebViewHost)element).setIsScroll((Boolean) value);
            } else if (methodName.equals("setContentSize") && element instanceof SnapScrollLayout) {
                ((SnapScrollLayout)element).setContentSize((ArrayList<Number>)value);
            } else if (methodName.equals("setDefaultContentOffset") && element instanceof SnapScrollLayout) {
                ((SnapScrollLayout)element).setDefaultContentOffset((ArrayList<Number>)value);
            } else if (methodName.equals("setScrollFlags") && element instanceof SnapScrollLayout) {
                ((SnapScrollLayout)element).setScrollFlags(((Number)value).intValue());
            } else if (methodName.equals("setIsUserScroll") && element instanceof SnapScrollLayout) {
                ((SnapScrollLayout)element).setIsUserScroll((Boolean)value);
            } else if (methodName.equals("setSnapMarkers") && element instanceof SnapScrollLayout) {
                ((SnapScrollLayout)element).setSnapMarkers((HashMap<String, Object>)value);
            } else if (methodName.equals("setIsUserScroll") && element instanceof StackPager) {
                ((StackPager)element).setIsUserScroll((Boolean)value);
            } else if (methodName.equals("setDefaultIndex") && element instanceof StackPager) {
                ((StackPager)element).setDefaultIndex((Number)value);
            } else if (methodName.equals("setIsUserScroll") && element instanceof RecyclerContainer) {
                ((RecyclerContainer)element).setIsUserScroll((Boolean)value);
            } else if (methodName.equals("setBorder") && element instanceof ShapeLayer) {
                ((ShapeLayer)element).setBorder((HashMap<String, Object>) value);
            } else if (methodName.equals("setCornerRadius") && element instanceof ShapeLayer) {
                ((ShapeLayer)element).setCornerRadius(((Number) value).intValue());
            } else if (methodName.equals("setShapeBounds") && element instanceof ShapeLayer) {
                ((ShapeLayer)element).setShapeBounds((HashMap<String, Object>) value);
            } else if (methodName.equals("setBorder") && element instanceof ClippedImageView) {
                ((ClippedImageView)element).setBorder((HashMap<String, Object>) value);
            } else if (methodName.equals("setCornerRadius") && element instanceof ClippedImageView) {
                ((ClippedImageView)element).setCornerRadius(((Number) value).intValue());
            } else if (methodName.equals("setCrop") && element instanceof ClippedImageView) {
                ((ClippedImageView)element).setCrop((HashMap<String, Object>) value);
            } else if (methodName.equals("setCroppingPath") && element instanceof ClippedImageView) {
                ((ClippedImageView)element).setCroppingPath((HashMap<String, Object>) value);
            }
            else if (methodName.equals("setSource") && element instanceof ClippedImageView) {
                ((ClippedImageView)element).setSource((String) value);
            }
            else if (methodName.equals("setVolume") && element instanceof VideoWidget) {
                ((VideoWidget)element).setVolume((Number) value);
            } else if (methodName.equals("setMaxVolume") && element instanceof VideoWidget) {
                ((VideoWidget)element).setMaxVolume((Number) value);
            } else if (methodName.equals("setMinVolume") && element instanceof VideoWidget) {
                ((VideoWidget)element).setMinVolume((Number) value);
            } else if (methodName.equals("setRate") && element instanceof VideoWidget) {
                ((VideoWidget)element).setRate((Number) value);
            } else if (methodName.equals("setMaxRate") && element instanceof VideoWidget) {
                ((VideoWidget)element).setMaxRate((Number) value);
            } else if (methodName.equals("setMinRate") && element instanceof VideoWidget) {
                ((VideoWidget)element).setMinRate((Number) value);
            } else if (methodName.equals("setPosition") && element instanceof VideoWidget) {
                ((VideoWidget)element).setPosition((Number) value);
            } else if (methodName.equals("setPosition") && element instanceof CameraContainerView) {
                ((CameraContainerView)element).setPosition((String) value);
            } else if (methodName.equals("setPreviewTargets") && element instanceof CameraContainerView) {
                ((CameraContainerView)element).setPreviewTargets((ArrayList<String>) value);
            } else if (methodName.equals("setIsLoop") && element instanceof AudioElement) {
                // A null value is stored as false, so isLoop never holds null through this path.
                Boolean looping = (Boolean) value;
                ((AudioElement)element).isLoop = looping == null ? Boolean.FALSE : looping;
            } else if (methodName.equals("setVolume") && element instanceof AudioElement) {
                ((AudioElement)element).applyVolume((Number)value);
            } else if (methodName.equals("setMaxVolume") && element instanceof AudioElement) {
                ((AudioElement)element).maxVolume = ((Number)value).floatValue();
            } else if (methodName.equals("setMinVolume") && element instanceof AudioElement) {
                ((AudioElement)element).minVolume = ((Number)value).floatValue();
            } else if (methodName.equals("setRate") && element instanceof AudioElement) {
                ((AudioElement)element).applyRate((Number)value);
            } else if (methodName.equals("setMaxRate") && element instanceof AudioElement) {
                ((AudioElement)element).maxRate = ((Number)value).floatValue();
            } else if (methodName.equals("setMinRate") && element instanceof AudioElement) {
                ((AudioElement)element).minRate = ((Number)value).floatValue();
            } else if (methodName.equals("setPosition") && element instanceof AudioElement) {
                ((AudioElement)element).applyPosition((Number)value);
            } else if (methodName.equals("setRepeatCount") && element instanceof TimelinePlayer) {
                ((TimelinePlayer)element).setRepeatCount((Number) value);
            } else if (methodName.equals("setDuration") && element instanceof TimelinePlayer) {
                ((TimelinePlayer)element).setDuration((Number) value);
            } else if (methodName.equals("setIsAutoPlay") && element instanceof TimelinePlayer) {
                ((TimelinePlayer)element).setIsAutoPlay((Boolean) value);
            } else if (methodName.equals("setAutoStart") && element instanceof FrameAnimationView) {
                ((FrameAnimationView)element).setAutoStart(value);
            } else if (methodName.equals("setFrame") && element instanceof FrameAnimationView) {
                ((FrameAnimationView)element).setFrame((Number) value);
            } else if (methodName.equals("setResourceData") && element instanceof FrameAnimationView) {
                ((FrameAnimationView)element).setResourceData((HashMap<String, Object>)value);
            } else if (methodName.equals("setTime") && element instanceof TimeBasedTimelinePlayer) {
                ((TimeBasedTimelinePlayer)element).setTime((Number) value);
            } else if (methodName.equals("setDefMarker") && element instanceof MapWidget) {
                ((MapWidget)element).setDefMarker((String) value);
            } else if (methodName.equals("setMinZoom") && element instanceof MapWidget) {
                ((MapWidget)element).setMinZoom(value);
            } else if (methodName.equals("setMaxZoom") && element instanceof MapWidget) {
                ((MapWidget)element).setMaxZoom(value);
            } else if (methodName.equals("setBounds") && element instanceof MapWidget) {
                ((MapWidget)element).setBounds((String) value);
            } else if (methodName.equals("setLinks") && element instanceof ResourceDataView) {
                ((ResourceDataView)element).pendingProperties =  (HashMap<String, Object>) value;
            } else if (methodName.equals("setObjectsReverse") && element instanceof ResourceDataView) {
                ((ResourceDataView)element).pendingVariables = (HashMap<String, Object>) value;
            } else if (methodName.equals("setObjects") && element instanceof ExtendedProxy) {
                ((ExtendedProxy)element).extras = (HashMap<String, Object>) value;
            } else if (methodName.equals("setDelegates") && element instanceof BaseSensorListener) {
                ((BaseSensorListener)element).setDataMap((HashMap<String,Object>)value);
            } else if (methodName.equals("setSFlags") && element instanceof BaseTrigger) {
                ((BaseTrigger)element).lockFlags = ((Number)value).intValue();
            } else if (methodName.equals("setDuration") && element instanceof AccelerometerProgress) {
                ((AccelerometerProgress)element).windowMs = (long)(((Number)value).floatValue() * 1000.f);
            } else if (methodName.equals("setIsVelocity") && element instanceof AccelerometerProgress) {
                // ignored
            } else if (methodName.equals("setDuration") && element instanceof TimerTrigger) {
                ((TimerTrigger)element).duration = (long)(((Number)value).floatValue() * 1000f);
            } else if (methodName.equals("setIsVelocity") && element instanceof TimerTrigger) {
                ((TimerTrigger)element).allowReplay = (Boolean)value;
            } else if (methodName.equals("setId1") && element instanceof AccuracyRangeTrigger) {
                ((AccuracyRangeTrigger)element).name = (String)value;
            } else if (methodName.equals("setId2") && element instanceof AccuracyRangeTrigger) {
                ((AccuracyRangeTrigger)element).description = (String)value;
            } else if (methodName.equals("setId3") && element instanceof AccuracyRangeTrigger) {
                // ignored
            } else if (methodName.equals("setProfil") && element instanceof AccuracyRangeTrigger) {
                // ignored
            } else if (methodName.equals("setRadius") && element instanceof AccuracyRangeTrigger) {
                // A null radius becomes 0.0; otherwise the value is stored as a double, so 25
                // becomes 25.0.
                AccuracyRangeTrigger rangeTrigger = (AccuracyRangeTrigger)element;
                Number radius = (Number)value;
                if (radius == null) {
                    rangeTrigger.maxAccuracy = 0.0;
                } else {
                    rangeTrigger.maxAccuracy = radius.doubleValue();
                }
            } else if (methodName.equals("setCharacteristicIds") && element instanceof BleObjectTrigger) {
                // A non-null list replaces uuids with a fresh list of parsed UUIDs. Strings that
                // are not valid UUIDs are logged and skipped, so the result can be shorter than
                // the input. A null value sets uuids to null.
                BleObjectTrigger bleTrigger = (BleObjectTrigger)element;
                ArrayList<String> ids = (ArrayList<String>)value;
                if (ids != null) {
                    bleTrigger.uuids = new ArrayList<>();
                    for (String id : ids) {
                        try {
                            // UUID.fromString expects the hyphenated form with five groups of hex
                            // digits; anything else throws and lands in the catch.
                            bleTrigger.uuids.add(UUID.fromString(id));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    bleTrigger.uuids = null;
                }
            } else if (methodName.equals("setServiceID") && element instanceof BleObjectTrigger) {
                ((BleObjectTrigger)element).objectId = (String)value;
            } else if (methodName.equals("setIsCentral") && element instanceof BleObjectTrigger) {
                // ignored
            } else if (methodName.equals("setIsPeripheral") && element instanceof BleObjectTrigger) {
                // ignored
            } else if (methodName.equals("setMinX") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).minX = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setMaxX") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).maxX = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setMinY") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).minY = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setMaxY") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).maxY = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setIsAccelerometer") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).wasStable = (Boolean)value;
            } else if (methodName.equals("setMotionType") && element instanceof OrientationTrigger) {
                ((OrientationTrigger)element).mode = ((Number)value).intValue();
            } else if (methodName.equals("setMinValue") && element instanceof GyroscopeTrigger) {
                ((GyroscopeTrigger)element).minAngle = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setMaxValue") && element instanceof GyroscopeTrigger) {
                ((GyroscopeTrigger)element).maxAngle = (float)Math.toRadians(((Number)value).doubleValue());
            } else if (methodName.equals("setDraggable") && element instanceof DraggableObject) {
                ((DraggableObject)element).setDraggable((Number)value);
            } else if (methodName.equals("setMax") && element instanceof DraggableObject) {
                ((DraggableObject)element).setMax((Number)value);
            } else if (methodName.equals("setMIds") && element instanceof SyncableResourceView) {
                ((SyncableResourceView)element).pendingResourceIds =  (ArrayList<String>)value;
            } else if (methodName.equals("setProductId") && element instanceof PurchaseView) {
                // The product id is stored first, then queryPurchases is called immediately with a
                // null argument.
                PurchaseView purchaseView = (PurchaseView)element;
                purchaseView.productId =  (String)value;
                purchaseView.queryPurchases(null);
            } else if (methodName.equals("setConsumable") && element instanceof PurchaseView) {
                ((PurchaseView)element).consumeAfterPurchase =  (Boolean)value;
            } else if (methodName.equals("setSynchronisableProperties") && element instanceof SyncableTrigger) {
                ((SyncableTrigger)element).getSyncable().propertyEnabled = (HashMap)value;
            }
        }
    }

    public void invokeMethod(String elementId, String methodName, ArrayList<Object> arguments) {

        // element is null for an unknown id, which makes every instanceof test false, so the call
        // does nothing. Dispatch is first match by name and class, as in setProperty. Arguments
        // are read by position and cast without checks; reading a position that is not there
        // throws IndexOutOfBoundsException.
        Element element = this.viewProxies.get(elementId);
        if (methodName.equals("onObjectLoaded") && element instanceof DetectorOverlay) {
            DetectorOverlay detectorOverlay = (DetectorOverlay)element;
            // Needs three arguments: two strings followed by a map.
            detectorOverlay.handleEvent((String)arguments.get(0), (String)arguments.get(1), (HashMap<String,Object>)arguments.get(2));
        }
        else if (methodName.equals("startSensor") && element instanceof BaseSensorListener) {
            ((BaseSensorListener)element).start();
        }
        else if (methodName.equals("stopSensor") && element instanceof BaseSensorListener) {
            ((BaseSensorListener)element).stop();
        }
        else if (methodName.equals("refreshDropTargetUnits") && element instanceof DraggableObject) {
            DraggableObject draggable = (DraggableObject)element;
            ArrayList<String> targetUnitIds = (ArrayList<String>)arguments.get(0);

            // With difference giving the items of its first list that are absent from the second,
            // old targets [a, b] and new ids [b, c] give toRemove [a] and toAdd [c].
            List<String> toRemove = CollectionUtils.difference(draggable.targetIds, targetUnitIds);
            List<String> toAdd = CollectionUtils.difference(targetUnitIds, draggable.targetIds);

            // New targets are appended before the removals, so in the example targetIds briefly
            // holds [a, b, c] and ends as [b, c].
            draggable.targetIds.addAll(toAdd);

            for (String toRemoveItem : toRemove) {
                // Each removed target is left first, then dropped from overlappingIds when present
                // and from targetIds.
                draggable.leaveTarget(toRemoveItem);

                int index = draggable.overlappingIds.indexOf(toRemoveItem);
                if (index != -1) {
                    draggable.overlappingIds.remove(index);
                }

                index = draggable.targetIds.indexOf(toRemoveItem);
                draggable.targetIds.remove(index);
            }

            // updateTargets runs once after all changes, even when nothing was added or removed.
            draggable.updateTargets();
        }
        else if (methodName.equals("resetDrop") && element instanceof DraggableObject) {
            ((DraggableObject)element).leaveTarget((String)arguments.get(0));
        }
        else if (methodName.equals("layer") && element instanceof StackView) {
            // The third argument is optional; without it isChild stays false. The first argument
            // is passed on as the stack name.
            Boolean isChild = false;
            if (arguments.size() > 2) {
                isChild = (Boolean)arguments.get(2);
            }
            ((StackView)element).setStack((String) arguments.get(0), isChild);
        }
        else if (methodName.equals("layer") && element instanceof RecyclerContainer) {
            // Only the second argument is passed on, as the item animation duration; the first
            // argument is not read in this branch.
            if (arguments.size() > 2) {
                Boolean isChildLayout = (Boolean)arguments.get(2);
            }
            ((RecyclerContainer)element).setItemAnimDuration((Number)arguments.get(1));
        }
        else if (methodName.equals("reload") && element instanceof RecyclerContainer) {
            ((RecyclerContainer)element).refreshItems();
        }
        else if (methodName.equals("refresh") && element instanceof RecyclerContainer) {
            ((RecyclerContainer)element).applyItemAnimDuration((Number)arguments.get(0));
        }
        else if (methodName.equals("open") && element instanceof InteractiveWidget) {
            // The child is looked up in the widget's own manager. An existing child is shown at
            // once; otherwise the request is parked in pendingOpens under the child's id, and
            // createViewProxy shows the child when it is built.
            InteractiveWidget interactiveWidget = ((InteractiveWidget)element);
            String unitId = (String) arguments.get(0);
            Element childElement = ((ViewProxyManager)interactiveWidget.manager).viewProxies.get(unitId);
            if (childElement != null) {
                childElement.show();
            }
            else {
                ((ViewProxyManager)interactiveWidget.manager).pendingOpens.put(unitId, interactiveWidget.proxyId);
            }
        }
        else if (methodName.equals("close") && element instanceof InteractiveWidget) {
            // Closing a child that does not exist yet drops any open parked for it, so
            // createViewProxy will not show it later.
            InteractiveWidget interactiveWidget = ((InteractiveWidget)element);
            String unitId = (String) arguments.get(0);
            Element childElement = ((ViewProxyManager)interactiveWidget.manager).viewProxies.get(unitId);
            if (childElement != null) {
                childElement.hide();
            }
            else {
                ((ViewProxyManager)interactiveWidget.manager).pendingOpens.remove(unitId);
            }
        }
        else if (methodName.equals("open") && element instanceof VideoObject) {
            ThreadUtils.runOnUiThread(new VideoOpenTask((VideoObject)element));
        }
        else if (methodName.equals("close") && element instanceof VideoObject) {
            ((VideoObject)element).close();
        }
        else if (methodName.equals("play") && element instanceof VideoWidget) {
            ((VideoWidget)element).play(false);
        }
        else if (methodName.equals("stop") && element instanceof VideoWidget) {
            ((VideoWidget)element).pause((Boolean)arguments.get(0));
        }
        else if (methodName.equals("togglePlayPause") && element instanceof VideoWidget) {
            // Without a video view the toggle is ignored; otherwise the player's current playing
            // state picks pause or play.
            VideoWidget videoWidget = (VideoWidget)element;
            FensterVideoView player = videoWidget.videoView;
            if (player != null) {
                if (player.isPlaying()) {
                    videoWidget.pause(Boolean.FALSE);
                } else {
                    videoWidget.play(false);
                }
            }
        }
        else if (methodName.equals("rewind") && element instanceof VideoWidget) {
            VideoWidget videoWidget = (VideoWidget)element;
            // The offset arrives in seconds and is turned into milliseconds: 2.5 becomes 2500, and
            // the player seeks to its current position minus that. Fractions of a millisecond are
            // dropped by the int cast.
            int offsetMillis = (int) (((Number) arguments.get(0)).floatValue() * 1000.0F);
            FensterVideoView player = videoWidget.videoView;
            if (player != null) {
                player.seekTo(player.getCurrentPosition() - offsetMillis);
            }
        }
        else if (methodName.equals("forward") && element instanceof VideoWidget) {
            VideoWidget videoWidget = (VideoWidget)element;
            // Same conversion as rewind, but the offset is added: at 10000 ms with an argument of
            // 5, the seek goes to 15000 ms.
            int offsetMillis = (int) (((Number) arguments.get(0)).floatValue() * 1000.0F);
            FensterVideoView player = videoWidget.videoView;
            if (player != null) {
                player.seekTo(player.getCurrentPosition() + offsetMillis);
            }
        }
        else if (methodName.equals("toggleFullscreen") && element instanceof VideoWidget) {
            // not supported
        }

        else if (methodName.equals("play") && element instanceof AudioElement) {
            ((AudioElement)element).play();
        }
        else if (methodName.equals("stop") && element instanceof AudioElement) {
            ((AudioElement)element).stop();
        }
        else if (methodName.equals("pause") && element instanceof AudioElement) {
            AudioElement audio = (AudioElement)element;
            // OBJECT_PAUSED and the state change happen only when the audio is actually playing.
            // The progress timer is cancelled and the sync pending flag is cleared in every case.
            if (audio.isPrepared() && audio.player.isPlaying()) {
                audio.player.pause();
                ((ViewProxyManager)audio.manager).evaluateScript("window.core.triggerEvent('" + audio.proxyId + "', 'OBJECT_PAUSED')", null);
                audio.state = 4;
            }
            Timer timer = audio.progressTimer;
            if (timer != null) {
                timer.cancel();
                audio.progressTimer = null;
            }
            audio.getSyncable().pending = false;
        }
        else if (methodName.equals("relaunch") && element instanceof AudioElement) {
            // startPosition is in seconds: 1.25 becomes 1250 ms. The position is stored even when
            // the player is not prepared, so getProperty reports it; a prepared player seeks
            // there.
            AudioElement audio = (AudioElement)element;
            audio.positionMillis = (int) (audio.startPosition * 1000.0F);
            if (audio.isPrepared()) {
                audio.player.seekTo(audio.positionMillis);
                if (!audio.player.isPlaying()) {
                    // A player that is already playing continues from the new position; play is
                    // called only when it was not playing.
                    audio.play();
                }
            }
        }
        else if (methodName.equals("retrieveSource") && element instanceof AudioElement) {
            ((AudioElement)element).retrieveSource((HashMap<String,Object>)arguments.get(0));
        }

        else if (methodName.equals("play") && element instanceof TimelinePlayer) {
            ((TimelinePlayer)element).play();
        }
        else if (methodName.equals("stop") && element instanceof TimelinePlayer) {
            // The first argument is optional and used only when it is a Boolean; otherwise stop
            // receives false.
            Boolean handleSuccess = false;
            if (arguments.size() > 0 && arguments.get(0) instanceof Boolean) {
                handleSuccess = (Boolean)arguments.get(0);
            }
            ((TimelinePlayer)element).stop(handleSuccess);
        }
        else if (methodName.equals("pause") && element instanceof TimelinePlayer) {
            ((TimelinePlayer)element).pause(Boolean.TRUE);
        }
        else if (methodName.equals("relaunch") && element instanceof TimelinePlayer) {
            // pausedTime is set to -1 and iteration to 0 before the animator is cancelled and play
            // is called, so play runs with these reset values.
            TimelinePlayer timeline = (TimelinePlayer)element;
            timeline.pausedTime = -1L;
            timeline.iteration = 0L;
            timeline.animator.cancel();
            timeline.play();
        }
        else if (methodName.equals("rewind") && element instanceof TimelinePlayer) {
            ((TimelinePlayer)element).seekBackward((Number) arguments.get(0));
        }
        else if (methodName.equals("forward") && element instanceof TimelinePlayer) {
            ((TimelinePlayer)element).seekForward((Number) arguments.get(0));
        }

        else if (methodName.equals("logView") && element instanceof SimpleMediaView) {
            // Sends the screen name to every registered tracker. A null name, or a missing or
            // empty tracker map, does nothing, and null tracker entries are skipped.
            String viewName = (String)arguments.get(0);
            if (viewName != null) {
                AnalyticsManager analytics = AnalyticsManager.getInstance();
                HashMap<String, AnalyticsTracker> trackers = analytics.trackers;
                if (trackers != null && trackers.size() > 0) {
                    for (String key : analytics.trackers.keySet()) {
                        AnalyticsTracker tracker = analytics.trackers.get(key);
                        if (tracker != null) {
                            tracker.trackScreen(viewName);
                        }
                    }
                }
            }
        }
        else if (methodName.equals("logEvent") && element instanceof SimpleMediaView) {
            // Three arguments have to be present; label may be null, but eventName and
            // categoryName have to be non-null for anything to be sent. The category string has to
            // match exactly, case included: Display maps to DISPLAY, while display or any other
            // text maps to UNKNOWN.
            String eventName = (String)arguments.get(0);
            String categoryName = (String)arguments.get(1);
            String label = (String)arguments.get(2);
            if (eventName != null && categoryName != null) {
                AnalyticsManager.EventCategory category;
                switch (categoryName) {
                    case "Application":
                        category = AnalyticsManager.EventCategory.APPLICATION;
                        break;
                    case "Display":
                        category = AnalyticsManager.EventCategory.DISPLAY;
                        break;
                    case "User Interaction":
                        category = AnalyticsManager.EventCategory.USER_INTERACTION;
                        break;
                    case "Action":
                        category = AnalyticsManager.EventCategory.ACTION;
                        break;
                    default:
                        category = AnalyticsManager.EventCategory.UNKNOWN;
                        break;
                }
                // Events with an unrecognised category are still sent, with the UNKNOWN category.
                AnalyticsManager.getInstance().trackEvent(eventName, category, label);
            }
        }
        else if (methodName.equals("changeLocation") && element instanceof WebViewHost) {
            ((WebViewHost)element).loadPage((String)arguments.get(0));
        }
        else if (methodName.equals("sendEvent") && element instanceof WebViewHost) {
            // A missing second argument is replaced by an empty list, so sendToJs always receives
            // a params object.
            Object params = arguments.size() > 1 ? arguments.get(1) : new ArrayList<>();
            ((WebViewHost)element).sendToJs((String)arguments.get(0), params);
        }
        else if (methodName.equals("sendEvent") && element instanceof AnimationLayer) {
            // The second argument, when present, has to be a list. Each event below that needs
            // data reads a map from its first item, so those events are ignored when the list is
            // empty.
            ArrayList<Object> params = new ArrayList<>();
            if (arguments.size() > 1) {
                params = (ArrayList<Object>)arguments.get(1);
            }

            AnimationLayer layer = (AnimationLayer)element;
            String eventName = (String)arguments.get(0);
            // stop also fires OBJECT_END for the layer's proxy id through its manager; pause and
            // playPause both pass TRUE to pause.
            if (eventName.equals("play")) {
                layer.play();
            } else if (eventName.equals("playPause")) {
                if (layer.getIsPlaying()) {
                    layer.pause(Boolean.TRUE);
                } else {
                    layer.play();
                }
            } else if (eventName.equals("pause")) {
                layer.pause(Boolean.TRUE);
            } else if (eventName.equals("stop")) {
                layer.stop(Boolean.FALSE);
                ((ViewProxyManager)layer.manager).evaluateScript("window.core.triggerEvent('" + layer.proxyId + "', 'OBJECT_END')", null);
            } else if (eventName.equals("seek") && params.size() > 0) {
                layer.setFrame(((Number) ((HashMap) params.get(0)).get("frame")).intValue());
            } else if (eventName.equals("forward") && params.size() > 0) {
                // forward adds the given frame count to currentFrame and rewind subtracts it: at
                // frame 10 with a frame of 5, forward moves to 15 and rewind to 5.
                HashMap frameInfo = (HashMap) params.get(0);
                int currentFrame = layer.currentFrame;
                layer.setFrame(((Number) frameInfo.get("frame")).intValue() + currentFrame);
            } else if (eventName.equals("rewind") && params.size() > 0) {
                HashMap frameInfo = (HashMap) params.get(0);
                layer.setFrame(layer.currentFrame - ((Number) frameInfo.get("frame")).intValue());
            } else if (eventName.equals("restartFromBeginning") && params.size() > 0) {
                // restartFromBeginning stops and plays without the OBJECT_END event that the stop
                // event fires.
                layer.stop(Boolean.FALSE);
                layer.play();
            } else if (eventName.equals("__ps_setSnapshotData") && params.size() > 0) {
                // The id can be a number or a numeric string: 12 and "12" both go to frame 12. A
                // non-numeric string makes Integer.parseInt throw NumberFormatException, and any
                // other type leaves the frame unchanged.
                HashMap snapshot = (HashMap) params.get(0);
                Number frame = null;
                if (snapshot.get("id") instanceof Number) {
                    frame = (Number) snapshot.get("id");
                } else if (snapshot.get("id") instanceof String) {
                    frame = Integer.parseInt((String) snapshot.get("id"));
                }
                if (frame != null) {
                    layer.setFrame(frame.intValue());
                }
            } else if (eventName.equals("setSpeed") && params.size() > 0) {
                // setSpeed replaces the speed; increaseSpeed and decreaseSpeed add to or subtract
                // from playbackSpeed, so at 1.0 a speed of 0.5 gives 1.5 or 0.5.
                layer.setSpeed(((Number) ((HashMap) params.get(0)).get("speed")).floatValue());
            } else if (eventName.equals("increaseSpeed") && params.size() > 0) {
                HashMap speedInfo = (HashMap) params.get(0);
                float speed = layer.playbackSpeed;
                layer.setSpeed(((Number) speedInfo.get("speed")).floatValue() + speed);
            } else if (eventName.equals("decreaseSpeed") && params.size() > 0) {
                HashMap speedInfo = (HashMap) params.get(0);
                layer.setSpeed(layer.playbackSpeed - ((Number) speedInfo.get("speed")).floatValue());
            } else if (eventName.equals("synchronize") && params.size() > 0) {
                // The first param is a percentage, and params.get(1) is read as soon as the list
                // has one item, so synchronize needs both. Frame mode marks the syncable pending
                // and sets the frame; speed mode only marks it pending.
                float progress = ((Number) params.get(0)).floatValue();
                if (params.get(1).equals("frame")) {
                    layer.getSyncable().pending = true;
                    int lastFrame = layer.frameCount - 1;
                    int repeatCount = layer.repeatCount;
                    int repeatedFrames;
                    if (repeatCount != -1) {
                        // With a finite repeatCount, progress covers repeatCount + 1 passes. 100 /
                        // (repeatCount + 1) is integer division: repeatCount 3 gives 25 per pass,
                        // repeatCount 2 gives 33. For repeatCount 3 and progress 60, floor(60 /
                        // 25) = 2, so iteration becomes 3 − 2 = 1. It never goes below 0.
                        double repeats = repeatCount;
                        // progress is a percentage spread over all repeats
                        double loop = Math.floor(progress / (100 / (repeatCount + 1)));
                        layer.iteration = (long) Math.max(0.0, repeats - loop);
                        repeatedFrames = layer.repeatCount * lastFrame;
                    } else {
                        repeatedFrames = 0;
                    }
                    // Worked example: frameCount 50 gives lastFrame 49, and repeatCount 3 adds 147
                    // repeated frames, 196 in all. Progress 60 gives (int)(60 × 196 / 100) = 117,
                    // and 117 % 50 = 17, so frame 17. With repeatCount −1 only 49 frames count,
                    // and progress 60 gives 29. The clamp keeps the result between 0 and
                    // lastFrame.
                    layer.setFrame(Math.min(Math.max(0, (int) (progress * (repeatedFrames + lastFrame) / 100.0F) % (lastFrame + 1)), lastFrame));
                } else if (params.get(1).equals("speed")) {
                    layer.getSyncable().pending = true;
                }
            }
        }

        else if (methodName.equals("capture") && element instanceof MarkerDetector) {
            // DetectorStarter runs on the main thread either way: inline when called there,
            // otherwise posted to the main looper wrapped in a DelegatingRunnable with the
            // detector.
            MarkerDetector detector = (MarkerDetector)element;
            DetectorStarter captureTask = new DetectorStarter(detector);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                captureTask.run();
            } else {
                // Posted from another thread, the capture starts on the main thread after this
                // method has returned.
                new Handler(Looper.getMainLooper()).post(new DelegatingRunnable(detector, captureTask));
            }
        }
        else if (methodName.equals("initProcess") && element instanceof MarkerDetector) {
            // nothing to do
        }
        else if (methodName.equals("sendEvent") && element instanceof BleObjectTrigger) {
            // A retainable trigger ignores the event. Otherwise the optional data map, empty when
            // missing, is wrapped as {"v": data}, turned into JSON and sent to the trigger's
            // detector under the lower-cased event name. A missing detector or a null JSON string
            // sends nothing.
            HashMap<String,Object> data = new HashMap<>();
            if (arguments.size() > 1) {
                data = (HashMap<String,Object>)arguments.get(1);
            }
            BleObjectTrigger bleTrigger = (BleObjectTrigger)element;
            String eventName = (String) arguments.get(0);
            if (!bleTrigger.retainable) {
                HashMap<String,Object> payload = new HashMap<>();
                payload.put("v", data);
                if (bleTrigger.getDetector() != null) {
                    String json = JsonUtils.toJson(payload);
                    if (json != null) {
                        bleTrigger.getDetector().sendMessage(eventName.toLowerCase(), json, true);
                    }
                }
            }
        }
        else if (methodName.equals("sendData") && element instanceof BleObjectTrigger) {
            // Sends raw bytes to the characteristic named by the lower-cased first argument, only
            // for a non-retainable trigger that has a detector. The second argument picks the
            // encoding: a string with a 0x prefix is read as hex, any other string as UTF-8, a
            // number as four big-endian bytes, and anything else as an empty array.
            BleObjectTrigger bleTrigger = (BleObjectTrigger)element;
            String characteristic = (String) arguments.get(0);
            Object bytes = arguments.get(1);
            if (!bleTrigger.retainable && bleTrigger.getDetector() != null) {
                BLEDetector detector = bleTrigger.getDetector();
                String characteristicName = characteristic.toLowerCase();
                byte[] buffer;
                if (bytes instanceof String) {
                    String stringValue = (String)bytes;
                    if (stringValue.startsWith("0x")) {
                        // Each pair of hex digits becomes one byte: 0x0aff gives the bytes 0x0a
                        // and 0xff, with upper and lower case digits both accepted. The hex part
                        // needs an even length, because the second digit of each pair is read at i
                        // + 1.
                        String hex = stringValue.substring(2);
                        int len = hex.length();
                        buffer = new byte[len / 2];
                        for (int i = 0; i < len; i += 2) {
                            int hexValueA = Character.digit(hex.charAt(i), 16);
                            int hexValueB = Character.digit(hex.charAt(i + 1), 16);
                            buffer[i / 2] = (byte) ((hexValueA << 4) + hexValueB);
                        }
                    }
                    else {
                        buffer = stringValue.getBytes(Charset.forName("UTF-8"));
                    }
                }
                else if (bytes instanceof Number) {
                    // Only the int part is used, highest byte first: 258 gives 0, 0, 1, 2, and -1
                    // gives four 0xff bytes.
                    int intValue = ((Number)bytes).intValue();
                    buffer = new byte[] {
                            (byte) (intValue >>> 24),
                            (byte) (intValue >>> 16),
                            (byte) (intValue >>> 8),
                            (byte) intValue
                    };
                }
                else {
                    buffer = new byte[] {};
                }
                // This passes false with a byte array, while sendEvent passes true with a JSON
                // string.
                detector.sendMessage(characteristicName, buffer, false);
            }
        }
        else if (methodName.equals("download") && element instanceof SyncableResourceView) {
            // The ids come from pendingResourceIds, which setProperty's mIds and animateMIds fill.
            // The download runs on the background executor and reports progress, completion and
            // errors through the three callbacks built for this view.
            SyncableResourceView ownerView = (SyncableResourceView)element;
            ModuleDownloadPager downloader = ownerView.getModuleListener();
            ArrayList<String> ids = ownerView.pendingResourceIds;
            DownloadCompleteTask completeTask = new DownloadCompleteTask(ownerView);
            ProgressUpdater progressUpdater = new ProgressUpdater(ownerView);
            DownloadErrorNotifier errorNotifier = new DownloadErrorNotifier(ownerView);
            // The ids list object is handed over as is; setProperty and startAnimations replace
            // the field with a new list rather than changing this one.
            ThreadUtils.backgroundExecutor.execute(new ModuleDownloadTask(downloader, ids, progressUpdater, completeTask, errorNotifier));
        }
        else if (methodName.equals("cancel") && element instanceof SyncableResourceView) {
            // Cancels with whatever pendingResourceIds holds at the time of the call, also on the
            // background executor.
            SyncableResourceView ownerView = (SyncableResourceView)element;
            ModuleDownloadPager downloader = ownerView.getModuleListener();
            ArrayList<String> ids = ownerView.pendingResourceIds;
            ThreadUtils.backgroundExecutor.execute(new CancelDownloadTask(downloader, ids));
        }
        else if (methodName.equals("delete") && element instanceof SyncableResourceView) {
            SyncableResourceView ownerView = (SyncableResourceView)element;
            ModuleDownloadPager downloader = ownerView.getModuleListener();
            ArrayList<String> ids = ownerView.pendingResourceIds;
            // Removal runs on the calling thread. A null result reports nothing. Otherwise the
            // returned string is spliced into each script as the body of an array literal, three
            // script functions run in order, and then the resource URL list is requested through
            // the V8 handler for the removal callback.
            String removedIds = downloader.removeDownloadedModules(ids);
            if (removedIds != null) {
                ((ViewProxyManager)downloader.manager).evaluateScript("window.core.triggerFunction('" + downloader.proxyId + "', 'removeDownloadedModuleIds', [" + removedIds + "])", null);
                ((ViewProxyManager)downloader.manager).evaluateScript("window.core.triggerFunction('" + downloader.proxyId + "', 'changeUnitsPropertiesByStatus')", null);
                ((ViewProxyManager)downloader.manager).evaluateScript("window.core.triggerFunction('" + downloader.proxyId + "', 'notifyModules', [" + removedIds + "])", null);
                ModuleRemovalCallback removalCallback = new ModuleRemovalCallback(downloader, ids);
                PSCV8Manager v8Manager = (PSCV8Manager)downloader.manager;
                Handler handler = v8Manager.handler;
                if (handler != null) {
                    // With no handler the removals are still reported to the script, but the
                    // resource URL request is skipped.
                    handler.post(new ScriptExecutor(v8Manager, removalCallback, "window.core.getAllResourceUrls()"));
                }
            }
        }
        else if (methodName.equals("onSchemaUpdated") && element instanceof SchemaView) {
            ComponentProxy schemaView = (SchemaView)element;
            Object data = arguments.get(0);
            // Only an already cached publication is updated: the new data is stored under update
            // and written back. Without a cache entry the data is dropped.
            TreeMap<String, Object> cached = PublicationCache.getInstance().getPublicationData(schemaView.proxyId);
            if (cached != null) {
                cached.put("update", data);
                PublicationCache.getInstance().putData(schemaView.proxyId, cached);
            }
        }
        else if (methodName.equals("refresh") && element instanceof SchemaView) {
            SchemaView schemaView = (SchemaView)element;
            String id = schemaView.proxyId;
            String url = null;

            // An explicit url in the unit's data wins. Otherwise updatedAt must be present, because it
            // fills the u query value, so each update gives a different query.
            if (schemaView.data.containsKey("url")) {
                // The url value is used as given, with no updatedAt query added.
                url = (String)schemaView.data.get("url");
            }
            else {
                // Production builds use the data host and the plain query; other build modes use
                // the general host and add dev=1. Locale.ENGLISH keeps %d in ASCII digits: id abc
                // with updatedAt 42 gives the path /assets/dataproviders/get/abc.json?u=42 on the
                // chosen host.
                if (AppContext.getBuildMode() == AppContext.BuildMode.Production) {
                    url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?u=%d", UrlConfig.getDataHost(), id, ((Number) schemaView.data.get("updatedAt")).longValue());
                } else {
                    url = String.format(Locale.ENGLISH, "%s/assets/dataproviders/get/%s.json?dev=1&u=%d", UrlConfig.getHost(), id, ((Number) schemaView.data.get("updatedAt")).longValue());
                }
            }

            // The GET runs on the library's default client, and SchemaResponseCallback receives
            // the body as a string for this view.
            AsyncHttpGet request = new AsyncHttpGet(url);
            AsyncHttpClient.getDefaultInstance().executeString(request, new SchemaResponseCallback(schemaView));
        }
        else if (methodName.equals("buy") && element instanceof PurchaseView) {

            // Buying needs a loaded inventory and a known SKU for productId; without either the
            // call does nothing.
            PurchaseView view = (PurchaseView)element;
            Inventory.Product inventory = view.inventory;

            if (inventory != null) {
                Sku product = inventory.getSku(view.productId);
                if (product != null) {

                    // If no purchase is in PURCHASED state, a flow starts only while
                    // purchaseChecked is false; the flag is set first, so a second buy before it
                    // is cleared starts nothing, and the result callback gets a FlagResetRunnable
                    // for the view. An owned product goes to consumption when consumeAfterPurchase
                    // is set; otherwise OBJECT_PURCHASE_COMPLETE fires at once.
                    Purchase purchase = view.inventory.getPurchaseInState(product, Purchase.State.PURCHASED);
                    if (purchase == null) {
                        if (!view.purchaseChecked) {
                            view.purchaseChecked = true;
                            PurchaseView.PurchaseResultCallback resultCallback = view.new PurchaseResultCallback(new FlagResetRunnable(view));
                            Sku.Id productId = product.id;
                            String productType = productId.product;
                            String productCode = productId.code;
                            // The flow takes the default request code 0xCAFE (51966). Only one
                            // pending flow may exist per request code: a second one throws instead
                            // of replacing the first.
                            RoutingHolder.getInstance().client.startPurchaseFlow(productType, productCode, null, resultCallback);
                        }
                    }
                    else if (view.consumeAfterPurchase) {
                        // Consumption goes through the client's whenReady with a
                        // ProxyRequestCallback holding the view and the owned purchase.
                        RoutingHolder.getInstance().client.whenReady(new ProxyRequestCallback(view, purchase, null));
                    }
                    else {
                        ((ViewProxyManager)view.manager).evaluateScript("window.core.triggerEvent('" + view.proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
                    }
                }
            }
        }
        else if (methodName.equals("restore") && element instanceof PurchaseView) {

            PurchaseView view = (PurchaseView)element;
            // restore queries purchases with a DeferredCall for the view, where setProductId
            // passes null.
            view.queryPurchases(new DeferredCall(view));
        }
        else if (methodName.equals("unitChangeProperties") && element instanceof ModuleDownloadPager) {
            ModuleDownloadPager downloader = (ModuleDownloadPager) element;
            // The ids arrive as a single string, not a list, and are passed on unchanged together
            // with the show flag.
            String ids = (String)arguments.get(0);
            Boolean show = (Boolean)arguments.get(1);
            downloader.refreshView(ids, show);
        }
        else if (methodName.equals("vibrate") && element instanceof VibrationView) {
            ((VibrationView)element).vibratePattern((String)arguments.get(0));
        }
        else if (methodName.equals("sendSynchronizationStatus") && element instanceof SyncableTrigger) {
            ((SyncableTrigger)element).pushProgress((Boolean)arguments.get(0), (Boolean)arguments.get(1));
        }
    }

    /**
     * The script's removeProxy: the parent lets the child's view go. parentId must map to a
     * GestureTransformLayout because of the cast. Missing ids, or a child of another type, are
     * ignored.
     */
    public void addChildView(String parentId, String childId) {

        GestureTransformLayout parent = (GestureTransformLayout) viewProxies.get(parentId);
        Element childUnit = viewProxies.get(childId);

        if (parent != null && childUnit != null) {

            if (childUnit instanceof GestureTransformLayout) {

                GestureTransformLayout child = (GestureTransformLayout) childUnit;
                parent.onViewAttached(child);
            }
        }
    }

    /**
     * Moves a child view under a new parent, ordered by z. The child is always detached from its
     * current ViewGroup first, since an Android view can have only one parent; if parentId is
     * unknown, the child stays detached. Both ids have to map to GestureTransformLayout elements
     * or be absent, because of the casts.
     */
    public void reparentView(String parentId, String childId, Number z) {
        GestureTransformLayout child = (GestureTransformLayout) viewProxies.get(childId);
        if (child != null) {
            if (child.getParent() != null) {
                ViewGroup parent = (ViewGroup)child.getParent();
                parent.removeView(child);
            }
            GestureTransformLayout parent = (GestureTransformLayout) viewProxies.get(parentId);
            if (parent != null) {
                // position stays -1 when z is null or no child has a higher z, and that value goes
                // to insertView unchanged. Otherwise the child goes before the first child with a
                // higher z: children with z 0, 2 and 5 and a z of 3 give position 2. Equal z
                // values do not stop the scan, so the new child lands after them.
                int position = -1;
                // The z index is stored on the child even when it is null, before the scan.
                child.setZindex(z);
                if (z != null) {
                    for (int i = 0, len = parent.getChildCount(); i < len; i++) {
                        View childView = parent.getChildAt(i);
                        if (childView instanceof GestureTransformLayout) {
                            GestureTransformLayout currChild = (GestureTransformLayout) childView;
                            if (currChild.getZindex() > z.intValue()) {
                                position = i;
                                break;
                            }
                        }
                    }
                }
                parent.insertView(child, position);
            }
        }
    }

    /**
     * Builds one AnimationManager for proxyId from a map of element ids to property entries, each
     * holding a property and a value, and runs them together for duration seconds. Some properties
     * produce an AnimationTarget; others, such as userInteraction, zindex, isUserScroll, defMarker
     * and mIds, are applied at once with no target. Unknown element ids are skipped. With no
     * targets the animate event fires right away and null is returned; otherwise the running
     * manager is returned and the event fires when the animator ends normally.
     */
    public AnimationManager startAnimations(final String proxyId, final String unitId, HashMap<String, ArrayList<HashMap>> animationsInfo, Number duration) {

        final AnimationManager manager = new AnimationManager();
        // Registered before any target exists, so this manager is itself in animations during the
        // pass that takes targets from other managers and is skipped there by equals. An earlier
        // manager stored under the same proxyId is replaced.
        animations.put(proxyId, manager);

        for (Map.Entry<String, ArrayList<HashMap>> entry : animationsInfo.entrySet()) {
            Element element = getViewProxy(entry.getKey());
            if (element != null) {
                ArrayList<HashMap> properties = entry.getValue();
                // Every property name listed for the element goes to requestPermissions before any
                // target is built, including those applied immediately.
                element.requestPermissions(CollectionUtils.map(properties, new KeyMapper() {
                    @Override
                    public Object apply(Object item) {
                        return (String)((HashMap)item).get("property");
                    }
                }));
                for (HashMap info : properties) {
                    String property = (String)info.get("property");
                    Object value = info.get("value");
                    // Same naming rule as setProperty: contentSize becomes animateContentSize.
                    String methodName = "animate" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                    AnimationTarget animator = null;
                    if (methodName.equals("animateBackground") && element instanceof GestureTransformLayout) {
                        animator = ((GestureTransformLayout)element).buildBackgroundAnimation((HashMap)value);
                    } else if (methodName.equals("animateOpacity") && element instanceof GestureTransformLayout) {
                        animator = ((GestureTransformLayout)element).buildOpacityAnimation((Number)value);
                    } else if (methodName.equals("animateTransform") && element instanceof GestureTransformLayout) {
                        animator = ((GestureTransformLayout)element).applyTransform((HashMap)value);
                    } else if (methodName.equals("animateUserInteraction") && element instanceof GestureTransformLayout) {
                        ((GestureTransformLayout)element).setUserInteraction((Boolean)value);
                    } else if (methodName.equals("animateZindex") && element instanceof GestureTransformLayout) {
                        ((GestureTransformLayout)element).setZindex((Number)value);
                    } else if (methodName.equals("animateIncludeInLayout") && element instanceof GestureTransformLayout) {
                        ((GestureTransformLayout)element).setIncludeInLayout((Boolean)value);
                    }

                    else if (methodName.equals("animateDefaultContentOffset") && element instanceof SnapScrollLayout) {
                        animator = ((SnapScrollLayout) element).createOffsetAnimation((ArrayList) value);
                    }
                    else if (methodName.equals("animateContentSize") && element instanceof SnapScrollLayout) {
                        SnapScrollLayout scrollLayout = (SnapScrollLayout) element;
                        ArrayList<Number> size = (ArrayList<Number>) value;
                        // A null or empty size builds no target, but contentSize is still replaced
                        // with it below. The old contentSize has to hold two numbers.
                        if (size != null && size.size() > 0) {
                            int oldWidth = scrollLayout.contentSize.get(0).intValue();
                            int oldHeight = scrollLayout.contentSize.get(1).intValue();
                            int newWidth = size.get(0).intValue();
                            int newHeight = size.get(1).intValue();
                            animator = new AnimationTarget(scrollLayout, "animateContentSize");
                            // Grow the content before animating when it gets larger
                            if (oldWidth < newWidth || oldHeight < newHeight) {
                                // Only growth in either dimension adds the start callback, which
                                // gets the old and new sizes; the cancel callback with the new
                                // size is added in every case.
                                animator.startCallbacks.add(new ContentSizeTask2(scrollLayout, oldWidth, newWidth, oldHeight, newHeight));
                            }
                            animator.cancelCallbacks.add(new ContentSizeTask(scrollLayout, size));
                            // Keep the scroll offset inside the new content unless the offset is animated too
                            if (scrollLayout.observedProps.indexOf("defaultContentOffset") == -1) {
                                ArrayList offset = new ArrayList<>();
                                HorizontalScrollView horizontalView = scrollLayout.horizontalScroll;
                                boolean hasScrollView;
                                if (horizontalView != null) {
                                    // The current offset is clamped to the new extent: scrollX
                                    // 300, a new width of 800 and a layout 600 wide give min(300,
                                    // 200) = 200. An axis without its scroll view gets 0. The
                                    // offset animation runs as an updater of the content-size
                                    // target.
                                    offset.add(Integer.valueOf(Math.min(horizontalView.getScrollX(), newWidth - scrollLayout.getWidth())));
                                    hasScrollView = true;
                                } else {
                                    offset.add(Integer.valueOf(0));
                                    hasScrollView = false;
                                }
                                ScrollView verticalView = scrollLayout.verticalScroll;
                                if (verticalView != null) {
                                    offset.add(Integer.valueOf(Math.min(verticalView.getScrollY(), newHeight - scrollLayout.getHeight())));
                                    hasScrollView = true;
                                } else {
                                    offset.add(Integer.valueOf(0));
                                }
                                if (hasScrollView) {
                                    AnimationTarget offsetAnimation = scrollLayout.createOffsetAnimation(offset);
                                    animator.updaters.add(new AnimatorDelegate(scrollLayout, offsetAnimation));
                                }
                            }
                        }
                        // contentSize is replaced now, when the target is built; the start
                        // callback already received the old width and height.
                        scrollLayout.contentSize = size;
                    }
                    else if (methodName.equals("animateIsUserScroll") && element instanceof SnapScrollLayout) {
                        ((SnapScrollLayout) element).setIsUserScroll((Boolean) value);
                    }

                    else if (methodName.equals("animateIsUserScroll") && element instanceof StackPager) {
                        ((StackPager) element).setIsUserScroll((Boolean) value);
                    } else if (methodName.equals("animateDefaultIndex") && element instanceof StackPager) {
                        StackPager pager = (StackPager) element;
                        Number index = (Number) value;
                        ViewPager viewPager = pager.stackPager;
                        // The current page comes from stackPager when it exists, else from
                        // legacyPager, so one of the two has to be present.
                        int currentIndex = viewPager != null ? viewPager.getCurrentItem() : pager.legacyPager.getCurrentItem();
                        int targetIndex = index.intValue();
                        animator = new AnimationTarget(pager, "animateDefaultIndex");
                        animator.updaters.add(new LayerAnimationListener(pager, currentIndex, targetIndex));
                    }

                    else if (methodName.equals("animateIsUserScroll") && element instanceof RecyclerContainer) {
                        ((RecyclerContainer) element).setIsUserScroll((Boolean) value);
                    }

                    else if (methodName.equals("animateBorder") && element instanceof ShapeLayer) {
                        ShapeLayer shape = (ShapeLayer) element;
                        HashMap border = (HashMap) value;
                        // The from values are read here, when the target is built; the target
                        // colour comes from the shape's own parseBackgroundColor on the border
                        // map.
                        float fromWeight = shape.borderWeight;
                        float toWeight = ((Number) border.get("weight")).floatValue();
                        int fromColor = shape.borderColor;
                        int toColor = shape.parseBackgroundColor(border);
                        animator = new AnimationTarget(shape, "animateBorder");
                        animator.updaters.add(new BorderColorAnimator(shape, fromWeight, toWeight, fromColor, toColor));
                    } else if (methodName.equals("animateCornerRadius") && element instanceof ShapeLayer) {
                        ShapeLayer shape = (ShapeLayer) element;
                        // The radius is truncated to an int, so 12.7 animates to 12. The shape's
                        // cornerRadius has to be set already, since intValue is called on it.
                        Integer radius = ((Number) value).intValue();
                        float fromRadius = shape.cornerRadius.intValue();
                        float toRadius = radius.intValue();
                        animator = new AnimationTarget(shape, "animateCornerRadius");
                        animator.updaters.add(new CornerRadiusAnimationListener(shape, fromRadius, toRadius));
                    } else if (methodName.equals("animateShapeBounds") && element instanceof ShapeLayer) {
                        ShapeLayer shape = (ShapeLayer) element;
                        HashMap bounds = (HashMap) value;
                        // Both the current shapeBounds and the new bounds have to hold left, top,
                        // width and height as numbers.
                        float fromLeft = ((Number) shape.shapeBounds.get("left")).floatValue();
                        float toLeft = ((Number) bounds.get("left")).floatValue();
                        float fromTop = ((Number) shape.shapeBounds.get("top")).floatValue();
                        float toTop = ((Number) bounds.get("top")).floatValue();
                        float fromWidth = ((Number) shape.shapeBounds.get("width")).floatValue();
                        float toWidth = ((Number) bounds.get("width")).floatValue();
                        float fromHeight = ((Number) shape.shapeBounds.get("height")).floatValue();
                        float toHeight = ((Number) bounds.get("height")).floatValue();
                        animator = new AnimationTarget(shape, "animateShapeBounds");
                        animator.updaters.add(new ShapeBoundsAnimator(shape, fromLeft, toLeft, fromTop, toTop,
                                fromWidth, toWidth, fromHeight, toHeight));
                    } else if (methodName.equals("animateCornerRadius") && element instanceof ClippedImageView) {
                        ClippedImageView image = (ClippedImageView) element;
                        Integer radius = ((Number) value).intValue();
                        int fromRadius = image.cornerRadius;
                        int toRadius = radius;
                        animator = new AnimationTarget(image, "animateCornerRadius");
                        animator.updaters.add(new CornerRadiusAnimator(image, fromRadius, toRadius));
                    }
                    else if (methodName.equals("animateCrop") && element instanceof ClippedImageView) {
                        ClippedImageView image = (ClippedImageView) element;
                        HashMap crop = (HashMap) value;
                        // cropInfo is stored before any check, so the new crop is recorded even
                        // when no animation is built; without an image view nothing else happens.
                        image.cropInfo = crop;
                        ImageView imageView = image.imageView;
                        if (imageView != null) {
                            // A view that is not laid out and has zero width plus height gives no
                            // size to divide by, so the crop goes to a deferred UI task and no
                            // target is added for it.
                            if (!ViewCompat.isLaidOut(imageView) && image.imageView.getWidth() + image.imageView.getHeight() == 0) {
                                // Not laid out yet: apply the crop later
                                ThreadUtils.runOnUiThread(new CropDeferredTask(image, crop));
                            } else {
                                // A null or empty crop animates back to position 0, 0 and scale 1.
                                // Otherwise scale is crop size over view size: a crop 200 wide on
                                // a view 400 wide gives scaleX 0.5. CropApplyTask with the crop
                                // runs if the animation is cancelled.
                                boolean noCrop = crop == null || crop.size() == 0;
                                float fromX = image.imageView.getX();
                                float toX = noCrop ? 0.0F : ((Number) crop.get("left")).floatValue();
                                float fromY = image.imageView.getY();
                                float toY = noCrop ? 0.0F : ((Number) crop.get("top")).floatValue();
                                float fromScaleX = image.imageView.getScaleX();
                                // The crop sizes come from getCropWidth and getCropHeight with
                                // FALSE and are divided by the view's layout width and height,
                                // which scaling does not change.
                                float toScaleX = noCrop ? 1.0F : (float) image.getCropWidth(Boolean.FALSE) / image.imageView.getWidth();
                                float fromScaleY = image.imageView.getScaleY();
                                float toScaleY = noCrop ? 1.0F : (float) image.getCropHeight(Boolean.FALSE) / image.imageView.getHeight();
                                animator = new AnimationTarget(image, "animateCrop");
                                animator.cancelCallbacks.add(new CropApplyTask(image, crop));
                                animator.updaters.add(new ImageTransformAnimator(image, fromX, toX, fromY, toY,
                                        fromScaleX, toScaleX, fromScaleY, toScaleY));
                            }
                        }
                    }

                    else if (methodName.equals("animateVolume") && element instanceof VideoWidget) {
                        VideoWidget video = (VideoWidget) element;
                        // Volume and rate animations start from the value stored on the element
                        // and run to the given value as a float.
                        float fromVolume = video.volume;
                        float toVolume = ((Number) value).floatValue();
                        animator = new AnimationTarget(video, "animateVolume");
                        animator.updaters.add(new VolumeAnimator(video, fromVolume, toVolume));
                    } else if (methodName.equals("animateRate") && element instanceof VideoWidget) {
                        VideoWidget video = (VideoWidget) element;
                        float fromRate = video.rate;
                        float toRate = ((Number) value).floatValue();
                        animator = new AnimationTarget(video, "animateRate");
                        animator.updaters.add(new RateAnimationListener(video, fromRate, toRate));
                    }
                    else if (methodName.equals("animateVolume") && element instanceof AudioElement) {
                        AudioElement audio = (AudioElement) element;
                        float fromVolume = audio.volume;
                        float toVolume = ((Number) value).floatValue();
                        animator = new AnimationTarget(audio, "animateVolume");
                        animator.updaters.add(new AudioVolumeAnimator(audio, fromVolume, toVolume));
                    } else if (methodName.equals("animateRate") && element instanceof AudioElement) {
                        AudioElement audio = (AudioElement) element;
                        float fromRate = audio.rate;
                        float toRate = ((Number) value).floatValue();
                        animator = new AnimationTarget(audio, "animateRate");
                        animator.updaters.add(new AudioRateAnimator(audio, fromRate, toRate));
                    }

                    else if (methodName.equals("animateDefMarker") && element instanceof MapWidget) {
                        ((MapWidget)element).animateToMarker((String)value);
                    }

                    else if (methodName.equals("animateMIds") && element instanceof SyncableResourceView) {
                        ((SyncableResourceView)element).pendingResourceIds = (ArrayList<String>)value;
                    }

                    // Entries applied immediately leave animator null and add nothing to the
                    // manager.
                    if (animator != null) {
                        manager.addTarget(animator);
                    }
                }
            }
        }

        // The empty case skips the animator entirely and is handled at the end of the method.
        boolean requestedAnimation = manager.targets.size() > 0;

        if (requestedAnimation) {

            ValueAnimator animation = manager.getAnimator();
            // duration is in seconds and has to be non-null: 0.35 gives 350 ms.
            animation.setDuration((long) (duration.floatValue() * 1000.0F));
            animation.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation only leaves the map; no animate event is sent for it.
                    Map<String, AnimationManager> currentAnimations = animations;
                    if (currentAnimations != null) {
                        currentAnimations.remove(proxyId);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A flag for proxyId turns this end into a start marker: started is set, the
                    // flag is consumed, and the manager stays registered with no event. Without a
                    // flag the manager is removed and the script receives animate for unitId, not
                    // for proxyId.
                    HashMap<String, Boolean> flags = animationFlags;
                    if (flags != null && flags.containsKey(proxyId)) {
                        manager.started = Boolean.TRUE;
                        animationFlags.remove(proxyId);
                        return;
                    }
                    Map<String, AnimationManager> currentAnimations = animations;
                    if (currentAnimations != null) {
                        currentAnimations.remove(proxyId);
                    }
                    // The same event the empty case sends, so the script sees animate either at
                    // once or when the animator ends normally.
                    evaluateScript("window.core.triggerEvent('" + unitId + "', 'animate')", null);
                }
            });

            // Take the animated views away from other running animations
            if (!animations.isEmpty()) {
                // Any other running manager loses a target that matches one of this manager's
                // targets by buildKey, so the newest animation is the only one driving that property.
                // Only targets on a GestureTransformLayout are matched this way; targets on other
                // views stay where they are.
                Set<AnimationTarget> set = Collections.unmodifiableSet(manager.targets);
                // Iterating the values of a synchronizedMap requires holding the map's lock, which
                // also keeps other threads from changing animations during the pass.
                synchronized (animations) {
                    for (AnimationManager localAnimation : animations.values()) {
                        if (!manager.equals(localAnimation)) {
                            for (AnimationTarget target : set) {
                                AnimationTarget localTarget;
                                if (target.target instanceof GestureTransformLayout) {
                                    // A target counts as the same when the other manager's
                                    // buildKey for it finds an entry in that manager's
                                    // targetsById.
                                    localTarget = localAnimation.targetsById.get(localAnimation.buildKey(target));
                                } else {
                                    localTarget = null;
                                }
                                if (localTarget != null) {
                                    // targets and targetsById are changed together under the
                                    // manager's lock so the two collections stay in step.
                                    synchronized (localAnimation) {
                                        localAnimation.targets.remove(localTarget);
                                        if (localTarget.target instanceof GestureTransformLayout) {
                                            localAnimation.targetsById.remove(localAnimation.buildKey(localTarget));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return manager;
        }

        // No target was built: this manager is removed again, the animate event is sent at once,
        // and null tells the caller nothing is running.
        animations.remove(proxyId);
        evaluateScript("window.core.triggerEvent('" + unitId + "', 'animate')", null);
        return null;
    }
}
