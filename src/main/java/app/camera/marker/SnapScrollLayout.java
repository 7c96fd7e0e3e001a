/*
 * Hosts scrollable content in one or two nested scroll views and uses the current scroll offset to
 * decide which child elements are attached, which named markers fire and where a fling settles.
 * request() stores the proxy data and restores the last offset for that proxy id from a static
 * cache, and clear() writes the offset back to that cache. attach() loads children in growing page
 * rectangles centred on the viewport. Scroll callbacks move the stored offset, fire markers,
 * attach or detach children and push percentage progress to the syncable. reportValue() goes the
 * other way and turns a percentage or marker index into a pixel offset. request() must run before
 * attach() or getPageRect(), because the page rectangles read contentSize.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.animation.AnimationManager;
import app.animation.AnimationTarget;
import app.scene.core.Element;
import app.scene.core.Priority;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.stub.StubProvider;
import app.stub.impl.Stub;
import app.ui.scroll.ObservableHorizontalScrollView;
import app.ui.scroll.ObservableScrollView;
import app.ui.scroll.ScrollViewListener;
import app.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

/**
 * Scroll children are routed into contentLayout. offsetX/offsetY hold both the last applied scroll
 * position and the "previous" position that marker checks compare against.
 */
public class SnapScrollLayout extends StackView implements ScrollViewListener {

    /**
     * Keyed by proxy id, each entry is [offsetX, offsetY]. request() reads it and clear() writes
     * it, so the offset of a proxy survives its view being rebuilt.
     */
    public static HashMap<String, ArrayList> pageCache = new HashMap(); // Static cache to be used across all instances of SnapScrollLayout

    /**
     * Either scroll view may be null, depending on the constructor flags, so every use below is
     * null-checked.
     */
    public ObservableScrollView verticalScroll = null;
    public ObservableHorizontalScrollView horizontalScroll = null;

    /**
     * Receives every child added through addView(), and its size is pinned to contentSize.
     */
    public MaxSizeView contentLayout = null;

    /**
     * Name of the last marker fired. It stops the same marker refiring while the offset sits
     * exactly on it, and detach() and stop() reset it.
     */
    public String lastMarker = null;
    public boolean initialized = true;

    /**
     * Expected as [width, height] in pixels. getPageRect(), pushProgress() and reportValue() read
     * indexes 0 and 1.
     */
    public ArrayList<Number> contentSize = null;

    /**
     * Last known scroll position. handleScrollChange() compares the new position against it before
     * overwriting it.
     */
    public int offsetY = 0;
    public int offsetX = 0;

    /**
     * Set by findSnapPoint() when an axis found a snap marker. The next animateToOffset() then
     * forces a fixed 200 ms animation.
     */
    public boolean snappedX = false;
    public boolean snappedY = false;

    public DeferredLayer worldView = null;

    /**
     * Lists of [name, [x, y]] pairs built by setMarkers(), sorted by x, by y, and by x then y.
     */
    public ArrayList markersX = new ArrayList();
    public ArrayList markersY = new ArrayList();
    public ArrayList markersBoth = new ArrayList();
    /**
     * Maps "x" and "y" to lists whose items are [name, {data: [x, y]}], as read by
     * findSnapPoint().
     */
    public HashMap snapMarkers = null;
    /**
     * Number of pages kept loaded while isWorldReady() is false: 1, or 2 when DeviceInfo.isVmV2().
     */
    public int renderMode = 1;
    /**
     * Highest page whose load step has run. attach() uses it to choose a priority on failure.
     */
    public int currentPage = 0;
    /** Set while a synced offset is being applied; a user drag drops it. */
    public boolean syncPending = false;

