package app.world.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.camera.marker.GestureTransformLayout;
import app.camera.marker.StackPager;
import app.ui.scroll.ObservableHorizontalScrollView;
import app.ui.scroll.ObservableScrollView;
import app.world.WorldViewController;
import app.publication.download.PublicationLoader;
import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager of worlds for a PublicationLoader. Page i shows the first world id of folder
 * viewFolderIds[i].
 */
public class WorldViewPager extends ViewPager implements WorldViewController {
    public PublicationLoader host = null;
    public OnPageChangeListener pageChangeListener = null;
    public WorldPagerAdapter pagerAdapter = null;
    public int currentPosition = 0;
    /**
     * Holds -1 until the first idle pass, then the page whose world is loaded.
     */
    public int pendingPosition = -1;
    public int scrollState = 0;
    public int lastSelectedPosition = -1;

    /**********************************************************************************************
     *
     *
     * Init
     *
     *
     *********************************************************************************************/

    /**
     * ViewPager constructor.
     *
     * @param context views current context
     * @param owner owner reference
     */
    public WorldViewPager(final Context context, final PublicationLoader owner) {
        super(context);

        this.setId(GestureTransformLayout.generateViewId());

        this.host = owner;

        // Disable over-scroll effects
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Set OnPageChangeListener that will dispatch page actions to host
        // Selected, Scrolled
        this.pageChangeListener = new WorldPageChangeListener(this);
        // clear() removes the listener again.
        addOnPageChangeListener(pageChangeListener);

        // Set PagerAdapter that will allow to create / load new pages
        this.pagerAdapter = new WorldPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), this);

        // The context is cast, so it must be an AppCompatActivity.
        this.setAdapter(pagerAdapter);
    }

    /**********************************************************************************************
     *
     *
     * Public
     *
     *
     *********************************************************************************************/

    /**
     * Runs the idle scroll state handling for the current page.
     */
    @Override
    public void settle() {
        // Does nothing after clear().
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(0);
        }
    }

    /**
     * Remove listener and pageAdapter to avoid data to be retained.
     */
    @Override
    public void clear() {

        // After this, getWorldIdAt returns null, and the listener's deferred callbacks find no
        // host.
        if (pageChangeListener != null) {
            removeOnPageChangeListener(pageChangeListener);
        }

        if (pagerAdapter != null) {
            pagerAdapter.owner = null;
        }

        pagerAdapter = null;
        pageChangeListener = null;
        host = null;
    }

    /**
     * Overriding invoked when users wants to scroll horizontal in android viewPager.
     *
     * @param v view to scroll.
     * @param checkV can viewPager check for scroll possibilities?
     * @param dx x axis movement.
     * @param x x position value.
     * @param y y position value.
     * @return true if view scrolled horizontaly else false.
     */
    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Children are checked from the last to the first. A child whose swipe is not allowed is
        // skipped, so the pager can page over it. Coordinates are shifted into the child's space.
        // Example: x 100, scrollX 50, child left 120 gives 30.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i=count -1; i >= 0; --i) {
                final View child = group.getChildAt(i);
                boolean allowedSwipe;
                if (child instanceof ObservableHorizontalScrollView) {
                    allowedSwipe = ((ObservableHorizontalScrollView) child).touchEnabled &&
                            ((ObservableHorizontalScrollView) child).interceptEnabled;
                } else if (child instanceof ObservableScrollView) {
                    allowedSwipe = ((ObservableScrollView) child).touchEnabled &&
                            ((ObservableScrollView) child).interceptEnabled;
                } else if (child instanceof StackPager.StackViewPager) {
                    allowedSwipe = ((StackPager.StackViewPager) child).isSwipeAllowed();
                } else if (child instanceof StackPager.LegacyStackPager) {
                    allowedSwipe = ((StackPager.LegacyStackPager) child).isSwipeAllowed();
                } else {
                    allowedSwipe = true;
                }
                if (allowedSwipe && x + scrollX >= child.getLeft() &&
                        x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() &&
                        y + scrollY < child.getBottom() &&
                        canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY -
                                child.getTop())) {
                    return true;
                }
            }
        }

        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    /**
     * Current page index.
     * @return currentPosition
     */
    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Current worldId viewing
     * @return currentViewingWorldId
     */
    @Override
    public String getCurrentWorldId() {
        return getWorldIdAt(currentPosition);
    }

    /**
     * Move viewPager to position
     *
     * @param position position to set
     */
    @Override
    public void setCurrentPosition(int position) {
        setCurrentItem(position, false);
    }

    /**********************************************************************************************
     *
     *
     * Private
     *
     *
     *********************************************************************************************/

    /**
     * Returning the worldId at position.
     *
     * @param position position to check
     * @return position's worldId else null
     */
    public final String getWorldIdAt(int position) {
        // Returns null when the host or its data is gone. Otherwise the position must be in range
        // and the folder must have at least one world id.
        if (host != null && host.data != null) {
            ArrayList viewFolderIds = (ArrayList) host.data.get("viewFolderIds");
            ArrayList viewData = ((HashMap<String, ArrayList>) host.data.get("worldIds"))
                    .get(viewFolderIds.get(position));
            return (String)viewData.get(0);
        } else {
            return null;
        }

    }

    /**********************************************************************************************
     *
     *
     * WorldPagerAdapter
     *
     *
     *********************************************************************************************/

    public class WorldPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set to null by clear().
         */
        public WorldViewPager owner = null;

        public WorldPagerAdapter(FragmentManager fm, WorldViewPager pager) {
            super(fm);

            owner = pager;
        }

        /**
         * A new fragment for the world of the page at position.
         */
        @Override
        public Fragment getItem(int position) {
            WorldFragment fragment = new WorldFragment();
            fragment.worldManager = host.v8Manager;
            fragment.worldId = getWorldIdAt(position);
            fragment.worldPager = owner;
            return fragment;
        }

        @Override
        public int getCount() {
            // Requires host and its data to be non-null.
            ArrayList viewFolderIds = (ArrayList) host.data.get("viewFolderIds");
            return viewFolderIds.size();
        }

        /**
         * Destroy the view at position.
         * Calls detach on the page's view first when it is attached.
         *
         * @param container container of the view
         * @param position position of the view
         * @param object the view to destroy
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Save
            final ArrayList viewFolderIds = (ArrayList) host.data.get("viewFolderIds");
            // The same lookup as getWorldIdAt, but without the null checks on host.
            ArrayList viewData = ((HashMap<String, ArrayList>) host.data.get("worldIds"))
                    .get(viewFolderIds.get(position));
            final String tmpViewId = (String) viewData.get(0);

            // GetView
            Element elt =
                    ((ViewProxyManager)host.v8Manager).getViewProxy(tmpViewId);
            // detach runs only on attached elements, and before the base class destroys the page.
            if (elt != null && elt.isAttached()) {
                elt.detach();
            }

            super.destroyItem(container, position, object);
        }
    }
}
