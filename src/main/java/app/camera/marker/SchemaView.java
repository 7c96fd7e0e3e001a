/*
 * Keeps a publication schema in step between PublicationCache and the script side. request
 * registers the proxy and then uses cached data. With no cache entry it seeds one from the
 * request. With a cache entry it forwards any pending update and compares timestamps to decide
 * between instantiating cached resources and applying the request's schema. applyRemoteSchema
 * writes the new schema, timestamp and resources into the cache and sends both new and old schema
 * to the script. When the script returns, it starts a unit download keyed by a hash, unless one is
 * already registered.
 */
package app.camera.marker;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.PSCV8Manager;

import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.cache.CacheManager;
import app.cache.callback.DownloadListener;
import app.cache.download.PublicationDownload;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SchemaView extends ComponentProxy {

    public SchemaView(Context context) {
        super(context);
    }

    @Override
    public org.jdeferred.Promise request(final JsCallback manager, String id, HashMap data) {
        this.proxyId = id;
        this.data = data;
        this.manager = manager;

        // check if we have some data in Cache
        TreeMap pubData = PublicationCache.getInstance().getData(proxyId, false);
        // The cache is seeded only when it is empty and the request carries a schema. The else
        // branch also covers an empty cache without a schema, where nothing happens.
        if (pubData == null && data.containsKey("schema")) {
            pubData = new TreeMap();
            pubData.put("base", data.get("schema"));
            pubData.put("updated_at", data.get("updatedAt"));

            PublicationCache.getInstance().putData(proxyId, pubData);
        }
        else {
            if (pubData != null) {
                if (pubData.containsKey("update")) {
                    String script = "window.core.triggerFunction('" + proxyId + "', 'setUpdatedSchema', ["
                            + JsonUtils.toJsEval(pubData.get("update"))
                            + "])";

                    ((ViewProxyManager) manager).evaluateScript(script, null);
                }

                // Needs updatedAt in the request whenever the cache has updated_at. For example,
                // request 100 with cached 120 means the cache is current and its resources are
                // instantiated; request 130 goes to the else branch.
                if (pubData.containsKey("updated_at")
                        && ((Number)data.get("updatedAt")).longValue() <= ((Number)pubData.get("updated_at")).longValue()) {
                    final Object resources = pubData.get("resources");
                    if (resources != null) {
                        String script = "window.core.triggerFunction('" + proxyId + "', 'instantiateDPResources', ["
                                + JsonUtils.toJsEval(resources)
                                + "])";

                        ((ViewProxyManager) manager).evaluateScript(script, null);
                    }
                }
                else {
                    // In production, the request's own schema is applied with no resources.
                    // Otherwise only the cached timestamp is copied into data and the cache is
                    // left unchanged.
                    if (AppContext.getBuildMode() == AppContext.BuildMode.Production) {
                        applyRemoteSchema(data.get("schema"), (Number)data.get("updatedAt"), new ArrayList());
                    }
                    else {
                        this.data.put("updatedAt", pubData.get("updated_at"));
                    }
                }
            }
        }

        return null;
    }

    public final void applyRemoteSchema(Object updatedSchema, final Number updatedAt, final ArrayList resources) {
        Object oldSchema = null;

        // Without a cache entry, nothing is written back and oldSchema stays null, but the script
        // is still notified.
        TreeMap<String, Object> newData = PublicationCache.getInstance().getPublicationData(proxyId);
        if (newData != null) {
            oldSchema = newData.get("base");
            // A shallow copy, so the old schema sent to the script keeps its top-level entries
            // even if the cached map is changed later.
            if (oldSchema instanceof HashMap) {
                oldSchema = ((HashMap) oldSchema).clone();
            }
            else if (oldSchema instanceof ArrayList) {
                oldSchema = ((ArrayList) oldSchema).clone();
            }

            newData.put("base", updatedSchema);
            newData.put("updated_at", updatedAt);
            newData.put("resources", resources);

            PublicationCache.getInstance().putData(proxyId, newData);
        }

        String script = "window.core.triggerFunction('" + proxyId + "', 'remoteSchemaUpdated', [" + JsonUtils.toJsEval(updatedSchema)
                + ", " + JsonUtils.toJsEval(oldSchema) + "])";

        ((PSCV8Manager) manager).evaluateScript(script, new ViewProxyManager.ScriptCallback() {
            @Override
            public void onResult(String result) {
                // download the units once, unless that download is already known
                String hash = PublicationDownload.computeHash(Arrays.asList(proxyId), null, updatedAt.longValue());
                if (CacheManager.getInstance().get(hash) == null) {
                    // If the activity has no publication loader, no download is started.
                    PublicationLoader pubLoader = ((ViewProxyManager) manager).activity.folderState;
                    if (pubLoader != null) {
                        PublicationDownload download = new PublicationDownload(hash, pubLoader.publicationId, pubLoader.publicationTime, false);
                        CacheManager.getInstance().add(download);
                        // On a successful download, the script's notifyUnits function is called
                        // for this proxy.
                        download.listener = new DownloadListener() {
                            @Override
                            public void onSuccess() {
                                ((ViewProxyManager) manager).evaluateScript("window.core.triggerFunction('" + proxyId + "', 'notifyUnits')", null);
                            }
                        };
                        TreeSet unitIds = PublicationCache.getInstance().getModuleIds(pubLoader.publicationId, pubLoader.publicationTime);
                        // An empty or missing set of unit ids is passed as null rather than as an
                        // empty list.
                        pubLoader.prepareResources(unitIds != null && unitIds.size() > 0 ? new ArrayList<>(unitIds) : null, download);
                    }
                }
            }
        });
    }
}
