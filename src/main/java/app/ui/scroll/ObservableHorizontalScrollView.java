/*
 * Horizontal scroll view that tracks drags and scroll timing, passes scroll changes and fling
 * targets to a SnapScrollLayout listener, and springs its content back into bounds. The touch
 * methods decide whether this view or its parent takes a gesture by comparing the position
 * recorded at ACTION_DOWN with later moves. Each onScrollChanged stamps lastScrollTime and, when
 * no loop is running, posts a SpringBackRunnable. That runnable polls every 100 ms until dragging
 * has stopped and scrolling has been quiet, then calls springBackFrom. Any non-null listener must
 * be a SnapScrollLayout, because fling, onScrollChanged and springBackFrom cast it.
 */
package app.ui.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import app.camera.marker.SnapScrollLayout;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
    /**
     * Both flags must be true for onTouchEvent to handle a touch; WorldViewPager.canScroll also
     * reads them to decide whether this child may take a swipe.
     */
    public boolean touchEnabled = true;
    /**
     * When false, onInterceptTouchEvent returns false at once and onTouchEvent ignores touches
     * too.
     */
    public boolean interceptEnabled = true;
    public ScrollViewListener scrollListener = null;
    /**
     * -1 means no spring-back loop is running; otherwise it holds the time in milliseconds of the
     * latest scroll change.
     */
    public long lastScrollTime = -1L;
    public OverScroller scroller = null;
    /**
     * Last position reported to onOverScrolled; fling and every springBack call start from it.
     */
    public int lastScrollX = 0;
    public int lastScrollY = 0;
    /**
     * Touch position at ACTION_DOWN, compared with each ACTION_MOVE to find the drag direction.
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
            // Example: a scroll at 1000 ms and a run at 1100 ms gives 100, which is not over 100,
            // so the runnable reposts; a run at 1200 with no scroll since then springs back.
            // Resetting to -1 lets the next onScrollChanged start a new loop.
            if (!isDragging && (currentTime - lastScrollTime) > 100) {
                lastScrollTime = -1;
                springBackFrom(ObservableHorizontalScrollView.this);
            } else {
                // Run SpringBack Runnable After 100 MillSeconds
                ObservableHorizontalScrollView.this.postDelayed(this, 100);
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

        // Masking strips the pointer index bits so that MOVE, UP and CANCEL match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                isDragging = true;
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                // On cancel the content returns into 0..getScrollRange() horizontally, with a zero
                // vertical range.
                scroller.springBack(
                        lastScrollX,
                        lastScrollY,
                        0,
                        getScrollRange(),
                        0,
                        0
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

    public ObservableHorizontalScrollView(Context context) {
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
                // You cannot scroll to left or right beyond limit, allow parent to intercept touch
                if (((downX - event.getX()) < 0 && getScrollX() == 0)
                        || ((downX - event.getX()) > 0 && getScrollX() == getChildAt(0).getWidth() - getWidth())
                        // Scrolled Vertical, Allow Parent to intercept touch
                        || ((Math.abs(downX - event.getX())) < (Math.abs(downY - event.getY())))) {

                    // Example: downX 300 and a move to 320 gives -20, a rightward drag; at scrollX
                    // 0 there is nothing further left to show, so the parent gets the gesture. A
                    // move of 5 px across and 30 px down is mostly vertical and is handed over
                    // too.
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
                        getScrollRange(),
                        0,
                        0
                );
                break;
        }

        // Keep the parent from intercepting while dragging
        if (isDragging && shouldIntercept) {
            // Sent only when the gesture stays here; in the denied case above the parent has
            // already been told it may intercept.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Call Super, Intercept if shouldIntercept and parents
        return shouldIntercept && super.onInterceptTouchEvent(event);
    }

    @Override
    public void fling(int velocityX) {
        // Inner width without padding. The fling's maximum X is how far the child extends past it,
        // never below 0, and width / 2 is the allowed overscroll. Example: child 1500, view 1000
        // with 20 px padding on each side gives 960, so the maximum is 540 and the overscroll is
        // 480.
        final int width = getWidth() - getPaddingRight() - getPaddingLeft();
        final int right = getChildAt(0).getWidth();

        scroller.fling(
                lastScrollX,
                lastScrollY,
                velocityX,
                0,
                0,
                Math.max(0, right - width),
                0,
                0,
                width / 2,
                0
        );

        if (scrollListener != null) {
            // The local scroller only computes where the fling ends. The listener gets that X with
            // -1 for the unused axis, and the built-in fling runs only when animateToOffset
            // returns true.
            if (((SnapScrollLayout) scrollListener).animateToOffset(
                    this,
                    scroller.getFinalX(),
                    -1)) {
                super.fling(velocityX);
            }
        } else {
            super.fling(velocityX);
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
                // When a new loop starts mid-drag, both pending sync flags on the listener are
                // cleared.
                if (layout.syncPending && isDragging) {
                    layout.syncPending = false;
                    layout.getSyncable().pending = false;
                }
            }
            // The 100 ms delay matches the quiet interval the runnable checks.
            postDelayed(new SpringBackRunnable(), 100);
        }

        // Update Time At each Scroll
        lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Recorded first so that later springBack and fling calls start from the newest position.
        lastScrollX = scrollX;
        lastScrollY = scrollY;
        // clampedX means the scroll hit a horizontal limit, so the content is sprung back into
        // 0..getScrollRange().
        if (clampedX) {
            scroller.springBack(
                    scrollX,
                    scrollY,
                    0,
                    getScrollRange(),
                    0,
                    0
            );
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Springs back into bounds and disables the listener's syncable.
     */
    public static void springBackFrom(ObservableHorizontalScrollView scrollView) {
        scrollView.scroller.springBack(
                scrollView.lastScrollX,
                scrollView.lastScrollY,
                0,
                scrollView.getScrollRange(),
                0,
                0
        );

        // The syncable's pending flag is cleared after every spring-back, whatever the springBack
        // result.
        if (scrollView.scrollListener != null) {
            ((SnapScrollLayout) scrollView.scrollListener).getSyncable().pending = false;
        }
    }

    /**
     * Width by which the first child exceeds the padded viewport; 0 when there is no child or the
     * child fits. Example: child 1500, width 1000 and padding 20 and 20 give 540.
     */
    private int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            int childWidth = getChildAt(0).getWidth();
            int scrollDifference = childWidth - (getWidth() - getPaddingLeft() - getPaddingRight());
            if (scrollDifference > 0) {
                scrollRange = Math.max(0, scrollDifference);
            }
        }
        return scrollRange;
    }
}
