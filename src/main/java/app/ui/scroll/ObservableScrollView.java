/*
 * Vertical counterpart of ObservableHorizontalScrollView. It tracks drags and scroll timing,
 * passes scroll changes and fling targets to a SnapScrollLayout listener, and springs content back
 * within 0..getScrollRange() on Y. onInterceptTouchEvent records the down point and gives the
 * gesture to the parent at the top or bottom limit, or when the move is mostly horizontal. Each
 * scroll stamps lastScrollTime, and a SpringBackRunnable polls every 100 ms until dragging stops
 * and scrolling goes quiet. Any non-null listener must be a SnapScrollLayout, because fling,
 * onScrollChanged and springBackFrom cast it.
 */
package app.ui.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

import app.camera.marker.SnapScrollLayout;

public class ObservableScrollView extends ScrollView {
    /**
     * Both flags must be true for onTouchEvent to act; WorldViewPager.canScroll reads them to
     * decide whether a swipe may start inside this view.
     */
    public boolean touchEnabled = true;
    /**
     * When false, interception is refused at once and onTouchEvent ignores touches.
     */
    public boolean interceptEnabled = true;
    public ScrollViewListener scrollListener = null;
    /**
     * -1 means no spring-back loop is posted; otherwise it is the time in milliseconds of the
     * latest scroll change.
     */
    public long lastScrollTime = -1L;
    public OverScroller scroller = null;
    /**
     * Updated in onOverScrolled and used as the start point for fling and springBack.
     */
    public int lastScrollX = 0;
    public int lastScrollY = 0;
    /**
     * Position at ACTION_DOWN, against which each move's direction is measured.
     */
    public float downX = 0.0F;
    public float downY = 0.0F;
    public boolean isDragging;

    /**
     * SpringBack Runnable is Used To Spring Back To Bounds
     */
    public class SpringBackRunnable implements Runnable {
        @Override
        public void run() {
            final long currentTime = System.currentTimeMillis();
            // Example: the last scroll at 2000 ms and a run at 2150 ms gives 150, over 100, so
            // with no drag it springs back and resets the loop marker to -1. A run at 2080 would
            // repost instead.
            if (!isDragging && (currentTime - lastScrollTime) > 100) {
                lastScrollTime = -1;
                springBackFrom(ObservableScrollView.this);
            } else {
                // Run SpringBack Runnable After 100 MillSeconds
                ObservableScrollView.this.postDelayed(this, 100);
            }
        }
    }

    public void setScrollViewListener(ScrollViewListener l) {
        scrollListener = l;
    }

    /**
     * Passes the child itself as the focused view.
     */
    @Override
    public void requestChildFocus(View child, View validateView) {
        super.requestChildFocus(child, child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Don't Listen For Touches If Touch Disabled
        if (!touchEnabled || !interceptEnabled)
            return false;

        // The mask removes pointer index bits so the action constants compare correctly.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                isDragging = true;
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                // Cancel returns Y into 0..getScrollRange() and allows no horizontal range.
                scroller.springBack(
                        lastScrollX,
                        lastScrollY,
                        0,
                        0,
                        0,
                        getScrollRange()
                );
                break;
            default:
                break;
        }

        // Forward the touch to the listener view
        if (scrollListener instanceof View) {
            ((View) scrollListener).onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public ObservableScrollView(Context context) {
        super(context);
        scroller = new OverScroller(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptEnabled)
            return false;

        boolean shouldIntercept = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Save Initial Touch Position
                downX = event.getX();
                downY = event.getY();
                isDragging = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // You cannot scroll to up or down beyond limit, allow parent to intercept touch
                if (((downY - event.getY()) < 0 && getScrollY() == 0) ||
                        ((downY - event.getY()) > 0 && getScrollY() == getScrollRange()) ||
                        // Scrolled Horizontal, Allow Parent to intercept touch
                        (Math.abs(downX - event.getX()) > Math.abs(downY - event.getY()))) {

                    // Example: downY 400 and a move to 430 gives -30, a downward drag; at scrollY
                    // 0 the parent takes over. A move of 40 px across and 10 px down is mostly
                    // horizontal and is also released.
                    shouldIntercept = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;
                // Spring back into bounds
                scroller.springBack(
                        lastScrollX,
                        lastScrollY,
                        0,
                        0,
                        0,
                        getScrollRange()
                );
                break;
        }

        // Keep the parent from intercepting while dragging
        if (isDragging && shouldIntercept) {
            // Only a drag that stays with this view blocks the parent from intercepting.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Call Super, Intercept if shouldIntercept and parents
        return shouldIntercept && super.onInterceptTouchEvent(event);
    }

    @Override
    public void fling(int velocityY) {
        // Padded inner height. The fling may end anywhere from 0 to how far the child extends
        // below it, with height / 2 of overscroll. Example: child 2000, height 1200, padding 0
        // gives a maximum of 800 and an overscroll of 600.
        final int height = getHeight() - getPaddingBottom() - getPaddingTop();
        final int bottom = getChildAt(0).getHeight();

        scroller.fling(
                lastScrollX,
                lastScrollY,
                0,
                velocityY,
                0,
                0,
                0,
                Math.max(0, bottom - height),
                0,
                height / 2
        );

        if (scrollListener != null) {
            // The scroller is used only to find the fling's end Y, which the listener gets with -1
            // for X; super.fling runs only when animateToOffset returns true.
            if (((SnapScrollLayout) scrollListener).animateToOffset(
                    this,
                    -1,
                    scroller.getFinalY())) {
                super.fling(velocityY);
            }
        } else {
            super.fling(velocityY);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            ((SnapScrollLayout) scrollListener).handleScrollChange(this, l, t, oldl, oldt);
        }

        // Start the spring back loop as the user scrolls
        if (lastScrollTime == -1) {
            if (scrollListener != null) {
                SnapScrollLayout layout = (SnapScrollLayout) scrollListener;
                // A loop that starts while dragging clears both sync pending flags.
                if (layout.syncPending && isDragging) {
                    layout.syncPending = false;
                    layout.getSyncable().pending = false;
                }
            }
            // Uses the same 100 ms as the quiet interval the runnable checks.
            postDelayed(new SpringBackRunnable(), 100);
        }

        // Update Time At each Scroll
        lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Stored first so that spring-back and fling start from the newest over-scroll position.
        lastScrollX = scrollX;
        lastScrollY = scrollY;
        // clampedY means a vertical limit was hit, so Y is sprung back into range.
        if (clampedY) {
            scroller.springBack(
                    scrollX,
                    scrollY,
                    0,
                    0,
                    0,
                    getScrollRange()
            );
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    /**
     * Springs back into bounds and disables the listener's syncable.
     */
    public static void springBackFrom(ObservableScrollView scrollView) {
        scrollView.scroller.springBack(
                scrollView.lastScrollX,
                scrollView.lastScrollY,
                0,
                0,
                0,
                scrollView.getScrollRange()
        );

        // The pending flag is cleared after every spring-back request.
        if (scrollView.scrollListener != null) {
            ((SnapScrollLayout) scrollView.scrollListener).getSyncable().pending = false;
        }
    }

    /**
     * Height by which the first child exceeds the padded viewport, or 0 without a child or when it
     * fits. Example: child 1800, height 1000, padding 50 and 50 gives 900.
     */
    private int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            int childHeight = getChildAt(0).getHeight();
            int scrollDifference = childHeight - (getHeight() - getPaddingTop() - getPaddingBottom());
            if (scrollDifference > 0) {
                scrollRange = Math.max(0, scrollDifference);
            }
        }
        return scrollRange;
    }
}
