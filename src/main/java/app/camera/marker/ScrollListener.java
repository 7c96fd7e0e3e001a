/*
 * Turns the RecyclerView's scroll deltas into the container's running totals and absolute offsets,
 * pushes the new progress on every scroll, and clears the synced-scroll pending flag once
 * scrolling goes idle.
 */
package app.camera.marker;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollListener extends RecyclerView.OnScrollListener {
    public final InitTask init;
    public ScrollListener(InitTask init) {
        this.init = init;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        init.owner.totalDx += dx;
        init.owner.totalDy += dy;
        init.owner.scrollX = init.owner.totalDx;
        init.owner.scrollY = init.owner.totalDy;

        init.owner.pushProgress(true,false);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if(newState == RecyclerView.SCROLL_STATE_IDLE){
            //完了通知
            init.owner.getSyncable().pending = false;
        }
    }
}
