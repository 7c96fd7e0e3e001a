/*
 * Handles the HTTP response carrying a remote schema for its owner SchemaView. On status 200 it
 * parses the JSON body, converts updated_at into a timestamp, and asks the script side to
 * instantiate any listed resources. It then records the timestamp in the owner's data and applies
 * the schema through applyRemoteSchema, in that order.
 */
package app.camera.marker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;
import app.util.JsonUtils;

public class SchemaResponseCallback extends AsyncHttpClient.StringCallback {

    public final SchemaView owner;

    public SchemaResponseCallback(final SchemaView owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
        AsyncHttpResponse l = response;
        // Only a non-null response with status 200 is handled. Everything else, including e, is
        // logged.
        if (l != null && l.code() == 200) {
            HashMap model = JsonUtils.fromJson(result, HashMap.class);
            // The parsed date is divided by 1000 in integer arithmetic, so 1500123 becomes 1500.
            // That same value is stored as updatedAt and passed to applyRemoteSchema.
            Long newTime = AppUtils.parseIsoDate((String) model.get("updated_at")) / 1000;

            // instantiate the resources right away, if any
            Object refs = model.get("resources");
            // Missing resources become an empty list, so applyRemoteSchema always receives a list
            // and no instantiation script is sent.
            if (refs == null) {
                refs = new ArrayList();
            }
            else {
                String script = "window.core.triggerFunction('" + owner.proxyId + "', 'instantiateDPResources', ["
                        + JsonUtils.toJsEval(refs)
                        + "])";

                ((ViewProxyManager) owner.manager).evaluateScript(script, null);
            }

            // write the updated time
            owner.data.put("updatedAt", newTime);

            // apply schema
            Object schema = ((HashMap) model.get("data")).get("schema");
            // The body must contain a data object. A missing schema inside it is passed on as
            // null.
            owner.applyRemoteSchema(schema, newTime, (ArrayList) refs);
        }
        else {
            // The exception passed in is attached to the log entry, and it may be null.
            Log.w("SchemaResponseCallback", "Schema request failed, status "
                    + (l != null ? String.valueOf(l.code()) : "none"), e);
        }
    }
}
