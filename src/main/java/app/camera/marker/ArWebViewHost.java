/*
 * Adjusts two calls on their way to the page and passes the rest to the WebViewHost
 * queue-or-deliver path. On "__ps_initialize" it sets "arMode" to false in the config map before
 * the call continues to JavaScript, and records a scene path. On "activateAR" it opens that scene
 * in an AR viewer instead of calling JavaScript.
 */
package app.camera.marker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppUtils;

public class ArWebViewHost extends WebViewHost {

    /**
     * Set only by a "__ps_initialize" call that carries a prefix list; "activateAR" reads it when
     * building the file URL.
     */
    public String scenePath = null;

    public ArWebViewHost(Context context) {
        super(context);
    }

    @Override
    public void sendToJs(String name, Object arg) {
        // Expected layout: index 0 is the config map and index 2 is a list whose first map holds
        // the path prefix.
        if (name.equals("__ps_initialize") && (arg instanceof ArrayList)) {
            ArrayList args = (ArrayList) arg;
            Object config = args.get(0);
            if (config instanceof HashMap) {
                HashMap map = (HashMap) config;
                map.put("arMode", false);
                Object prefix = args.get(2);
                if (prefix instanceof ArrayList) {
                    ArrayList list = (ArrayList) prefix;
                    if (list.size() > 0) {
                        Object obj = list.get(0);
                        if (obj instanceof HashMap) {
                            // Prefix path first, then the config path: "scenes/" and "model.glb"
                            // give "scenes/model.glb".
                            scenePath = (String) ((HashMap) obj).get("path") + ((String) map.get("path"));
                        }
                    }
                }
            }
        }
        // "activateAR" is never forwarded to JavaScript, and nothing happens if no activity is in
        // the foreground.
        if (name.equals("activateAR")) {
            Activity activity = AppUtils.getForegroundActivity();
            Uri uri = Uri.parse("https://arvr.google.com/scene-viewer/1.0")
                    .buildUpon()
                    .appendQueryParameter("file", new StringBuilder("http://localhost:18618/").append(scenePath).toString())
                    .appendQueryParameter("mode", "ar_preferred")
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // Restricting the intent to this package makes the AR platform app handle the request
            // rather than any app that accepts the URL.
            intent.setPackage("com.google.ar.core");
            if (activity != null) {
                activity.startActivity(intent);
            }
        } else {
            super.sendToJs(name, arg);
        }
    }

}
