/*
 * Entry point of the SDK. A lazily created singleton viewer, backed by ViewerImpl, exposes
 * channels, publications, the current user, and registration for publication delegates. Two
 * delegate interfaces carry channel-synchronization events and publication lifecycle events.
 * setApplication stores the Android application in AppContext exactly once and then sets up the
 * shared appearance, socket, asset-cache and push components.
 */
package com.dratazo.sdk.external;

import android.app.Application;

import viewer.core.ViewerImpl;
import app.appearance.AppearanceColors;
import app.util.AppContext;
import app.util.AssetCache;
import app.channel.socket.ChannelSocket;
import app.channel.socket.PublicationSocket;
import app.push.PushManager;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PSCViewer {

    public interface PSCChannelDelegate {
        void onChannelSynchronizationStart(PSCChannel channel);
        void onChannelSynchronizationError(PSCChannel channel, PSCException exception);
        void onChannelSynchronizationFinish(PSCChannel channel);
    }

    public interface PSCPublicationDelegate {
        void onPublicationUpdated(PSCPublication publication);
        void onPublicationDownloadStart(PSCPublication publication);
        void onPublicationDownloadError(PSCPublication publication, PSCException exception);
        void onPublicationDownloadProgress(PSCPublication publication);
        void onPublicationDownloadFinish(PSCPublication publication);
        void onPublicationDisplayed(PSCPublication publication);
        void onPublicationClosed(PSCPublication publication);
        void onPublicationBackPressed(PSCPublication publication);
        void onPublicationReloading(PSCPublication publication);
        void onPublicationReloaded(PSCPublication publication);
        void onPublicationDisplayError(PSCPublication publication, PSCException exception);
    }

    /**
     * The field is public and mutable, so assigning it directly replaces what getInstance returns.
     */
    public static PSCViewer instance;

    public static synchronized PSCViewer getInstance() {
        if(instance == null){
            // The concrete ViewerImpl is created on the first call, and the lock on the PSCViewer
            // class prevents two instances from being built concurrently.
            instance = new ViewerImpl();
        }
        return instance;
    }

    public abstract PSCChannel getCurrentChannel();
    public abstract PSCChannel getChannel(JSONObject jsonObject);
    public abstract ArrayList<PSCChannel> getChannels();
    public abstract PSCPublication getCurrentDisplayingPublication();
    public abstract PSCPublication getPublication(String id);
    public abstract PSCChannel getDefaultChannel();

    public abstract PSCUser getCurrentUser();

    public abstract void addPublicationDelegate(PSCPublicationDelegate delegate);
    public abstract void removePublicationDelegate(PSCPublicationDelegate delegate);

    public static void setApplication(Application application) {
        // A second call throws RuntimeException, so the application can be set only once per
        // process.
        if (AppContext.application != null) {
            throw new RuntimeException("Application was already set!");
        }
        AppContext.application = application;
        // The app id is taken from the package name of the application that is passed in.
        AppContext.appId = application.getPackageName();
        // These singletons are created only after the AppContext fields above are set, so anything
        // their constructors read from AppContext is already present.
        AppearanceColors.getInstance();
        PublicationSocket.getInstance();
        ChannelSocket.getInstance();
        AssetCache.initCache();
        // The push manager receives the application as its context directly rather than through
        // AppContext.
        PushManager.context = application;
    }

}
