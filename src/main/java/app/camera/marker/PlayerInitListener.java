/*
 * Runs when the host page has loaded: it points each resource path at a cached local copy when one
 * exists, adds a stored device token to the properties, and sends __ps_initialize with properties,
 * markers2 and resources, followed by __ps_language. It then sets bridgeReady and replays the
 * host's queued [event, args] calls through the web view's bridge callback, in queue order.
 */
package app.camera.marker;

import android.text.TextUtils;

import app.webview.WebUtils;
import app.webview.client.CustomWebView;
import app.util.AppUtils;
import app.util.AssetCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PlayerInitListener extends WebUtils.PageLoadedCallback {

    public final WebViewHost owner;

    public PlayerInitListener(WebViewHost owner) {
        this.owner = owner;
    }

    @Override
    public void onPageLoaded(String properties) {
        HashMap map = owner.data;
        Object resources = map.get("resources");
        ArrayList<Object> initArgs = new ArrayList<>();
        if (resources instanceof ArrayList) {
            ArrayList resourceList = (ArrayList) resources;
            if (resourceList.size() > 0) {
                Iterator it = resourceList.iterator();
                while (it.hasNext()) {
                    HashMap resource = (HashMap) it.next();
                    String path = (String) resource.get("path");
                    String cachedPath = null;
                    // Replace remote paths with locally cached copies when present.
                    if (path.endsWith("-extract/")) {
                        // A folder path ending in -extract/ is looked up as the matching .zip
                        // cache entry: a/b-extract/ checks a/b.zip and, if present, becomes that
                        // file's path plus a slash.
                        File archiveFile = AssetCache.getCacheFile(path.replace("-extract/", ".zip"));
                        if (archiveFile.exists()) {
                            cachedPath = archiveFile.getPath() + "/";
                        }
                    } else {
                        File cacheFile = AssetCache.getCacheFile(path);
                        if (cacheFile.exists()) {
                            cachedPath = cacheFile.getPath();
                        }
                    }
                    // A missing cache entry leaves the path unchanged; the resource maps are
                    // edited in place, so owner.data carries the new paths.
                    if (cachedPath != null) {
                        resource.put("path", cachedPath);
                    }
                }
            }
        }
        Object propertyMap = map.get("properties");
        if (propertyMap instanceof HashMap) {
            // The token is added only when properties is a map and the stored preference is
            // non-empty.
            String deviceToken = AppUtils.getStringPref("kPSCGCMDeviceToken");
            if (!TextUtils.isEmpty(deviceToken)) {
                ((HashMap) propertyMap).put("__ps_device_token", deviceToken);
            }
        }
        // Argument order is properties, markers2, resources; null values are still added in their
        // slots.
        initArgs.add(propertyMap);
        initArgs.add(owner.markers2);
        initArgs.add(resources);
        owner.sendToJs("__ps_initialize", initArgs);
        HashMap languageArgs = new HashMap();
        languageArgs.put("language", owner.data.get("language"));
        owner.sendToJs("__ps_language", languageArgs);
        WebViewHost webViewHost = owner;
        webViewHost.bridgeReady = true;
        if (webViewHost.webView != null) {
            // Each queued call is a two-element list [event, args], delivered only when the web
            // view has both a JS bridge and a bridge callback.
            Iterator pendingIterator = webViewHost.pendingCalls.iterator();
            while (pendingIterator.hasNext()) {
                ArrayList pendingCall = (ArrayList) pendingIterator.next();
                String event = (String) pendingCall.get(0);
                Object args = pendingCall.get(1);
                CustomWebView.JsBridge jsInterface = ((CustomWebView) owner.webView).jsBridge;
                if (jsInterface != null) {
                    WebUtils.BridgeCallback handler = ((CustomWebView) owner.webView).bridgeCallback;
                    if (handler != null) {
                        handler.sendEventToJs(event, args);
                    }
                }
            }
        }
    }
}
