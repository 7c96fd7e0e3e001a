/*
 * Picks the channel and then the publication to show at startup, and waits on two independent
 * signals before doing so. onStart produces the link data in pendingData, either at once or when a
 * Branch session reports back. onReady makes sure the viewer is initialized, in the background if
 * needed, and then sets launchReady. Whichever signal arrives second calls openChannel, which
 * resolves a channel and hands it to loadChannel for a background sync. The static helpers take
 * the activity explicitly; routeToPublication and showErrorDialog end the flow by opening a
 * publication, the publications list, or a retry dialog.
 */
package com.dratazo.viewer.activity.launch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.menu.NavigationMenuFragment;
import com.dratazo.viewer.application.Application;

import viewer.core.ViewerImpl;
import viewer.core.ViewerInitTask;
import app.channel.ChannelRegistry;
import app.sdk.events.ActivityTracker;
import app.sdk.events.AddChannelDelegateTask;
import app.sdk.events.CallbackDispatcher;
import app.stub.StubProvider;
import app.publication.cache.PublicationRegistry;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.ThreadUtils;
import app.fullscreen.FullscreenLoadingActivity;
import app.dialog.ErrorDialog;
import app.branch.BranchInitializer;
import app.branch.SessionCallback;
import app.viewer.events.ViewerEventHandler;
import app.launch.ChannelLaunchTask;
import app.sync.ChannelSyncTask;
import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LauncherActivity extends FullscreenLoadingActivity {
    /**
     * Link data for openChannel. Null means the Branch session has not answered yet; any non-null
     * value, even an empty object, means the data side is ready.
     */
    public JSONObject pendingData = null;
    /**
     * Set only by the onReady runnable, after first-time viewer setup; the Branch listener checks
     * it so it does not open a channel before the viewer is usable.
     */
    public boolean launchReady = false;

    /**
     * Starts a fresh launcher from the application context. The skipBranch extra makes onStart use
     * empty data instead of opening a Branch session, and the channel id extra later overrides
     * whatever channel openChannel resolves, if the registry knows that id.
     */
    public static void launchWithChannel(PSCChannel channel, boolean animated) {
        Context context = Application.instance.getContext();

        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra("skipBranch", true);
        if (!animated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (channel != null) {
            intent.putExtra(PSCHelper.RESOURCE().getString(R.string.ext_channel_id), channel.getId());
        }

        context.startActivity(intent);
    }

    @Override
    public void onReady() {
        // Captured before the runnable is built, so the runnable knows whether first-time setup is
        // needed even when it runs later, after ViewerInitTask.
        boolean initialized = ((ViewerImpl) PSCViewer.getInstance()).initialized;
        PSCViewer viewer = PSCViewer.getInstance();

        Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                // First-time setup: registers the shared event handler as publication delegate,
                // adds it as channel delegate on the serial executor so those registrations keep
                // their order, and sets the menu fragment class. It is skipped when the viewer was
                // already initialized at onReady.
                if (!initialized) {
                    PSCViewer.getInstance().addPublicationDelegate(ViewerEventHandler.getInstance());

                    PSCViewer channelViewer = PSCViewer.getInstance();
                    ViewerEventHandler eventHandler = ViewerEventHandler.getInstance();
                    if ((ViewerImpl) channelViewer == null) {
                        throw null;
                    }
                    CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();
                    if (dispatcher == null) {
                        throw null;
                    }
                    AsyncTask.SERIAL_EXECUTOR.execute(new AddChannelDelegateTask(dispatcher, eventHandler));

                    ((ViewerImpl) PSCViewer.getInstance()).menuFragmentClass = NavigationMenuFragment.class;
                }
                // Handshake with the Branch listener: if link data has already arrived, open now;
                // otherwise the listener opens the channel when it sees launchReady.
                launchReady = true;

                if (!isFinishing() && pendingData != null) {
                    openChannel(pendingData);
                }
            }
        };

        ViewerImpl viewerImpl = (ViewerImpl) viewer;
        // Already initialized means the runnable runs synchronously on this thread. Otherwise it
        // is passed to ViewerInitTask, which is run on the scheduled executor.
        if (viewerImpl.initialized) {
            launchRunnable.run();
        }
        else {
            // The tracker is created only once and kept on the viewer, so repeated launches reuse
            // it.
            if (viewerImpl.activityTracker == null) {
                viewerImpl.activityTracker = new ActivityTracker(AppContext.getApplication(), this);
            }
            ThreadUtils.scheduledExecutor.execute(new ViewerInitTask(viewerImpl, this, launchRunnable));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean initialized = ((ViewerImpl) PSCViewer.getInstance()).initialized;

        // Branch is skipped when the caller asked for it, when there is no network, or when the
        // app icon is tapped again after the viewer was initialized. In these cases the data is
        // empty and opening waits only on the onReady runnable.
        if ((getIntent().getBooleanExtra("skipBranch", false) || !AppUtils.isNetworkConnected()) || (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && initialized)) {
            pendingData = new JSONObject();
        }
        else {
            // Cleared so that data from an earlier start cannot trigger openChannel before this
            // session reports.
            pendingData = null;

            BranchInitializer branchInitializer = BranchInitializer.getInstance();
            BranchInitializer.BranchListener branchListener = new BranchInitializer.BranchListener() {
                @Override
                public void onReady(JSONObject data) {
                    pendingData = data;

                    // Mirror of the check in the onReady runnable: whichever side completes second
                    // does the opening.
                    if (!isFinishing() && launchReady) {
                        openChannel(pendingData);
                    }
                }
            };

            Branch branch = branchInitializer.branchSdk;
            if (branch != null) {
                SessionCallback sessionCallback = new SessionCallback(branchInitializer, branchListener);
                // The intent URI is passed so the session uses the link that opened this activity.
                branch.initSession(sessionCallback, getIntent().getData(), this);
            }
            else {
                // Without a Branch SDK instance the listener is called at once with empty data, so
                // the handshake still completes.
                branchListener.onReady(new JSONObject());
            }
        }
    }

    /**
     * Resolves the channel in order of precedence: the one described by the link data, then the
     * viewer's current channel, then its default. The intent's channel id extra overrides all of
     * these when the registry has that id. Any exception while reading the data falls back to
     * current/default.
     */
    public final void openChannel(JSONObject data) {
        String channelId = getIntent().getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_channel_id));
        PSCChannel channel = null;

        try {
            if (data != null) {
                PSCHelper.PSCDeviceHelper deviceHelper;
                synchronized (PSCHelper.class) {
                    // The shared helper is created lazily under the class lock, so concurrent
                    // callers get one instance.
                    if (PSCHelper.deviceHelper == null) {
                        PSCHelper.deviceHelper = new PSCHelper.PSCDeviceHelper();
                    }
                    deviceHelper = PSCHelper.deviceHelper;
                }
                if (deviceHelper == null) {
                    throw null;
                }

                // On phones, a mobile-specific channel from the link data takes precedence
                if (!DeviceInfo.isTablet()) {
                    // A present but non-String value throws ClassCastException here, which the
                    // catch below turns into the current/default fallback.
                    String mobileChannelId = data.has("mobile_channel_id") ? (String) data.get("mobile_channel_id") : null;
                    String mobileChannelToken = data.has("mobile_channel_token") ? (String) data.get("mobile_channel_token") : null;

                    // Both values must be non-empty. For example, a phone with mobile_channel_id
                    // "a" and mobile_channel_token "b" gets channel_id "a" and channel_token "b"
                    // before the lookup; tablets keep the original keys.
                    if (mobileChannelId != null && mobileChannelToken != null && mobileChannelId.length() > 0 && mobileChannelToken.length() > 0) {
                        data.put("channel_id", mobileChannelId);
                        data.put("channel_token", mobileChannelToken);
                    }
                }

                channel = PSCViewer.getInstance().getChannel(data);
            }
        } catch (Exception e) {
            // A malformed payload must not stop the launch; the fallbacks below still supply a
            // channel.
            channel = null;
        }

        if (channel == null) {
            channel = PSCViewer.getInstance().getCurrentChannel();
        }
        if (channel == null) {
            channel = PSCViewer.getInstance().getDefaultChannel();
        }

        // An explicit channel id from launchWithChannel beats the link data, but only if it
        // resolves; an unknown id keeps the channel chosen above.
        if (channelId != null) {
            if ((ViewerImpl) PSCViewer.getInstance() == null) {
                throw null;
            }
            PSCChannel channelTarget = ChannelRegistry.getInstance().getChannelById(channelId);
            if (channelTarget != null) {
                channel = channelTarget;
            }
        }

        loadChannel(this, channel, data);
    }


    /**
     * The channel may still be null here if no fallback existed. The sync runs on a background
     * thread and is given a ChannelLaunchTask that holds this activity and the link data.
     */
    public static void loadChannel(final LauncherActivity that, final PSCChannel channel, final JSONObject data) {
        if (that == null) {
            throw null;
        }
        ChannelLaunchTask callback = new ChannelLaunchTask(that, data);

        PSCHelper.THREAD().runOnBackgroundThread(new ChannelSyncTask(channel, callback));
    }

    /**
     * The Boolean only switches the progress indicator; the same call is made from both retry
     * paths of the error dialog.
     */
    public static void setLoadingForChannel(final LauncherActivity that, final Boolean bidon) {
        that.setProgressVisible(bidon);
    }

    public static void setLoadingForDefault(final LauncherActivity that, final Boolean bidon) {
        that.setProgressVisible(bidon);
    }

    /**
     * Does nothing once the activity is finishing. Retry reloads the same channel with the same
     * data. The second action is offered only when a default channel exists and differs from the
     * current one; otherwise launchDefault stays null. The dialog itself is shown on the UI
     * thread.
     */
    public final void showErrorDialog(final PSCChannel channel, final JSONObject data, String error) {
        if (isFinishing()) {
            return;
        }

        final PSCChannel selectedChannel = PSCViewer.getInstance().getCurrentChannel();
        final PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();

        setProgressVisible(false);


        Runnable launchDefault = null;
        if (defaultChannel != null && !defaultChannel.isEqual(selectedChannel)) {
            launchDefault = new Runnable() {
                @Override
                public void run() {
                    setLoadingForDefault(LauncherActivity.this, true);
                    loadChannel(LauncherActivity.this, defaultChannel, data);
                }
            };
        }

        Runnable tryAgain = new Runnable() {
            @Override
            public void run() {
                setLoadingForChannel(LauncherActivity.this, true);
                loadChannel(LauncherActivity.this, channel, data);
            }
        };

        PSCHelper.PSCThreadHelper helper = PSCHelper.THREAD();
        ErrorDialog errorDialog = new ErrorDialog(this, error, tryAgain, launchDefault);

        if (helper == null) {
            throw null;
        }
        ThreadUtils.runOnUiThread(errorDialog);
    }

    public static void showError(final LauncherActivity that, final PSCChannel channel, final JSONObject data, String error) {
        that.showErrorDialog(channel, data, error);
    }

    /**
     * Builds deep-link parameters from the link data, asks the registry for a matching
     * publication, and then decides between opening one publication, the list screen, or an error.
     */
    public static void routeToPublication(final LauncherActivity that, final PSCChannel channel, JSONObject data) {
        if (that.isFinishing()) {
            return;
        }

        PSCPublication targetPublication = null;

        List<PSCPublication> listPublications = new ArrayList<>();
        PSCChannel.PSCChannelType channelType = PSCChannel.PSCChannelType.Unknown;
        if ((ViewerImpl) PSCViewer.getInstance() == null) {
            throw null;
        }
        PublicationRegistry publicationRegistry = PublicationRegistry.getInstance();
        if (publicationRegistry == null) {
            throw null;
        }

        if (data != null) {
            try {
                HashMap<String, Object> paramsDeepLink = new HashMap<>();
                HashMap<String, Object> meta = new HashMap<>();

                // Publication links win over snap links; a snap link needs all four keys or it is
                // ignored.
                if (data.has("publication_id") && data.has("~referring_link")) {
                    paramsDeepLink.put("publication_id", data.get("publication_id"));
                    paramsDeepLink.put("~referring_link", data.get("~referring_link"));
                }
                else if (data.has("snap_id") && data.has("snap_name") && data.has("folder_id") && data.has("og_image_url")) {
                    paramsDeepLink.put("snap_id", data.get("snap_id"));
                    paramsDeepLink.put("snap_name", data.get("snap_name"));
                    paramsDeepLink.put("folder_id", data.get("folder_id"));
                    paramsDeepLink.put("og_image_url", data.get("og_image_url"));
                }

                if (data.has("mobile_world_id")) {
                    meta.put("mobile_world_id", data.get("mobile_world_id"));
                    // A state id is recorded only together with its world id, for each of the
                    // three device classes.
                    if (data.has("mobile_state_id")) {
                        meta.put("mobile_state_id", data.get("mobile_state_id"));
                    }
                }
                if (data.has("tablet_world_id")) {
                    meta.put("tablet_world_id", data.get("tablet_world_id"));
                    if (data.has("tablet_state_id")) {
                        meta.put("tablet_state_id", data.get("tablet_state_id"));
                    }
                }
                if (data.has("desktop_world_id")) {
                    meta.put("desktop_world_id", data.get("desktop_world_id"));
                    if (data.has("desktop_state_id")) {
                        meta.put("desktop_state_id", data.get("desktop_state_id"));
                    }
                }

                if (!meta.isEmpty()) {
                    paramsDeepLink.put("publication_link_metadata", meta);
                }

                targetPublication = publicationRegistry.getForDeeplink(paramsDeepLink);
            }
            catch(Exception e) {
                // Any failure while reading the data just means no target publication.
                if (StubProvider.getStub() == null) {
                    throw null;
                }
                targetPublication = null;
            }
        }

        PSCPublication currentPublication = PSCViewer.getInstance().getCurrentDisplayingPublication();

        if (channel != null) {
            listPublications = channel.getPublications();
            channelType = channel.getType();
        }

        // A target that belongs to the channel is opened as is. For example, if the link names
        // publication P and the channel lists P, P opens even when the channel holds several
        // publications.
        if (targetPublication != null && listPublications.contains(targetPublication)) {
        }
        else if (listPublications.size() == 1 && channelType != PSCChannel.PSCChannelType.Multiple) {
            if (targetPublication == null) {
                targetPublication = listPublications.get(0);
            }
        }
        else if (listPublications.size() > 1 || channelType == PSCChannel.PSCChannelType.Multiple) {
            if (currentPublication == null) {
                PublicationsActivity.start(true);
            }
            that.finish();
            return;
        }
        else {
            that.showErrorDialog(channel, data, PSCHelper.RESOURCE().getString(R.string.error_message_no_publications));
            return;
        }

        PublicationActivity.launchPublication(targetPublication, false);
        that.finish();
    }
}
