/*
 * Decides whether one publication stays in the list, used as the Guava filter in
 * PublicationListAdapter.filterPublications. The name search is checked first, then the
 * download-state flag, then the ownership flag. A publication is kept only if it passes all three.
 */
package app.publications.list;

import com.dratazo.sdk.external.PSCPublication;

import com.google.common.base.Predicate;

public class PublicationFilter implements Predicate<Object> {

    public final String searchText;
    public final Boolean showDownloaded;
    public final Boolean showNotDownloaded;
    public final Boolean showMine;
    public final Boolean showShared;

    public PublicationFilter(PublicationListAdapter adapter, String searchText,
                             Boolean showDownloaded, Boolean showNotDownloaded,
                             Boolean showMine, Boolean showShared) {
        this.searchText = searchText;
        this.showDownloaded = showDownloaded;
        this.showNotDownloaded = showNotDownloaded;
        this.showMine = showMine;
        this.showShared = showShared;
    }

    @Override
    public boolean apply(Object input) {
        boolean show = true;
        PSCPublication publication = (PSCPublication) input;
        PSCPublication.PSCPublicationDownloadState state = PSCPublication.PSCPublicationDownloadState.None;
        boolean isMine = publication.isMy();
        // Any download state other than None counts as downloaded.
        boolean isDownloaded = (publication.getDownloadState() != state);

        // Substring match on the lowercased name; an empty search keeps everything at this step.
        // Example: "news" keeps "Daily News" but drops "Sports".
        if (searchText.length() > 0) {
            String name = publication.getName().toLowerCase();
            show = name.contains(searchText);
        }

        if (show) {
            if (isDownloaded) {
                // Assigning the Boolean unboxes it, so a null flag throws NullPointerException.
                show = showDownloaded;
            }
            else {
                show = showNotDownloaded;
            }
        }

        if (show) {
            if (isMine) {
                show = showMine;
            }
            else {
                show = showShared;
            }
        }

        return show;
    }
}
