package app.camera.marker;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear manager for non-wrapped layouts that reaches the owner's isUserScroll through the init
 * task. The context is not used.
 */
public class LinearScrollManager extends LinearLayoutManager {
    public final InitTask init;

    public LinearScrollManager(InitTask init, Context context, int orientation, boolean reverseLayout) {
        super(orientation, reverseLayout);
        this.init = init;
    }

    // scrolling is allowed only while user scrolling is enabled
    @Override
    public boolean f() {
        return super.f() && init.owner.isUserScroll;
    }

    @Override
    public boolean g() {
        return super.g() && init.owner.isUserScroll;
    }
}
