/*
 * Handles the asset list a script returns after modules are removed. Every cached resource not in
 * that list is deleted, and the listed assets are recorded again for the bound publication
 * version. The removed module ids are then stripped from that version's m_i entry and a save is
 * signalled. Nothing happens without a bound loader.
 */
package app.camera.marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;
import app.sync.assets.AssetListParser;

public class ModuleRemovalCallback extends ViewProxyManager.ScriptCallback {

    public final ModuleDownloadPager owner;

    public final ArrayList ids;

    public ModuleRemovalCallback(final ModuleDownloadPager owner_, ArrayList ids_) {
        owner = owner_;
        ids = ids_;
    }

    @Override
    public void onResult(String result) {
        PublicationLoader loader = owner.findBinding();
        if (loader != null) {
            TreeSet<String> deletables = PublicationCache.getInstance().collectResources();
            TreeSet<String> exempted = AssetListParser.parseAssetList(result);
            // Deletable files are all cached resources minus those the returned list still needs.
            deletables.removeAll(exempted);
            PublicationCache.getInstance().deleteFiles(deletables);
            PublicationCache.getInstance().addResources(loader.publicationId, loader.publicationTime, exempted, true);

            // Remove the given module ids from the stored entry of this publication version
            PublicationCache cache = PublicationCache.getInstance();
            String publicationId = loader.publicationId;
            long publicationTime = loader.publicationTime;
            // The removed ids are copied into a set, which drops duplicates.
            TreeSet removedIds = new TreeSet<>(ids);
            TreeMap<Long, HashMap> versions = cache.getTimeMap(publicationId, false);
            if (versions != null) {
                HashMap entry = versions.get(publicationTime);
                if (entry != null && removedIds.size() > 0 && entry.containsKey("m_i")) {
                    Object moduleIds = entry.get("m_i");
                    // m_i may be stored as a list; it is turned into a TreeSet so removal works,
                    // and the set replaces it.
                    if (moduleIds instanceof ArrayList) {
                        moduleIds = new TreeSet((ArrayList) moduleIds);
                    }
                    if (moduleIds != null) {
                        ((TreeSet) moduleIds).removeAll(removedIds);
                    }
                    // An entry left with no module ids loses the m_i key rather than keeping an
                    // empty set.
                    if (moduleIds != null && ((TreeSet) moduleIds).size() > 0) {
                        entry.put("m_i", moduleIds);
                    } else {
                        entry.remove("m_i");
                    }
                    // A save is signalled only when the entry was found and processed.
                    cache.saveSubject.onNext(publicationId);
                }
            }
        }
    }
}
