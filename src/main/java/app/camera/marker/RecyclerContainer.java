/*
 * Hosts script-managed child items in a RecyclerView and keeps its scroll position in sync with a
 * progress property. request stores the configuration, converts margins to pixels and runs
 * InitTask on the UI thread. insertView and onViewAttached edit the items list, and refreshItems
 * turns it into the adapter's filtered, z-ordered list through a diff. ItemAdapter places each
 * item in a reusable cell and attaches it, notifying the script side. Scroll deltas counted in
 * totalDx and totalDy let setDefaultContentOffset and reportValue scroll to absolute offsets, and
 * pushProgress reports the position back as a percentage.
 */
package app.camera.marker;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import app.animation.property.SynchroPropertyUpdater;
import com.gospelurbain.radio.R;
import app.scene.core.Element;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.util.DeviceInfo;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class RecyclerContainer extends TransformStackView implements SyncableTrigger {

    public RecyclerView recyclerView;
    public SynchroPropertyUpdater syncable = null;
    /**
     * Holds every item added by insertView, in insertion order; the adapter shows only a filtered,
     * sorted copy of it.
     */
    public ArrayList<GestureTransformLayout> items = new ArrayList<>();
    public ItemAdapter adapter;
    public FlexboxLayoutManager layoutManager;

    /**
     * Item margins in pixels, from the dp values in data's margin map times the device density;
     * onBindViewHolder applies them to each bound item.
     */
    public int marginLeft = 0;
    public int marginRight = 0;
    public int marginBottom = 0;
    public int marginTop = 0;

    /**
     * Read by both layout managers on each scroll check; false makes them report that no axis can
     * scroll.
     */
    public boolean isUserScroll = true;

    /**
     * Offset to report or restore, in pixels; ScrollListener sets it to the running totals, and
     * setDefaultContentOffset sets it to a requested offset unless a synced scroll is pending.
     */
    public int scrollY = 0;
    public int scrollX = 0;

    /**
     * Sum of every delta the RecyclerView has reported, which is its current offset as seen here;
     * absolute targets become scrollBy deltas against these totals.
     */
    public int totalDx = 0;//1のdxを受け取ってからの合計
    public int totalDy = 0;

    /**
     * Reusable cell; item is the child currently placed in it, set on bind and cleared on recycle.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public GestureTransformLayout item = null;

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list the RecyclerView shows; refreshItems replaces it with a new list after diffing.
         */
        public ArrayList<GestureTransformLayout> data;

        public ItemAdapter(ArrayList<GestureTransformLayout> data) {
            this.data = data;
        }

        // item count
        @Override
        public int getItemCount() {
            return this.data.size();
        }

        /**
         * DiffUtil treats the proxy id as identity, so an item kept in the new list is matched as
         * a move or left alone instead of being removed and inserted. Contents are compared the
         * same way, so a matched item never yields a change event, and a null list counts as
         * empty.
         */
        public class ItemDiffCallback extends DiffUtil.Callback {

            public ArrayList<GestureTransformLayout> oldItems;
            public ArrayList<GestureTransformLayout> newItems;

            public ItemDiffCallback(ArrayList<GestureTransformLayout> oldItems,ArrayList<GestureTransformLayout> newItems){
                this.oldItems = oldItems;
                this.newItems = newItems;
            }

            // items are compared by their proxy id
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).getProxyId().equals(newItems.get(newItemPosition).getProxyId());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldItems.get(oldItemPosition).getProxyId().equals(newItems.get(newItemPosition).getProxyId());
            }

            // size of the old list
            @Override
            public int getOldListSize() {
                return oldItems == null ? 0 : oldItems.size();
            }

            // size of the new list
            @Override
            public int getNewListSize() {
                return newItems == null ? 0 : newItems.size();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemHolder holder = (ItemHolder) viewHolder;
            GestureTransformLayout item = data.get(position);
            holder.item = item;

            final ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Only wrapped layouts use flexbox params; shrink 0 and the item's current size make
            // the cell exactly as big as its item instead of shrinking to fit a line.
            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLayoutParams = (FlexboxLayoutManager.LayoutParams) layoutParams;
                flexboxLayoutParams.setFlexShrink(0);
                flexboxLayoutParams.width = item.getCurrentWidth();
                flexboxLayoutParams.height = item.getCurrentHeight();
                holder.itemView.setLayoutParams(flexboxLayoutParams);
            }

            // A View can have only one parent, so an item still held by another cell or container
            // is removed there first; otherwise addView would throw.
            ViewParent parent = holder.item.getParent();
            if (parent != null && parent instanceof  ViewGroup){
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(holder.item);
            }
            ((ViewGroup)holder.itemView).addView(holder.item);

            if(holder.item.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                ViewGroup.MarginLayoutParams itemParam = (ViewGroup.MarginLayoutParams) holder.item.getLayoutParams();
                itemParam.setMargins(getOuter().marginLeft,getOuter().marginTop,getOuter().marginRight,getOuter().marginBottom);
            }
            // Centers the item on the cross axis of the scroll direction, for example vertically
            // in a horizontal list.
            if(holder.item.getLayoutParams() instanceof FrameLayout.LayoutParams){
                ((FrameLayout.LayoutParams)holder.item.getLayoutParams()).gravity = getOuter().isHorizontal() ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
            }

            // An item that is not running is attached first. The script side is then called with
            // this container's proxy id and the item's proxy id.
            if(!item.running){
                item.attach();//ensure attached
                ((ViewProxyManager) getOuter().manager).evaluateScript("window.core.triggerFunction('" + getOuter().proxyId + "', 'rendererAllocated', ['" + item.proxyId + "'])", null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_layout, parent, false);

            // In linear layouts the cell fills the cross axis: its height in a horizontal list,
            // its width in a vertical one. Wrapped cells are sized per item on bind.
            boolean isWrap = ((boolean) getOuter().data.get("wrap"));
            if(!isWrap){
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if(getOuter().isHorizontal()){
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }else{
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.setLayoutParams(layoutParams);
            }
            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            ItemHolder holder = (ItemHolder) viewHolder;
            // Emptying the cell frees the item to be added elsewhere, and a running item is
            // released, matching the attach done on bind.
            if(holder.itemView !=null) ((ViewGroup) holder.itemView).removeAllViews();
            if(holder.item!=null){
                if(holder.item.running) holder.item.release();
            }
            holder.item = null;
        }

        private RecyclerContainer getOuter() {
            return RecyclerContainer.this;
        }
    }

    public RecyclerContainer(Context context) {
        super(context);
    }

    @Override
    public org.jdeferred.Promise request(JsCallback service, String proxyId, HashMap data) {
        // data must hold a margin map with numeric l, r, b and t entries, plus the direction and
        // wrap values that InitTask and isHorizontal read.
        this.proxyId = proxyId;
        this.data = data;
        this.manager = service;

        HashMap margin = (HashMap) data.get("margin");
        // Converts dp to pixels; for example, 8 at density 2.0 gives 16, and the product is
        // truncated to int.
        this.marginLeft = (int) (((Number) margin.get("l")).intValue() * DeviceInfo.density);
        this.marginRight = (int) (((Number) margin.get("r")).intValue() * DeviceInfo.density);
        this.marginBottom = (int) (((Number) margin.get("b")).intValue() * DeviceInfo.density);
        this.marginTop = (int) (((Number) margin.get("t")).intValue() * DeviceInfo.density);

        InitTask init = new InitTask(this);

        // The view is built on the UI thread: directly when already on it, otherwise posted to
        // this view's queue, so the adapter may not exist yet when request returns.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            init.run();
        }else{
            post(init);
        }

        return null;
    }

    @Override
    public void onViewAttached(View view) {
        // Removes the view from items; the adapter's list changes only on the next refreshItems.
        items.remove((GestureTransformLayout) view);
    }

    public final void restoreContentOffset() {
        // Only a nonzero stored offset is reapplied; this runs on resume and on first layout.
        if(scrollY != 0 || scrollX != 0){
            ArrayList offset = new ArrayList();
            offset.add(scrollX);
            offset.add(scrollY);
            setDefaultContentOffset(offset);
        }
    }

    public final boolean isHorizontal(){
        int direction = ((Number) this.data.get("direction")).intValue();
        boolean isWrap = ((boolean) this.data.get("wrap"));
        // wrap flips the low bit of direction before the test, because a wrapped horizontal list
        // is laid out as columns; direction 0 without wrap and direction 1 with wrap are both
        // horizontal.
        return  (isWrap ? direction ^ 1 : direction) == 0 ? true : false;
    }

    public void setItemAnimDuration(Number time){
        applyItemAnimDuration(time);
    }

    public void applyItemAnimDuration(Number time){
        // Converts seconds to milliseconds and splits them into six shares: add and remove take
        // one share, change and move take two. For example, 0.6 gives 100 ms and 200 ms.
        long d = (long)(time.floatValue() * 1000.0f) / 6L;
        RecyclerView.ItemAnimator a = recyclerView.getItemAnimator();
        a.setAddDuration(d);
        a.setRemoveDuration(d);
        a.setChangeDuration(d *2);
        a.setMoveDuration(d *2);
        refreshItems();
    }

    public final void refreshItems() {
        // Works on a copy so items keeps every child in insertion order; items excluded from
        // layout are dropped and the rest are sorted by ascending z-index.
        ArrayList<GestureTransformLayout> items = new ArrayList(this.items);
        Iterator iterator = items.iterator();
        while(iterator.hasNext()){
            GestureTransformLayout item = (GestureTransformLayout) iterator.next();
            if(!item.getIncludeInLayout()){
                iterator.remove();
            }
        }

        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                GestureTransformLayout item1 = (GestureTransformLayout)o1;
                GestureTransformLayout item2 = (GestureTransformLayout) o2;
                return item1.getZindex()- item2.getZindex();
            }
        });

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // diff the old and new lists and dispatch the changes to the adapter
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(adapter.new ItemDiffCallback(adapter.data,items),true);
                // The adapter's data must already be the new list when updates are dispatched,
                // because the RecyclerView reads items from it while applying them; detecting
                // moves lets a z-index reorder animate as moves.
                adapter.data = items;
                result.dispatchUpdatesTo(adapter);
            }
        });
    }

    @Override
    public void insertView(View view, int index) {
        // Appended at the end; order and visibility in the shown list come from refreshItems.
        items.add((GestureTransformLayout) view);
    }

    @Override
    public void resume() {
        super.resume();
        restoreContentOffset();
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        // Created lazily on first use and kept afterwards.
        if(this.syncable == null){
            this.syncable = new SynchroPropertyUpdater(this);
        }

        return this.syncable;
    }

    @Override
    public void onFirstLayout() {
        restoreContentOffset();
    }

    @Override
    public boolean pushProgress(boolean others, boolean force) {
        boolean pushed = false;
        // Progress is the scrolled pixels over the scrollable rest, times 100, e.g. a range of
        // 3000, a width of 1000 and scrollX 500 give 25. Nothing is pushed while the content fits
        // on the scrolled axis.
        if(getSyncable().hasProperty("scroll")){
            int scrollRangeX = recyclerView.computeHorizontalScrollRange();
            int scrollRangeY = recyclerView.computeVerticalScrollRange();

            if(scrollRangeX !=0 || scrollRangeY != 0){
                int width = getWidth();
                int height = getHeight();
                int restX = scrollRangeX - width;
                int restY = scrollRangeY - height;
                int rest = isHorizontal() ? restX : restY;
                if(rest > 0){
                    float percent = (float)((isHorizontal() ? scrollX : scrollY) * 100) / (float)rest;
                    pushed = getSyncable().applyProperty("scroll",percent,others,force);
                }
            }
        }

        return pushed;
    }

    @Override
    public boolean isChildOf(Element element) {
        boolean isIt = false;
        // True only when the element's parent is one of the RecyclerView's current child cells,
        // meaning it is bound to a cell that is laid out now; other element types always give
        // false.
        if(element instanceof GestureTransformLayout){
            GestureTransformLayout item = (GestureTransformLayout) element;
            ViewParent v = item.getParent();
            int lenChildren = recyclerView.getChildCount();
            for(int i = 0; i < lenChildren; i++){
                if(recyclerView.getChildAt(i) == v){
                    isIt = true;break;
                }
            }
        }

        return isIt;
    }

    public void setDefaultContentOffset(ArrayList offset) {

        // Offsets are absolute pixels; for example, x 500 with totalDx 200 scrolls right by 300.
        final int x = ((Number)offset.get(0)).intValue();
        final int y = ((Number)offset.get(1)).intValue();

        // While a synced scroll is pending, the stored offsets are left alone. -1 on an axis means
        // that axis is not scrolled. A RecyclerView scrolls by deltas from the offsets it has
        // reported (totalDx, totalDy).
        if(!getSyncable().pending){
            scrollX = x;
            scrollY = y;
        }

        // ready is inherited; before it is set, only the stored offsets change, and
        // restoreContentOffset can apply them later.
        if(ready){
            if(recyclerView !=null && x != -1) recyclerView.scrollBy(x - totalDx,0);
            if(recyclerView !=null && y != -1) recyclerView.scrollBy(0,y - totalDy);
        }
    }

    public void setIsUserScroll(Boolean isUserScroll) {
        this.isUserScroll = isUserScroll;
    }

    @Override
    public void attach() {
        super.attach();
        // Rebuilds the adapter's list, then requests a full rebind on the UI thread.
        refreshItems();

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notify the adapter's observers that the data changed
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reportValue(String property, float value, boolean force) {

        // Marks a synced scroll as in progress so that setDefaultContentOffset keeps scrollX and
        // scrollY; ScrollListener clears the flag when scrolling goes idle.
        getSyncable().pending = true;

        // -1 marks an axis that is not to be scrolled; any property other than scroll leaves both
        // at -1.
        float scrollX = -1;
        float scrollY = -1;

        if(property.equals("scroll")){
            int rangeX = recyclerView.computeHorizontalScrollRange();
            int rangeY = recyclerView.computeVerticalScrollRange();
            if(isHorizontal()){
                int originSize = transform2 != null ? ((Number) transform2.get("width")).intValue() : ((Number)((HashMap)this.data.get("constraint")).get("width")).intValue();//view自体の大きさ scrollRangeはscroll自体が可能な最大値
                // value is a percentage of the scrollable rest; for example, 25 with a range of
                // 3000 and a size of 1000 gives 500 pixels.
                scrollX = value * (float)(rangeX - originSize ) / 100.0f;
            }else{
                int originSize = transform2 != null ? ((Number) transform2.get("height")).intValue() : ((Number)((HashMap)this.data.get("constraint")).get("height")).intValue();//view自体の大きさ scrollRangeはscroll自体が可能な最大値
                scrollY = value * (float) (rangeY - originSize) / 100.0f;
            }
        }

        // Animated when ready and not forced; otherwise it scrolls at once through
        // setDefaultContentOffset, which, with pending set, neither stores the offset nor scrolls
        // before ready.
        if(ready && !force){
            if(recyclerView !=null && scrollX != -1) recyclerView.smoothScrollBy((int) scrollX - totalDx, 0);
            if(recyclerView !=null && scrollY != -1) recyclerView.smoothScrollBy(0, (int) scrollY - totalDy);
        }else{
            ArrayList offset = new ArrayList();
            offset.add(scrollX);
            offset.add(scrollY);
            setDefaultContentOffset(offset);
        }
    }
}
