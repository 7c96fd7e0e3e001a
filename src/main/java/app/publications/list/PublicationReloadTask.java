/*
 * Runs off the UI thread, scheduled by refreshList. It rebuilds the list with filterPublications
 * and diffs it against the adapter's current list. Then, on the UI thread, it installs the new
 * list and dispatches the diff as row-level updates, followed by the callback.
 */
package app.publications.list;

import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;

import androidx.recyclerview.widget.DiffUtil;

import app.util.ThreadUtils;

import java.util.List;

public class PublicationReloadTask implements Runnable {

    public final PublicationListAdapter adapter;
    public final boolean forceRefresh;
    public final Runnable callback;

    public PublicationReloadTask(PublicationListAdapter adapter, boolean forceRefresh,
                                 Runnable callback) {
        this.adapter = adapter;
        this.forceRefresh = forceRefresh;
        this.callback = callback;
    }

    @Override
    public void run() {
        final List<PSCPublication> publications = PublicationListAdapter.filterPublications(adapter, forceRefresh);
        // The true argument makes DiffUtil detect moved items, which a re-sort produces.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(adapter.new PublicationDiffCallback(adapter.publications, publications, null), true);

        PSCHelper.THREAD();
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new list must be in place before dispatchUpdatesTo, since the binds it
                // triggers read adapter.publications.
                adapter.publications = publications;
                result.dispatchUpdatesTo(adapter);

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }
}
