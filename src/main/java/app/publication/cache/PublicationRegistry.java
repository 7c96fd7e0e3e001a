/*
 * A singleton in-memory registry that maps id to model and model to publication. addOrUpdate
 * merges into the existing model with the same id, or stores the new model with a fresh
 * CachedPublication and subscribes the publication socket to its id if it is downloaded. tick
 * feeds a subject debounced by one second, so a burst of ticks queues one PublicationListTask on
 * the background executor after the last tick. Only writes to modelsById take the instance lock.
 * findModelByPublication iterates a clone of modelsById.
 */
package app.publication.cache;

import app.stub.StubProvider;
import app.channel.socket.PublicationSocket;
import app.util.ThreadUtils;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

import rx.Observer;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PublicationRegistry {

    public static PublicationRegistry instance;

    public PSCPublication currentPublication;
    /**
     * Keyed by the model instance stored in modelsById. Adding and removing must touch both maps,
     * or lookups by id find a model with no publication.
     */
    public HashMap<PSCPublicationModel, PSCPublication> publicationsByModel = new HashMap<>();
    public HashMap<String, PSCPublicationModel> modelsById = new HashMap<>();
    public long lastUpdate;
    public String lastId;

    public PublishSubject<Integer> ticker;

    /**
     * The subscription made here lives as long as the registry. Each value delivered to onNext
     * only queues a PublicationListTask on the background executor, so list work never runs on
     * the emitting thread.
     */
    public PublicationRegistry() {
        this.ticker = PublishSubject.create();
        // Example: ticks at 0 s, 0.4 s and 0.8 s give one onNext about 1.8 s, one second after the
        // last tick.
        this.ticker.debounce(1L, TimeUnit.SECONDS).subscribe(new Observer<Integer>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                StubProvider.getStub();
            }

            @Override
            public void onNext(Integer value) {
                PublicationListTask task = new PublicationListTask(PublicationRegistry.this);
                ThreadUtils.backgroundExecutor.execute(task);
            }
        });
    }

    public static PublicationRegistry getInstance() {
        if (instance == null) {
            instance = new PublicationRegistry();
        }
        return instance;
    }

    public void addOrUpdate(PSCPublicationModel model) {
        // An existing model keeps its identity and publication; the incoming object only supplies
        // values and is then discarded.
        PSCPublicationModel existingModel = findModelById(model.id);
        if (existingModel != null) {
            existingModel.updateFrom(model);
        } else {
            CachedPublication publication = new CachedPublication();
            synchronized (this) {
                modelsById.put(model.id, model);
            }
            publicationsByModel.put(model, publication);

            // The socket subscription happens only when a model is first added, so a model that is
            // updated to downloaded later is not subscribed here.
            if (model.isDownloaded()) {
                PublicationSocket.getInstance().subscribe(model.id);
            }
        }
    }

    public PSCPublicationModel findModelByPublication(final PSCPublication publication) {
        if (modelsById != null) {
            // The loop runs over a copy so changes to modelsById from other threads cannot break
            // it. Publications are matched by identity (==), not by equals.
            for (final PSCPublicationModel m : ((HashMap<String, PSCPublicationModel>)modelsById.clone()).values()) {
                final PSCPublication mappedPublication = publicationsByModel.get(m);
                if (mappedPublication == publication) {
                    return m;
                }
            }
        }
        return null;
    }

    public PSCPublicationModel findModelById(String id) {
        return modelsById != null ? modelsById.get(id) : null;
    }

    public PSCPublication findPublicationById(String id) {
        PSCPublicationModel model = findModelById(id);
        return publicationsByModel != null && model != null ? publicationsByModel.get(model) : null;
    }

    public final PSCPublication getForDeeplink(HashMap deepLinkData) {
        PSCPublication publication = null;
        String publicationId = (String) deepLinkData.get("publication_id");
        String parse = (String) deepLinkData.get("~referring_link");
        // Both publication_id and ~referring_link are required; otherwise the method returns null
        // and registers nothing.
        if (publicationId != null && parse != null) {
            HashMap deepLinkOptions = (HashMap)deepLinkData.get("publication_link_metadata");
            HashMap<String, Object> options = new HashMap<String, Object>();
            ArrayList links = new ArrayList();
            links.add(parse);
            options.put("id", publicationId);
            options.put("links", links);
            if (deepLinkOptions != null) {
                options.put("metadata", deepLinkOptions);
            }
            // Example: publication_id "p1" and referring link "L" build the options {id: "p1",
            // links: ["L"]}, plus metadata when publication_link_metadata is present.
            PSCPublicationModel model = new PSCPublicationModel(options);
            addOrUpdate(model);
            // If "p1" was already registered, this returns the existing publication, whose model
            // was merged with the deep-link data.
            publication = findPublicationById(model.id);
        }
        return publication;
    }

    public void tick() {
        // The value sent is never read; only the timing of the event matters to the debounce.
        ticker.onNext(0);
    }

    public void remove(PSCPublication publication) {
        if (publication != null) {
            PSCPublicationModel model = findModelByPublication(publication);
            // A publication the registry does not know is ignored.
            if (model == null) {
                return;
            }
            if (modelsById != null) {
                synchronized (this) {
                    modelsById.remove(model.id);
                }
            }
            if (publicationsByModel != null) {
                publicationsByModel.remove(model);
            }
            model.clearDownloads(false);
        }
    }
}
