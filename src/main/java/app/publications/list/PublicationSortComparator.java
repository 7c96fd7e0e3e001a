/*
 * Adapts PublicationListAdapter.comparePublications to a Comparator so filterPublications can sort
 * with Guava's Ordering. The adapter is read at each comparison, so its current sortKey applies.
 */
package app.publications.list;

import com.dratazo.sdk.external.PSCPublication;

import java.util.Comparator;

public class PublicationSortComparator implements Comparator<PSCPublication> {

    public final PublicationListAdapter adapter;

    public PublicationSortComparator(PublicationListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(PSCPublication pub1, PSCPublication pub2) {
        return PublicationListAdapter.comparePublications(adapter, pub1, pub2);
    }
}
