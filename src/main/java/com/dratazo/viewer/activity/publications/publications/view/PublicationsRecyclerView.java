/*
 * Lays out publications in a grid whose column count follows the measured width. The constructor
 * turns a fixed 320dp item width into pixels and installs a one-column GridLayoutManager, and
 * onMeasure resets the span count on every measure pass. updatePublication and setItemsSelected
 * both go through getVisibleViewHolders. That helper reaches only the holders bound to the
 * positions currently on screen, and each caller then tells those holders to update their download
 * state or to refresh.
 */
package com.dratazo.viewer.activity.publications.publications.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.publications.viewholder.PublicationViewHolder;

import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;

public class PublicationsRecyclerView extends RecyclerView {

    public GridLayoutManager layoutManager;
    public int itemWidth = 0;

    public PublicationsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 320dp converted to whole pixels for the screen density; at density 2.0 this is 640 px,
        // and onMeasure divides the usable width by this value.
        itemWidth = Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        320,
                        context.getResources().getDisplayMetrics()
                )
        );

        layoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(layoutManager);

        // A cache size of zero keeps no detached off-screen views by position, so a view scrolled
        // away must be rebound when it returns.
        setItemViewCacheSize(0);
        setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (layoutManager != null && itemWidth > 0) {
            // Worked example: 1500 px measured width, 40 px of horizontal padding and a 640 px
            // itemWidth give (1500 - 40) / 640 = 2 columns, and anything under 640 px usable still
            // gives 1.
            int width = getMeasuredWidth();
            int padding = getPaddingLeft() + getPaddingRight();
            // One column for every itemWidth of available width, at least one
            int columns = Math.max(1, (width - padding) / itemWidth);
            layoutManager.setSpanCount(columns);
        }
    }

    /**
     * Compares the given publication with each visible holder's publication through isEqual,
     * skipping holders with no publication; the argument itself must not be null because isEqual
     * is called on it.
     */
    public void updatePublication(final PSCPublication publication) {
        ArrayList<PublicationViewHolder> vhList = getVisibleViewHolders();
        for (PublicationViewHolder vh : vhList) {
            PSCPublication p = vh.publication;
            if (p != null && publication.isEqual(p)) {
                vh.updateDownloadState();
            }
        }
    }

    /**
     * A true value makes each visible holder update its download state, and a false value calls
     * refresh instead; items off screen are not touched.
     */
    public void setItemsSelected(Boolean selected) {
        ArrayList<PublicationViewHolder> vhList = getVisibleViewHolders();
        for (PublicationViewHolder vh : vhList) {
            if (selected) {
                vh.updateDownloadState();
            } else {
                vh.refresh();
            }
        }
    }

    /**
     * If either lookup throws, its position stays -1, and the loop condition i > -1 then yields an
     * empty list, the same result as when RecyclerView reports NO_POSITION (-1) for an empty grid.
     * Every non-null holder is cast to PublicationViewHolder, so the adapter must create only that
     * holder type.
     */
    private ArrayList<PublicationViewHolder> getVisibleViewHolders() {
        ArrayList<PublicationViewHolder> result = new ArrayList<>();
        if (layoutManager != null) {
            int firstVisiblePosition = -1;
            try {
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            } catch (Exception e) { /* ignore */ }

            int lastVisiblePosition = -1;
            try {
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            } catch (Exception e) { /* ignore */ }

            for (int i = firstVisiblePosition; i > -1 && i <= lastVisiblePosition; i++) {
                PublicationViewHolder vh = (PublicationViewHolder) findViewHolderForAdapterPosition(
                        i);
                if (vh != null) {
                    result.add(vh);
                }
            }
        }
        return result;
    }

}
