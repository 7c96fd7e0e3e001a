/*
 * Does a full reload without diffing. run() empties the list and notifies, so it must be called on
 * the UI thread. It then rebuilds the publications on a background thread, sorted but without the
 * preference filters. Back on the UI thread it installs them, notifies, and runs the callback.
 */
package app.publications.list;

import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;

import app.util.ThreadUtils;

import java.util.Collections;
import java.util.List;

public class PublicationRefreshTask implements Runnable {

    public final PublicationListAdapter adapter;
    public final Runnable callback;

    public PublicationRefreshTask(PublicationListAdapter adapter, Runnable callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Clearing first leaves the list blank until the background rebuild is installed.
        adapter.publications = Collections.emptyList();
        adapter.notifyDataSetChanged();

        PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // This is built off the UI thread. It is assigned and the UI notified together, on
                // the UI thread, and then the callback runs.
                final List<PSCPublication> publications = PublicationListAdapter.filterPublications(adapter, false);
                PSCHelper.THREAD();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.publications = publications;
                        adapter.notifyDataSetChanged();

                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }
        });
    }
}
