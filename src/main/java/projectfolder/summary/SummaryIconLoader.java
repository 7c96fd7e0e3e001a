package projectfolder.summary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import f.e.a.h_2;
import f.e.a.i_2;
import f.e.a.m.n.k_2;
import f.e.a.q.f_2;
import viewer.sdk.internal.core.ui.image.CornerBorderTransform;

/**
 * Runnable qui charge l'icône et le nom de la publication dans l'en-tête du fragment
 */
public class SummaryIconLoader implements Runnable {
    /**
     * Loads the publication icon and name into the header of the given fragment.
     */
    public final ProjectFolderSummaryFragment fragment;

    public SummaryIconLoader(ProjectFolderSummaryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Needs fragment.publication to be non-null; the fragment only starts it when a publication
     * exists.
     */
    @Override
    public void run() {
        Context ctx = fragment.n();
        i_2 rm = f.e.a.b_2.d(ctx);
        Drawable placeHolder = fragment.publication.getPlaceHolder();
        h_2 placeholderBuilder = rm.l();
        placeholderBuilder.P = placeHolder;
        placeholderBuilder.T = true;
        h_2 req = placeholderBuilder.b(f_2.r(k_2.a)).b(f_2.q(new CornerBorderTransform(ctx, 70, 1, "#F4F4F4", 1)));
        i_2 m2 = f.e.a.b_2.d(ctx);
        Uri iconUri = fragment.publication.getIconUri();
        h_2 iconBuilder = m2.l();
        iconBuilder.P = iconUri;
        iconBuilder.T = true;
        iconBuilder.R = req;
        // The placeholder and the icon share the same transform arguments, so they look alike
        // while the icon loads.
        iconBuilder.b(f_2.q(new CornerBorderTransform(ctx, 70, 1, "#F4F4F4", 1))).t(fragment.menuImage);
        fragment.titleView.setText(fragment.publication.getName());
    }
}
