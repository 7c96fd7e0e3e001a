/*
 * Starts each manager of a batch on the UI thread. It runs endAll, then attaches a new end
 * listener sharing the batch holder before calling start, so every end is counted. The owner
 * argument is not kept.
 */
package app.scene.manager;

import app.animation.AnimationManager;
import app.sdk.events.ValueHolder;

import java.util.ArrayList;

public class AnimationStarter implements Runnable {
    public final ArrayList animations;
    public final ValueHolder holder;

    public AnimationStarter(AnimateAllRunnable owner, ArrayList animations, ValueHolder holder) {
        this.animations = animations;
        this.holder = holder;
    }

    @Override
    public void run() {
        for (AnimationManager animation : (ArrayList<AnimationManager>) this.animations) {
            animation.endAll();
            AnimationEndListener listener = new AnimationEndListener(this);
            animation.getAnimator().addListener(listener);
            animation.start();
        }
    }
}