    /**
     * Instantiates a new SnapScrollLayout
     *
     * @param context The context to build LayoutObject in
     */
    public SnapScrollLayout(final Context context, final int scrollFlags) {
        super(context);

        // A larger renderMode widens the page rectangle that updateChildrenVisibility() and
        // isChildOf() use.
        if (DeviceInfo.isVmV2()) {
            renderMode = 2;
        }

        // Bit 1 of scrollFlags suppresses the vertical scroll view and bit 2 the horizontal one.
        // When both exist the horizontal view nests inside the vertical one, and contentLayout
        // sits innermost.
        Runnable initLayout = new Runnable() {
            @Override
            public void run() {
                // Layout Hierarchy Construct
                if ((scrollFlags & 1) == 0) {
                    verticalScroll = new app.ui.scroll.ObservableScrollView(getContext());
                    verticalScroll.setOverScrollMode(OVER_SCROLL_NEVER);
                    verticalScroll.setScrollBarSize(3);
                    verticalScroll.setScrollViewListener(SnapScrollLayout.this);
                    verticalScroll.setFillViewport(true);
                    verticalScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                if ((scrollFlags & 2) == 0) {
                    horizontalScroll = new app.ui.scroll.ObservableHorizontalScrollView(getContext());
                    horizontalScroll.setOverScrollMode(OVER_SCROLL_NEVER);
                    horizontalScroll.setScrollBarSize(3);
                    horizontalScroll.setScrollViewListener(SnapScrollLayout.this);
                    horizontalScroll.setFillViewport(true);
                    horizontalScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                contentLayout = new MaxSizeView(context);

                // super.addView is used because this class's addView() sends children into
                // contentLayout, which would put the scroll views inside themselves.
                if (verticalScroll != null) {
                   SnapScrollLayout.super.addView(verticalScroll, -1);
                } else {
                    SnapScrollLayout.super.addView(horizontalScroll, -1);
                }

                if (horizontalScroll != null) {
                    if (verticalScroll != null) {
                        verticalScroll.addView(horizontalScroll);
                    }

                    horizontalScroll.addView(contentLayout);
                } else {
                    verticalScroll.addView(contentLayout);
                }
            }
        };

        // Views must be built on the main thread, so the construction runs inline there and is
        // posted from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            initLayout.run();
        } else {
            post(initLayout);
        }
    }

    @Override
    public org.jdeferred.Promise request(JsCallback manager, String proxyId, HashMap data) {
        // Stores the proxy binding on this layout and on contentLayout, restores or seeds the
        // cached offset, sizes the content, and picks up a DeferredLayer world view. It always
        // returns null.
        this.proxyId = proxyId;
        this.data = data;
        this.manager = manager;

        // contentLayout gets the same proxy id, data and manager, so its own event handling refers
        // to this proxy.
        contentLayout.proxyId = proxyId;
        contentLayout.data = data;
        contentLayout.manager = manager;

        // Create/get cache, this is used to retain page offset across clears
        if (pageCache.get(proxyId) != null) {
            // Load last values
            offsetX = ((Number)pageCache.get(proxyId).get(0)).intValue();
            offsetY = ((Number)pageCache.get(proxyId).get(1)).intValue();

        } else {
            // A first request for this proxy id seeds [0, 0]. From then on, clear() only has to
            // overwrite the two slots.
            ArrayList<Integer> cachedValues = new ArrayList();

            // X offset 0
            cachedValues.add(0);

            // Y offset 0
            cachedValues.add(0);

            pageCache.put(proxyId, cachedValues);
        }

        // Adjust content size
        if (data.get("contentSize") != null) {
            // Sizing is done here so that getPageRect() has contentSize before attach() builds
            // page rectangles.
            setContentSize((ArrayList<Number>)data.get("contentSize"));
        }

        // worldView stays null unless the world element is a DeferredLayer. A null worldView makes
        // isWorldReady() true.
        Element worldView = getWorldView();
        if (worldView != null && worldView instanceof DeferredLayer) {
            this.worldView = (DeferredLayer) worldView;
        }

        return null;
    }

    /**
     * Builds the promise step that attaches children inside page rectangle `page`. It returns null
     * once the rectangle no longer grows, which is how attach() knows to stop chaining.
     */
    public final DonePipe createLoadStep(final int page) {
        // The rectangle is computed now, when the step is built. Scrolling that happens before the
        // step runs does not change the area it loads.
        final Rect pageRect = getPageRect(page);

        // Is the previous step requesting the same page?
        if (page > 1 && pageRect.equals(getPageRect(page - 1))) {
            // Rectangles stop changing once the corner is clamped at 0 and the size at
            // contentSize. For example, with content 800 wide and a view 400 wide at offset 0,
            // pages 2 and 3 are both 0..800.
            return null;
        }

        return new DonePipe() {
            public Promise pipeDone(Object o) {
                // Page 1 maps to the first Priority constant, page 2 to the second, and so on.
                // Pages past the last constant reuse it.
                Priority currentScheduling = Priority.values()[Math.min(page - 1, Priority.values().length - 1)];

                // While isWorldReady() is true only the first page is kept loaded, matching
                // updateChildrenVisibility, so larger pages schedule nothing and resolve.
                if (page > 1 && isWorldReady()) {
                    // Returns an already resolved promise so the chain in attach() can continue.
                    DeferredObject completePromise = new DeferredObject<>();
                    completePromise.resolve(null);
                    return completePromise;
                }

                ArrayList<Promise> schedulePromises = new ArrayList<>();

                // flat_child_ids lists every descendant proxy id. Only detached children that fall
                // inside the page rectangle are scheduled.
                Object childIds = data.get("flat_child_ids");
                if (childIds != null && childIds instanceof ArrayList) {
                    for (String childId : (ArrayList<String>) childIds) {
                        // A proxy that does not exist yet is recorded in pendingOpens against this
                        // layout's proxy id.
                        Element viewProxy = ((ViewProxyManager) manager).getViewProxy(childId);
                        if (viewProxy != null && !viewProxy.isAttached() && isInViewport(viewProxy, pageRect)) {
                            schedulePromises.add(viewProxy.scheduleAttach(currentScheduling));
                        } else if (viewProxy == null) {
                            ((ViewProxyManager) manager).pendingOpens.put(childId, proxyId);
                        }
                    }
                }

                Stub stub = StubProvider.getStub();
                if (stub == null) {
                    throw new NullPointerException();
                }

                // Recorded for attach(), which picks NORMAL priority when the chain had got past
                // renderMode pages.
                currentPage = page;

                // The combined promise resolves when every scheduled attach has resolved. It fails
                // if any one fails, which sends attach() into its fail callback.
                if (!schedulePromises.isEmpty()) {
                    // Run them all together
                    Promise[] promises = schedulePromises.toArray(new Promise[schedulePromises.size()]);
                    return new DefaultDeferredManager().when(promises);
                } else {
                    DeferredObject completePromise = new DeferredObject<>();
                    completePromise.resolve(null);
                    return completePromise;
                }
            }
        };
    }

    /**
     * Builds an animation target that moves each present axis from its current scroll position to
     * the target offset. offsets[0] is x and offsets[1] is y.
     */
    public AnimationTarget createOffsetAnimation(final ArrayList offsets) {
        final boolean horizontal = horizontalScroll != null;
        final int startX = horizontal ? horizontalScroll.getScrollX() : 0;
        final int targetX = horizontal ? ((Number) offsets.get(0)).intValue() : 0;

        final boolean vertical = verticalScroll != null;
        final int startY = vertical ? verticalScroll.getScrollY() : 0;
        final int targetY = vertical ? ((Number) offsets.get(1)).intValue() : 0;

        AnimationTarget offsetAnimation = new AnimationTarget(this, "animateDefaultContentOffset");
        offsetAnimation.updaters.add(new AnimationTarget.AnimationUpdater() {
            @Override
            public boolean update(ValueAnimator anim) {
                // Linear interpolation per frame. For example, from scrollY 100 to 500 at fraction
                // 0.25 this gives 100 + 400 * 0.25 = 200. The easing comes from the animator's
                // interpolator.
                float progress = anim.getAnimatedFraction();

                if (vertical) {
                    verticalScroll.setScrollY((int) (startY + (targetY - startY) * progress));
                }

                if (horizontal) {
                    horizontalScroll.setScrollX((int) (startX + (targetX - startX) * progress));
                }

                return false;
            }
        });

        return offsetAnimation;
    }

    /**
     * The bound order does not matter: isInRange(5, 10, 3, true) checks 3..10 and returns true.
     * With includeBounds false, the ends are excluded.
     */
    public final boolean isInRange(int value, int min, int max, boolean includeBounds) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);

