/*
 * Starts a batch of animations and reports back to the JavaScript core once the batch finishes.
 * Each parameter map is handed to the bridge's startAnimations, and only non-null managers are
 * kept. A ValueHolder counts them, and AnimationStarter starts them on the UI thread. When the
 * count reaches zero, the fail hook cancels managers not marked as started and, if there was any,
 * fires the 'animateAll' event.
 */
package app.scene.manager;

import app.animation.AnimationManager;
import app.sdk.events.ValueHolder;
import app.stub.StubProvider;
import app.stub.impl.Stub;
import app.text.ScriptBuilder;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AnimateAllRunnable implements Runnable {
    public final ViewProxyManager bridge;
    public final ArrayList animationParams;
    public final Number targetValue;
    public final String callbackId;

    public AnimateAllRunnable(ViewProxyManager bridge, ArrayList animationParams, Number targetValue, String callbackId) {
        this.bridge = bridge;
        this.animationParams = animationParams;
        this.targetValue = targetValue;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        final ArrayList<AnimationManager> animations = new ArrayList<AnimationManager>();
        // Each element must be a HashMap with "animationUID", "proxyId" and "graphicProperties";
        // anything else causes a cast failure.
        for(Object obj: this.animationParams) {
            HashMap data = (HashMap) obj;
            AnimationManager animation = this.bridge.startAnimations((String) data.get("animationUID"), (String) data.get("proxyId"), (HashMap) data.get("graphicProperties"), this.targetValue);
            if(animation != null) {
                animations.add(animation);
            }
        }

        // The counter starts at the number of managers. With none, no end listener ever decrements
        // it, so fail never runs.
        final ValueHolder holder = new ValueHolder(animations.size()) {
            @Override
            public void fail() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean mustNotify = false;
                        for(AnimationManager animation : animations) {
                            if (!animation.started) {
                                mustNotify = true;
                                animation.cancelAll();
                            }
                        }
                        if (mustNotify) {
                            Stub stub = StubProvider.getStub();
                            // The stub is only checked for presence; a missing one throws before
                            // any script is evaluated.
                            if (stub == null)
                                throw new NullPointerException();

                            // A callback id "c7" yields window.core.triggerEvent('c7',
                            // 'animateAll').
                            String script = ScriptBuilder.start("window.core.triggerEvent('").append(AnimateAllRunnable.this.callbackId).append("', 'animateAll')").toString();
                            AnimateAllRunnable.this.bridge.evaluateScript(script, null);
                        }
                    }
                });
            }
        };

        ThreadUtils.runOnUiThread(new AnimationStarter(this, animations, holder));
    }
}
