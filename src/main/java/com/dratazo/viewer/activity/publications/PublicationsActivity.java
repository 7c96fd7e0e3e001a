/*
 * Runs the publications screen: a toolbar with a navigation drawer over a publications list
 * fragment, plus a search item that opens a settings popup and a refresh item. start() always sets
 * the reload extra. onCreate always runs a DrawerUpdateTask and refreshes the list, while
 * onNewIntent does so only when that extra is true. The activity registers on the NotificationBus
 * so appearance changes reach ToolbarAppearanceUpdater on the UI thread, and it unregisters in
 * onDestroy. Pause and resume are passed on to the ChannelStore singleton.
 */
package com.dratazo.viewer.activity.publications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.dratazo.viewer.application.Application;

import app.fullscreen.BaseActivity;
import app.channel.ModelChannel;
import app.publications.DrawerUpdateTask;
import app.settings.popup.SettingsPopupWindow;
import app.appearance2.AppearanceManager;
import app.notify.AppearanceListener;
import app.notify.NotificationBus;
import app.state.ChannelStore;

public class PublicationsActivity extends BaseActivity implements AppearanceListener {

    /**
     * Set in onCreate and kept for the activity's lifetime. It is null until onCreate has run.
     */
    public ActionBarDrawerToggle drawerToggle = null;

    /**
     * Launches from the navigator's context and always sets the reload extra to true. If an
     * existing instance receives the intent through onNewIntent, it refreshes. With isAnimated
     * false, the no-animation flag suppresses the transition.
     */
    public static void start(boolean isAnimated) {
        Context context = Application.navigator.getContext();
        Intent intent = new Intent(context, PublicationsActivity.class);
        intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_need_reload), true);
        if (!isAnimated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    @Override
    public void onAppearanceChanged(AppearanceNotification notification) {
        // Posting through runOnUiThread keeps the view changes on the UI thread, whichever thread
        // delivers the notification.
        this.runOnUiThread(new ToolbarAppearanceUpdater(this, notification));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed or absent does
        // navigation go to the navigator, and super.onBackPressed is never called.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Application.navigator.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launching intent carries this flag bit, passing zero for both animations
        // suppresses the enter transition.
        if ((this.getIntent().getFlags() & 0x00010000) != 0) {
            this.overridePendingTransition(0, 0);
        }

        setContentView(R.layout.layout_main_activity);

        Toolbar toolbar = findViewById(R.id.main_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // While the drawer is open, the list's RecyclerView is disabled, and closing the drawer
        // enables it again. Each callback looks the fragment up again, so a missing fragment or a
        // null recyclerView is simply skipped.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);
                if (fragment != null && fragment.recyclerView != null) {
                    fragment.recyclerView.setEnabled(false);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);
                if (fragment != null && fragment.recyclerView != null) {
                    fragment.recyclerView.setEnabled(true);
                }
            }
        };
        // The menu icon is tinted with the SECONDARY color slot, so it matches the title and menu
        // icons that ToolbarAppearanceUpdater tints.
        Drawable drawerDrawable = PSCHelper.RESOURCE().loadDrawable(R.drawable.app_bar_icon_menu24dp);
        PSCHelper.RESOURCE().tintDrawable(drawerDrawable, AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.SECONDARY).intValue());

        if (drawer != null) {
            drawer.addDrawerListener(drawerToggle);
        }

        // With the built-in indicator disabled, the toolbar shows the tinted home-as-up icon. The
        // toggle then no longer opens the drawer itself, which is why the navigation click
        // listener below opens it explicitly.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(drawerDrawable);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawer != null) {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // Applies every colour and style once at start-up, because later notifications carry only
        // the parts that changed.
        runOnUiThread(new ToolbarAppearanceUpdater(this, AppearanceNotification.APPEARANCE_NOTIFICATION_ALL));
        NotificationBus notificationBus = NotificationBus.getInstance();
        // Checked before adding so that the bus never holds this activity twice and it gets one
        // update per notification.
        if (!notificationBus.listeners.contains(this)) {
            notificationBus.listeners.add(this);
        }

        PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

        // The drawer task is posted, while the list refresh runs immediately, so the refresh may
        // happen before the drawer update.
        runOnUiThread(new DrawerUpdateTask(this));

        if (fragment != null) {
            fragment.refreshList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        // The search icon is loaded and tinted by itself first. tintMenuIcons then applies the
        // same SECONDARY color to every item in the inflated menu.
        int foregroundColor = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.SECONDARY).intValue();

        MenuItem item = menu.findItem(R.id.action_search);

        Drawable searchDrawable = PSCHelper.RESOURCE().loadDrawable(R.drawable.app_bar_icon_search24dp);
        PSCHelper.RESOURCE().tintDrawable(searchDrawable, AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.SECONDARY).intValue());
        item.setIcon(searchDrawable);

        PSCHelper.RESOURCE().tintMenuIcons(this, menu, foregroundColor);

        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the bus from delivering appearance updates to a destroyed
        // activity.
        PSCHelper.NOTIFICATION().removeForActivity(this);
        NotificationBus.getInstance().listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads only when the new intent carries the reload extra as true. Intents without it
        // still replace the stored intent below.
        if (intent.getBooleanExtra(PSCHelper.RESOURCE().getString(R.string.ext_need_reload), false)) {
            PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);

            runOnUiThread(new DrawerUpdateTask(this));

            if (fragment != null) {
                fragment.refreshList();
            }
        }

        // Stores the new intent so that later getIntent calls see it instead of the one that
        // created the activity.
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The search item opens a SettingsPopupWindow anchored on its own view. A dim layer is
            // shown while the popup is open and hidden again by the dismiss listener.
            final FrameLayout dimBackground = findViewById(R.id.publications_background_dim);
            View anchorView = findViewById(R.id.action_search);
            PopupWindow popupWindow = new SettingsPopupWindow(this);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (dimBackground != null) {
                        dimBackground.setVisibility(View.GONE);
                    }
                }
            });
            View popupView = popupWindow.getContentView();
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The horizontal offset is the anchor width minus (popup width − 140). For a 400 px
            // popup and a 100 px anchor, offsetX = 260, so x = 100 − 260 = −160 and the popup
            // shifts left of the anchor. The popup is shown only if the anchor view is found.
            int offsetX = popupView.getMeasuredWidth() - 140;
            if (anchorView != null) {
                popupWindow.showAsDropDown(anchorView, anchorView.getWidth() - offsetX, 0);
            }
            if (dimBackground != null) {
                dimBackground.setVisibility(View.VISIBLE);
            }
            return true;
        }

        // Refresh does nothing without the list fragment. When a current channel exists, it is
        // cast to ModelChannel and synchronized, and otherwise the list is refreshed directly.
        if (item.getItemId() == R.id.action_refresh) {
            PublicationsListFragment fragment = (PublicationsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);
            if (fragment != null) {
                PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
                if (channel != null) {
                    ((ModelChannel) channel).synchronize(null, false);
                } else {
                    fragment.refreshList();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the shared ChannelStore so it knows when this screen is in the
        // foreground.
        ChannelStore.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChannelStore.getInstance().onResume();
    }
}
