/*
 * Comparator with the same ordering as PublicationSortComparator. It delegates each comparison to
 * PublicationListAdapter.comparePublications using the held adapter's current sortKey.
 */
package app.publications.list;

import com.dratazo.sdk.external.PSCPublication;

import java.util.Comparator;

public class PublicationSortComparatorCopy implements Comparator<PSCPublication> {

    public final PublicationListAdapter adapter;

    public PublicationSortComparatorCopy(PublicationListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(PSCPublication pub1, PSCPublication pub2) {
        return PublicationListAdapter.comparePublications(adapter, pub1, pub2);
    }
}
