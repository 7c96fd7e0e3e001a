/*
 * Shows a vertical stack of full-size pages taken from a PagerAdapterBase and moves between them
 * by scrolling this group: page n sits at y = n * height, so the scroll offset alone decides which
 * page shows. Adapter changes reach the observer, which clamps currentItem and calls populate to
 * keep only the current page and its neighbours. Touches go through onInterceptTouchEvent, which
 * claims vertical drags, then onTouchEvent, which scrolls with the finger and on release picks a
 * target page. setCurrentItem then starts the Scroller, and computeScroll advances it frame by
 * frame.
 */
package app.ui.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A pager whose pages lie one under the other and are dragged vertically. Pages come from a
 * PagerAdapterBase: the current page and its two neighbours are kept, the others destroyed. A
 * drag settles on the nearest page, or the next one in the direction of a fling.
 */
public class StackViewPagerBase extends ViewGroup
{
    /**
     * Called from setCurrentItem only when the selected page actually changes.
     */
    public interface PageChangeListener
    {
        void onPageSelected(int position);
    }

    public PagerAdapterBase adapter = null;
    public PageChangeListener pageChangeListener = null;
    /**
     * Index of the selected page; at rest the scroll offset is currentItem * getHeight().
     */
    public int currentItem = 0;
    /** Page keys from instantiateItem by position. */
    public final SparseArray<Object> items = new SparseArray<>();
    /**
     * Runs the settle animations; computeScroll reads its position each frame.
     */
    public final Scroller scroller;
    public VelocityTracker velocityTracker = null;
    /**
     * downX and downY hold where the touch began, for the slop and direction tests; lastY holds
     * the previous y, so each move scrolls by the step since then.
     */
    public float downX = 0, downY = 0, lastY = 0;
    public boolean beingDragged = false;
    public final int touchSlop;
    public final int minFlingVelocity;

    /**
     * When the data changes, the current page is pulled back to the last one (0 when empty). With
     * 5 pages reduced to 3 and currentItem 4, it becomes 2, and the pages are then rebuilt around
     * it.
     */
    public final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            if (adapter != null && currentItem > adapter.getCount() - 1)
                currentItem = Math.max(0, adapter.getCount() - 1);
            populate();
            requestLayout();
        }
    };

    public StackViewPagerBase(Context context)
    {
        super(context);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * The observer is unregistered and the old pages destroyed before switching, so the old
     * adapter no longer reaches this pager. Any new adapter starts at page 0.
     */
    public void setAdapter(PagerAdapterBase newAdapter)
    {
        if (adapter != null)
        {
            adapter.dataSetObservable.unregisterObserver(observer);
            for (int i = items.size() - 1; i >= 0; i--)
                adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            items.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        scrollTo(0, 0);
        if (adapter != null)
        {
            adapter.dataSetObservable.registerObserver(observer);
            populate();
        }
    }

    public PagerAdapterBase getAdapter()
    {
        return adapter;
    }

    public void setOnPageChangeListener(PageChangeListener listener)
    {
        pageChangeListener = listener;
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Moves to the page (clamped to the pages there are); the listener hears of a new page.
     */
    public void setCurrentItem(int item, boolean smooth)
    {
        if (adapter == null || adapter.getCount() <= 0)
            return;
        // Out-of-range requests are clamped: asking for 7 with 5 pages gives 4, and asking for -1
        // gives 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();

        // With height 800, page 2 is reached at scrollY 1600.
        int targetY = item * getHeight();
        scroller.forceFinished(true);
        // Before layout the height is 0, so the pager jumps instead; onLayout scrolls to the page
        // again once it has a size.
        if (smooth && getHeight() > 0)
        {
            scroller.startScroll(0, getScrollY(), 0, targetY - getScrollY(), 300);
            postInvalidateOnAnimation();
        }
        else
        {
            scrollTo(0, targetY);
        }
        if (changed && pageChangeListener != null)
            pageChangeListener.onPageSelected(item);
    }

    /** Keeps the pages from currentItem - 1 to currentItem + 1. */
    public void populate()
    {
        if (adapter == null)
            return;
        int count = adapter.getCount();
        // The window is clipped at both ends: with currentItem 0 and 5 pages, only positions 0 and
        // 1 are kept.
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(count - 1, currentItem + 1);
        // Walks backwards because removeAt shifts the entries after the removed one.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            int position = items.keyAt(i);
            if (position < first || position > last)
            {
                Object item = items.valueAt(i);
                items.removeAt(i);
                adapter.destroyItem(this, position, item);
            }
        }
        for (int position = first; position <= last; position++)
        {
            if (items.indexOfKey(position) < 0)
                items.put(position, adapter.instantiateItem(this, position));
        }
    }

    /**
     * Finds a child only when instantiateItem returned that view as its key; otherwise gives -1.
     */
    public int positionOf(View child)
    {
        int index = items.indexOfValue(child);
        return index < 0 ? -1 : items.keyAt(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // A child with no known position is laid out as page 0.
            int position = Math.max(positionOf(child), 0);
            child.layout(0, position * height, width, (position + 1) * height);
        }
        // Snaps only when no settle is running, so a layout pass does not cut an animation short.
        if (scroller.isFinished())
            scrollTo(0, currentItem * height);
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                // A touch during a settle catches the page.
                beingDragged = !scroller.isFinished();
                if (beingDragged)
                    scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - downY);
                // Claims the gesture only for a move mostly vertical and beyond the slop, then
                // stops ancestors from intercepting it.
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX))
                {
                    beingDragged = true;
                    lastY = ev.getY();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (adapter == null || adapter.getCount() == 0)
            return false;
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        int height = getHeight();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = ev.getX();
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && Math.abs(ev.getY() - downY) > touchSlop)
                    beingDragged = true;
                if (beingDragged)
                {
                    int maxY = (adapter.getCount() - 1) * height;
                    // Scrolls by the finger's step, kept between the first and last page: with
                    // height 800 and 3 pages, between 0 and 1600.
                    int y = (int) Math.max(0, Math.min(getScrollY() + lastY - ev.getY(), maxY));
                    scrollTo(0, y);
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel, or a release without a drag, settles back on the current page.
                int target = currentItem;
                if (beingDragged && height > 0 && ev.getActionMasked() == MotionEvent.ACTION_UP)
                {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    // page is the page at or above the view's top. With scrollY 1000 and height
                    // 800, page is 1: an upward fling (negative velocity) goes to 2, a downward
                    // one to 1, and a slow release rounds 1.25 to 1.
                    int page = getScrollY() / height;
                    if (Math.abs(velocity) > minFlingVelocity)
                        target = velocity < 0 ? page + 1 : page;
                    else
                        target = Math.round((float) getScrollY() / height);
                }
                beingDragged = false;
                velocityTracker.recycle();
                velocityTracker = null;
                setCurrentItem(target, true);
                break;
        }
        return true;
    }
}
