/*
 * Themes the loading screen once its image load has finished or failed. In dynamic loading mode it
 * takes the primary and secondary colors from the appearance manager, and otherwise from the app's
 * color resources. It tints the progress bar with the secondary color, paints the layout
 * background with the primary color, shows the progress container and marks the activity ready.
 */
package app.fullscreen;

import android.view.View;

import com.gospelurbain.radio.R;

import app.appearance2.AppearanceManager;
import androidx.core.content.ContextCompat;

public class ApplyThemeRunnable implements Runnable {

    public final FullscreenLoadingActivity activity;

    public ApplyThemeRunnable(FullscreenLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int primaryColor;
        int secondaryColor;

        if (AppearanceManager.getInstance().dynamicLoading) {
            primaryColor = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY);
            secondaryColor = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.SECONDARY);
        } else {
            primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            secondaryColor = ContextCompat.getColor(activity,  R.color.colorSecondary);
        }

        activity.progressBar.getIndeterminateDrawable().setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        activity.progressBar.getProgressDrawable().setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        activity.loadingLayout.setBackgroundColor(primaryColor);
        activity.progressContainer.setVisibility(View.VISIBLE);

        activity.ready = true;

        // Whichever comes second, this run or onStart, calls onReady; if onStart has not run yet,
        // onStart makes the call itself.
        if (activity.started) {
            activity.onReady();
        }
    }
}
