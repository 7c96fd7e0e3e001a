/*
 * Refreshes the navigation menu header from the current channel. The title shows the channel name,
 * the app name for the "psc-default" name, or a no-channels message when there is no usable name.
 * The icon is loaded with Picasso from the channel's icon URL, or falls back to the application's
 * default icon. The settings button is shown only for a non-default channel. Each view is
 * null-checked first, so unbound views are skipped.
 */
package app.publications.menu;

import android.net.Uri;
import android.view.View;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.dratazo.viewer.application.Application;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class NavigationHeaderUpdateTask implements Runnable {

    public final NavigationMenuFragment fragment;

    public NavigationHeaderUpdateTask(NavigationMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        boolean isChannelOk = (channel != null && channel.getName() != null &&
                channel.getName().length() > 0);

        if (fragment.channelName != null) {
            if (isChannelOk) {

                if (channel.getName().equals("psc-default")) {
                    fragment.channelName.setText(PSCHelper.RESOURCE().getString(R.string.app_name));
                }
                else {
                    fragment.channelName.setText(channel.getName());
                }
            }
            else {
                fragment.channelName.setText(PSCHelper.RESOURCE().getString(
                        com.gospelurbain.radio.R.string.nav_menu_hub_no_channels));
            }
        }

        // Unlike the title, the icon is left unchanged when there is no current channel.
        if (fragment.channelIcon != null && channel != null) {

            if (channel.getIconUrl() != null &&
                    !channel.getIconUrl().equals("psc-default")) {
                RequestCreator request = Picasso.get().
                        load(Uri.parse(channel.getIconUrl()));
                // The placeholder shows while loading; into() with a null callback gives no notice
                // of success or failure.
                request.placeholder(com.gospelurbain.radio.R.drawable.channel_placeholder70dp);
                request.into(fragment.channelIcon, null);
            }
            else {
                fragment.channelIcon.setImageDrawable(Application.instance.getDefaultChannelIcon());
            }
        }

        if (fragment.settingsButton != null) {
            fragment.settingsButton.setVisibility
                    ((channel != null && !channel.isDefault()) ? View.VISIBLE : View.GONE);
        }

    }
}
