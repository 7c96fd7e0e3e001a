/*
 * Copies every model in the registry's id map into a list and saves that list to local storage
 * under "_p".
 */
package app.publication.cache;

import com.dratazo.sdk.core.publications.PSCPublicationModel;

import app.sdk.events.LocalStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PublicationListTask implements Runnable {

    public final PublicationRegistry holder;

    public PublicationListTask(PublicationRegistry holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        HashMap<String, PSCPublicationModel> publicationMap = this.holder.modelsById;
        Collection<PSCPublicationModel> publications = null;

        // When the registry has no map, nothing is saved.
        if (publicationMap != null) {
            // A copy, taken under the registry's lock that its writers hold.
            synchronized (this.holder) {
                publications = new ArrayList<>(publicationMap.values());
            }
        }

        // on sauvegarde la liste des publications
        if (publications != null) {
            LocalStorage.getInstance().saveObject("_p", publications);
        }
    }
}
