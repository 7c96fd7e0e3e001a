package com.dratazo.viewer.application;

import com.dratazo.sdk.external.PSCViewer;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import app.util.AppContext;
import app.util.DeviceInfo;

/**
 * Robolectric makes this in place of the manifest's Application (Test + its name, same package):
 * each test gets a new Application in the same process, so after a test the once-per-process
 * state it set up is cleared: the application the viewer was given, and the viewer.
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
        PSCViewer.instance = null;
    }
}
