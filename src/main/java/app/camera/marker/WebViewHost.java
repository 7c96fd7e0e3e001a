/*
 * Hosts a bridged web view inside a gesture layout and creates, loads and tears it down on the
 * main thread. attach and resume build the view when it is missing and load mainUrl, either from
 * the local resource server when offline or directly when online. Calls to JavaScript go through
 * sendToJs, which queues them in pendingCalls until the bridge is ready, while detach removes the
 * view and drops the queue. Sync progress, connectivity changes and opacity animations also reach
 * the page or the scene script through this class.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.animation.AnimationTarget;
import app.animation.property.SynchroPropertyUpdater;
import app.scene.detectors.ResultListener;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.util.AppUtils;
import app.util.AssetCache;
import app.webview.WebBridge;
import app.webview.WebUtils;
import app.webview.client.CustomWebView;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import app.collections.CollectionUtils;
import app.collections.ItemPredicate;
import app.collections.KeyMapper;

public class WebViewHost extends GestureTransformLayout implements SyncableTrigger, ResultListener {

    /**
     * Null whenever no view exists; it is created and cleared only inside runnables run on the
     * main thread.
     */
    public WebBridge webView = null;
    public SynchroPropertyUpdater syncable = null;

    /**
     * sendToJs delivers directly only when this is true and a view exists; detach resets it to
     * false.
     */
    public Boolean bridgeReady = false;

    /**
     * Each entry is a two-element list of call name, then argument, in the order sendToJs received
     * them. detach replaces it with an empty list.
     */
    public ArrayList<ArrayList> pendingCalls = new ArrayList<>();

    /**
     * When offline this is a page path inside the local resource; when online it is loaded as a
     * URL as given.
     */
    public String mainUrl = "index.html";

    /**
     * Chooses the loading branch in loadPage; it is separate from the connectivity check that
     * notifyOnlineState reports.
     */
    public Boolean online = false;

    public Boolean scrollEnabled = true;
    public Boolean zoomEnabled = true;

    /**
     * Marker data maps, sorted by marker name; setMarkers rebuilds the list each time.
     */
    public List markers2 = new ArrayList();

    public WebViewHost(Context context) {
        super(context);
        // Layouts skip onDraw by default; clearing the flag lets this view draw itself.
        setWillNotDraw(false);
    }

    /**
     * Static so the posted runnables can pass the host in. Construction holds the WebUtils.class
     * lock, so it never overlaps other code holding that lock. Zoom and
     * scroll come from the host's current flags, and the view fills the host.
     */
    public static void createWebView(WebViewHost self){
        Context context = self.getContext();
        CustomWebView webView;
        synchronized (WebUtils.class){
            webView = new CustomWebView(context);
        }
        self.webView = webView;
        webView.setSupportZoom(self.zoomEnabled);
        webView.setScroll(self.scrollEnabled);
        // Both callbacks get this host, so page-load and bridge events come back to it.
        webView.setLoadedCallback(new PlayerInitListener(self));
        webView.setWebViewBridgeCallback(new JsMessageBridge(self));
        self.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void notifyOnlineState(boolean online) {
        // For proxy id "p1" the script is window.core.triggerEvent('p1', 'OBJECT_ONLINE'),
        // evaluated with no result callback; the manager must be a ViewProxyManager.
        String state = online ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
        ((ViewProxyManager) manager).evaluateScript(
                new StringBuilder("window.core.triggerEvent('")
                .append(proxyId)
                .append("', '")
                .append(state)
                .append("')")
                .toString(),
                null
        );
    }

    public final void loadPage(String page) {
        if(webView == null){return;}

        // Offline loading needs an "htmlResource" map whose "data" is a String path; offline
        // without it, nothing is loaded.
        if (!online && data.get("htmlResource") != null) {
            // offline pages are served from the local resource server
            HashMap resource = (HashMap) data.get("htmlResource");
            Object path = resource.get("data");
            if (!(path instanceof String)) {
                return;
            }
            if (page.endsWith(".pdf")) {
                Activity activity = AppUtils.getForegroundActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String packageName = activity.getPackageName();
                Uri uri = Uri.parse(new StringBuilder("content://")
                        .append(packageName).append("/").append(page.length()).append("/").append(path).append(page)
                        .toString()
                );
                intent.setDataAndType(uri, "application/pdf");
                // NO_HISTORY keeps the external viewer out of the back stack; if no app can open
                // PDFs, a toast is shown instead.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ActivityNotFoundException) {
                    Toast.makeText(activity, "No Application Available to View PDF",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // "-extract/" in the path becomes ".zip" before cache resolution, so "pack-extract/"
            // is looked up as "pack.zip", then "/" and the page are appended.
            webView.loadUrl(new StringBuilder("http://localhost:18618/")
                    .append(AssetCache.resolveCachedPath(((String) path).replace("-extract/", ".zip"))).append("/")
                    .append(page)
                    .toString()
            );
        } else if (online) {
            webView.loadUrl(page);
        }
    }

    @Override
    public void reportValue(String key, float progress, boolean backwards) {
        SynchroPropertyUpdater syncable = getSyncable();
        // Marks the updater as pending before sending; the backwards flag is not used.
        syncable.pending = true;
        ArrayList values = new ArrayList();
        values.add(progress);
        // Sends [progress] for the global key and [progress, key] otherwise: key "door" at 0.5
        // sends [0.5, "door"].
        if (key.equals("global")) {
            sendToJs("synchronize", values);
        } else {
            values.add(key);
            sendToJs("synchronize", values);
        }
    }

    public void sendToJs(String name, Object arg) {
        // Until the view exists and the bridge is ready, each call is kept as a [name, arg] pair
        // in arrival order.
        if (webView == null || !bridgeReady) {
            // queue the call until the bridge is ready
            ArrayList pair = new ArrayList();
            pair.add(name);
            pair.add(arg);
            pendingCalls.add(pair);
        } else {
            // Once the bridge is ready, calls are silently dropped if detach has already cleared
            // jsBridge or bridgeCallback on the view.
            CustomWebView.JsBridge jsBridge = ((CustomWebView) webView).jsBridge;
            if (jsBridge == null) return;
            WebUtils.BridgeCallback bridgeCallback = ((CustomWebView) webView).bridgeCallback;
            if (bridgeCallback == null) return;
            bridgeCallback.sendEventToJs(name, arg);
        }

    }

    @Override
    public boolean pushProgress(boolean backwards, boolean intermediate) {
        // Always false; progress is sent to the page through reportValue instead.
        return false;
    }

    @Override
    public void onResult(Connectivity result) {
        // Only the CONNECTED state counts as online; every other state sends OBJECT_OFFLINE.
        notifyOnlineState(result.state == NetworkInfo.State.CONNECTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (webView instanceof CustomWebView) {
            ((CustomWebView) webView).mFileActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // With user interaction off, touches are reported as unhandled and never reach the web
        // view.
        return !getUserInteraction() ? false : super.dispatchTouchEvent(e);
    }

    @Override
    public AnimationTarget buildOpacityAnimation(final Number finalAlpha) {
        // The start alpha is taken when the animation is built: from 0.2 to 1.0 at fraction 0.5
        // gives 0.6.
        final float startAlpha = getAlpha();
        final float endAlpha = finalAlpha.floatValue();
        AnimationTarget animation = new AnimationTarget(this, "animateOpacity");
        animation.active = true;
        animation.updaters.add(new AnimationTarget.AnimationUpdater() {
            @Override
            public boolean update(ValueAnimator animator) {
                float progress = animator.getAnimatedFraction();
                setAlpha(startAlpha + progress * (endAlpha - startAlpha));
                return false;
            }
        });
        return animation;
    }

    @Override
    public void resume() {
        super.resume();
        // Does nothing unless the superclass marks the host as running.
        if (!running) {
            return;
        }

        Runnable creationRunnable = new Runnable() {
            @Override
            public void run() {
                // Connectivity is reported to the scene before the view is created, and the bridge
                // object is exposed to page scripts as WebViewAndroidBridge.
                if (webView == null){
                    boolean isOnline = AppUtils.isNetworkConnected();
                    notifyOnlineState(isOnline);
                    createWebView(WebViewHost.this);
                    webView.addJavascriptInterface(webView.getWebViewBridge(), "WebViewAndroidBridge");
                }
                // mainUrl is reloaded on every resume, even when the view already exists.
                loadPage(WebViewHost.this.mainUrl);
            }
        };

        // View work must run on the main thread: it runs at once there and is posted to this
        // view's queue from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            creationRunnable.run();
        } else {
            post(creationRunnable);
        }

    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        // Created on first use and reused afterwards.
        if (syncable == null) {
            syncable = new SynchroPropertyUpdater(this);
        }
        return syncable;
    }

    @Override
    public void onFirstLayout() {
        // Timers resume only when a view exists and the host is running.
        if (webView != null && running) {
            ((CustomWebView) webView).resumeTimers();
        }
    }

    @Override
    public void detach() {
        // super.detach rejects the pending promise and clears active first; without a view there
        // is nothing more to tear down.
        super.detach();
        if (webView == null) return;
        Runnable destroyRunnable = new Runnable() {
            @Override
            public void run() {
            // Checked again because a posted runnable may run after the view has already been
            // removed.
            if (webView != null) {
                CustomWebView webView = (CustomWebView) WebViewHost.this.webView;
                // Clearing both bridge fields makes any sendToJs call that arrives before
                // bridgeReady is reset drop out instead of reaching a removed view.
                webView.jsBridge = null;
                webView.bridgeCallback = null;
                removeView((View) webView);
            }
            WebViewHost.this.webView = null;
            bridgeReady = false;
            // Queued calls are discarded, so a new view starts with an empty queue.
            pendingCalls = new ArrayList<>();
            }
        } ;
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            destroyRunnable.run();
        } else {
            post(destroyRunnable);
        }
    }

    public void setIsOnline(Boolean online) {
        this.online = online;
    }

    public void setIsScroll(Boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        // The flag also applies to the next view that is created; the current view, if any, is
        // updated at once.
        if (webView != null) {
            webView.setScroll(scrollEnabled);
        }
    }

    public void setIsZoom(Boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (webView != null) {
            webView.setSupportZoom(zoomEnabled);
        }
    }

    public void setMainUrl(String mainUrl) {
        // Loads only when the URL actually changes, so setting the same URL again does not reload.
        if (!this.mainUrl.equals(mainUrl)) {
            this.mainUrl = mainUrl;
            loadPage(mainUrl);
        }
    }

    @Override
    public void setMarkers(HashMap markers) {
        super.setMarkers(markers);

        // Builds [key, marker] pairs so the sort and filter can read the marker map at index 1.
        List list = new ArrayList();
        Iterator it = markers.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            List item = new ArrayList();
            item.add(key);
            item.add(markers.get(key));
            list.add(item);
        }
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Every marker map needs a String "name", because the comparator calls compareTo
                // on it.
                String aName = (String) ((HashMap) ((ArrayList) a).get(1)).get("name");
                String bName = (String) ((HashMap) ((ArrayList) b).get(1)).get("name");
                return aName.compareTo(bName);
            }
        });
        CollectionUtils.Holder stream = CollectionUtils.wrap(list);
        ItemPredicate markerFilter = new ItemPredicate() {
            @Override
            public boolean apply(Object item) {
                String psType = (String) ((HashMap) ((ArrayList) item).get(1)).get("ps_type");
                return psType != null && psType.equals("marker");
            }
        };
        KeyMapper items = new KeyMapper() {
            @Override
            public Object apply(Object item) {
                ArrayList obj = (ArrayList) item;
                HashMap marker = (HashMap) obj.get(1);
                return (HashMap) marker.get("data");
            }
        };
        // Keeps entries whose "ps_type" is "marker" and maps each one to its "data" map: markers
        // named "b" (marker) and "a" (image) leave only b's data.
        this.markers2 = CollectionUtils.map(CollectionUtils.filter(stream.items, markerFilter), items);

    }

    @Override
    public void setOpacity(Number number) {
        // Sets alpha immediately, without the animation that buildOpacityAnimation provides.
        setAlpha(number.floatValue());
    }

    @Override
    public void attach() {
        super.attach();
        // super.attach marks the host active and may settle the promise, but the view is built and
        // loaded only once the superclass reports it ready.
        if (!ready) {
            return;
        }
        Runnable destroyRunnable = new Runnable() {
            @Override
            public void run() {
                if (webView == null){
                    boolean isOnline = AppUtils.isNetworkConnected();
                    notifyOnlineState(isOnline);
                    createWebView(WebViewHost.this);
                    webView.addJavascriptInterface(webView.getWebViewBridge(), "WebViewAndroidBridge");
                }
                loadPage(WebViewHost.this.mainUrl);
            }
        };

        // Uses the same main-thread rule as resume: it runs inline on the main thread and is
        // posted from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            destroyRunnable.run();
        } else {
            post(destroyRunnable);
        }
    }

}
