/*
 * Fills a publication row's title, ownership badge and thumbnail from the holder's current
 * publication. It is posted to the row's view, so publication is read when it runs, not when
 * posted.
 */
package app.publications.viewholder;

import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PublicationInfoRunnable implements Runnable {
    public final PublicationViewHolder holder;

    public PublicationInfoRunnable(PublicationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.title.setText(holder.publication.getName());
        // INVISIBLE rather than GONE keeps the badge's layout space, so the row's layout stays the
        // same whether the publication is the user's own or not.
        holder.sharedIcon.setVisibility(holder.publication.isMy() ? View.INVISIBLE : View.VISIBLE);

        final RequestCreator request = Picasso.get().load(holder.publication.getIconUri());
        request.placeholder(holder.publication.getPlaceHolder());
        request.into(holder.image, null);
    }
}
