package app.publications.list;

import com.dratazo.sdk.external.PSCHelper;

import app.util.ThreadUtils;

import java.util.Collections;

/**
 * Two-phase refresh. The list is emptied and the UI is told at once. The list is then rebuilt in
 * the background, sorted but unfiltered.
 */
public class PublicationRefreshTask implements Runnable {

    public final PublicationListAdapter adapter;
    public final Runnable callback;

    public PublicationRefreshTask(PublicationListAdapter adapter, Runnable callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        adapter.publications = Collections.emptyList();
        adapter.notifyDataSetChanged();

        PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // This is assigned off the UI thread. The UI is notified only afterwards, on the
                // UI thread, and then the callback runs.
                adapter.publications = PublicationListAdapter.filterPublications(adapter, false);
                PSCHelper.THREAD();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
