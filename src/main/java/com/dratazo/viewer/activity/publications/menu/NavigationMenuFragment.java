/*
 * Builds the navigation drawer's channel hub: a header with the current channel's icon and name, a
 * settings button, the app version and a list of channels. onViewCreated stores the header views
 * and creates the list adapter. onResume then hands this fragment to two update tasks, the header
 * task on the UI thread and the channel-list task on a background thread, and does so again on
 * every resume. Tapping a channel row or the settings button first closes the drawer found through
 * the activity's content view, then launches that channel or shows the channel delete dialog.
 */
package com.dratazo.viewer.activity.publications.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.application.Application;

import app.publications.menu.ChannelListUpdateTask;
import app.publications.menu.NavigationHeaderUpdateTask;
import app.dialog.ChannelDeleteDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class NavigationMenuFragment extends Fragment {

    /**
     * These fields are public so the update tasks given this fragment in onResume can reach them;
     * they stay null until onViewCreated runs, which happens before onResume in the fragment
     * lifecycle.
     */
    public ImageView channelIcon;
    public ChannelAdapter channelAdapter;
    public AppCompatTextView channelName;
    public MaterialButton settingsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_main_menu_navigation_hub_fragment, container, false);
    }

    @Override
    public void onResume() {
        // Both tasks receive this fragment after onViewCreated has set the header views and the
        // adapter, so they work with views that already exist.
        super.onResume();
        (PSCHelper.THREAD()).runOnUiThread(new NavigationHeaderUpdateTask(this));
        (PSCHelper.THREAD()).runOnBackgroundThread(new ChannelListUpdateTask(this));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView channelList = view.findViewById(R.id.main_menu_hub_channel_list);
        AppCompatTextView version = view.findViewById(R.id.main_menu_hub_channel_version);
        this.channelIcon = view.findViewById(R.id.main_menu_hub_channel_icon);
        this.channelName = view.findViewById(R.id.main_menu_hub_channel_name);
        this.settingsButton = view.findViewById(R.id.main_menu_hub_channel_settings_button);
        // The adapter starts with an empty list, so getCount returns 0 and the list shows no rows
        // until channels are added to it.
        this.channelAdapter = new ChannelAdapter();
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the delete dialog is queued, so the dialog does not
                // open over an open drawer.
                NavigationMenuFragment.closeNavigationDrawer(NavigationMenuFragment.this);
                (PSCHelper.THREAD()).runOnUiThread(new ChannelDeleteDialog(NavigationMenuFragment.this.getActivity()));
            }
        });
        version.setText(Application.instance.getVersion());
        channelList.setAdapter(channelAdapter);
    }

    /**
     * If there is no activity or no content view, rootView stays null and nothing is closed. The
     * content view's first child must be a DrawerLayout, because the cast below throws for any
     * other view type.
     */
    public static void closeNavigationDrawer(NavigationMenuFragment instance) {
        // The drawer is the first child of the activity's content view
        View rootView = null;
        Activity activity = instance.getActivity();
        if (activity != null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content != null) {
                rootView = content.getChildAt(0);
            }
        }
        DrawerLayout drawer = (DrawerLayout) rootView;
        if (drawer != null) {
            // 8388611 is Gravity.START
            drawer.closeDrawer(8388611);
        }
    }

    /**
     * The channels list is public and is filled from outside the adapter; rows read it directly by
     * position.
     */
    public class ChannelAdapter extends BaseAdapter {

        public ArrayList<PSCChannel> channels;

        public ChannelAdapter() {
            this.channels = new ArrayList<PSCChannel>();
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of failing.
            return this.channels != null ? this.channels.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null for every position; getView reads the channel from the channels list
            // rather than through this method.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the row position.
            return (long) i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // i is always below getCount, so the lookup stays inside the list.
            PSCChannel channel = this.channels.get(i);
            if (view == null) {
                // The row is inflated without a parent, which is why InflateParams is suppressed;
                // recycled views skip this step.
                view = LayoutInflater.from(NavigationMenuFragment.this.getContext()).inflate(R.layout.layout_main_menu_navigation_hub_item, null);
            }

            ImageView icon = view.findViewById(R.id.main_menu_navigation_hub_item_image_view);
            AppCompatTextView name = view.findViewById(R.id.main_menu_navigation_hub_item_text);
            // A new listener is set on every bind, so a recycled row always launches the channel
            // it currently shows, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != null) {
                        LauncherActivity.launchWithChannel(channel, true);
                    }
                    NavigationMenuFragment.closeNavigationDrawer(NavigationMenuFragment.this);
                }
            });

            // A null icon URL or "psc-default" uses the app's default icon. Any other value is
            // loaded by Picasso, with a placeholder shown until the load completes.
            if (!(channel.getIconUrl() == null || channel.getIconUrl().equals("psc-default"))) {
                RequestCreator request = Picasso.get().load(Uri.parse(channel.getIconUrl()));
                request.placeholder(R.drawable.channel_placeholder50dp);

                request.into(icon, null);
            } else {
                // Cancelling first stops a pending load that was started for this recycled view
                // from replacing the default icon later.
                Picasso.get().cancelRequest(icon);
                icon.setImageDrawable(Application.instance.getDefaultChannelIcon());
            }

            // A null or empty name shows the "no channels" text, "psc-default" shows the app name,
            // and any other value is shown as it is; for example, "psc-default" displays the
            // app_name string.
            if (channel.getName() == null || channel.getName().length() <= 0) {
                name.setText((PSCHelper.RESOURCE()).getString(R.string.nav_menu_hub_no_channels));
            } else if (channel.getName().equals("psc-default")) {
                name.setText((PSCHelper.RESOURCE()).getString(R.string.app_name));
            } else {
                name.setText(channel.getName());
            }

            return view;
        }
    }
}
