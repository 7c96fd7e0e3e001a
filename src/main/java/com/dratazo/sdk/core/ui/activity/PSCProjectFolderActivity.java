/*
 * Shows a loaded publication project on screen. onCreate looks up a cached PublicationLoader from
 * the intent's id and time, fixes the screen orientation from the project's metrics, and sets up
 * the drawer menu, the billing checkout and a keyboard listener. It then builds a pager of folders
 * and layers the back, master and overview pages over it through showPage. Script strings sent to
 * the loader's v8Manager drive world creation, events and the launch action that
 * launchCurrentState builds from one-shot publication metadata. openViews is a stack that back
 * navigation pops, and onDestroy hands the loader to a background CloseTask, clears static caches
 * and stops what onCreate started.
 */
package com.dratazo.sdk.core.ui.activity;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import com.gospelurbain.radio.R;
import app.channel.ChannelRegistry;
import app.scene.core.Element;
import app.publication.download.CloseTask;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.publication.cache.PublicationRegistry;
import app.sdk.events.CallbackDispatcher;
import app.routing.RouteKey;
import app.routing.RoutingHolder;
import app.http.files.FileResponder;
import app.stub.StubProvider;
import app.ui.idle.IdleActivity;
import app.ui.idle.IdleCallback;
import app.ui.idle.KeyboardListener;
import projectfolder.summary.ProjectFolderSummaryFragment;
import app.world.WorldViewController;
import app.world.view.WorldFragment;
import app.world.view.WorldViewPager;
import app.ui.folder.WorldHolder;
import app.ui.folder.WorldPager;
import app.scene.manager.RunnableCallback;
import app.scene.manager.ViewProxyManager;
import app.camera.marker.DeferredLayer;
import app.camera.marker.GestureTransformLayout;
import app.camera.marker.SnapScrollLayout;
import app.trigger.api.ChannelProvider;
import app.trigger.api.Releasable2;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.NotificationHelper;
import app.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;

/**
 * Registered with the application as component callbacks in onCreate so that onLowMemory and
 * onTrimMemory reach it. It is also the back listener for the menu fragment and the IdleCallback
 * given to KeyboardListener.
 */
