package app.world.view;

import androidx.viewpager.widget.ViewPager;

import app.camera.marker.DeferredLayer;
import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.util.DeviceInfo;

/**
 * Turns pager events into WORLD_DISPLAYED, WORLD_LOADED and WORLD_UNLOADED script triggers keyed
 * by world id.
 */
public class WorldPageChangeListener implements ViewPager.OnPageChangeListener {
    public final WorldViewPager viewPager;

    public WorldPageChangeListener(WorldViewPager worldViewPager) {
        this.viewPager = worldViewPager;
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the
     * user begins dragging, when the pager is automatically settling to the
     * current page, or when it is fully stopped/idle.
     *
     * @param state The new scroll state.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored first so that onPageSelected can check whether the pager is idle.
        viewPager.scrollState = state;
        // Worlds are unloaded and loaded only in the idle state.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Unload the previously settled page
            int i = viewPager.pendingPosition;
            // An unchanged position means the settled page stayed the same (a drag let go on it),
            // so nothing is unloaded or loaded again.
            if (i == viewPager.currentPosition) {
                return;
            }
            // A value of -1 means nothing has been loaded yet.
            if (i != -1) {
                final String tmpViewId = viewPager.getWorldIdAt(i);
                // GetView
                DeferredLayer deferredLayer = (DeferredLayer) ((ViewProxyManager) viewPager.host.v8Manager).
                        getViewProxy(tmpViewId);
                if (deferredLayer != null) {
                    // If creation has not finished, the pending callback is cleared so that a late
                    // creation does not send WORLD_LOADED for a page already left.
                    if (deferredLayer.running)
                        deferredLayer.detach();
                    // Trigger WORLD_UNLOADED event
                    if (deferredLayer.worldCreated) {
                        ((ViewProxyManager) viewPager.host.v8Manager).
                                evaluateScript(String.format("window.core.triggerEvent('%s'," +
                                        " 'WORLD_UNLOADED')", tmpViewId),null);
                    } else {
                        deferredLayer.worldCreatedCallback = null;
                    }
                }
            }

            // Update pending
            viewPager.pendingPosition = viewPager.currentPosition;

            // Setup load
            final String tmpViewId = viewPager.getWorldIdAt(viewPager.pendingPosition);
            // The id is null once the host has been cleared.
            if (tmpViewId != null) {
                // GetView
                DeferredLayer deferredLayer =
                        (DeferredLayer) ((ViewProxyManager) viewPager.host.v8Manager).viewProxies.get(tmpViewId);
                if (deferredLayer != null) {
                    if (!deferredLayer.running)
                        deferredLayer.attach();

                    // Trigger WORLD_LOADED event
                    if (deferredLayer.worldCreated) {
                        ((ViewProxyManager) viewPager.host.v8Manager).
                                evaluateScript(String.format("window.core.triggerEvent('%s'," +
                                        " 'WORLD_LOADED')", tmpViewId),null);
                    } else {
                        // WORLD_LOADED is deferred until the world is created. The host checks
                        // cover clear() running in the meantime.
                        deferredLayer.worldCreatedCallback = new Runnable() {
                            @Override
                            public void run() {
                                if (viewPager.host != null &&
                                        viewPager.host.v8Manager != null) {
                                    ((ViewProxyManager) viewPager.host.v8Manager).evaluateScript(
                                            String.format(
                                                    "window.core.triggerEvent('%s', " +
                                                            "'WORLD_LOADED')",
                                                    tmpViewId
                                            )
                                    , null);
                                }
                            }
                        };
                    }
                }
            }
        }
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
        // Reset the allocation counter on page change
        DeviceInfo.totalAllocated = 0;

        // Set before the idle handling so that it loads this page.
        viewPager.currentPosition = position;

        ((ViewProxyManager) viewPager.host.v8Manager).
                evaluateScript("window.core.triggerEvent('" + viewPager.getWorldIdAt(position)
                        + "', 'WORLD_DISPLAYED')"
                ,null);

        // A selection made while already idle gets no later state change, so the idle handling
        // runs here.
        if (viewPager.scrollState == 0) {
            onPageScrollStateChanged(viewPager.scrollState);
        }
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param _position             Position index of the first page currently being displayed.
     *                              Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset        Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels  Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int _position, float positionOffset, int positionOffsetPixels) {
        int position = _position;

        // A callback position below the current page already names the incoming page. At the
        // current page, a nonzero offset means the next page is coming in. Example: current 2,
        // position 2, offset 0.3 gives 3.
        if (position == viewPager.currentPosition) {
            position = positionOffset == 0 ? _position : _position + 1;
        }

        // Acts once for each newly incoming page. The -1 start makes the first callback act.
        if (position != viewPager.lastSelectedPosition) {
            // Prepare the page coming into view
            viewPager.lastSelectedPosition = position;

            final String tmpViewId = viewPager.getWorldIdAt(position);
            // GetView
            Element elt =
                    ((ViewProxyManager)viewPager.host.v8Manager).getViewProxy(tmpViewId);
            if (elt != null) {
                if (!elt.isAttached())
                    elt.attach();
            }
        }
    }
}
