/*
 * Receives channel and publication events from the viewer as a single lazily created delegate. A
 * finished channel synchronization stores the current time through SyncTimeStore. A reloading
 * publication relaunches the publication screen on the UI thread. A back press either returns to
 * the publication list or closes the app, depending on the current channel. Most other callbacks
 * are empty.
 */
package app.viewer.events;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.application.Application;

import app.state.SessionStore;
import app.channel.sync.SyncTimeStore;
import viewer.core.RefreshTask;
import viewer.core.ViewerImpl;
import app.util.ThreadUtils;

import java.util.HashMap;

public class ViewerEventHandler implements PSCViewer.PSCChannelDelegate, PSCViewer.PSCPublicationDelegate {

    public ViewerEventHandler() {

    }

    public static ViewerEventHandler instance;

    /** The synchronized version of instance getter */
    public static synchronized ViewerEventHandler getInstance() {
        if (instance == null) {
            instance = new ViewerEventHandler();
        }

        return instance;
    }

    // region PSCViewer.PSCChannelDelegate

    @Override
    public void onChannelSynchronizationStart(PSCChannel pscChannel) {
    }

    @Override
    public void onChannelSynchronizationError(PSCChannel pscChannel, PSCException pscException) {

    }

    @Override
    public void onChannelSynchronizationFinish(PSCChannel pscChannel) {
        // saveSyncTime reads the viewer's current channel itself, so the key is that channel's id
        // rather than pscChannel's.
        SyncTimeStore.getInstance().saveSyncTime();
    }

    // endregion

    // region PSCViewer.PSCPublicationDelegate

    @Override
    public void onPublicationDisplayed(PSCPublication publication) {
        // Double-brace initialisation creates an anonymous HashMap subclass that captures
        // publication; the map holds id, name, a fixed source and the project key under "device".
        HashMap<String, Object> eventParameters = new HashMap<String, Object>(){{
            put("id", publication.getId());
            put("name", publication.getName());
            put("source", "Android");
            put("device", publication.getCurrentProjectKey());
        }};
        SessionStore.getInstance();

    }

    @Override
    public void onPublicationDisplayError(PSCPublication publication, PSCException e) {

    }

    @Override
    public void onPublicationDownloadStart(PSCPublication publication) {

    }

    @Override
    public void onPublicationDownloadProgress(PSCPublication publication) {

    }

    @Override
    public void onPublicationDownloadError(PSCPublication publication, PSCException e) {

    }

    @Override
    public void onPublicationDownloadFinish(PSCPublication publication) {
        HashMap<String, Object> eventParameters = new HashMap<String, Object>(){{
            put("id", publication.getId());
            put("name", publication.getName());
            put("source", "Android");
            put("device", publication.getCurrentProjectKey());
        }};
        SessionStore.getInstance();

    }

    @Override
    public void onPublicationReloading(PSCPublication publication) {
        // Posting to the UI thread keeps the activity launch off whichever thread delivered this
        // callback.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PublicationActivity.launchPublication(null,false);
            }
        });
    }

    @Override
    public void onPublicationReloaded(PSCPublication publication) {

    }

    @Override
    public void onPublicationUpdated(PSCPublication publication) {

    }

    @Override
    public void onPublicationClosed(PSCPublication publication) {

    }

    @Override
    public void onPublicationBackPressed(PSCPublication publication) {
        PSCChannel pscChannel = PSCViewer.getInstance().getCurrentChannel();
        // A missing channel or a Multiple-type channel goes back to the publication list; any
        // other channel type closes the whole app.
        if (pscChannel == null || pscChannel.getType() == PSCChannel.PSCChannelType.Multiple)
        {
            PublicationsActivity.start(true);

            // After the list activity starts, a RefreshTask is queued on the UI thread; the cast
            // requires the viewer instance to be a ViewerImpl.
            ThreadUtils.runOnUiThread(new RefreshTask((ViewerImpl) PSCViewer.getInstance(), false));
        }
        else
        {
            Application.instance.close();
        }

    }

    // endregion

}
