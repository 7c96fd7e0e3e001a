/*
 * Backs the RecyclerView of publications for the current channel. filterPublications builds a
 * sorted list using comparePublications with sortKey, optionally filtered by stored preferences.
 * The reload and refresh tasks then swap the publications field and notify this adapter on the UI
 * thread. Binding fully refreshes a holder only when it shows a different publication object. Each
 * holder is built with this adapter, and item actions go through the PublicationListObserver kept
 * in observer.
 */
package app.publications.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import androidx.recyclerview.widget.DiffUtil;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import app.publications.viewholder.PublicationStyleRunnable;
import app.publications.viewholder.PublicationViewHolder;
import app.sync.Prefs;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PublicationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<PSCPublication> publications;
    public RecyclerView recyclerView;
    public PublicationListObserver observer;
    /**
     * Read once in the constructor; a later change to the stored sort key applies only if this
     * field is reassigned.
     */
    public String sortKey;

    public PublicationListAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        publications = new ArrayList<>();
        sortKey = Prefs.getString("sort_by_key");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_main_publication_list_item, parent, false);
        return new PublicationViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return publications.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PublicationViewHolder specificHolder = (PublicationViewHolder) holder;
        PSCPublication publication = publications.get(position);

        // Identity check: a new publication object gets a full refresh, while rebinding the same
        // object only restyles and updates the download state.
        if (specificHolder.publication != publication) {
            specificHolder.publication = publication;
            specificHolder.refresh();
        }
        else {
            if (specificHolder.publication != null) {
                ViewGroup root = specificHolder.root;

                if (root != null) {
                    PublicationStyleRunnable runnable =
                            new PublicationStyleRunnable(specificHolder);
                    // Posted so the restyle runs later from the view's message queue rather than
                    // inside this bind.
                    root.post(runnable);
                }
            }

            specificHolder.updateDownloadState();
        }
    }

    /**
     * Sorts by sortKey, breaking ties by case-insensitive name. A null key or "sort_by_update"
     * puts the newest update date first. "sort_by_status" orders by download state, higher enum
     * ordinal first. Any other key sorts by name alone. Example: with pub1 dated 200 and pub2
     * dated 100, pub2Date.compareTo(pub1Date) is negative, so pub1 sorts first.
     */
    public static int comparePublications(PublicationListAdapter adapter,
                                          PSCPublication pub1, PSCPublication pub2) {
        if (adapter.sortKey != null && !adapter.sortKey.equals("sort_by_update")) {
            if (adapter.sortKey.equals("sort_by_status")) {
                PSCPublication.PSCPublicationDownloadState state1 = pub1.getDownloadState();
                PSCPublication.PSCPublicationDownloadState state2 = pub2.getDownloadState();

                if (!state2.equals(state1)) {
                    return state2.compareTo(state1);
                }
            }
        }
        else {
            Long pub2Date = pub2.getUpdatedDate();
            Long pub1Date = pub1.getUpdatedDate();

            // A null updated date on either publication throws NullPointerException here.
            if (!pub2Date.equals(pub1Date)) {
                return pub2Date.compareTo(pub1Date);
            }
        }

        // Both names are lowercased with the default locale, so names that differ only in case
        // compare as 0.
        return pub1.getName().toLowerCase().compareTo(pub2.getName().toLowerCase());
    }

    /**
     * Returns null when there is no current channel or its publication list is null; otherwise a
     * new sorted list. With shouldFilter, the search text and four flags come from preferences.
     * The flags default to true and the search to empty, so with nothing stored every publication
     * is kept.
     */
    public static List<PSCPublication> filterPublications(PublicationListAdapter adapter,
                                                          boolean shouldFilter) {
        List<PSCPublication> publications = null;
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();

        if (channel != null) {
            publications = channel.getPublications();
        }

        if (publications != null) {
            if (shouldFilter) {
                // Lowercased here because PublicationFilter matches it against lowercased names
                // without changing it.
                String search = Prefs.getStringOrDefault
                        ("filter_search_key", "").toLowerCase();
                Boolean showDownloaded = Prefs.getBooleanOrDefault
                        ("filter_downloaded_key", Boolean.TRUE);
                Boolean showNotDownloaded = Prefs.getBooleanOrDefault
                        ("filter_not_downloaded_key", Boolean.TRUE);
                Boolean showMine = Prefs.getBooleanOrDefault
                        ("filter_my_key", Boolean.TRUE);
                Boolean showShared = Prefs.getBooleanOrDefault
                        ("filter_shared_key", Boolean.TRUE);

                final FluentIterable<PSCPublication> filteredList =
                        FluentIterable.from(publications).filter(new PublicationFilter(adapter,
                                search, showDownloaded, showNotDownloaded, showMine, showShared));

                final Comparator<PSCPublication> comparator =
                        new PublicationSortComparator(adapter);

                publications = Ordering.from(comparator).sortedCopy(filteredList);
            }
            else {
                final Comparator<PSCPublication> comparator =
                        new PublicationSortComparator(adapter);

                publications = Ordering.from(comparator).sortedCopy(publications);
            }
        }

        return publications;
    }

    /**
     * Diffs the displayed list against a rebuilt one. Items match when isEqual says so, but
     * contents count as unchanged only for the very same object. An equal but new object is
     * therefore reported as changed and rebound.
     */
    public class PublicationDiffCallback extends DiffUtil.Callback {

        public final List<PSCPublication> oldList;
        public final List<PSCPublication> newList;

        public PublicationDiffCallback(List<PSCPublication> oldList,
                                       List<PSCPublication> newList, PublicationReloadTask task) {
            super();
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).isEqual(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition) == newList.get(newItemPosition);
        }
    }

    /**
     * Reloads the list in the background (filtered and sorted), then runs callback.
     */
    public void refreshList(Runnable callback) {
        // Passing true applies the preference filters; the callback runs on the UI thread after
        // the diff is dispatched.
        ThreadUtils.runInBackground(new PublicationReloadTask(this, true, callback));
    }

    public interface PublicationListObserver {
        void onSelectPublication(PSCPublication publication, Boolean download);

        void onOpenMoreOptions(PSCPublication publication);

        void onCancelPublication(PSCPublication publication);
    }
}
