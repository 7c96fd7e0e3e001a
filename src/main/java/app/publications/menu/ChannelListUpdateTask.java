/*
 * Builds the list of other channels for the navigation menu. It takes the channels known to the
 * viewer, removes the current one and sorts the rest by name. Then, on the UI thread, it hands
 * that list to the fragment's channel adapter and notifies it.
 */
package app.publications.menu;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;

import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelListUpdateTask implements Runnable {

    public final NavigationMenuFragment fragment;

    public ChannelListUpdateTask(NavigationMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final ArrayList<PSCChannel> channels = PSCViewer.getInstance().getChannels();
        PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();

        // If either the channel list or the current channel is null, the list is passed on as it
        // is, unsorted and possibly null.
        if (channels != null && currentChannel != null) {
            channels.remove(currentChannel);
            Collections.sort(channels, new Comparator<PSCChannel>() {
                @Override
                public int compare(PSCChannel o1, PSCChannel o2) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        PSCHelper.THREAD();
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationMenuFragment.ChannelAdapter adapter = fragment.channelAdapter;
                adapter.channels = channels;
                adapter.notifyDataSetChanged();
            }
        });
    }
}
