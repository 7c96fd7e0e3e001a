/*
 * Groups per-frame updaters for one animated object under an id. update calls every updater in
 * order and reports whether any of them changed something. The manager uses that result to decide
 * which views to invalidate.
 */
package app.animation;

import android.animation.ValueAnimator;

import java.util.ArrayList;

public class AnimationTarget {
    public Object target = null;
    public String id = null;
    public boolean active = false;
    public boolean applyFinalState = false;

    public ArrayList<AnimationUpdater> updaters = new ArrayList<AnimationUpdater>();
    public ArrayList<Runnable> startCallbacks = new ArrayList<Runnable>();
    public ArrayList<Runnable> cancelCallbacks = new ArrayList<Runnable>();

    public AnimationTarget(Object target, String id) {
        this.target = target;
        this.id = id;
    }

    public boolean update(ValueAnimator animator) {
        boolean ret = false;
        // Does not stop at the first true, so every updater applies its value each frame.
        for(AnimationUpdater updater : this.updaters) {
            if(updater.update(animator))
                ret = true;
        }
        return ret;
    }

    /**
     * The base updater reports no change; subclasses override update.
     */
    public static class AnimationUpdater {
        public boolean update(ValueAnimator animator) {
            return false;
        }
    }
}
