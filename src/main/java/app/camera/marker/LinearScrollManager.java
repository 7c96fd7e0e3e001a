package app.camera.marker;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear manager for non-wrapped layouts that reaches the owner's isUserScroll through the init
 * task.
 */
public class LinearScrollManager extends LinearLayoutManager {
    public final InitTask init;

    public LinearScrollManager(InitTask init, Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.init = init;
    }

    // scrolling is allowed only while user scrolling is enabled
    @Override
    public boolean canScrollHorizontally() {
        return super.canScrollHorizontally() && init.owner.isUserScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && init.owner.isUserScroll;
    }
}
