/*
 * Sets up the navigation drawer from the channel count. With a current channel and more than one
 * known channel, the drawer is unlocked and the toolbar shows a menu icon tinted with the
 * secondary appearance color. Otherwise the drawer is locked closed and a null indicator is set.
 * It touches views directly, which Android only allows on the UI thread.
 */
package app.publications;

import android.graphics.drawable.Drawable;

import androidx.drawerlayout.widget.DrawerLayout;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import app.appearance2.AppearanceManager;
import app.util.AppUtils;

import java.util.ArrayList;

public class DrawerUpdateTask implements Runnable {

    public final PublicationsActivity activity;

    public DrawerUpdateTask(PublicationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        ArrayList<PSCChannel> channels = null;

        if (channel != null) {
            channels = PSCViewer.getInstance().getChannels();
        }
        // Exactly one channel counts as no choice: size() > 1 is false, so the drawer stays locked
        // and no menu icon is shown.
        boolean hasChannel = (channel != null && channels != null && channels.size() > 1);

        if (drawerLayout != null) {
            int lockMode = hasChannel ?
                    DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            drawerLayout.setDrawerLockMode(lockMode);
        }

        if (activity.drawerToggle != null) {
            Drawable icon = null;

            if (hasChannel) {
                PSCHelper.RESOURCE();
                icon = AppUtils.loadDrawable(R.drawable.app_bar_icon_menu24dp);
                PSCHelper.RESOURCE();
                int secondaryColor = AppearanceManager.getInstance()
                        .colors.get(AppearanceManager.ColorSlot.SECONDARY);
                AppUtils.tintDrawable(icon, secondaryColor);
            }

            // The icon is null when hasChannel is false, so the menu icon is only installed when
            // there is a choice of channels.
            activity.drawerToggle.setHomeAsUpIndicator(icon);
        }
    }
}
