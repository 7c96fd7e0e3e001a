/*
 * Builds the container's scrolling list once its configuration is stored: it creates the
 * RecyclerView, picks a layout manager, wires the adapter and adds the view to the container. It
 * reads isScrollBar, wrap and, through isHorizontal, direction from owner.data, so request must
 * have stored that map first. The scroll listener and layout managers receive this task and reach
 * the container through its owner field, so scroll totals and the user-scroll flag stay on the
 * container.
 */
package app.camera.marker;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.JustifyContent;
import com.gospelurbain.radio.R;

public class InitTask implements Runnable{
    public final RecyclerContainer owner;
    public InitTask(RecyclerContainer owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        boolean isHorizontal = owner.isHorizontal();
        boolean isScrollBar = (boolean)owner.data.get("isScrollBar");
        // Only the inflated layouts provide a scroll bar; the plain RecyclerView is built in code
        // and sized to fill its parent instead.
        if(isScrollBar) {
            if (isHorizontal) {
                owner.recyclerView = (RecyclerView) LayoutInflater.from(owner.getContext()).inflate(R.layout.horizontal_recycler_view, null);
            } else {
                owner.recyclerView = (RecyclerView) LayoutInflater.from(owner.getContext()).inflate(R.layout.vertical_recycler_view, null);
            }
        }else{
            owner.recyclerView = new RecyclerView(owner.getContext());
            owner.recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        owner.recyclerView.addOnScrollListener(new ScrollListener(this));

        boolean isWrap = ((boolean) owner.data.get("wrap"));
        if(isWrap) {
            owner.layoutManager = new WrapLayoutManager(this, owner.getContext());
            // In a wrapped layout, a horizontal container places items in columns that wrap to new
            // columns sideways, and a vertical one places them in rows that wrap downward.
            if(isHorizontal){
                owner.layoutManager.setFlexDirection(FlexDirection.COLUMN);
            }else{
                owner.layoutManager.setFlexDirection(FlexDirection.ROW);
            }
            owner.layoutManager.setFlexWrap(FlexWrap.WRAP);
            owner.layoutManager.setAlignItems(AlignItems.CENTER);
            owner.layoutManager.setJustifyContent(JustifyContent.CENTER);
            owner.recyclerView.setLayoutManager(owner.layoutManager);
        }else{
            LinearLayoutManager manager = new LinearScrollManager(this, owner.getContext(), isHorizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL ,false);
            owner.recyclerView.setLayoutManager(manager);
        }

        // The adapter starts on the container's own items list, the same list object, until
        // refreshItems gives it a filtered, sorted copy.
        owner.adapter = owner.new ItemAdapter(owner.items);
        owner.recyclerView.setAdapter(owner.adapter);
        owner.addView(owner.recyclerView);

        owner.runOnEvent("forceGestureDetection",null);
    }
}
