/*
 * Decrements the batch's shared counter under the holder's lock each time an animator ends,
 * including after a cancel. The end that brings the counter to zero calls fail; with three
 * managers, that is the third end.
 */
package app.scene.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.sdk.events.ValueHolder;

public class AnimationEndListener extends AnimatorListenerAdapter {
    public final AnimationStarter starter;

    public AnimationEndListener(AnimationStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ValueHolder holder = this.starter.holder;
        synchronized (holder) {
            Integer v = holder.value;
            holder.value = v - 1;
            if(holder.value == 0)
                holder.fail();
        }
    }
}
