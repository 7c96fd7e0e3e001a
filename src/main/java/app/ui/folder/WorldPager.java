/*
 * A horizontal RecyclerView that snaps one page at a time, shows one world per folder and drives
 * each world's load events in the script engine. Pages come from the model's viewFolderIds list,
 * each mapped through worldIds to its first world id. WorldAdapter binds a WorldHolder per page
 * and unbinds it on recycle. Touch input is ignored, so pages change only through
 * setCurrentPosition or settle, both going through selectPosition. That method announces the new
 * world, unloads the previous one and frees image memory, then attaches the new world and fires
 * WORLD_LOADED, deferred until creation when the world does not exist yet.
 */
package app.ui.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gospelurbain.radio.R;
import app.camera.marker.DeferredLayer;
import app.publication.download.PublicationLoader;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.util.DeviceInfo;
import app.util.GlideClearTask;
import app.util.ThreadUtils;
import app.world.WorldViewController;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldPager extends RecyclerView implements WorldViewController  {

    public WorldPager(Context context, PublicationLoader model) {
        super(context);

        this.setId(generateViewId());

        // horizontal orientation, not reversed
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        // -1 means nothing is selected yet, so the first selectPosition unloads nothing.
        this.selectedPosition = -1;
        this.model = model;

        this.snapHelper = new PagerSnapHelper();
        this.snapHelper.attachToRecyclerView(this);

        this.adapter = new WorldAdapter(this);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.setLayoutManager(layoutManager);

        this.setHasFixedSize(true);

        boolean vmV2 = DeviceInfo.isVmV2();
        // With an item cache of 0, a page leaving the screen is recycled, and so unbound, right
        // away; vmV2 devices keep one extra page bound.
        this.setItemViewCacheSize(vmV2 ? 1 : 0);

        this.setAdapter(this.adapter);
    }

    @Override
    public void clear() {
        // Drops both references. Afterwards settle does nothing, and deferred WORLD_LOADED
        // callbacks skip their script call.
        if (null != this.adapter) {
            this.adapter.pager = null;
        }
        this.adapter = null;
        this.model = null;
    }

    /**
     * Re-selects whatever page is current. Nothing happens if that page is already selected, or
     * after clear().
     */
    @Override
    public void settle() {
        if (null != this.model) {
            this.selectPosition(this.getCurrentPosition());
        }
    }

    public int selectedPosition;

    public PublicationLoader model;
    public WorldAdapter adapter;

    public PagerSnapHelper snapHelper;

    /**
     * Maps a page to the first world id of its folder: with viewFolderIds [a, b] and worldIds {b:
     * [w7, w8]}, position 1 gives w7. Returns null when the model or its data is missing.
     */
    public final String worldIdAt(int position) {
        if (null != this.model) {
            if (null != this.model.data) {
                ArrayList<HashMap<String, HashMap<String, ArrayList<String>>>> viewFolderIds = (ArrayList<HashMap<String, HashMap<String, ArrayList<String>>>>) this.model.data.get("viewFolderIds");
                HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>) this.model.data.get("worldIds");
                Object folderId = viewFolderIds.get(position);
                ArrayList<String> stages = worldIds.get(folderId);

                return stages.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Does nothing for the already selected position. WORLD_DISPLAYED fires for the new world at
     * once. A previous world is detached, then sent WORLD_UNLOADED if it was created, or has its
     * pending creation callback dropped otherwise. The DeviceInfo allocation total, the image
     * cache and the heap are cleared before the new world loads.
     */
    public final void selectPosition(final int position) {
        if (position != this.selectedPosition) {
            ((ViewProxyManager)this.model.v8Manager).evaluateScript(new StringBuilder("window.core.triggerEvent('").append(this.worldIdAt(position)).append("', 'WORLD_DISPLAYED')").toString(), null);

            if ((-1 != this.selectedPosition) && (this.selectedPosition != position)) {
                DeviceInfo.totalAllocated = 0;

                String worldId = this.worldIdAt(this.selectedPosition);

                DeferredLayer worldView = (DeferredLayer) ((ViewProxyManager)this.model.v8Manager).getViewProxy(worldId);
                if (null != worldView) {
                    if (worldView.running) {
                        worldView.detach();
                    }
                    if (worldView.worldCreated) {
                        ((ViewProxyManager)this.model.v8Manager).evaluateScript(new StringBuilder("window.core.triggerEvent('").append(worldId).append("', 'WORLD_UNLOADED')").toString(), null);
                    } else {
                        worldView.worldCreatedCallback = null;
                    }
                }

                ThreadUtils.runOnUiThread(new GlideClearTask());
                System.gc();
            }

            this.selectedPosition = position;

            // Posted, so it runs after the current layout pass, when the new page's holder may
            // have registered its world view. The world is attached if it is not running, and
            // WORLD_LOADED fires now if the world was created, otherwise later from
            // worldCreatedCallback.
            this.post(new Runnable() {
                @Override
                public void run() {
                    String worldId = WorldPager.this.worldIdAt(position);

                    if (worldId != null) {
                        DeferredLayer worldView = (DeferredLayer) ((ViewProxyManager)WorldPager.this.model.v8Manager).viewProxies.get(worldId);

                        if (worldView != null) {
                            if (!worldView.running) {
                                worldView.attach();
                            }

                            if (worldView.worldCreated) {
                                ((ViewProxyManager)WorldPager.this.model.v8Manager).evaluateScript(new StringBuilder("window.core.triggerEvent('").append(worldId).append("', 'WORLD_LOADED')").toString(), null);
                            } else {
                                // fire WORLD_LOADED once the world has been created
                                worldView.worldCreatedCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Covers clear() running before the world finished
                                        // creation.
                                        if ((WorldPager.this.model != null) && (WorldPager.this.model.v8Manager != null)) {
                                            ((ViewProxyManager) WorldPager.this.model.v8Manager).evaluateScript(new StringBuilder("window.core.triggerEvent('").append(worldId).append("', 'WORLD_LOADED')").toString(), null);
                                        }
                                    }
                                };
                            }
                        }
                    }
                }
            });
        }

    }

    // adapter position of the page the snap helper currently rests on
    @Override
    public int getCurrentPosition() {
        RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        View centerView;
        int pos = -1;
        if (layoutManager != null && ((centerView = this.snapHelper.findSnapView(layoutManager)) != null)) {
            pos = this.getChildAdapterPosition(centerView);
        }

        return pos;
    }

    @Override
    public String getCurrentWorldId() {
        return this.worldIdAt(this.getCurrentPosition());
    }

    @Override
    public void setCurrentPosition(int position) {
        // scrollToPosition jumps without animation, and the selection then uses the given position
        // rather than reading the snap view.
        this.scrollToPosition(position);
        this.selectPosition(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false from both touch handlers keeps user swipes from scrolling the pager.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    public class WorldAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // The page count is the number of folders in viewFolderIds, so model and its data must
            // be set.
            return ((ArrayList<HashMap<String, HashMap<String, ArrayList<String>>>>)WorldPager.this.model.data.get("viewFolderIds")).size();
        }

        @Override
        public WorldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.psc_view_folder_fragment, parent, false);

            return new WorldHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Resolves the world id the same way worldIdAt does and binds the holder with the
            // adapter's pager, which clear() sets to null, and the model's script manager.
            WorldHolder holder = (WorldHolder) viewHolder;
            ArrayList<HashMap<String, HashMap<String, ArrayList<String>>>> viewFolderIds = (ArrayList<HashMap<String, HashMap<String, ArrayList<String>>>>)WorldPager.this.model.data.get("viewFolderIds");
            HashMap<String, ArrayList<String>> worldIds = (HashMap<String, ArrayList<String>>)WorldPager.this.model.data.get("worldIds");
            Object object = viewFolderIds.get(position);
            ArrayList<String> worldIds2 = worldIds.get(object);
            String worldId = worldIds2.get(0);

            WorldPager pager = this.pager;
            JsCallback host = WorldPager.this.model.v8Manager;

            holder.bindTo(pager, host, worldId);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            WorldHolder holder = (WorldHolder) viewHolder;
            // Unbinding on recycle detaches the world view and tells the script to clear that
            // world.
            holder.unbind();
        }

        public WorldPager pager;

        private WorldAdapter(WorldPager pager) {
            this.pager = pager;
        }
    }
}
