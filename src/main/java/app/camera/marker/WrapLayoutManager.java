/*
 * Flexbox layout manager for wrapped layouts; it reaches the container through the init task, so
 * any scroll axis flexbox allows is blocked while the container's isUserScroll is false.
 */
package app.camera.marker;

import android.content.Context;

import com.google.android.flexbox.FlexboxLayoutManager;

public class WrapLayoutManager extends FlexboxLayoutManager {
    public final InitTask init;

    public WrapLayoutManager(InitTask init, Context context) {
        super(context);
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
