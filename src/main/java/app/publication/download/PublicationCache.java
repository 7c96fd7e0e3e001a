/*
 * Keeps process-wide publication state in a lazily created singleton: loaders per publication id
 * and version time, and a dataStore holding, per publication id, a map from version time to a
 * record ("m" the model script, "r" the resource paths, "m_i" the module ids), plus
 * "_dp_"-prefixed free-form data maps. Mutating methods push the changed key into saveSubject;
 * bursts are batched and handed to PersistTask on a background executor, which writes them out and
 * calls cleanUnusedFiles. collectResources, removeOtherVersions and deleteFiles decide which
 * cached files are still referenced before deleting any.
 */
package app.publication.download;

import app.sdk.events.LocalStorage;
import app.stub.StubProvider;
import app.publication.cache.PublicationRegistry;
import app.util.AppUtils;
import app.util.AssetCache;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.subjects.PublishSubject;

public class PublicationCache {

    /**
     * Publication id to a TreeMap from version time to the PublicationLoader for that version.
     */
    public HashMap<String, TreeMap> publications;
    /**
     * Keys without a leading underscore map to version-time records, and "_dp_" keys map to data
     * maps; the same keys name the LocalStorage entries in PersistTask and cleanUnusedFiles.
     */
    public HashMap<String, TreeMap> dataStore;
    public ArrayList<String> publicationIds;
    public PublishSubject<String> saveSubject;

    public static PublicationCache instance = null;

