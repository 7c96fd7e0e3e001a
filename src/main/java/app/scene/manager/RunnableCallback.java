package app.scene.manager;

import n.d.c_2;

/**
 * a ignores its result and runs the runnable. The manager argument is not kept.
 */
public class RunnableCallback implements c_2 {
    public final Runnable runnable;

    public RunnableCallback(ViewProxyManager manager, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void a(Object result) {
        this.runnable.run();
    }
}
