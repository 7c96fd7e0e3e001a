/*
 * Loads one version of a publication, identified by id and time, into a script engine and prepares
 * its resources. openPublication prunes cached versions, starts the engine through initV8, then
 * shows the project folder screen. For downloads, prepareResources runs a chain: PreparationTask
 * checks the model is present and starts the engine, PreparationCallback asks the script for the
 * needed resource URLs, ZipSyncCallback downloads only those not yet cached, and ZipSyncTask
 * records module ids and resources in PublicationCache. The engine and its result sit in the
 * public v8Manager and data fields, which CloseTask and ZipSyncTask release.
 */
package app.publication.download;

import android.content.Context;
import android.content.Intent;

import app.sdk.events.CallbackDispatcher;
import app.sdk.events.CallbackDispatcher.PublicationEvent;
import app.sdk.events.LocalStorage;
import app.cache.download.DownloadStarter;
import app.cache.download.PublicationDownload;
import app.scene.manager.JsCallback;
import app.sync.assets.AssetListHandler;
import app.sync.assets.AssetListParser;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.ThreadUtils;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class PublicationLoader {

    public String publicationId;
    public long publicationTime;
    /**
     * Set once initV8 has created an engine; while it is set, initV8 reports success at once.
     */
    public JsCallback v8Manager;
    /**
     * Result of the model script, set by ModelLoadCallback; PreparationCallback reads its
     * "moduleIds".
     */
    public HashMap data;

    public PublicationLoader(String publicationId, long publicationTime) {
        this.publicationId = publicationId;
        this.publicationTime = publicationTime;
        v8Manager = null;
        data = null;
    }

    /**
     * Without an engine, an empty or missing "m" script is reported as an Unknown error; otherwise
     * the engine is created with a ModelLoadCallback, which later stores the result and calls
     * back. An existing engine succeeds at once without rerunning the script.
     */
    public static void initV8(PublicationLoader loader, LoadCallback callback) {
        if (loader.v8Manager == null) {
            PublicationCache cache = PublicationCache.getInstance();
            String script = null;
            TreeMap<Long, HashMap> publicationData = cache.getTimeMap(loader.publicationId, false);
            if (publicationData != null) {
                HashMap modelData = publicationData.get(loader.publicationTime);
                if (modelData != null) {
                    script = (String) modelData.get("m");
                    if (script == null || script.isEmpty()) {
                        script = null;
                    }
                }
            }

            if (script != null) {
                ModelLoadCallback modelCallback = new ModelLoadCallback(loader, callback);
                if (loader.v8Manager == null) {
                    loader.v8Manager = new PSCV8Manager(loader.publicationId, script, modelCallback);
                }
            } else {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        } else {
            callback.onSuccess();
        }
    }

    public void prepareResources(final ArrayList<String> moduleIds, PublicationDownload download) {
        PreparationTask task = new PreparationTask(this, download, moduleIds);
        ThreadUtils.scheduledExecutor.execute(task);
    }

    /**
     * Runs on the scheduled executor. Every other publication in publicationIds is dropped with
     * all its versions, the remaining list is saved under "_g", and then other versions of this
     * publication are dropped.
     */
    public void openPublication(final PSCPublication publication, final String publicationId, final long publicationTime, final Boolean reload, final Boolean silent) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PublicationCache cache = PublicationCache.getInstance();

                if (cache.publicationIds != null && cache.publicationIds.size() > 0) {
                    ArrayList<String> ids = new ArrayList<String>();
                    for (String key : cache.publicationIds) {
                        if (!key.equals(publicationId)) {
                            cache.removeOtherVersions(key, -1L);
                            ids.add(key);
                        }
                    }
                    // Removal happens after the loop because publicationIds cannot change while it
                    // is being iterated.
                    cache.publicationIds.removeAll(ids);
                    LocalStorage.getInstance().saveObject("_g", cache.publicationIds);
                }
                cache.removeOtherVersions(publicationId, publicationTime);

                // The check uses this loader's own id and time, not the arguments; if that version
                // is not downloaded, no event is sent.
                if (PublicationCache.getInstance().isDownloaded(PublicationLoader.this.publicationId, PublicationLoader.this.publicationTime)) {
                    PublicationLoader.initV8(PublicationLoader.this, new LoadCallback() {
                        @Override
                        public void onSuccess() {
                            // The screen is started on the UI thread from the foreground activity
                            // with the id and time as extras; Reload is sent for reloads and
                            // Display otherwise, neither when silent.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Context context = AppUtils.getForegroundActivity();
                                    Intent intent = new Intent(context, PSCProjectFolderActivity.class);
                                    intent.putExtra("psc_p_id", publicationId);
                                    intent.putExtra("psc_p_time", publicationTime);
                                    context.startActivity(intent);

                                    if (reload) {
                                        if (!silent) {
                                            CallbackDispatcher.getInstance().dispatchPublicationEvent(PublicationEvent.Reload, publication, null);
                                        }
                                    } else {

                                        if (!silent) {
                                            CallbackDispatcher.getInstance().dispatchPublicationEvent(PublicationEvent.Display, publication, null);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final PSCException exception) {
                            if (!silent) {
                                CallbackDispatcher.getInstance().dispatchPublicationEvent(PublicationEvent.DisplayError, publication, exception);
                            }
                        }
                    });
                }
            }
        };

        ThreadUtils.scheduledExecutor.execute(runnable);
    }

    /**
     * Runs once the engine is ready during preparation and asks the model script for the resource
     * URLs of the chosen modules.
     */
    public class PreparationCallback extends LoadCallback {
        private final PreparationTask task;

        public PreparationCallback(PreparationTask task) {
            this.task = task;
        }

        @Override
        public void onSuccess() {
            ArrayList<String> moduleIds = null;
            // A null or empty request becomes null, which reaches the script as the literal null.
            if (task.moduleIds != null && task.moduleIds.size() > 0) {
                moduleIds = new ArrayList<String>(task.moduleIds);
            }

            // For auto-start downloads the request is narrowed to ids the model also lists, in the
            // model's order: request [b,a] with model entries {id:a},{id:c},{id:b} yields [a,b].
            // Entries that are not maps or lack an id are skipped.
            if (task.download.autoStart && moduleIds != null && task.loader.data != null && task.loader.data.containsKey("moduleIds")) {
                ArrayList<String> ids = (ArrayList<String>) task.loader.data.get("moduleIds");

                moduleIds.clear();
                if (ids != null) {
                    for (Object id : ids) {
                        if (id instanceof HashMap) {
                            String moduleId = (String) ((HashMap) id).get("id");
                            if (moduleId != null && task.moduleIds.contains(moduleId)) {
                                moduleIds.add(moduleId);
                            }
                        }
                    }
                }
            }

            JsCallback manager = task.loader.v8Manager;
            AssetListParser.AssetListCallback callback = new ZipSyncCallback(this, moduleIds);

            String ids = null;
            PSCException.PSCExceptionType error = PSCException.PSCExceptionType.Unknown;
            Exception exception = null;

            try {
                // A null list stays null, so the script becomes
                // window.core.getAllResourceUrls(null).
                ids = moduleIds != null ? JsonUtils.mapper.writeValueAsString(moduleIds) : null;
                error = null;
            } catch (Exception e) {
                error = PSCException.PSCExceptionType.GeneratingJSON;
                exception = e;
            }

            // error is reset to null on success, so only a serialization failure takes this
            // branch, which ends in ZipSyncCallback.onError and an Unknown failure on the
            // download.
            if (error == PSCException.PSCExceptionType.GeneratingJSON) {
                callback.onError(exception);
            } else {
                String script = "window.core.getAllResourceUrls(" + ids + ")";
                AssetListHandler assetListHandler = new AssetListHandler(callback);
                ((PSCV8Manager)manager).evaluateScript(script, assetListHandler);
            }
        }

        @Override
        public void onError(final PSCException exception) {
            // A failure to start the engine fails the whole download.
            task.download.fail(exception);
        }
    }

    public class PreparationTask implements Runnable {
        protected final PublicationLoader loader;
        protected final PublicationDownload download;
        protected final ArrayList moduleIds;

        public PreparationTask(PublicationLoader loader, PublicationDownload download, ArrayList moduleIds) {
            this.loader = loader;
            this.download = download;
            this.moduleIds = moduleIds;
        }

        @Override
        public void run() {
            // Progress is reset to Preparing at 0 before any work; without a downloaded model the
            // download fails with Unknown.
            this.download.updateProgress(PSCPublication.PSCPublicationDownloadState.Preparing, 0F);

            PublicationCache cache = PublicationCache.getInstance();
            if (cache.isDownloaded(this.loader.publicationId, this.loader.publicationTime)) {
                PublicationLoader.initV8(this.loader, new PreparationCallback(this));
            } else {
                this.download.fail(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        }
    }

    public class ZipSyncCallback extends AssetListParser.AssetListCallback {
        private final PreparationCallback preparation;
        private final ArrayList moduleIds;

        public ZipSyncCallback(PreparationCallback preparation, ArrayList moduleIds) {
            this.preparation = preparation;
            this.moduleIds = moduleIds;
        }

        /**
         * serverResources keeps only URLs that no cached version references yet, e.g. server
         * {a,b,c} with a and b cached leaves {c}. When nothing is missing, the bookkeeping runs at
         * once and the download completes; otherwise a download of the missing zips starts with
         * ZipSyncTask as its completion callback.
         */
        @Override
        public void onSuccess(TreeSet<String> resources) {
            PublicationCache cache = PublicationCache.getInstance();

            TreeSet<String> deviceResources = cache.collectResources();
            TreeSet<String> serverResources = (TreeSet<String>) resources.clone();
            serverResources.removeAll(deviceResources);

            ZipSyncTask task = new ZipSyncTask(this, resources);

            if (serverResources.size() == 0) {
                task.run();
                this.preparation.task.download.complete();
            } else {
                PublicationDownload download = this.preparation.task.download;
                HashMap dlMap = new HashMap();
                dlMap.put("zips", serverResources);

                download.metadataJson = JsonUtils.toJson(dlMap);
                // The project id is the MD5 hex of the metadata JSON, so the same set of missing
                // zips gets the same id.
                download.projectId = AppUtils.md5Hex(download.metadataJson);
                download.completionCallback = task;
                DownloadStarter downloadStarter = new DownloadStarter(download, true);
                ThreadUtils.scheduledExecutor.execute(downloadStarter);
            }
        }

        @Override
        public void onError(Exception e) {
            this.preparation.task.download.fail(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }

    public class ZipSyncTask implements Runnable {
        private final ZipSyncCallback callback;
        private final TreeSet resources;

        public ZipSyncTask(ZipSyncCallback callback, TreeSet resources) {
            this.callback = callback;
            this.resources = resources;
        }

        @Override
        public void run() {
            // Auto-start downloads release the engine and model data once preparation ends, so a
            // later open starts a fresh engine.
            if (this.callback.preparation.task.download.autoStart) {
                if (this.callback.preparation.task.loader.v8Manager != null) {
                    ((PSCV8Manager) this.callback.preparation.task.loader.v8Manager).release();
                    this.callback.preparation.task.loader.v8Manager = null;
                }
                this.callback.preparation.task.loader.data = null;
            }

            // New module ids are merged with any stored "m_i", converting a list to a set, and
            // saved; nothing is stored when this version has no record.
            if (this.callback.moduleIds != null && this.callback.moduleIds.size() > 0) {
                PublicationCache cache = PublicationCache.getInstance();
                String publicationId = this.callback.preparation.task.loader.publicationId;
                long publicationTime = this.callback.preparation.task.loader.publicationTime;
                TreeSet<String> moduleIds = new TreeSet<String>(this.callback.moduleIds);
                TreeMap<Long, HashMap> publicationData = cache.getTimeMap(publicationId, false);
                if (publicationData != null) {
                    HashMap modelData = publicationData.get(publicationTime);
                    if (modelData != null && moduleIds.size() > 0) {
                        if (modelData.containsKey("m_i")) {
                            Object oldModuleIds = modelData.get("m_i");
                            if (oldModuleIds instanceof ArrayList) {
                                oldModuleIds = new TreeSet<>((ArrayList) oldModuleIds);
                            }
                            if (oldModuleIds != null) {
                                moduleIds.addAll((TreeSet<String>) oldModuleIds);
                            }
                        }
                        modelData.put("m_i", moduleIds);
                        cache.saveSubject.onNext(publicationId);
                    }
                }
            }

            PublicationCache cache = PublicationCache.getInstance();
            // The full resource list, not only the downloaded part, is merged into "r", so
            // collectResources counts it as in use and a record with a model then passes isReady.
            cache.addResources(this.callback.preparation.task.loader.publicationId, this.callback.preparation.task.loader.publicationTime, this.resources, false);
        }
    }

    /**
     * Both base methods throw NullPointerException, so every instance must override onSuccess and
     * onError.
     */
    public class LoadCallback {
        public void onSuccess() {
            throw new NullPointerException();
        }

        public void onError(final PSCException exception) {
            throw new NullPointerException();
        }
    }
}