public class PSCProjectFolderActivity extends IdleActivity
        implements PSCProjectFolderMenuFragment.OnBackClickListener, IdleCallback {
    /**
     * Taken from PublicationCache in onCreate. Its data map supplies projectMetrics,
     * viewFolderIds, worldIds, bgColor, navigation, backId and masterId, and its v8Manager is cast
     * to ViewProxyManager or PSCV8Manager. onDestroy sets it to null, so callbacks that can run
     * later check it first.
     */
    public PublicationLoader        folderState     = null;
    /**
     * Stack of views that back navigation closes last-first: onBackPressed pops the top one and
     * closeOpenViews empties it. onDestroy sets it to null.
     */
    public ArrayList<Releasable2>   openViews       = new ArrayList<>();
    /**
     * Passed to CloseTask in onDestroy together with resumed; this class never assigns either
     * flag.
     */
    public Boolean                  firstLaunch     = Boolean.FALSE;
    public Boolean                  resumed         = Boolean.FALSE;
    /**
     * Pager of folders, built in onCreate only when viewFolderIds and worldIds are both non-empty,
     * so otherwise it stays null. selectWorld and the drawer listener read its position.
     */
    public WorldViewController      folderView      = null;

    // ---------------------------------------------------------------------------------------------
    // Close open views

    public final void closeOpenViews() {
        // Walks from the end so that removing by index keeps lower indices valid. The bounds check
        // guards against the list having shrunk during an earlier close() call.
        if (openViews != null && openViews.size() > 0) {
            for (int i = openViews.size() - 1; i >= 0; i--) {
                if (i < openViews.size()) {
                    // The item leaves the list before close() runs, so it is no longer in
                    // openViews while it closes.
                    Releasable2 releasable2 = openViews.remove(i);

                    if (releasable2 != null) {
                        releasable2.close();
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Select world

    public final void showPage(final String pageId) {
        // Reuses the view registered under pageId, or creates and registers a DeferredLayer for
        // it. It then hooks a layout callback that drives the script side and re-parents the view
        // into psc_project_folder_content with the project's size and offset. Without
        // projectMetrics the view is sized by wrap_content.
        final HashMap<String, Object> metricss = (HashMap<String, Object>) folderState.data.get("projectMetrics");

        GestureTransformLayout pageView = (GestureTransformLayout) ((ViewProxyManager) folderState.v8Manager)
                .viewProxies.get(pageId);

        // A page not yet known to the proxy manager gets a fresh DeferredLayer, requested from the
        // v8Manager and registered under the same id, so a later call for that id reuses it.
        if (pageView == null) {
            pageView = new DeferredLayer(this);
            ((DeferredLayer) pageView).request(folderState.v8Manager, pageId, null);
            // Color 0 is fully transparent, so the pages that onCreate stacks on one another let
            // lower layers show through.
            pageView.setBackgroundColor(0);

            ((ViewProxyManager) folderState.v8Manager).registerViewProxy(pageId, pageView);
        }

        pageView.attach();
        // This replaces any earlier callback on a reused view. It runs createWorld, and only when
        // that script returns does it send creationCompleted and then WORLD_LOADED. Both steps
        // re-check folderState because onDestroy may have cleared it before they run.
        pageView.layoutCallback = new Runnable() {
            @Override
            public void run() {
                if (folderState != null && folderState.v8Manager != null) {
                    // For pageId "overview" the script is window.core.createWorld('overview').
                    final String statement = "window.core.createWorld('" + pageId + "')";
                    ((PSCV8Manager) folderState.v8Manager).evaluateScript(statement, new ViewProxyManager.ScriptCallback() {
                        @Override
                        public void onResult(String result) {
                            if (folderState != null && folderState.v8Manager != null) {
                                // send creationCompleted to this world
                                final String statement = "window.core.triggerEvent('" + pageId
                                        + "', 'creationCompleted')";
                                ((ViewProxyManager) folderState.v8Manager).evaluateScript(statement, null);
                                // send WORLD_LOADED for this world
                                final String statementMaster = "window.core.triggerEvent('" + pageId
                                        + "', 'WORLD_LOADED')";
                                ((ViewProxyManager) folderState.v8Manager).evaluateScript(statementMaster, null);
                            }
                        }
                    });
                }
            }
        };

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        if (metricss != null) {
            // Once projectMetrics exists, all four keys must be present, because requireNonNull
            // throws otherwise. For width 1024, height 768, left 0 and top 128, the page is 1024
            // by 768 pixels placed 128 pixels down.
            params.width = ((Number) Objects.requireNonNull(metricss.get("width"))).intValue();
            params.height = ((Number) Objects.requireNonNull(metricss.get("height"))).intValue();
            params.leftMargin = ((Number) Objects.requireNonNull(metricss.get("left"))).intValue();
            params.topMargin = ((Number) Objects.requireNonNull(metricss.get("top"))).intValue();
        }

        // A view can have only one parent, so a reused page is detached first; addView would
        // otherwise throw an IllegalStateException.
        if (pageView.getParent() != null) {
            ViewGroup parent = (ViewGroup) pageView.getParent();
            if (parent != null) {
                parent.removeView(pageView);
            }
        }

        ViewGroup pageLayout = (ViewGroup) findViewById(R.id.psc_project_folder_content);

        // The page is added last, so each call draws it above the views already in the content
        // layout.
        pageLayout.addView(pageView, params);
    }

    public void selectWorld(final String worldId) {
        // Finds the first folder whose world list contains worldId and moves the pager to that
        // folder's index, posting the move to the UI thread so that callers on any thread can use
        // it. A world in no folder leaves the pager unchanged. For viewFolderIds [f1, f2] with f2
        // holding w7, selectWorld("w7") selects position 1.
        ArrayList<String> viewFolderIds = (ArrayList<String>) folderState.data.get("viewFolderIds");
        HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>) folderState.data.get("worldIds");

        if (viewFolderIds != null && worldIds != null) {
            for (int i = 0; i < viewFolderIds.size(); i++) {
                String folderId = viewFolderIds.get(i);

                ArrayList<String> folderWorldIds = worldIds.get(folderId);

                if (folderWorldIds != null) {
                    if (folderWorldIds.indexOf(worldId) != -1) {
                        // Copied to a final local because the Runnable captures it.
                        final int position = i;

                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // folderView is read when the Runnable runs, not when it is
                                // posted.
                                folderView.setCurrentPosition(position);
                            }
                        });

                        // Only the first matching folder is used.
                        break;
                    }
                }
            }
        }
    }

    // -------------------------------------------

    public final void launchCurrentState() {
        // Builds a world/state target from the current publication's metadata, keyed by its
        // current project key, clears that metadata, and then has the script run a
        // GotoviewActionEvent to that world. With key tablet, tablet_world_id W1 and an empty
        // tablet_state_id, only world is set, and the event carries targetUID 'W1' with no
        // stateId.
        final PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();

        if (publication != null) {
            HashMap<String, String> nextState = null;

            PSCPublicationModel publicationModel = PublicationRegistry.getInstance()
                    .findModelById(publication.getId());

            if (publicationModel != null) {
                HashMap<String, String> metadatas = publicationModel.metadata;

                if (metadatas != null) {
                    final String screenType = publication.getCurrentProjectKey();

                    String _worldId = null;
                    String _stateId = null;

                    // Any key other than mobile, tablet or desktop leaves both ids null, so no
                    // action is launched, though the metadata is still cleared below.
                    if ("mobile".equals(screenType)) {
                        _worldId = metadatas.get("mobile_world_id");
                        _stateId = metadatas.get("mobile_state_id");
                    } else if ("tablet".equals(screenType)) {
                        _worldId = metadatas.get("tablet_world_id");
                        _stateId = metadatas.get("tablet_state_id");
                    } else if ("desktop".equals(screenType)) {
                        _worldId = metadatas.get("desktop_world_id");
                        _stateId = metadatas.get("desktop_state_id");
                    }

                    // A world id is required; the state id is optional and is added only when
                    // non-empty.
                    if (_worldId != null && !TextUtils.isEmpty(_worldId)) {
                        nextState = new HashMap<>();
                        nextState.put("world", _worldId);

                        if (_stateId != null && !TextUtils.isEmpty(_stateId)) {
                            nextState.put("state", _stateId);
                        }
                    }
                }
            }

            // the metadata is used only once
            PSCPublicationModel consumedModel = PublicationRegistry.getInstance()
                    .findModelById(publication.getId());

            // The model is looked up again and cleared even when no target was found, so a later
            // call from onNewIntent does nothing unless new metadata has been set.
            if (consumedModel != null) {
                consumedModel.metadata = null;
            }

            // Sending the action needs a live loader; without one the metadata is still consumed
            // and nothing is sent.
            if (nextState != null && folderState != null && folderState.v8Manager != null) {
                final String worldId = nextState.get("world");
                if (worldId != null) {
                    final String stateId = nextState.get("state");
                    if (stateId != null) {
                        // The event object sits in a one-item list, which is itself the single
                        // element of triggerFunction's argument array.
                        final String statement = "window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" +
                                worldId +
                                "', stateId: '" +
                                stateId +
                                "'} }]])";
                        ((ViewProxyManager) folderState.v8Manager).evaluateScript(statement, null);
                    } else {
                        final String statement = "window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" +
                                worldId +
                                "'} }]])";
                        ((ViewProxyManager) folderState.v8Manager).evaluateScript(statement, null);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // onBackClick

    @Override
    public void onBackClicked() {
        // Back from the menu fragment. Unlike onBackPressed, it closes every open view at once and
        // always dispatches BackPressed for the registry's current publication.
        final PSCPublication publication = PublicationRegistry.getInstance().currentPublication;

        closeOpenViews();

        CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.BackPressed,
                publication, null);
    }

    // ---------------------------------------------------------------------------------------------
    // onActivityResult

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each registered page view gets the result before the checkout client does. folderState
        // must still be set here, or the cast and lookup throw.
        for (Element proxyElement : ((ViewProxyManager) folderState.v8Manager).viewProxies.values()) {
            proxyElement.onActivityResult(requestCode, resultCode, data);
        }

        // A result whose requestCode has no registered purchase flow is only logged. Every view
        // proxy has already received the result above.
        RoutingHolder.getInstance().client.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------------
    // onBackPressed

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. With the drawer shut, it pops and closes the top open
        // view, and BackPressed is dispatched only when none remain. super is never called, so the
        // default of finishing the activity does not happen here.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.psc_project_folder_drawer_layout);

        // If the layout has no drawer, back does nothing.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (openViews.size() == 0) {
                final PSCPublication publication = PublicationRegistry.getInstance().currentPublication;

                CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.BackPressed,
                        publication, null);
            } else {
                Releasable2 releasable2 = openViews.remove(openViews.size() - 1);
                releasable2.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // onCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive mode is set again on each focus gain in onWindowFocusChanged.
        AppUtils.setImmersiveMode(this);

        try {
            // The responder is a shared static instance, created once and started on each create;
            // onDestroy stops it. An IOException from start is printed and onCreate carries on.
            if (FileResponder.instance == null) {
                FileResponder.instance = new FileResponder();
            }

            FileResponder.instance.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -------------------------------------------

        setContentView(R.layout.psc_project_folder_activity);

        Intent intent = this.getIntent();

        // Together, the id and the time select the cached loader below; a missing time defaults to
        // 0.
        final String publicationId = intent.getStringExtra("psc_p_id");
        long publicationTime = intent.getLongExtra("psc_p_time", 0L);

        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        ArrayList<PSCChannel> channels = PSCViewer.getInstance().getChannels();
        // The drawer can be opened when there is more than one channel or the current channel is
        // of type Multiple; AppContext.isDevelopment() also unlocks it.
        boolean hasMultipleChannels = (channel != null && channel.getType() == PSCChannel.PSCChannelType.Multiple) ||
                (channels != null && channels.size() > 1);

        final boolean canBeClosed = AppContext.isDevelopment() || hasMultipleChannels;

        ViewGroup folderLayout = (ViewGroup) findViewById(R.id.psc_project_folder_content);

        final DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.psc_project_folder_drawer_layout);

        // -------------------------------------------
        // Determine current project
        folderState = PublicationCache.getInstance().getLoader(publicationId, publicationTime);

        if (folderState != null) {
            int currentOrientation = this.getResources()
                    .getConfiguration().orientation;

            // The default target is portrait on phones and landscape otherwise, and projectMetrics
            // overrides it by aspect, with a square project counting as landscape. For 768 by 1024
            // the target is portrait.
            int targetOrientation = DeviceInfo.isPhone() ?
                    Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

            if (folderState.data != null) {
                try {
                    HashMap<String, Object> projectMetrics = (HashMap<String, Object>) folderState.data.get("projectMetrics");

                    int w = ((Number) projectMetrics.get("width")).intValue();
                    int h = ((Number) projectMetrics.get("height")).intValue();

                    if (w >= h) {
                        targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        targetOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                } catch (Exception e) {
                    // Missing or non-numeric metrics throw into this catch, which falls back to
                    // the device default.
                    if (!DeviceInfo.isPhone()) {
                        targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        targetOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                }
            }

            // A mismatch requests the target orientation, and the rest of onCreate still runs.
            if (currentOrientation != targetOrientation) {
                if (targetOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                // When the screen is already in the target orientation, the current rotation is
                // locked. In portrait, rotation 0 or 270 keeps portrait and 90 or 180 gives
                // reverse portrait. In landscape, 0 or 90 keeps landscape and 180 or 270 gives
                // reverse landscape.
                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
                Display display2 = this.getWindowManager().getDefaultDisplay();
                int rotation = display2.getRotation();
                int displayOrientation = this.getResources().getConfiguration().orientation;
                // Uses the rotation from the system window service, or from the activity's own
                // window manager when that service is unavailable.
                int initialRotation = display != null ? display.getRotation() : rotation;

                if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (initialRotation == Surface.ROTATION_0 || initialRotation == Surface.ROTATION_270) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }

                if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (initialRotation == Surface.ROTATION_0 || initialRotation == Surface.ROTATION_90) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
            }
        } else {
            // No loader is cached for this id and time (the process started again): the screen
            // closes.
            finish();
            return;
        }

        // -------------------------------------------

        ((ViewProxyManager) folderState.v8Manager).activity = this;

        // -------------------------------------------

        int folderColor = Color.BLACK;

        try {
            // bgColor is a packed 0xRRGGBB integer. Any alpha byte is dropped and Color.rgb makes
            // the colour opaque, so 0x336699 becomes 0xFF336699. A missing or non-Integer value
            // throws into the empty catch, and the colour stays black.
            int bgColor = (int) folderState.data.get("bgColor");
            folderColor = Color.rgb((bgColor & 0xff0000) >> 16, (bgColor & 0xff00) >> 8, bgColor & 0xff);
        } catch (Throwable ignored) {
        }

        // -------------------------------------------

        ArrayList<String> viewFolderIds = (ArrayList<String>) folderState.data.get("viewFolderIds");
        HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>) folderState.data.get("worldIds");

        if (folderLayout != null) {
            folderLayout.setBackgroundColor(folderColor);
        }

        // -------------------------------------------

        if (drawerLayout != null) {
            // Locking it closed stops the menu drawer from being opened while canBeClosed is
            // false.
            drawerLayout.setDrawerLockMode(canBeClosed ?
                    DrawerLayout.LOCK_MODE_UNLOCKED :
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Opening the drawer checks the summary list row of the pager's current folder, and
            // closing it clears all choices.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int state) {

                }

                @Override
                public void onDrawerSlide(View view, float offset) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    PSCProjectFolderMenuFragment fragment =
                            (PSCProjectFolderMenuFragment) getSupportFragmentManager().findFragmentById(
                                    R.id.psc_project_folder_menu_fragment
                            );

                    if (fragment != null) {
                        Fragment _fragment = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                        if (_fragment instanceof ProjectFolderSummaryFragment) {
                            ProjectFolderSummaryFragment summaryFragment = (ProjectFolderSummaryFragment) _fragment;

                            if (summaryFragment.menuList != null) {
                                // The pager is read from the foreground activity; if that is not a
                                // PSCProjectFolderActivity, nothing is checked.
                                Activity activity = AppUtils.getForegroundActivity();

                                if (activity instanceof PSCProjectFolderActivity) {
                                    PSCProjectFolderActivity folderActivity = (PSCProjectFolderActivity) activity;

                                    int position = 0;

                                    WorldViewController folderView = folderActivity.folderView;

                                    if (folderView != null) {
                                        position = folderView.getCurrentPosition();
                                    }

                                    // Position 0 is used when no pager exists.
                                    summaryFragment.menuList.setItemChecked(position, true);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onDrawerClosed(View view) {
                    PSCProjectFolderMenuFragment fragment =
                            (PSCProjectFolderMenuFragment) getSupportFragmentManager().findFragmentById(
                                    R.id.psc_project_folder_menu_fragment
                            );

                    if (fragment != null) {
                        Fragment _fragment = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                        if (_fragment instanceof ProjectFolderSummaryFragment) {
                            ProjectFolderSummaryFragment summaryFragment = (ProjectFolderSummaryFragment) _fragment;

                            if (summaryFragment.menuList != null) {
                                summaryFragment.menuList.clearChoices();
                                // After clearChoices, requestLayout makes the list lay out again
                                // without the check marks.
                                summaryFragment.menuList.requestLayout();
                            }
                        }
                    }
                }
            });
        }

        // -------------------------------------------
        // Billing

        RoutingHolder routing = RoutingHolder.getInstance();

        // One Billing session is shared through RoutingHolder and built only when none exists. Its
        // key is the first String pk in the default channel's GooglePlay in-app entries, or
        // DEFAULT when none is found.
        if (routing.session == null) {

            PSCChannel defaultChannel = ChannelRegistry.getInstance().defaultChannel;
            String routeKey = null;

            if (defaultChannel != null) {
                PSCChannelModel channelModel = ChannelRegistry.getInstance().getModelOf(defaultChannel);

                if (channelModel != null) {
                    HashMap<String, ArrayList<HashMap<String, String>>> inapps = channelModel.inAppPurchases;

                    if (inapps != null) {
                        for (String billingKeys : inapps.keySet()) {
                            if (billingKeys != null && billingKeys.equals("GooglePlay")) {
                                ArrayList<HashMap<String, String>> paramsList = inapps.get(billingKeys);

                                if (paramsList != null) {
                                    for (HashMap<String, String> params : paramsList) {
                                        if (params != null && params.containsKey("pk")) {
                                            Object pk = params.get("pk");

                                            if (pk != null && pk instanceof String) {
                                                routeKey = (String) pk;
                                                // The break leaves only the inner loop, but map keys
                                                // are unique, so GooglePlay matches at most once and
                                                // the first pk found stays.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (routeKey == null) {
                routeKey = "DEFAULT";
            }

            routing.session = new Billing(AppContext.getApplication(), new RouteKey(routing, routeKey));
        }

        // The client is created once per session and stored beside it. onDestroy stops it and
        // clears both, so the next onCreate builds new ones.
        if (routing.session != null && routing.client == null) {
            Activity activity = AppUtils.getForegroundActivity();
            Billing store = routing.session;

            ActivityCheckout client = Checkout.forActivity(activity, store);
            routing.client = client;

            // start the checkout and connect its billing; onDestroy stops it again
            client.start();
        }

        // Undone in onDestroy; it lets onLowMemory and onTrimMemory receive memory callbacks for
        // the whole application.
        AppContext.getApplication().registerComponentCallbacks(this);

        ViewGroup activityLayout = findViewById(android.R.id.content);

        // The first child of android.R.id.content is the root inflated by setContentView.
        // KeyboardListener watches its global layouts, with this activity as both context and
        // callback.
        View innerLayout = activityLayout.getChildAt(0);

        innerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardListener(this, innerLayout, this));

        // -------------------------------------------

        if (viewFolderIds != null && viewFolderIds.size() > 0 && worldIds != null && worldIds.size() > 0) {
            // Pages are built only when there is at least one folder and one worldIds entry, and
            // DeviceInfo.totalAllocated is reset to 0 first.
            DeviceInfo.totalAllocated = 0;

            ArrayList<String> folderIds = ((ArrayList<String>) folderState.data.get("viewFolderIds"));
            HashMap<String, ArrayList<String>> _worldIds = ((HashMap<String, ArrayList<String>>) folderState.data.get("worldIds"));
            // The first world of the first folder gets WORLD_DISPLAYED. That folder must have a
            // non-empty list in worldIds, or this line throws.
            String worldId = _worldIds.get(folderIds.get(0)).get(0);

            // send WORLD_DISPLAYED to the first world
            final String statement = "window.core.triggerEvent('" + worldId + "', 'WORLD_DISPLAYED')";
            ((ViewProxyManager) folderState.v8Manager).evaluateScript(statement, null);

            // -------------------------------------------

            HashMap<String, Object> projectMetricss = (HashMap<String, Object>) folderState.data.get("projectMetrics");

            // -------------------------------------------

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // -------------------------------------------

            if (folderState.data.get("navigation") != null && (boolean) folderState.data.get("navigation")) {
                // A navigation value of true picks WorldViewPager; false or a missing key gives
                // WorldPager.
                folderView = new WorldViewPager(this, folderState);
            } else {
                folderView = new WorldPager(this, folderState);
            }

            if (projectMetricss != null) {
                // The pager gets the same project size and offset as the pages in showPage, and
                // keeps match_parent when projectMetrics is absent.
                params.width = ((Number) Objects.requireNonNull(projectMetricss.get("width"))).intValue();
                params.height = ((Number) Objects.requireNonNull(projectMetricss.get("height"))).intValue();
                params.leftMargin = ((Number) Objects.requireNonNull(projectMetricss.get("left"))).intValue();
                params.topMargin = ((Number) Objects.requireNonNull(projectMetricss.get("top"))).intValue();
            }

            // The call order sets the z-stack: the back page sits below the pager, then the master
            // and overview pages go above it.
            showPage((String) folderState.data.get("backId"));
            folderLayout.addView((View) folderView, params);
            showPage((String) folderState.data.get("masterId"));
            showPage("overview");

            // Runs last, so the script side has all pages in place before the launch action;
            // onNewIntent calls it again.
            launchCurrentState();
        }

        // search ChannelProvider in V8Manager
        Boolean hasChannelProvider = false;
        // The loading overlay is shown only when some registered page is a ChannelProvider.
        for (Element proxyElement : ((ViewProxyManager) folderState.v8Manager).viewProxies.values()) {
            if (proxyElement instanceof ChannelProvider) {
                hasChannelProvider = true;
                break;
            }
        }

        if (hasChannelProvider) {
            final FrameLayout overlay = (FrameLayout) findViewById(R.id.psc_project_folder_overlay);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.psc_project_folder_overlay_progressbar);
            if (progressBar != null) {
                // set progressBar color to white
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.WHITE,
                        PorterDuff.Mode.SRC_IN);
            }
            // overlay is used without a null check, so the layout must contain
            // psc_project_folder_overlay whenever a provider exists.
            overlay.setVisibility(View.VISIBLE);

            // Hiding the overlay is posted to the UI thread, so this works from whichever thread
            // completes the loading.
            Runnable onChannelsLoaded = new Runnable() {
                @Override
                public void run() {
                    PSCProjectFolderActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlay.setVisibility(View.GONE);
                        }
                    });

                    StubProvider.getStub();
                }
            };

            // hide the overlay once every channel provider has loaded
            ViewProxyManager proxyManager = (ViewProxyManager) folderState.v8Manager;
            // The overlay stays visible until every ChannelProvider's getChannel result has
            // completed.
            ArrayList loadings = new ArrayList<>();
            for (Element proxyElement : proxyManager.viewProxies.values()) {
                if (proxyElement instanceof ChannelProvider) {
                    loadings.add(((ChannelProvider) proxyElement).getChannel());
                }
            }

            // A provider was found above, so the list is non-empty here; the empty branch would
            // just run the callback at once.
            if (loadings.isEmpty()) {
                onChannelsLoaded.run();
            } else {
                // done fires only after every promise resolves. If any promise is rejected, done
                // never runs and the overlay stays visible.
                Promise[] promises = (Promise[]) loadings.toArray(new Promise[loadings.size()]);
                new DefaultDeferredManager().when(promises).done(new RunnableCallback(proxyManager, onChannelsLoaded));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // onDestroy

    @Override
    public void onDestroy() {
        StubProvider.getStub();

        // Matches the registration in onCreate.
        AppContext.getApplication().unregisterComponentCallbacks(this);

        NotificationHelper.removeForActivity(this);

        if (folderState != null) {
            // The loader's close work runs on the background executor with the two launch flags,
            // so onDestroy does not wait for it.
            CloseTask task = new CloseTask(folderState, this.firstLaunch, this.resumed);
            ThreadUtils.backgroundExecutor.execute(task);
        }

        if (folderView != null) {
            folderView.clear();
        }

        // With folderState null, callbacks queued by showPage skip their scripts.
        folderState = null;
        folderView = null;
        openViews = null;

        // Static state shared with the pager and layout classes is reset for the next screen: the
        // first-load and pending-select flags are set, and the page cache is replaced by an empty
        // map.
        WorldFragment.firstLoad = true;
        WorldHolder.pendingSelect = true;
        SnapScrollLayout.pageCache = new HashMap<>();

        RoutingHolder routing = RoutingHolder.getInstance();
        ActivityCheckout client = routing.client;
        if (client != null) {
            // stop the checkout and release its billing connection
            client.stop();
        }

        // Clearing both makes the next onCreate build a new Billing and a new checkout.
        routing.session = null;
        routing.client = null;

        // If onCreate never made an instance, one is created here so that stop is not called on
        // null.
        if (FileResponder.instance == null) {
            FileResponder.instance = new FileResponder();
        }

        // stop the local file server and its open connections
        FileResponder.instance.stop();

        // super runs last, after all shared state is released.
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // onLowMemory

    @Override
    public void onLowMemory() {
        // On low memory the proxy manager recycles, but only while a loader and its manager are
        // still attached.
        if (this.folderState != null && this.folderState.v8Manager != null) {
            ((ViewProxyManager) this.folderState.v8Manager).recycle();
        }
        super.onLowMemory();
    }

    // ---------------------------------------------------------------------------------------------
    // onNewIntent

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Runs before setIntent, so getIntent still returns the old intent during this call; the
        // target comes from the publication metadata, not the new intent.
        launchCurrentState();

        this.setIntent(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // onTrimMemory

    @Override
    public void onTrimMemory(int level) {
        // Only the critical running level triggers recycle; every other level just reaches super.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (this.folderState != null && this.folderState.v8Manager != null) {
                ((ViewProxyManager) this.folderState.v8Manager).recycle();
            }
        }

        super.onTrimMemory(level);
    }

    // ---------------------------------------------------------------------------------------------
    // onWindowFocusChanged

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // When focus returns, for example after a dialog, immersive mode is set again.
            AppUtils.setImmersiveMode(this);
        }
    }
}
