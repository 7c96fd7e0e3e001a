/*
 * A Runnable that restyles the publications toolbar from AppearanceManager state and is posted by
 * PublicationsActivity through runOnUiThread. The notification chooses the parts that run. COLOR
 * updates the toolbar background, title color and menu icon tint; STYLE decides whether the center
 * shows an image or title text; ALL does both. Views missing from the layout are skipped.
 */
package com.dratazo.viewer.activity.publications;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.appearance2.AppearanceManager;
import app.notify.AppearanceListener.AppearanceNotification;

public class ToolbarAppearanceUpdater implements Runnable {

    private final PublicationsActivity activity;
    private final AppearanceNotification notification;

    public ToolbarAppearanceUpdater(PublicationsActivity activity, AppearanceNotification notification) {
        this.activity = activity;
        this.notification = notification;
    }

    @Override
    public void run() {
        Toolbar toolbar = this.activity.findViewById(R.id.main_toolbar);

        AppearanceManager appearanceManager = AppearanceManager.getInstance();

        AppCompatTextView textView = this.activity.findViewById(R.id.main_toolbar_title);
        ImageView imageView;

        // PRIMARY colors the toolbar background, and SECONDARY colors the title text and menu
        // icons.
        if (this.notification == AppearanceNotification.APPEARANCE_NOTIFICATION_ALL || this.notification == AppearanceNotification.APPEARANCE_NOTIFICATION_COLOR) {
            int primaryColor = appearanceManager.colors.get(AppearanceManager.ColorSlot.PRIMARY).intValue();
            int secondaryColor = appearanceManager.colors.get(AppearanceManager.ColorSlot.SECONDARY).intValue();

            if (textView != null) {
                textView.setTextColor(secondaryColor);
            }

            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                if (menu != null) {
                    PSCHelper.RESOURCE().tintMenuIcons(this.activity, menu, secondaryColor);
                }

                toolbar.setBackgroundColor(primaryColor);
            }
        }

        if (this.notification == AppearanceNotification.APPEARANCE_NOTIFICATION_ALL || this.notification == AppearanceNotification.APPEARANCE_NOTIFICATION_STYLE) {
            imageView = this.activity.findViewById(R.id.main_toolbar_image);

            // A Uri or a Drawable shows the image and hides the cleared title. A String hides the
            // image and shows the text. Any other value, including null, leaves both views
            // unchanged.
            Object viewValue = appearanceManager.viewValues.get(AppearanceManager.StyleKey.NAV_BAR_CENTER_VIEW);
            if (viewValue instanceof Uri || viewValue instanceof Drawable) {
                if (textView != null) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                }
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    if (viewValue instanceof Uri) {
                        // Picasso loads the Uri asynchronously, scaled to fit the view and
                        // center-cropped. The null callback means that neither success nor failure
                        // is reported.
                        RequestCreator request = Picasso.get().load((Uri) viewValue);
                        request.fit();
                        request.centerCrop();
                        request.into(imageView, null);
                    } else {
                        Drawable drawable = (Drawable) viewValue;
                        imageView.setImageDrawable(drawable);
                    }
                }
            } else if (viewValue instanceof String) {
                if (imageView != null) {
                    // Before the image view is hidden, its image is reset to Uri.EMPTY, and the
                    // String value is then shown as the title.
                    imageView.setImageURI(Uri.EMPTY);
                    imageView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText((String) viewValue);
                }
            }
        }
    }

}
