package app.scene.manager;

import org.jdeferred.DoneCallback;

/**
 * onDone ignores its result and runs the runnable. The manager argument is not kept.
 */
public class RunnableCallback implements DoneCallback {
    public final Runnable runnable;

    public RunnableCallback(ViewProxyManager manager, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDone(Object result) {
        this.runnable.run();
    }
}
