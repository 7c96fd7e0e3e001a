package com.dratazo.viewer.application;

import com.dratazo.sdk.external.PSCViewer;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import app.analytics.AnalyticsManager;
import app.appearance.AppearanceColors;
import app.appearance2.AppearanceManager;
import app.branch.BranchInitializer;
import app.cache.CacheManager;
import app.channel.ChannelRegistry;
import app.channel.socket.ChannelSocket;
import app.channel.socket.PublicationSocket;
import app.channel.sync.SyncTimeStore;
import app.notify.NotificationBus;
import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.push.PushManager;
import app.scene.core.ElementFactory;
import app.sdk.events.CallbackDispatcher;
import app.sdk.events.LocalStorage;
import app.user.UserSession;
import app.util.AppContext;
import app.util.DeviceInfo;
import app.viewer.events.ViewerEventHandler;
import dratazo.sync.UrlConfig;

/**
 * Robolectric makes this in place of the manifest's Application (Test + its name, same package).
 * Each test gets a new Application in the same process, so after a test the process-wide state the
 * app built is dropped, as if the next test started a new process: the application the viewer was
 * given (set once per process), the viewer, the registries and the other singletons, the hosts.
 */
public class TestApplication extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        // EGL has no native side under Robolectric (no GPU): the texture limit is read from its
        // cache, set to the code's own floor.
        DeviceInfo.maxTextureSize = 2048;
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        AppContext.application = null;
        AppContext.appId = null;
        AppContext.debugState = -1;
        PSCViewer.instance = null;
        AnalyticsManager.instance = null;
        AppearanceColors.instance = null;
        AppearanceManager.instance = null;
        BranchInitializer.instance = null;
        CacheManager.instance = null;
        ChannelRegistry.instance = null;
        ChannelSocket.instance = null;
        PublicationSocket.instance = null;
        SyncTimeStore.instance = null;
        NotificationBus.instance = null;
        PublicationRegistry.instance = null;
        PublicationCache.instance = null;
        PushManager.instance = null;
        ElementFactory.instance = null;
        CallbackDispatcher.instance = null;
        LocalStorage.instance = null;
        UserSession.instance = null;
        ViewerEventHandler.instance = null;
        UrlConfig.host = UrlConfig.dataHost = UrlConfig.popeyeHost = null;
    }
}