    public PublicationCache() {
        this.publications = new HashMap<String, TreeMap>();
        this.dataStore = new HashMap<String, TreeMap>();
        this.publicationIds = new ArrayList<String>();
        this.saveSubject = PublishSubject.create();
        Observable<String> source = this.saveSubject.debounce(1L, TimeUnit.SECONDS);

        // Save requests are collected until they have been quiet for one second
        Observable<List<String>> bufferTimeSpanProcessor = this.saveSubject.buffer(source, 16);

        bufferTimeSpanProcessor.subscribe((new Observer<List<String>>() {
            @Override
            public void onError(Throwable e) {
                StubProvider.getStub();
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(List<String> obj) {
                List ids = (List) obj;

                synchronized (PublicationCache.this) {
                    PersistTask persistTask = new PersistTask(PublicationCache.this, ids);
                    //Launch thread pool executor
                    ThreadUtils.backgroundExecutor.execute(persistTask);
                }
            }
        }
        ));
    }

    public static PublicationCache getInstance() {
        if (PublicationCache.instance == null) {
            PublicationCache.instance = new PublicationCache();
        }
        return PublicationCache.instance;
    }

    /**
     * Returns null when nothing is open; otherwise looks up, without creating, the loader for the
     * registry's last id and update time.
     */
    public PublicationLoader getCurrentLoader() {
        PublicationLoader loader = null;
        if (PublicationRegistry.getInstance().currentPublication != null) {
            loader = this.getLoader(PublicationRegistry.getInstance().lastId, PublicationRegistry.getInstance().lastUpdate);
        }
        return loader;
    }

    public PublicationLoader getLoader(final String publicationId, final long publicationTime) {
        return this.getOrCreateLoader(publicationId, publicationTime, false);
    }

    /**
     * A null id gives null. With createIfNotExisting, a missing id map or version is created and
     * stored, so getOrCreateLoader("a", 5, true) called twice returns the same loader, while
     * getLoader("a", 6) afterwards returns null.
     */
    public PublicationLoader getOrCreateLoader(final String publicationId, final long publicationTime, final boolean createIfNotExisting) {
        PublicationLoader loader = null;
        if (publicationId != null) {
            TreeMap<Long, PublicationLoader> sharedPublication = this.publications.get(publicationId);
            if (sharedPublication != null) {
                loader = sharedPublication.get(publicationTime);
            } else if (createIfNotExisting) {
                sharedPublication = new TreeMap<Long, PublicationLoader>();
                this.publications.put(publicationId, sharedPublication);
            }
            if (loader == null && createIfNotExisting) {
                loader = new PublicationLoader(publicationId, publicationTime);
                sharedPublication.put(publicationTime, loader);
            }
        }
        return loader;
    }

    /**
     * Data maps live under "_dp_" + id, e.g. id "x" uses key "_dp_x", which keeps them out of
     * collectResources and under cleanUnusedFiles' "_dp_" rule.
     */
    public final TreeMap<String, Object> getData(final String publicationId, final boolean createIfNotExisting) {
        TreeMap<String, Object> data = this.dataStore.get("_dp_" + publicationId);
        if (data == null && createIfNotExisting) {
            data = new TreeMap<String, Object>();
            this.dataStore.put("_dp_" + publicationId, data);
        }
        return data;
    }

    public final TreeMap<Long, HashMap> getTimeMap(final String publicationId, final boolean createIfNotExisting) {
        TreeMap<Long, HashMap> timemap = this.dataStore.get(publicationId);
        if (timemap == null && createIfNotExisting) {
            timemap = new TreeMap<Long, HashMap>();
            this.dataStore.put(publicationId, timemap);
        }
        return timemap;
    }

    /**
     * putAll overwrites keys already present and keeps the others; the save request uses the
     * prefixed key so PersistTask finds the map.
     */
    public void putData(final String publicationId, final TreeMap<String, Object> data) {
        TreeMap<String, Object> targetData = this.getData(publicationId, true);
        targetData.putAll(data);
        this.saveSubject.onNext("_dp_" + publicationId);
    }

    public TreeMap<String, Object> getPublicationData(final String publicationId) {
        return this.getData(publicationId, false);
    }

    /**
     * Does nothing unless a record for this id and time exists. With update set, or when "r" is
     * absent, the set replaces "r"; otherwise it is merged, and a save is requested only if the
     * set grew, e.g. {a,b} plus {b,c} gives {a,b,c} and saves, while {a,b} plus {a} does not.
     */
    public void addResources(final String publicationId, final long publicationTime, final TreeSet<String> resources, final boolean update) {
        boolean needSave = false;

        TreeMap<Long, HashMap> pubtime = this.getTimeMap(publicationId, false);
        if (pubtime != null) {
            HashMap<String, Object> data = pubtime.get(publicationTime);
            if (data != null) {
                Object oldResources = data.get("r");
                if (update || oldResources == null) {
                    data.put("r", resources);
                    needSave = true;
                } else {
                    // A list-valued "r" is turned into a TreeSet copy that is stored back; any
                    // other collection is merged in place.
                    if (oldResources instanceof ArrayList) {
                        oldResources = new TreeSet<String>((ArrayList<String>) oldResources);
                    }
                    Collection<String> oldResList = (Collection<String>) oldResources;

                    int oldSize = oldResList.size();
                    oldResList.addAll(resources);
                    data.put("r", oldResources);

                    needSave = oldSize != oldResList.size();
                }

                if (needSave) {
                    this.saveSubject.onNext(publicationId);
                }
            }
        }
    }

    /**
     * Keeps only the given version of a publication, or with -1 drops the whole entry, then
     * deletes resource files that only the dropped versions used.
     */
    public final void removeOtherVersions(final String publicationId, final long publicationTime) {
        boolean needSave = false;

        TreeSet<String> resources = new TreeSet<String>();
        TreeMap<Long, HashMap> pubtime = this.getTimeMap(publicationId, false);
        if (pubtime != null) {
            // Gathers the resources of every version other than the kept one; with -1 no key
            // equals it, so all versions are gathered.
            for (Map.Entry<Long, HashMap> entry : pubtime.entrySet()) {
                if (entry.getKey().longValue() != publicationTime && entry.getValue() != null) {
                    Collection<String> resItem = (Collection<String>) entry.getValue().get("r");
                    if (resItem != null) {
                        resources.addAll(resItem);
                    }
                }
            }

            if (publicationTime != -1L) {
                // With more than one entry the kept version is copied into a fresh map, mapping
                // that time to null if it had no record; a map with a single entry is left
                // untouched and no save is requested.
                if (pubtime.size() > 1) {
                    TreeMap<Long, HashMap> tempmap = new TreeMap<Long, HashMap>();
                    tempmap.put(publicationTime, pubtime.get(publicationTime));
                    pubtime = tempmap;
                    this.dataStore.put(publicationId, pubtime);
                    needSave = true;
                }
            } else {
                this.dataStore.remove(publicationId);
                needSave = true;
            }

            // Computed after dataStore was updated, so the dropped versions no longer count as in
            // use. Example: versions 1 {a,b} and 2 {b,c}, keeping 2: gathered {a,b}, still used
            // {b,c}, so {a} is deleted.
            TreeSet<String> resToKeep = this.collectResources();
            TreeSet<String> resToDelete = (TreeSet<String>) resources.clone();
            resToDelete.removeAll(resToKeep);
            this.deleteFiles(resToDelete);
        }

        if (needSave) {
            this.saveSubject.onNext(publicationId);
        }
    }

    /**
     * Returns null without a record or without "m_i"; a list value is returned as a new TreeSet
     * that is not stored back.
     */
    public TreeSet<String> getModuleIds(final String publicationId, final long publicationTime) {
        TreeSet<String> ids = null;

        TreeMap<Long, HashMap> pubtime = this.getTimeMap(publicationId, false);
        if (pubtime != null) {
            HashMap data = pubtime.get(publicationTime);
            if (data != null) {
                if (data.containsKey("m_i")) {
                    Object oldIds = data.get("m_i");
                    if (oldIds instanceof ArrayList) {
                        ids = new TreeSet<String>((ArrayList<String>) oldIds);
                    } else {
                        ids = (TreeSet<String>) oldIds;
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Union of "r" across all versions of all publications, skipping underscore-prefixed keys,
     * whose values are not version maps.
     */
    public TreeSet<String> collectResources() {
        TreeSet<String> resources = new TreeSet<String>();
        for (Map.Entry<String, TreeMap> pub : this.dataStore.entrySet()) {
            if (!pub.getKey().startsWith("_")) {
                for (Map.Entry<Long, HashMap> time : ((TreeMap<Long, HashMap>)pub.getValue()).entrySet()) {
                    HashMap data = time.getValue();
                    if (data != null) {
                        Collection<String> resTime = (Collection<String>) data.get("r");
                        if (resTime != null) {
                            resources.addAll(resTime);
                        }
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Deletes files in the app files directory whose LocalStorage key is no longer in dataStore.
     * Underscore keys are kept unless they start with "_dp_": "pub1" and "_dp_pub1" are deleted
     * when missing from dataStore, "_g" is never deleted, and files that map to no key are left
     * alone.
     */
    public static void cleanUnusedFiles(PublicationCache cache) {
        try {
            Set<String> keepers = cache.dataStore.keySet();
            File dir = new File(AppUtils.getFilesDirPath() + File.separator);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    String key;
                    for (File file : files) {
                        key = LocalStorage.getInstance().keyFromFile(file);
                        if (key != null) {
                            boolean canDelete = !key.startsWith("_");
                            boolean invalidData = key.startsWith("_dp_");

                            if ((canDelete || invalidData) && !keepers.contains(key)) {
                                FileUtils.deleteQuietly(file);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            StubProvider.getStub();
        }
    }

    /**
     * Paths ending in extracts/<name>.zip or textures/<name>.zip, e.g. "a/textures/t.zip", remove
     * the directory AssetCache.getCacheFile returns, recursively; any other path deletes the
     * single file it resolves to.
     */
    public void deleteFiles(TreeSet<String> files) {
        if (files.size() > 0) {
            for (String file : files) {
                if (Pattern.compile(".*(extracts|textures)/(.+)\\.zip").matcher(file).matches()) {
                    try {
                        File dirFile = AssetCache.getCacheFile(file);
                        FileUtils.deleteDirectory(dirFile);
                    } catch (Exception e) {
                        StubProvider.getStub();
                    }
                } else {
                    String path = AssetCache.resolveCachedPath(file);
                    new File(path).delete();
                    StubProvider.getStub();
                }
            }
        }
    }

    /**
     * Downloaded means the version's record has a model script under "m".
     */
    public Boolean isDownloaded(final String publicationId, final long publicationTime) {
        Boolean downloaded = false;

        TreeMap<Long, HashMap> pubtime = this.getTimeMap(publicationId, false);
        if (pubtime != null) {
            HashMap data = pubtime.get(publicationTime);
            if (data != null) {
                downloaded = data.get("m") != null;
            }
        }

        return downloaded;
    }

    /**
     * Ready additionally needs a resource set under "r", which ZipSyncTask adds through
     * addResources.
     */
    public Boolean isReady(final String publicationId, final long publicationTime) {
        boolean ready = this.isDownloaded(publicationId, publicationTime);

        if (ready) {
            Boolean r = false;

            TreeMap<Long, HashMap> pubtime = this.getTimeMap(publicationId, false);
            if (pubtime != null) {
                HashMap data = pubtime.get(publicationTime);
                if (data != null) {
                    r = data.get("r") != null;
                }
            }

            ready = r;
        }

        return ready;
    }
}
