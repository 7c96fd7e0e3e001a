/*
 * Makes sure a set of module ids is available for the bound publication and reports the outcome to
 * the script side. A null result from joinIds only runs onFailure. If the publication cache
 * already lists every id, it completes at once. Otherwise it registers a PublicationDownload under
 * the ids' hash, wires that download's listener to the progress, completion and failure callbacks,
 * and asks the loader to prepare the resources. When a download with that hash is already
 * registered, nothing is done.
 */
package app.camera.marker;

import com.dratazo.sdk.external.PSCException;

import java.util.ArrayList;
import java.util.TreeSet;

import app.cache.CacheManager;
import app.cache.callback.DownloadListener;
import app.cache.download.PublicationDownload;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;

public class ModuleDownloadTask implements Runnable {

    public final ModuleDownloadPager owner;

    public final ArrayList ids;

    /**
     * Receives progress values; success reports 100.
     */
    public final ModuleDownloadPager.StackProgressListener progressListener;

    public final Runnable onComplete;

    /**
     * May be null and is checked before each call, unlike onComplete.
     */
    public final Runnable onFailure;

    public ModuleDownloadTask(ModuleDownloadPager owner_, ArrayList ids_, ModuleDownloadPager.StackProgressListener progressListener_, Runnable onComplete_, Runnable onFailure_) {
        owner = owner_;
        ids = ids_;
        progressListener = progressListener_;
        onComplete = onComplete_;
        onFailure = onFailure_;
    }

    @Override
    public void run() {
        final String joinedIds = owner.joinIds(ids);
        if (joinedIds != null) {
            ArrayList moduleIds = ids;

            PublicationLoader loader = owner.findBinding();
            // Stays false when there is no binding or the cached set is missing or empty, so those
            // cases take the download path.
            boolean contains = false;
            if (loader != null) {
                TreeSet<String> cached = PublicationCache.getInstance().getModuleIds(loader.publicationId, loader.publicationTime);
                if (cached != null && cached.size() > 0) {
                    contains = cached.containsAll(moduleIds);
                }
            }
            if (!contains) {
                // This is the same hash CancelDownloadTask computes, so a cancel finds this
                // download.
                String sceneHash = PublicationDownload.computeHash(ids, null, 0);
                PublicationDownload download = CacheManager.getInstance().get(sceneHash);
                if (download == null) {
                    loader = owner.findBinding();
                    if (loader != null) {
                        download = new PublicationDownload(sceneHash, loader.publicationId, loader.publicationTime, false);
                        // The download is registered in the cache before its listener is set and
                        // before the loader starts preparing resources.
                        CacheManager.getInstance().add(download);
                        download.listener = new DownloadListener() {
                            @Override
                            public void onSuccess() {
                                // On success the order is: progress 100, addDownloadedModuleIds,
                                // changeUnitsPropertiesByStatus, onComplete, then notifyModules.
                                progressListener.onProgress(100.f);
                                ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'addDownloadedModuleIds', [" + joinedIds + "])", null);
                                ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'changeUnitsPropertiesByStatus')", null);

                                onComplete.run();
                                ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'notifyModules', [" + joinedIds + "])", null);

                            }

                            @Override
                            public void onError(final PSCException exception) {
                                // A user cancellation skips onFailure, but a null exception counts
                                // as a failure; notifyModules is sent either way.
                                if (exception == null || exception.type != PSCException.PSCExceptionType.CanceledByUser) {
                                    if (onFailure != null) {
                                        onFailure.run();
                                    }
                                }
                                ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'notifyModules', [" + joinedIds + "])", null);
                            }

                            @Override
                            public void onProgress(float progress) {
                                progressListener.onProgress(progress);
                            }
                        };
                        loader.prepareResources(ids, download);
                    } else {
                        // Without a binding no download can be made, so the task fails and still
                        // notifies the modules.
                        if (onFailure != null) {
                            onFailure.run();
                        }
                        ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'notifyModules', [" + joinedIds + "])", null);
                    }
                }
            } else {
                onComplete.run();
                ((ViewProxyManager) owner.manager).evaluateScript("window.core.triggerFunction('" + owner.proxyId + "', 'notifyModules', [" + joinedIds + "])", null);
            }
        } else {
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }
}
