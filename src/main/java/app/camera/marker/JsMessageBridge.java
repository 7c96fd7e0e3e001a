/*
 * Carries messages between a WebViewHost's page and the native side. Outgoing events are wrapped
 * as {event, args} JSON and evaluated through window.sendMessage on the web view's thread.
 * Incoming JSON is handled once the host is ready, as a synchronize call that sets a syncable
 * property, as a triggerMarker call, or as an event named by a marker id. Matched markers are
 * reported to window.core.triggerEvent through the host's manager.
 */
package app.camera.marker;

import android.view.View;

import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.webview.WebUtils;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class JsMessageBridge extends WebUtils.BridgeCallback {

    public final WebViewHost owner;

    public JsMessageBridge(WebViewHost owner) {
        this.owner = owner;
    }

    @Override
    public void sendEventToJs(final String event, final Object args) {
        final HashMap map = new HashMap();
        map.put("event", event);
        map.put("args", args);
        final String json = JsonUtils.toJson(map);
        // Nothing is sent if serialisation fails or there is no web view; the view is checked
        // again when the posted runnable runs, since it may have been cleared in between.
        if (json != null && owner.webView != null) {
            ((View) owner.webView).post(new Runnable() {
                @Override
                public void run() {
                    if (owner.webView != null) {
                        owner.webView.evaluateJavascript(new StringBuilder("window.sendMessage && window.sendMessage(JSON.stringify(").append(json).append("));").toString(), null);
                    }
                }
            });
        }
    }

    @Override
    public void onJsMessage(String json) {
        HashMap<String, Object> message;
        final WebViewHost webViewHost = owner;
        // Messages arriving before the host is ready, or that do not parse into a map, are
        // dropped.
        if (webViewHost.ready && (message = JsonUtils.fromJson(json, HashMap.class)) != null) {
            String syncKey;
            if (!message.get("event").equals("synchronize")) {
                // triggerMarker compares args with each marker's id and reports the first match by
                // its marker name; an unmatched id is ignored.
                if (message.get("event").equals("triggerMarker")) {
                    for (Object markerName : owner.markers.keySet()) {
                        if (message.get("args").equals(((HashMap) owner.markers.get(markerName)).get("id"))) {
                            JsCallback jsCallback = webViewHost.manager;
                            ((ViewProxyManager) jsCallback).evaluateScript("window.core.triggerEvent('" + webViewHost.proxyId + "', 'MARKER', ['" + markerName + "'])", null);
                            return;
                        }
                    }
                    return;
                }
                // Any other event is matched against marker ids and forwarded with its first argument.
                for (Object markerName : owner.markers.keySet()) {
                    if (message.get("event").equals(((HashMap) owner.markers.get(markerName)).get("id"))) {
                        String argsJson = "{}";
                        // An absent or empty args list forwards {} instead.
                        if ((message.get("args") instanceof ArrayList) && ((ArrayList) message.get("args")).size() > 0) {
                            argsJson = JsonUtils.toJson(((ArrayList) message.get("args")).get(0));
                        }
                        JsCallback jsCallback = webViewHost.manager;
                        StringBuilder script = new StringBuilder("window.core.triggerEvent('");
                        script.append(webViewHost.proxyId).append("', 'MARKER', ['").append(markerName).append("', ");
                        script.append(argsJson);
                        script.append("])");
                        ((ViewProxyManager) jsCallback).evaluateScript(script.toString(), null);
                        return;
                    }
                }
                return;
            }
            // Synchronize args are [value, key?, silent?]. The key defaults to "global" and silent
            // to false. An empty list is ignored.
            Object syncArgs = message.get("args");
            if (syncArgs instanceof ArrayList) {
                ArrayList argList = (ArrayList) syncArgs;
                if (argList.size() > 1 && (argList.get(1) instanceof String)) {
                    syncKey = (String) argList.get(1);
                } else {
                    syncKey = "global";
                }
                Boolean silent = Boolean.FALSE;
                if (argList.size() > 2 && (argList.get(2) instanceof Boolean)) {
                    silent = (Boolean) argList.get(2);
                }
                if (!argList.isEmpty() && argList.get(0) instanceof Number) {
                    // Only a numeric first argument is applied; silent true turns off the slow
                    // report flag, and the fast flag is false here.
                    webViewHost.getSyncable().applyProperty(syncKey, ((Number) argList.get(0)).floatValue(), false, !silent);
                }
            }
        }
    }
}
