package app.publication.cache;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

import app.sdk.events.LocalStorage;

import java.util.Collection;
import java.util.HashMap;

/**
 * Saves every model in the registry under "_p". An empty map still saves an empty collection. A
 * null map saves nothing.
 */
public class PublicationListTask implements Runnable {

    public final PublicationRegistry holder;

    public PublicationListTask(PublicationRegistry holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        HashMap<String, PSCPublicationModel> publicationMap = this.holder.modelsById;
        Collection<PSCPublicationModel> publications = null;

        if (publicationMap != null) {
            publications = publicationMap.values();
        }

        // on sauvegarde la liste des publications
        if (publications != null) {
            // values() is a live view of the map, so the saved content is whatever the map holds
            // while saveObject reads it.
            LocalStorage.getInstance().saveObject("_p", publications);
        }
    }
}
