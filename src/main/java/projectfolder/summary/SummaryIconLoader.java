/*
 * Fills the fragment's header: loads the publication's icon into menuImage through Glide, with the
 * publication's placeholder drawable as a thumbnail request so it shows until the icon arrives,
 * both clipped by the same border transform, then sets the title to the publication's name. It
 * reads the fragment's publication, menuImage and titleView, so it must run after onCreateView
 * while publication is non-null; the fragment posts it only then.
 */
package projectfolder.summary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import viewer.sdk.internal.core.ui.image.CornerBorderTransform;

/**
 * Runnable qui charge l'icône et le nom de la publication dans l'en-tête du fragment
 */
public class SummaryIconLoader implements Runnable {
    public final ProjectFolderSummaryFragment fragment;

    public SummaryIconLoader(ProjectFolderSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Context ctx = fragment.getContext();
        RequestManager rm = Glide.with(ctx);
        Drawable placeHolder = fragment.publication.getPlaceHolder();
        RequestBuilder<Drawable> req = rm.asDrawable().load(placeHolder).apply(RequestOptions.bitmapTransform(new CornerBorderTransform(ctx, 70, 1, "#F4F4F4", 1)));
        RequestManager m2 = Glide.with(ctx);
        Uri iconUri = fragment.publication.getIconUri();
        m2.asDrawable().load(iconUri).thumbnail(req)
                .apply(RequestOptions.bitmapTransform(new CornerBorderTransform(ctx, 70, 1, "#F4F4F4", 1))).into(fragment.menuImage);
        fragment.titleView.setText(fragment.publication.getName());
    }
}
