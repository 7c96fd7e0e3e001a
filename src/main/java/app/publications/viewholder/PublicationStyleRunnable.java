/*
 * Applies theme styling to a publication row on the UI thread. It reads the primary and accent
 * colours and the thumbnail radius from the appearance singleton, then styles the card corners,
 * the cancel icon, the progress bar and the action button.
 */
package app.publications.viewholder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.appearance2.AppearanceManager;
import app.util.AppUtils;

import com.gospelurbain.radio.R;

public class PublicationStyleRunnable implements Runnable {
    public final PublicationViewHolder holder;

    public PublicationStyleRunnable(PublicationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Colors
        int tint = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY);

        Drawable cancelDrawable = AppUtils.getDrawable(R.drawable.psc_icon_stop28dp);

        // Set the corner radius of the image card
        float radius = (float) AppearanceManager.getInstance().viewValues.get(AppearanceManager.StyleKey.THUMB_PROJECT_RADIUS);
        // A negative configured radius leaves the card's own layout radius in place.
        if (radius >= 0) {
            holder.imageCard.setRadius(radius);
        }

        AppUtils.tintDrawable(cancelDrawable, Color.parseColor("#CCCCCC"));
        holder.progressCancelIcon.setImageDrawable(cancelDrawable);

        // The determinate bar and the indeterminate spinner both get the primary colour, so
        // switching between the two modes keeps one tint.
        holder.progressBar.setBarColor(tint);
        holder.progressBar.setSpinBarColor(tint);

        // Download Button
        holder.actionButton.setBackgroundColor(AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.ACCENT));
    }
}
