/*
 * Drives a group of animation targets from a single shared 0-to-1 ValueAnimator. It builds the
 * animator lazily and, on each frame, asks every registered target to update, then invalidates
 * each View whose updaters reported a change. Before a run, endAll fires each target's start
 * callbacks and turns on hardware layers for the active GestureTransformLayout targets. cancelAll
 * reverses this by running the cancel callbacks, stopping the animator and restoring those layers.
 * Adding targets, ending, cancelling and frame updates all lock on this manager.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.view.View;

import app.camera.marker.GestureTransformLayout;

import java.util.HashMap;
import java.util.HashSet;

public class AnimationManager {
    /**
     * Read by AnimateAllRunnable's fail hook to decide which managers to cancel.
     */
    public Boolean started = false;

    public HashSet<AnimationTarget> targets = new HashSet<AnimationTarget>();
    /**
     * Holds only GestureTransformLayout targets, keyed by proxy id followed by target id: a proxy
     * "p1" with id "scale" gives "p1scale". A second target with the same key replaces the first.
     */
    public HashMap<String, AnimationTarget> targetsById = new HashMap<String, AnimationTarget>();

    /**
     * Layouts whose hardware layer was turned on, so cancelAll restores only those.
     */
    public HashSet<Object> proxies = new HashSet<Object>();

    public ValueAnimator animator = null;

    public AnimationManager() {}

    public void addTarget(AnimationTarget target) {
        synchronized(this) {
            this.targets.add(target);
            if (target.target instanceof GestureTransformLayout)
                this.targetsById.put(this.buildKey(target), target);
        }
    }

    /**
     * Collects the targets into a set first, so a layout with several active targets gets
     * enableHardwareLayer called once. It is recorded only if that call returns true.
     */
    public final void refreshActiveProxies() {
        HashSet<Object> targets = new HashSet<Object>();

        for(AnimationTarget target : this.targets) {
            if(target.active)
                targets.add(target.target);
        }

        this.proxies.clear();
        for(Object target: targets) {
            if (target instanceof GestureTransformLayout)
                if(((GestureTransformLayout)target).enableHardwareLayer())
                    this.proxies.add(target);
        }
    }

    public final String buildKey(AnimationTarget target) {
        if(target.target instanceof GestureTransformLayout)
            return ((GestureTransformLayout) target.target).getProxyId() + target.id;
        // Other target kinds have no key; addTarget only asks for one for layouts.
        return null;
    }

    /**
     * One animator per manager, reused across starts; no duration is set here.
     */
    public ValueAnimator getAnimator() {
        if (this.animator == null) {
            this.animator = ValueAnimator.ofFloat(0f, 1f);
            this.animator.addUpdateListener(this.updateListener);
        }
        return this.animator;
    }

    public void start() {
        this.getAnimator().start();
    }

    /**
     * The cancel callbacks run before the animator is cancelled. Cancelling fires onAnimationEnd
     * on the attached listeners, and only then does removeAllListeners detach them. The update
     * listener is a separate kind and stays attached.
     */
    public synchronized void cancelAll() {
        for(AnimationTarget target : this.targets) {
            for(Runnable runnable : target.cancelCallbacks)
                runnable.run();
        }

        if (this.animator != null) {
            this.animator.cancel();
            this.animator.removeAllListeners();
        }

        for(Object target : this.proxies) {
            if (target instanceof GestureTransformLayout)
                ((GestureTransformLayout)target).restoreLayerType();
        }
    }

    /**
     * Despite its name, it runs each target's start callbacks; AnimationStarter calls it just
     * before start.
     */
    public synchronized void endAll() {
        for(AnimationTarget target : this.targets) {
            for(Runnable runnable : target.startCallbacks)
                runnable.run();
        }

        this.refreshActiveProxies();
    }

    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            synchronized (AnimationManager.this) {
                // A set, so a view shared by several targets is invalidated once per frame.
                HashSet<Object> targetsToUpdate = new HashSet<Object>();

                for (AnimationTarget target : AnimationManager.this.targets) {
                    if (target.update(animator)) {
                        targetsToUpdate.add(target.target);
                    }
                }

                for (Object target : targetsToUpdate) {
                    if (target instanceof View)
                        ((View) target).invalidate();
                }
            }
        }
    };
}
