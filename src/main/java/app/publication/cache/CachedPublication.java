/*
 * Binds a publication handle to its model in the registry, found lazily and then cached, and
 * answers identity, ownership, placeholder, icon and download-state queries from that model and
 * from any download the cache manager tracks under a hash of project id and update time. Downloads
 * go through startDownload. When the model was last synced more than 300 seconds ago, when no
 * download state exists, or when an update is waiting, it first schedules a PublicationSyncTask
 * whose success calls startDownload again with the version marked as checked. Otherwise it
 * schedules a task that fetches the metadata file if the cache lacks it, registers a
 * PublicationDownload, and has the loader prepare resources. On completion it records the download
 * id, update time and size on disk in the current project, ticks the registry, and sends the
 * result both to dispatcher events and to the caller's callback.
 */
package app.publication.cache;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.analytics.AnalyticsManager;
import app.cache.CacheManager;
import app.cache.callback.DownloadListener;
import app.cache.download.PublicationDownload;
import app.channel.socket.PublicationSocket;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.resources.DrawableIds;
import app.sdk.events.CallbackDispatcher;
import app.sdk.events.LocalStorage;
import app.stub.StubProvider;
import app.user.UserSession;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.AssetCache;
import app.util.ThreadUtils;
import app.sync.publication.PublicationSynchronizer;
import dratazo.sync.UrlConfig;
import sync.file.FileCacheCallback;
import sync.file.FileCacheListener;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachedPublication extends PSCPublication {

    /**
     * Set just before a sync task is scheduled and cleared by PublicationSyncTask when that sync
     * ends, whether it succeeds or fails. While it is true, startDownload schedules no second
     * sync.
     */
    public boolean syncing = false;

    /**
     * Holds the result of the registry lookup made in getModel; once it is non-null, every later
     * call reuses it instead of searching again.
     */
    public PSCPublicationModel model;
    /**
     * Built by getIconUri from iconId and kept until the model's icon id changes.
     */
    public Uri iconUri;
    public String iconId;

    /**
     * Shared by all instances and filled on first use; getPlaceHolder picks an entry by index, so
     * the order of the entries decides which placeholder each publication gets.
     */
    public static ArrayList<Number> placeholderIds;

    /**
     * Fills the list with nine drawable ids on the first call; later calls return the same list.
     */
    public static ArrayList<Number> getPlaceHolderIds() {
        if (placeholderIds == null) {
            placeholderIds = new ArrayList<Number>();
            placeholderIds.add(DrawableIds.psc_publication_placeholder_48c17b_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_6485a0_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_c6ada8_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_f4635b_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_9370d8_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_f4b44d_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_1690f5_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_ff1d89_70dp);
            placeholderIds.add(DrawableIds.psc_publication_placeholder_1ed3a3_70dp);
        }

        return placeholderIds;
    }

    /**
     * Returns null when the registry has no model for this publication; the other plain getters
     * below fall back the same way.
     */
    @Override
    public String getId() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            return model.id;
        }

        return null;
    }

    @Override
    public String getName() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            return model.name;
        }

        return null;
    }

    /**
     * Returns 0 when there is no model.
     */
    @Override
    public long getUpdatedDate() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            return model.getUpdatedAt();
        }

        return 0;
    }

    /**
     * Reads the model's shared flag and treats null as false.
     */
    @Override
    public boolean isDebug() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            Boolean isDebug = model.shared;
            if (isDebug == null) {
                isDebug = false;
            }

            return isDebug;
        }

        return false;
    }

    /**
     * When the model has no currentProjectKey, returns the first device type, in the order
     * getDeviceTypes lists them, that has an entry in projects. For example, if the first listed
     * type has no project data and the second does, the second is returned. With no match, or with
     * no model, the result is "tablet".
     */
    @Override
    public String getCurrentProjectKey() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            String currentProjectKey = model.currentProjectKey;
            if (currentProjectKey == null) {
                for (String deviceType : PSCPublicationModel.getDeviceTypes()) {
                    HashMap projectData = (HashMap) model.projects.get(deviceType);
                    if (projectData != null) {
                        currentProjectKey = deviceType;
                        break;
                    }
                }
                if (currentProjectKey == null) {
                    currentProjectKey = "tablet";
                }
            }
            return currentProjectKey;
        }
        return "tablet";
    }

    /**
     * True only when there is a current user whose id is non-null and equals the model's userId; a
     * missing model or a missing user gives false.
     */
    @Override
    public boolean isMy() {
        PSCPublicationModel model = getModel();
        if (model != null) {
            PSCUserModel userModel = UserSession.getInstance().getCurrentUser();
            if (userModel != null) {
                String userId = userModel.id;
                String modelUserId = model.userId;
                return ((userId != null) && (userId.equals(modelUserId)));
            }
        }

        return false;
    }

    /**
     * A publication counts as allowed once its model has been synced. startDownload refuses to
     * download before that.
     */
    public boolean isAllowed() {
        final PSCPublicationModel model = getModel();
        if (model != null) {
            return model.hasBeenSynced();
        }
        return false;
    }

    /**
     * Picks a placeholder from the model id in a fixed way, so a given id always gets the same
     * one. The character codes of the id's last four characters are summed and taken modulo the
     * list size. For example, an id ending in "abcd" gives 97+98+99+100 = 394, and 394 % 9 = 7,
     * which selects the eighth entry. Without a model or an id, entry 0 is used.
     */
    @Override
    public Drawable getPlaceHolder() {
        PSCPublicationModel model = getModel();
        int id = 0;
        if (model != null) {
            String modelId = model.id;
            if (modelId != null) {
                String lastFour = modelId.substring(modelId.length()-4);
                int sum = 0;
                for (int i=0; i<lastFour.length(); i++) {
                    sum += (int)lastFour.charAt(i);
                }
                id = sum % getPlaceHolderIds().size();
            }
        }

        return AppUtils.loadDrawable(getPlaceHolderIds().get(id).intValue());
    }

    /**
     * A download still tracked in the cache manager takes priority and supplies its own state.
     * Otherwise a downloaded model reports Finished and anything else reports None. The key is
     * built exactly as startDownload builds it, so the two must stay in step.
     */
    @Override
    public PSCPublicationDownloadState getDownloadState() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            PublicationDownload download = CacheManager.getInstance().get(PublicationDownload.computeHash(null, model.getProjectId(), model.getUpdatedAt()));
            if (download != null) {
                return download.downloadState;
            } else if (model.isDownloaded()) {
                return PSCPublicationDownloadState.Finished;
            }
        }

        return PSCPublicationDownloadState.None;
    }

    /**
     * Returns the tracked download's last reported progress, or 0 when nothing is being tracked
     * for the current project id and update time.
     */
    @Override
    public float getDownloadingProgress() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            PublicationDownload download = CacheManager.getInstance().get(PublicationDownload.computeHash(null, model.getProjectId(), model.getUpdatedAt()));
            if (download != null) {
                float lastProgress = download.lastProgress;
                return lastProgress;
            }
        }

        return 0;
    }

    @Override
    public boolean isDownloaded() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.isDownloaded();
         }
        return false;
    }

    /**
     * Any state other than None or Finished, Preparing included, counts as downloading. This check
     * keeps startDownload from starting a second sync or download.
     */
    @Override
    public boolean isDownloading() {
        PSCPublicationDownloadState state = this.getDownloadState();
        return state != PSCPublicationDownloadState.None && state != PSCPublicationDownloadState.Finished;
    }

    /**
     * Does nothing when no download is tracked under the current project id and update time.
     */
    @Override
    public void cancelDownload() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            PublicationDownload download = CacheManager.getInstance().get(PublicationDownload.computeHash(null, model.getProjectId(), model.getUpdatedAt()));
            if (download != null) {
                download.cancel();
            }
        }
    }

    /**
     * The registry's current publication is compared through isEqual, so two different handles
     * that resolve to the same model id both count as displaying.
     */
    @Override
    public boolean isDisplaying() {
        PSCPublication currentPublication = PublicationRegistry.getInstance().currentPublication;

        return currentPublication != null && currentPublication.isEqual(this);
    }

    /**
     * Two publications are equal when their models share an id; the other publication's model is
     * looked up through the registry. If either model is missing, the result is false.
     */
    @Override
    public boolean isEqual(PSCPublication publication) {
        if (publication != null) {
            PSCPublicationModel thisModel = getModel();
            PSCPublicationModel compModel = PublicationRegistry.getInstance().findModelByPublication(publication);
            if (thisModel != null && compModel != null) {
                return thisModel.id.equals(compModel.id);
            }
        }

        return false;
    }

    /**
     * Used by startDownload to force a sync and by the download task to allow downloading over an
     * existing version.
     */
    @Override
    public boolean isUpdateWaitingToDownload() {
        // on vérifie si l'on a une version téléchargée qui est plus récente que celle en cache (ou si le
        // status de téléchargement est différent de la version du cache, par exemple, après un login)
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            if (model.isDownloaded()) {
                String projectId = model.getProjectId();
                String downloadId = model.getDownloadId();
                if ((downloadId != null) && !projectId.equals(downloadId)) {
                    return true;
                }

                // on regarde la dernière version téléchargé et on compare avec celle en cache
                // - si la dernière version téléchargée est plus récente que celle en cache
                long downloadDate = model.getUpdatedAt();
                TreeMap<Long, HashMap> timeMap = PublicationCache.getInstance().getTimeMap(model.getProjectId(), false);
                // With no time map the threshold is 0, so any positive update time reports an
                // update as waiting. For example, a model updated at 200 against a newest cached
                // key of 150 returns true.
                long lastUpdateAt = timeMap != null ? timeMap.lastKey() : 0L;
                return downloadDate > lastUpdateAt;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the publication currently on screen can have an update waiting to display. Its values
     * are compared with the registry's lastId and lastUpdate, which describe what is being shown.
     */
    @Override
    public boolean isUpdateWaitingToDisplay() {
        // on vérifie si l'on affiche déjà une version téléchargée et une autre est
        // disponible ou que l'on doit afficher un autre projet que celui affiché
        if (this.isDisplaying()) {
            PSCPublicationModel model = this.getModel();
            if (model != null) {
                if (model.isDownloaded()) {
                    // on charge une version différente de ce qui devrait s'afficher
                    // - on compare le déploiment id
                    String downloadId = model.getDownloadId();
                    if ((downloadId != null) && !PublicationRegistry.getInstance().lastId.equals(downloadId)) {
                        return true;
                    }

                    // on compare la date du cache avec la date du download
                    // - s'il y a une version plus récente, on cherchera à la charger
                    long downloadAt = model.getDownloadUpdatedAt();
                    return downloadAt > PublicationRegistry.getInstance().lastUpdate;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Starts a download with no callback, with events dispatched, and with the version not yet
     * checked, so a sync may run first.
     */
    @Override
    public void download() {
        this.startDownload(null, false, false);
    }

    /**
     * With silent set, the dispatcher gets no Start, Progress, Finish or Error events, but
     * downloadCallback is still called. Passing checkedVersion as true skips the freshness check;
     * the sync callback does this when it calls back in.
     */
    public final void startDownload(final PSCPublication.PSCPublicationDownloadCallback downloadCallback, final boolean silent, boolean checkedVersion) {
        // A model that has never been synced fails right away with NotAllowed, reported only to
        // downloadCallback and not to the dispatcher.
        if (!this.isAllowed()) {
            if (downloadCallback != null) {
                downloadCallback.onError(this, new PSCException(PSCException.PSCExceptionType.NotAllowed));
            }
        } else {
            boolean needCheckVersion = !checkedVersion;
            if (needCheckVersion) {
                PSCPublicationModel model = this.getModel();
                needCheckVersion = !this.isAllowed();
                if (!needCheckVersion && (model != null)) {
                    // on fait une vérification de version que si l'on a pas fait de vérification depuis un certain temps
                    // - (ex: 5 minutes)
                    long now = System.currentTimeMillis() / (long)1000;
                    // A missing lastSyncTime becomes -1, which makes the elapsed time huge and
                    // forces a sync. The -2 that PublicationSyncTask stores after a NotAllowed
                    // error forces one the same way.
                    Number lastSyncTime = model.lastSyncTime != null ? model.lastSyncTime : -1;
                    long diff = now - lastSyncTime.longValue();
                    // A sync is forced when more than 300 seconds have passed. For example, a last
                    // sync at 1000 and now at 1200 gives 200, so no sync is forced unless the
                    // download state is None or an update is waiting.
                    if (diff > 300L) {
                        needCheckVersion = true;
                    } else {
                        needCheckVersion = false;

                        /** if was previously the case but the download has been removed
                         * or the version has changed we need to force sync**/
                        if (this.getDownloadState() == PSCPublicationDownloadState.None || this.isUpdateWaitingToDownload()) {
                            needCheckVersion = true;
                        }
                    }
                }
            }

            if (needCheckVersion) {
                // on fait une première synchronisation pour charger le dernier modèle de la publication
                PSPublicationSynchronizeCallback syncCallback = new PSPublicationSynchronizeCallback()
                {
                    @Override
                    public void onComplete(PSCPublication publication)
                    {
                        startDownload(downloadCallback, silent, true);
                    }

                    @Override
                    public void onError(PSCPublication publication, PSCException exception)
                    {
                        // on n'envoie l'erreur que si l'on n'est pas en mode silencieux
                        if (!silent) {
                            CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Error, publication, exception);
                        }
                        if (downloadCallback != null) {
                            downloadCallback.onError(publication, exception);
                        }

                        // NOTIFY STUBS
                        StubProvider.getStub().onException(exception);
                    }
                };

                // on déclenche la synchronisation si elle n'a pas encore été lancée
                // - et si l'on n'est pas déjà en train de télécharger une version
                if (!this.syncing && !this.isDownloading()) {
                    // When a sync or download is already running, nothing is scheduled, and
                    // downloadCallback gets no answer for this call.
                    this.syncing = true;
                    Runnable syncTask = new PublicationSyncTask(this, syncCallback);
                    ThreadUtils.scheduledExecutor.execute(syncTask);
                }
            } else {

                // Runs on the scheduled executor and checks the state again there, because a
                // download may have started or finished since the task was queued.
                final Runnable downloadTask = new Runnable() {
                    @Override
                    public void run() {
                        // When a download is already running, or the current version is downloaded
                        // with no update waiting, the task returns without calling any callback.
                        if (!isDownloading() && (!isDownloaded() || isUpdateWaitingToDownload())) {
                            PSCPublicationModel model = getModel();
                            final TreeSet<String> moduleIds;

                            // on regarde si c'est une mise à jour ou une première chargement
                            final boolean update = isDownloaded();

                            final String projectId = model.getProjectId();
                            // Read before the download starts, so completion stores the update
                            // time of the version that was requested.
                            final String updatedAt = (String) model.getProjectValue("updated_at");
                            // Module ids come from the previous download's id and update time. The
                            // file listener passes them to prepareResources as a list, or passes
                            // null when there are none.
                            moduleIds = PublicationCache.getInstance().getModuleIds(model.getDownloadId(), model.getDownloadUpdatedAt());

                            // Collects every outcome in one place: the early NotAllowed and
                            // NoFolders checks, the metadata fetch listener, and the
                            // PublicationDownload listener.
                            final PSCPublicationDownloadCallback publicationCallback = new PSCPublicationDownloadCallback() {
                                @Override
                                public void onComplete(PSCPublication publication) {
                                    AnalyticsManager.getInstance().trackEvent(update ? "Update" : "Download", AnalyticsManager.EventCategory.APPLICATION, publication.getName());

                                    // on garde l'id de déploiement s'il est différent du projet
                                    String downloadId = model.getDownloadId();
                                    // A deployment id that differs from the project id is added
                                    // once to publicationIds, and the list is saved under "_g". An
                                    // id already present is not added again, and nothing is saved
                                    // when publicationIds is null.
                                    if (downloadId != null && !downloadId.equals(projectId)) {
                                        PublicationCache publicationCache = PublicationCache.getInstance();
                                        if (publicationCache.publicationIds != null) {
                                            if (!publicationCache.publicationIds.contains(downloadId)) {
                                                publicationCache.publicationIds.add(downloadId);
                                                LocalStorage.getInstance().saveObject("_g", publicationCache.publicationIds);
                                            }
                                        }
                                    }
                                    // Each write fetches the current project again and skips the
                                    // write when there is none.
                                    HashMap currentProject = model.getCurrentProject();
                                    if (currentProject != null) {
                                        currentProject.put("d_id", projectId);
                                    }

                                    // on garde la date de mise à jour du projet
                                    currentProject = model.getCurrentProject();
                                    if (currentProject != null) {
                                        currentProject.put("d_updated_at", updatedAt);
                                    }

                                    // on défini les tailles des fichiers téléchargés
                                    // (en fait une liste des fichiers qui devrait avoir été téléchargés)
                                    long folderSize = 0;
                                    PublicationCache publicationCache = PublicationCache.getInstance();
                                    long downloadAt = model.getDownloadUpdatedAt();
                                    TreeMap<Long, HashMap> timeMap = publicationCache.getTimeMap(projectId, false);
                                    HashMap downloadMap = timeMap != null ? timeMap.get(downloadAt) : null;
                                    // "r" may hold either an ArrayList or a TreeSet, and both are
                                    // handled.
                                    Object objs = downloadMap != null ? downloadMap.get("r") : null;
                                    TreeSet<String> fileUrls = objs != null
                                            ? (objs instanceof ArrayList ? new TreeSet<String>((ArrayList<String>)objs) : (TreeSet<String>)objs)
                                            : null;
                                    if (fileUrls != null) {
                                        for (String fileUrl : fileUrls) {
                                            // URLs like ".../textures/wood.zip" or
                                            // ".../extracts/x.zip" are measured as the folder at
                                            // their cache path; any other URL is measured by the
                                            // length of its file.
                                            Pattern pattern = Pattern.compile(".*(extracts|textures)/(.+)\\.zip");
                                            Matcher matcher = pattern.matcher(fileUrl);

                                            if (matcher.matches()) {
                                                File dir = AssetCache.getCacheFile(fileUrl);
                                                if (dir.exists()) {
                                                    folderSize += AppUtils.getFolderSize(dir);
                                                }
                                            } else {
                                                File file = AssetCache.getCacheFile(fileUrl);
                                                if (file.exists()) {
                                                    folderSize += file.length();
                                                }
                                            }
                                        }
                                    }
                                    currentProject = model.getCurrentProject();
                                    if (currentProject != null) {
                                        currentProject.put("d_size", folderSize);
                                    }

                                    // on notifie le manager d'un changement
                                    PublicationRegistry.getInstance().tick();

                                    // on s'abonne aux messages de la publication après le premier téléchargement
                                    if (!update) {
                                        PublicationSocket.getInstance().subscribe(model.id);
                                    }

                                    if (!silent) {
                                        CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Finish, publication, null);
                                    }
                                    if (downloadCallback != null) {
                                        downloadCallback.onComplete(publication);
                                    }
                                }

                                @Override
                                public void onError(PSCPublication publication, PSCException exception) {
                                    // The stub is told about the error even in silent mode.
                                    StubProvider.getStub().onException(exception);

                                    // on n'envoie l'erreur que si l'on n'est pas en mode silencieux
                                    if (!silent) {
                                        CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Error, publication, exception);
                                    }
                                    if (downloadCallback != null) {
                                        downloadCallback.onError(publication, exception);
                                    }
                                }

                                @Override
                                public void onProgress(PSCPublication publication) {
                                    if (!silent) {
                                        CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Progress, publication, null);
                                    }
                                    if (downloadCallback != null) {
                                        downloadCallback.onProgress(publication);
                                    }
                                }
                            };

                            // on prévient que l'on commence à charger
                            if (!silent) {
                                CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Start, CachedPublication.this, null);
                            }

                            // Checked again on the executor, and reported through
                            // publicationCallback, so an Error event is dispatched unless silent
                            // is set.
                            if (!isAllowed()) {
                                publicationCallback.onError(CachedPublication.this, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                                return;
                            }


                            // A model with no projects fails with NoFolders before anything is
                            // registered.
                            boolean noFolder = (model.projects.size() <= 0);

                            if (noFolder) {
                                publicationCallback.onError(CachedPublication.this, new PSCException(PSCException.PSCExceptionType.NoFolders));
                                return;
                            }

                            // If a download is already registered under this key, the task does
                            // nothing more, which stops two downloads of the same version from
                            // running at once.
                            final String downloadKey = PublicationDownload.computeHash(null, model.getProjectId(), model.getUpdatedAt());
                            if (CacheManager.getInstance().get(downloadKey) == null) {

                                // Once registered, this download is what getDownloadState,
                                // getDownloadingProgress and cancelDownload report on and act on.
                                final PublicationDownload download = new PublicationDownload(downloadKey, model.getProjectId(), model.getUpdatedAt(), true);
                                CacheManager.getInstance().add(download);
                                download.listener = new DownloadListener() {
                                    @Override
                                    public void onSuccess() {
                                        publicationCallback.onComplete(CachedPublication.this);
                                    }

                                    @Override
                                    public void onError(PSCException exception) {
                                        publicationCallback.onError(CachedPublication.this, exception);
                                    }

                                    @Override
                                    public void onProgress(float progress) {
                                        publicationCallback.onProgress(CachedPublication.this);
                                    }
                                };

                                download.updateProgress(PSCPublicationDownloadState.Preparing, 0);

                                String loadProjectId = model.getProjectId();
                                long loadUpdatedAt = model.getUpdatedAt();

                                // on défini le handler pour notifier d'un téléchargement
                                final FileCacheListener fileDownloadListener = new FileCacheListener() {
                                    @Override
                                    public void onSuccess() {
                                        PublicationLoader loader = PublicationCache.getInstance().getOrCreateLoader(model.getProjectId(), model.getUpdatedAt(), true);
                                        loader.prepareResources((moduleIds != null) && (moduleIds.size() > 0) ? new ArrayList<String>(moduleIds) : null, download);
                                    }

                                    @Override
                                    public void onError(PSCException exception) {
                                        PublicationDownload download = CacheManager.getInstance().get(downloadKey);
                                        CacheManager.getInstance().remove(download);

                                        publicationCallback.onError(CachedPublication.this, exception);
                                    }
                                };

                                // on télécharge si l'on n'a pas déjà une version chargée
                                if (!PublicationCache.getInstance().isDownloaded(loadProjectId, loadUpdatedAt)) {
                                    if (!AppUtils.isNetworkConnected()) {
                                        fileDownloadListener.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
                                    } else {
                                        // on télécharge le fichier des métas
                                        String oldCMFile = AppContext.getApplication().getCacheDir().getAbsolutePath() + "/metadataResult" + loadProjectId + loadUpdatedAt;
                                        String cmFileUrl;
                                        // In production with a positive update time, the versioned
                                        // URL on the data host is used; otherwise the unversioned
                                        // URL on the main host is used.
                                        if (AppContext.getBuildMode() == AppContext.BuildMode.Production && loadUpdatedAt > 0) {
                                            cmFileUrl = String.format(Locale.ENGLISH ,"%s/assets/get_all/%s/%d.json", UrlConfig.getDataHost(), loadProjectId, loadUpdatedAt);
                                        } else {
                                            cmFileUrl = String.format(Locale.ENGLISH, "%s/assets/get_all/%s.json", UrlConfig.getHost(), loadProjectId);
                                        }
                                        AsyncHttpClient queue = AsyncHttpClient.getDefaultInstance();
                                        AsyncHttpRequest fileRequest = new AsyncHttpGet(cmFileUrl);
                                        // Timeout in milliseconds, so 60 seconds.
                                        fileRequest.setTimeout(60000);
                                        queue.executeFile(fileRequest, oldCMFile, new FileCacheCallback(loadProjectId, loadUpdatedAt, fileDownloadListener));
                                    }
                                } else {
                                    fileDownloadListener.onSuccess();
                                }
                            }
                        }
                    }
                };

                ThreadUtils.scheduledExecutor.execute(downloadTask);
            }

        }
    }

    /**
     * Looks the model up in the registry lazily. A null result is not cached, so each call retries
     * the lookup until a model is found.
     */
    public final PSCPublicationModel getModel() {
        if (this.model == null) {
            this.model = PublicationRegistry.getInstance().findModelByPublication(this);
        }
        return this.model;
    }

    /**
     * Rebuilds the URI only when the model's icon id differs from the cached iconId, or when no
     * URI exists yet. If the model has no icon id, the previously built URI, which may be null, is
     * returned.
     */
    @Override
    public Uri getIconUri() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String modelIconId = model.iconId;
            if (modelIconId != null && (this.iconUri == null || !modelIconId.equals(this.iconId))) {
                this.iconId = modelIconId;
                this.iconUri = Uri.parse(UrlConfig.getDataHost() + "/resource/" + modelIconId + "-2x_fill_200_200");
            }
        }

        return this.iconUri;
    }
}