        return ((includeBounds == true) ? (value >= low && value <= high) : (value > low && value < high));
    }

    /**
     * GestureTransformLayout elements are tested by their bounding box against the rectangle. Any
     * other element falls back to the parent class's isChildOf().
     */
    public final boolean isInViewport(Element element, Rect rect) {
        if (element instanceof GestureTransformLayout) {
            GestureTransformLayout gestureLayout = (GestureTransformLayout) element;
            Rect childRect = gestureLayout.getBoundingBox();
            return (Rect.intersects(rect, childRect) || rect.contains(childRect));
        }

        return super.isChildOf(element);
    }

    /**
     * Page 1 is the viewport at the stored offset. Page n is n viewports wide and tall, centred on
     * that viewport, and then clamped to the content.
     */
    public final Rect getPageRect(int page) {
        // Define rect for scrolled area
        float upLeftX = offsetX;
        float upLeftY = offsetY;
        float width = getCurrentWidth();
        float height = getCurrentHeight();

        // Example: offset (1000, 0), viewport 400x800, page 3. The corner moves by 2 * 400 / 2 =
        // 400 and 2 * 800 / 2 = 800, giving (600, -800), and the size becomes 1200x2400.
        if (page > 1) {
            upLeftX -= ((page - 1) * width) / 2.0F;
            upLeftY -= ((page - 1) * height) / 2.0F;
            width *= page;
            height *= page;
        }

        // Continuing the example, y is clamped to 0. With content 2000x1600, the size becomes
        // 1200x1600, so the result is Rect(600, 0, 1800, 1600).
        upLeftX = Math.max(upLeftX, 0);
        upLeftY = Math.max(upLeftY, 0);

        // Only the size is clamped, not the right or bottom edge, so near the end of the content
        // the rectangle can reach past contentSize.
        width = Math.min(width, contentSize.get(0).intValue());
        height = Math.min(height, contentSize.get(1).intValue());

        // The corners are built from a non-negative size, so the min/max below reproduce the
        // upper-left and bottom-right points.
        Point upperLeft = new Point((int) upLeftX, (int) upLeftY);
        Point upperRight = new Point((int) (upLeftX + width), (int) upLeftY);
        Point bottomLeft = new Point(upperLeft.x, (int) (upLeftY + height));
        Point bottomRight = new Point(upperRight.x, bottomLeft.y);

        int minX = Math.min(Math.min(upperLeft.x, upperRight.x), Math.min(bottomLeft.x, bottomRight.x));
        int maxX = Math.max(Math.max(upperLeft.x, upperRight.x), Math.max(bottomLeft.x, bottomRight.x));

        int minY = Math.min(Math.min(upperLeft.y, upperRight.y), Math.min(bottomLeft.y, bottomRight.y));
        int maxY = Math.max(Math.max(upperLeft.y, upperRight.y), Math.max(bottomLeft.y, bottomRight.y));

        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * A zero offset on both axes is skipped. Anything else is applied through
     * setDefaultContentOffset(), which only scrolls once the view is ready.
     */
    public final void applyDefaultOffset() {
        if (offsetY != 0 || offsetX != 0) {
            ArrayList<Number> offsets = new ArrayList();
            offsets.add(offsetX);
            offsets.add(offsetY);

            setDefaultContentOffset(offsets);
        }
    }

    /**
     * True when no DeferredLayer was found or it has flagged a memory warning. In that state only
     * page 1 is kept loaded.
     */
    public final Boolean isWorldReady() {
        return worldView == null || worldView.memoryWarning;
    }

    public final void updateChildrenVisibility(boolean add, boolean remove) {
        // The page depth here must match the one in isChildOf() and createLoadStep(), so that
        // loading and unloading agree on the same rectangle.
        int page = isWorldReady() ? 1 : renderMode;

        Rect rect = getPageRect(page);
        int length = contentLayout.getChildCount();

        // Calculate pages to render
        for (int i = length - 1; i >= 0; i--) {
            View view = contentLayout.getChildAt(i);
            if (!(view instanceof Element)) {
                continue;
            }

            Element element = (Element) view;
            boolean inViewport = isInViewport(element, rect);

            // Detached children inside the rectangle attach at IMMEDIATE priority when add is set.
            // Attached children outside it detach only when remove is set.
            if (!element.isAttached() && inViewport && add) {
                element.scheduleAttach(Priority.IMMEDIATE);
            } else if (element.isAttached() && !inViewport && remove) {
                element.detach();
            }

            // Blinding is applied whatever add and remove say, so children outside the rectangle
            // are always marked blinded.
            if (view instanceof GestureTransformLayout) {
                ((GestureTransformLayout) view).setBlinded(!inViewport);
            }
        }
    }

    /**
     *  Animates the content to the nearest snap marker. Returns false when an animation was started.
     */
    public boolean animateToOffset(FrameLayout contentContainer, int x, int y) {
        // Without snap markers, true is returned and no animation runs.
        if (snapMarkers == null) {
            return true;
        }

        // The snap flags still come from the previous findSnapPoint() calls, because they are only
        // updated further down.
        boolean force = snappedX || snappedY;

        int finalX = x;
        // A value of -1 keeps that axis at its current scroll position and skips snapping on it.
        if (x == -1) {
            finalX = horizontalScroll != null ? horizontalScroll.getScrollX() : 0;
            x = finalX;
        } else {
            // Direction is taken against the stored offset. A target above offsetX searches
            // forward through the x markers.
            finalX = findSnapPoint("x", x, (x - offsetX) > 0, 0, offsetX, getWidth());
        }

        int finalY = y;
        if (y == -1) {
            finalY = verticalScroll != null ? verticalScroll.getScrollY() : 0;
            y = finalY;
        } else {
            finalY = findSnapPoint("y", y, (y - offsetY) > 0, 1, offsetY, getHeight());
        }

        // Without a previous snap, an unchanged target on both axes means there is nothing to
        // animate.
        if (!force && x == finalX && y == finalY) {
            // Nothing to snap to
            return true;
        }

        // The duration is 0.4 ms per pixel on the longer axis. For example, 500 px on x and 200 px
        // on y give 200 ms.
        int duration = (int) Math.max(Math.abs(finalX - offsetX) * 0.4, Math.abs(finalY - offsetY) * 0.4);

        ArrayList targetOffset = new ArrayList();
        targetOffset.add(finalX);
        targetOffset.add(finalY);

        // Start animation
        AnimationTarget offsetAnimation = createOffsetAnimation(targetOffset);

        // Each call makes its own AnimationManager. endAll() finishes anything that manager is
        // running before the new start.
        AnimationManager animationManager = new AnimationManager();
        animationManager.addTarget(offsetAnimation);

        ValueAnimator animator = animationManager.getAnimator();
        animator.setDuration(force ? 200 : duration);
        animator.setInterpolator(new DecelerateInterpolator());

        animationManager.endAll();
        animationManager.start();

        return false;
    }

    /**
     * Scroll event sent when content view scroll changes
     *
     * @param contentContainer The Content Container ()
     * @param currentX The current x offset (horizontal)
     * @param currentY The current y offset (vertical)
     * @param prevX Previous x offset (horizontal)
     * @param prevY Previous y offset (vertical)
     */
    public void handleScrollChange(FrameLayout contentContainer, int currentX, int currentY, int prevX, int prevY) {
        // Markers are checked on one axis only: the axis that moved most since the stored offset.
        // Ties go to y.
        ArrayList markers = markersY;

        // In HVScroll each scroll view reports its own axis only, the other as 0: the other axis
        // is read from its own scroll view.
        if (contentContainer == horizontalScroll && verticalScroll != null) {
            currentY = verticalScroll.getScrollY();
        } else if (contentContainer == verticalScroll && horizontalScroll != null) {
            currentX = horizontalScroll.getScrollX();
        }

        // Deltas are taken against the stored offsets before they are overwritten below.
        // fireMarkerIfReached() relies on those stored offsets still being the previous position.
        int offsetX = currentX - this.offsetX;
        int offsetY = currentY - this.offsetY;

        int offset = offsetY;

        if (Math.abs(offsetX) > Math.abs(offsetY)) {
            markers = markersX;
            offset = offsetX;
        }

        int markersLength = markers.size();
        int progress;

        // Forward motion walks markers in ascending order and backward motion in descending order,
        // so markers fire in the order they are passed. No change fires nothing.
        if (offset > 0) {
            for (int i = 0; i < markersLength; i ++) {
                // Progress is the marker's index as a whole percentage of the sorted list. With 5
                // markers, index 3 gives 3 * 100 / 4 = 75, and a single marker gives 0.
                progress = markersLength > 1 ? i * 100 / (markersLength - 1) : 0;
                fireMarkerIfReached((ArrayList) markers.get(i), currentX, currentY, progress);
            }

        } else if (offset < 0) {
            for (int i = markers.size() - 1; i >= 0; i --) {
                progress = markersLength > 1 ? i * 100 / (markersLength - 1) : 0;
                fireMarkerIfReached((ArrayList) markers.get(i), currentX, currentY, progress);
            }

        }

        // The new position becomes the stored offset. From here on, page rectangles and progress
        // use it.
        this.offsetX = currentX;
        this.offsetY = currentY;

        // Children entering the rectangle are always attached. Detaching happens only while
        // isWorldReady() is true, so in normal mode pages stay loaded once scrolled past.
        updateChildrenVisibility(true, isWorldReady());
        pushProgress(true, false);
    }

    /**
     * Returns the snap offset on one axis (axis 0 is x, 1 is y), or target itself when no marker
     * qualifies. It records the outcome in snappedX or snappedY.
     */
    public final int findSnapPoint(String orientation, int target, boolean goingUp, int axis, int fromOffset, int dimension) {
        // Item shape is [name, {data: [x, y]}]. A missing "x" or "y" entry in snapMarkers would
        // fail on the size() call.
        ArrayList markers = (ArrayList)snapMarkers.get(orientation);
        int length = markers.size();
        int result = -1;

        // Only the first marker past fromOffset in the direction of travel is considered. The scan
        // follows list order, so it assumes the list is ordered along the axis.
        if (goingUp) {
            for (int i = 0; i < length; i += 1) {
                ArrayList info = (ArrayList) markers.get(i);
                HashMap data = (HashMap) info.get(1);
                int offset = ((Number) ((ArrayList) data.get("data")).get(axis)).intValue();

                // Example going up: fromOffset 0, target 300, dimension 400, markers at 0 and 500.
                // 0 is skipped, and 500 is taken because 500 - 300 = 200 is under 400.
                if (offset <= fromOffset) {
                    continue;
                } else if ((target < offset && offset - target >= dimension)) {
                    break;
                }

                result = offset;
                break;
            }
        } else {
            for (int i = length - 1; i >= 0; i -= 1) {
                ArrayList info = (ArrayList) markers.get(i);
                HashMap data = (HashMap) info.get(1);
                int offset = ((Number) ((ArrayList) data.get("data")).get(axis)).intValue();

                if (offset >= fromOffset) {
                    continue;
                } else if ((target > offset && target - offset >= dimension)) {
                    break;
                }

                result = offset;
                break;
            }
        }

        if (orientation.equals("x")) {
            snappedX = result != -1;
        } else {
            snappedY = result != -1;
        }

        // A marker at offset -1 cannot be distinguished from "no marker" and counts as no snap.
        return result != -1 ? result : target;
    }

    /**
     * Fires the marker's MARKER event when its [x, y] lies between the stored offset and (x, y) on
     * both axes, inclusive.
     */
    public final void fireMarkerIfReached(ArrayList marker, int x, int y, float progress) {
        ArrayList dataPoints = (ArrayList) marker.get(1);
        int markerX = ((Number) dataPoints.get(0)).intValue();
        int markerY = ((Number) dataPoints.get(1)).intValue();

        // offsetX/offsetY still hold the previous position here. This makes each check a sweep
        // over the path just scrolled rather than a point test.
        if (isInRange(markerX, x, offsetX, true) && isInRange(markerY, y, offsetY, true)) {
            // A repeat of lastMarker is skipped only while the stored offset sits exactly on it.
            // Sweeping past it again fires it again.
            if (marker.get(0).equals(lastMarker) && (offsetX == ((Number) dataPoints.get(0)).intValue() && offsetY == ((Number) dataPoints.get(1)).intValue()))
                return;

            ((ViewProxyManager) manager).evaluateScript((new StringBuilder("window.core.triggerEvent('")).append(proxyId).append("', 'MARKER', ['").append(marker.get(0)).append("'])").toString(), null);
            // Besides the script event, the marker's progress percentage is written to the
            // syncable's "markers" property.
            getSyncable().applyProperty("markers", progress, true, false);
            lastMarker = (String) marker.get(0);
        }
    }

    /***********************************
     *	Render & View Methods
     ***********************************/

    /**
     * Override addView to add them to the contentContainer
     */
    @Override
    public void addView(View child, int index) {
        // Every child goes into contentLayout, so children scroll with the content and page
        // rectangles apply to them.
        contentLayout.addView(child, index);
    }

    @Override
    public void clear() {
        // Children are detached first. The offset is then stored so the next request() for this
        // proxy id starts where this one left off.
        detach();

        ArrayList cachedValues = pageCache.get(proxyId);
        if (cachedValues != null) {
            cachedValues.set(0, offsetX);
            cachedValues.set(1, offsetY);
        }
    }

    @Override
    public void release() {
        // Only removal is allowed: out-of-rectangle children detach, and nothing new attaches.
        updateChildrenVisibility(false, true);
    }

    @Override
    public void resume() {
        // Restores state after a resume: refreshes TransformStackView children, reapplies the
        // stored offset, then fires any x-sorted marker sitting exactly on it.
        super.resume();

        int childrenCount = contentLayout.getChildCount();
        for (int i = 0; i < childrenCount; i ++) {
            View view = contentLayout.getChildAt(i);
            if (view instanceof TransformStackView) {
                ((TransformStackView) view).refresh();
            }
        }

        // Reapplying the offset comes before the marker loop, which tests the stored offset
        // exactly.
        applyDefaultOffset();

        int markersLength = markersX.size();
        int progress;

        for (int i = 0; i < markersLength; i ++) {
            progress = markersLength > 1 ? i * 100 / (markersLength - 1) : 0;

            ArrayList marker = (ArrayList) markersX.get(i);

            // Only fire markers that are not the last one and sit exactly at the current offset
            if (marker.get(0).equals(lastMarker) || (offsetX != ((Number) ((ArrayList) marker.get(1)).get(0)).intValue() || offsetY != ((Number) ((ArrayList) marker.get(1)).get(1)).intValue())) {
                continue;
            }

            ((ViewProxyManager) manager).evaluateScript((new StringBuilder("window.core.triggerEvent('")).append(proxyId).append("', 'MARKER', ['").append(marker.get(0)).append("'])").toString(), null);
            getSyncable().applyProperty("markers", progress, true, false);
            lastMarker = (String) marker.get(0);

            pushProgress(true, false);
        }
    }

    @Override
    public void onFirstLayout() {
        // The stored offset, possibly restored from pageCache in request(), is applied when the
        // view first lays out.
        applyDefaultOffset();
    }

    @Override
    public boolean pushProgress(boolean smooth, boolean trigger) {
        // A null or empty contentSize means no size is known, so nothing is pushed.
        if (contentSize == null || contentSize.size() <= 0) {
            return false;
        }

        int contentWidth = contentSize.get(0).intValue();
        int contentHeight = contentSize.get(1).intValue();

        int width = getWidth();
        int height = getHeight();

        boolean hPush = false;
        boolean vPush = false;

        // Progress is the offset as a percentage of the scrollable range. For example, content
        // 2000 wide, view 500 and offsetX 750 give 750 * 100 / 1500 = 50. An axis that does not
        // scroll pushes nothing.
        if (contentWidth - width > 0) {
            float val = (float) (offsetX * 100) / (contentWidth - width);
            // Update and push if needed
            hPush = getSyncable().applyProperty("x", val, smooth, trigger);
        }

        if (contentHeight - height > 0) {
            float val = (float) (offsetY * 100) / (contentHeight - height);
            // Update and push if needed
            vPush = getSyncable().applyProperty("y", val, smooth, trigger);
        }

        // True if either axis's applyProperty call returned true.
        return hPush || vPush;
    }

    @Override
    public boolean isChildOf(Element element) {
        // Membership follows the same page rectangle that updateChildrenVisibility() uses.
        return isInViewport(element, getPageRect(isWorldReady() ? 1 : renderMode));
    }

    /** Gesture callbacks: when not handled here, the event is propagated up to the
     * parent GestureTransformLayouts until one of them handles it.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Returns true only when this view handled the tap. An ancestor that handles it stops the
        // walk, but false is still returned.
        if (!super.onDoubleTap(event)) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof GestureTransformLayout) {
                    GestureTransformLayout gestureLayout = (GestureTransformLayout) parent;
                    if (gestureLayout.onDoubleTap(event)) break;
                }
                parent = parent.getParent();
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Either event may be null, so the fling is dropped before reaching super or the
        // ancestors.
        if (event1 == null || event2 == null) return false;

        if (!super.onFling(event1, event2, velocityX, velocityY)) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof GestureTransformLayout) {
                    GestureTransformLayout gestureLayout = (GestureTransformLayout) parent;
                    if (gestureLayout.onFling(event1, event2, velocityX, velocityY)) break;
                }
                parent = parent.getParent();
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (!super.onSingleTapConfirmed(event)) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof GestureTransformLayout) {
                    GestureTransformLayout gestureLayout = (GestureTransformLayout) parent;
                    if (gestureLayout.onSingleTapConfirmed(event)) break;
                }
                parent = parent.getParent();
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (!super.onSingleTapUp(event)) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof GestureTransformLayout) {
                    GestureTransformLayout gestureLayout = (GestureTransformLayout) parent;
                    if (gestureLayout.onSingleTapUp(event)) break;
                }
                parent = parent.getParent();
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void detach() {
        super.detach();
        // Clearing lastMarker lets the marker at the current offset fire again after the next
        // attach.
        lastMarker = null;
    }

    /***********************************
     * Public API
     ***********************************/

    public void setContentSize(ArrayList value) {
        // The list is stored as given. A null or empty list leaves the content layout's size
        // untouched.
        contentSize = value;

        // Size the content layout to the content size
        if (contentSize != null && contentSize.size() > 0) {
            int width = contentSize.get(0).intValue();
            int height = contentSize.get(1).intValue();

            // Existing layout params are reused if present, so other fields set on them are kept.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }

            params.width = width;
            params.height = height;

            contentLayout.setLayoutParams(params);
            // Minimum and maximum are both set to the content size, pinning contentLayout to
            // exactly width x height.
            contentLayout.setMinimumWidth(width);
            contentLayout.setMinimumHeight(height);
            contentLayout.setMaximumWidth(width);
            contentLayout.setMaximumHeight(height);
        }
    }

    public void setDefaultContentOffset(ArrayList point) {
        int x = ((Number)point.get(0)).intValue();
        int y = ((Number)point.get(1)).intValue();

        // While a synced value is pending, the stored offset is left for handleScrollChange() to
        // update, and only the actual scrolling below proceeds.
        if (!getSyncable().pending) {
            offsetX = x;
            offsetY = y;
        }

        // Only if element is ready
        if (ready) {
            // An axis given as -1 is not scrolled. Each scroll view moves only along its own axis.
            if (horizontalScroll != null && x != -1) {
                horizontalScroll.scrollTo(x, 0);
            }

            if (verticalScroll != null && y != -1) {
                verticalScroll.scrollTo(0, y);
            }
        }
    }

    public void setIsUserScroll(Boolean isUserScroll) {
        final boolean userScroll = isUserScroll;

        // touchEnabled on each present scroll view follows isUserScroll.
        if (horizontalScroll != null) {
            horizontalScroll.touchEnabled = isUserScroll;
        }

        if (verticalScroll != null) {
            verticalScroll.touchEnabled = isUserScroll;
        }
    }

    @Override
    public void setMarkers(HashMap value) {
        // super.setMarkers fills this.markers, a map from marker name to its [x, y] position,
        // which is read below.
        super.setMarkers(value);

        Iterator i;
        Object nextValue;

        // Each map entry becomes a [name, position] pair so it can be sorted by position.
        ArrayList markers = new ArrayList();
        i = this.markers.keySet().iterator();

        ArrayList markerDef;
        while (i.hasNext()) {
            nextValue = i.next();

            markerDef = new ArrayList();
            markerDef.add(nextValue);
            markerDef.add(this.markers.get(nextValue));

            markers.add(markerDef);
        }

        // ArrayList.clone() is shallow, so the three lists share the same pair objects and differ
        // only in order.
        markersX = (ArrayList) markers.clone();
        markersY = (ArrayList) markers.clone();
        markersBoth = (ArrayList) markers.clone();

        Collections.sort(markersX, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                float currentSortValue = ((Number)((ArrayList)((ArrayList) lhs).get(1)).get(0)).floatValue();
                float valueToCompare = ((Number)((ArrayList)((ArrayList) rhs).get(1)).get(0)).floatValue();
                return (currentSortValue < valueToCompare) ? -1 : ((currentSortValue > valueToCompare) ? 1 : 0);
            }
        });

        Collections.sort(markersY, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                float currentSortValue = ((Number)((ArrayList)((ArrayList) lhs).get(1)).get(1)).floatValue();
                float valueToCompare = ((Number)((ArrayList)((ArrayList) rhs).get(1)).get(1)).floatValue();
                return (currentSortValue < valueToCompare) ? -1 : ((currentSortValue > valueToCompare) ? 1 : 0);
            }
        });

        // markersBoth orders by x, then by y. reportValue("markers") indexes into this order.
        Collections.sort(markersBoth, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                float currentSortValueX = ((Number)((ArrayList)((ArrayList) lhs).get(1)).get(0)).floatValue();
                float valueToCompareX = ((Number)((ArrayList)((ArrayList) rhs).get(1)).get(0)).floatValue();

                float currentSortValueY = ((Number)((ArrayList)((ArrayList) lhs).get(1)).get(1)).floatValue();
                float valueToCompareY = ((Number)((ArrayList)((ArrayList) rhs).get(1)).get(1)).floatValue();

                // Sort by x first, then by y
                return (currentSortValueX < valueToCompareX) ? -1 : ((currentSortValueX > valueToCompareX) ? 1 : ((currentSortValueY < valueToCompareY) ? -1 : ((currentSortValueY > valueToCompareY) ? 1 : 0)));
            }
        });
    }

    public void setScrollFlags(Integer flags) {
        if (flags != null) {
            // Bit 4 hides both scroll bars on every present scroll view. The other flag bits took
            // effect in the constructor.
            Boolean messWithScrolls = (flags & 4) != 0; // Scroll bars?

            final int scrollFlags = flags;

            if (horizontalScroll != null) {
                horizontalScroll.setVerticalScrollBarEnabled(!messWithScrolls);
                horizontalScroll.setHorizontalScrollBarEnabled(!messWithScrolls);
            }

            if (verticalScroll != null) {
                verticalScroll.setVerticalScrollBarEnabled(!messWithScrolls);
                verticalScroll.setHorizontalScrollBarEnabled(!messWithScrolls);
            }
        }
    }

    public void setSnapMarkers(HashMap value) {
        // The map is stored without copying. animateToOffset() does nothing while it is null.
        snapMarkers = value;
    }

    @Override
    public void setUserInteraction(Boolean isUserInteraction) {
        super.setUserInteraction(isUserInteraction);

        // interceptEnabled on each present scroll view follows the interaction flag.
        if (horizontalScroll != null) {
            horizontalScroll.interceptEnabled = isUserInteraction;
        }

        if (verticalScroll != null) {
            verticalScroll.interceptEnabled = isUserInteraction;
        }

        // Pass it down too
        contentLayout.setUserInteraction(isUserInteraction);

        // Enabling runs forceGestureDetection through contentLayout on the main thread, posting
        // from other threads. Disabling removes that listener directly.
        if (isUserInteraction == true) {
            // Make sure is running on Main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (contentLayout != null) {
                    contentLayout.runOnEvent("forceGestureDetection", null);
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentLayout != null) {
                            contentLayout.runOnEvent("forceGestureDetection", null);
                        }
                    }
                });
            }
        } else {
            // Just call, do not run on event.
            if (contentLayout != null) {
                contentLayout.removeEventListener("forceGestureDetection");
            }
        }
    }

    @Override
    public void removeEventListener(String event) {
        // Just call, do not run on event.
        if (contentLayout != null) {
            // Listeners live on contentLayout, so removal is forwarded there.
            contentLayout.removeEventListener(event);
        }
    }

    @Override
    public void stop() {
        // With ready false, attach() defers through needToBeAllocated and
        // setDefaultContentOffset() stores offsets without scrolling.
        ready = false;
        lastMarker = null;
    }

    @Override
    public void runOnEvent(String event, Runnable callback) {
        // Listeners are registered on contentLayout, not on this view.
        if (contentLayout != null) {
            contentLayout.runOnEvent(event, callback);
        }
    }

    @Override
    public void attach() {
        // Without data from request() there is nothing to load, and the call returns silently.
        if (data == null) {
            return;
        }

        // A layout that is not ready only marks itself as needing allocation and loads nothing
        // now.
        if (!ready) {
            needToBeAllocated = true;
            return;
        }

        // Load the first page, then chain the following pages until no new page is found
        DonePipe firstStep = createLoadStep(1);

        // createLoadStep(1) cannot return null, so the chain always starts. Page 1 runs at once
        // through pipeDone(), while later pages run as each previous promise resolves.
        int counter = 1;
        DonePipe nextStep = firstStep;

        Promise promise = firstStep.pipeDone(updateMode);
        // Steps are appended until createLoadStep() returns null, which happens when a page
        // rectangle equals the previous one.
        while (nextStep != null) {
            nextStep = createLoadStep(++counter);
            if (nextStep != null) {
                promise = promise.then(nextStep);
            }
        }

        // On success everything is flushed with updateMode. On failure the world view is flagged
        // with a memory warning, which makes isWorldReady() true and limits later loading to page
        // 1.
        promise
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        Stub stub = StubProvider.getStub();
                        if (stub == null) {
                            throw new NullPointerException();
                        }
                        flushUpdate(true, updateMode);
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        Stub stub = StubProvider.getStub();
                        if (stub == null) {
                            throw new NullPointerException();
                        }
                        if (worldView != null) {
                            worldView.setMemoryWarning(true);
                        }

                        // A failure after the chain has gone past renderMode pages flushes at
                        // NORMAL priority, and an earlier failure flushes at IMMEDIATE.
                        Priority scheduling = currentPage > renderMode ? Priority.NORMAL : Priority.IMMEDIATE;

                        flushUpdate(false, scheduling);

                    }
                });

        // running is set as soon as the chain is built, without waiting for the promises.
        running = true;
    }

    @Override
    public void reportValue(String reason, float value, boolean smooth) {
        // Marks a sync in progress, so setDefaultContentOffset() applies the scroll without
        // overwriting the stored offset.
        getSyncable().pending = true;
        syncPending = true;

        float finalX = -1f;
        float finalY = -1f;

        // Percentage to pixels over the scrollable range. For example, value 50, content 2000 and
        // constraint 500 give 50 * 1500 / 100 = 750. The constraint comes from transform2 when
        // set, otherwise from data.constraint.
        if (reason.equals("x")) {
            int contentWidth = contentSize.get(0).intValue();
            int constraintWidth = 0;
            if (transform2 == null) {
                constraintWidth = ((HashMap<String, Number>)data.get("constraint")).get("width").intValue();
            } else {
                constraintWidth = ((Number) transform2.get("width")).intValue();
            }

            finalX = (value * (contentWidth - constraintWidth)) / 100;
        } else if (reason.equals("y")) {
            int contentHeight = contentSize.get(1).intValue();
            int constraintHeight = 0;

            if (transform2 == null) {
                constraintHeight = ((HashMap<String, Number>)data.get("constraint")).get("height").intValue();
            } else {
                constraintHeight = ((Number) transform2.get("height")).intValue();
            }

            finalY = (value * (contentHeight - constraintHeight)) / 100;
        } else if (reason.equals("markers") && markersBoth.size() > 0) {
            // The percentage picks an index in markersBoth. With 5 markers, value 60 gives
            // round(2.4) = 2, and the result is clamped to 0..size-1.
            int markerIndex = Math.min(Math.max(0, Math.round((value * (markersBoth.size() - 1)) / 100)), markersBoth.size() - 1);
            if (markerIndex < markersBoth.size()) {
                ArrayList marker = (ArrayList) markersBoth.get(markerIndex);
                finalX = ((Number)((ArrayList)marker.get(1)).get(0)).floatValue();
                finalY = ((Number)((ArrayList)marker.get(1)).get(1)).floatValue();
            }
        }

        // Axes left at -1f are skipped in both branches. When not ready, or with smooth set, the
        // offset goes through setDefaultContentOffset() as an immediate scrollTo; otherwise each
        // axis uses smoothScrollTo.
        if (!ready || smooth) {
            ArrayList offset = new ArrayList();
            offset.add(finalX);
            offset.add(finalY);

            setDefaultContentOffset(offset);
        } else {
            if (horizontalScroll != null && finalX != -1f) {
                horizontalScroll.smoothScrollTo((int) finalX, 0);
            }

            if (verticalScroll != null && finalY != -1f) {
                verticalScroll.smoothScrollTo(0, (int) finalY);
            }
        }
    }

}
