/*
 * Binds a RecyclerView page to one world's view proxy and releases it on recycle. bindTo reuses
 * the proxy registered under the world id, or creates and attaches a transparent DeferredLayer. It
 * then registers the proxy, sets a WorldCreateTask as its layoutCallback and moves it into this
 * item view. unbind empties the item view, detaches the world view, asks the script to clear the
 * world and resets host and worldId, which makes pending creation callbacks skip their work.
 */
package app.ui.folder;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.marker.DeferredLayer;
import app.camera.marker.GestureTransformLayout;
import app.scene.core.Element;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;

public class WorldHolder extends RecyclerView.ViewHolder {

    public void bindTo(WorldPager pager, JsCallback host, String worldId) {
        if (null != worldId) {
            this.host = host;
            this.worldId = worldId;

            GestureTransformLayout view = (GestureTransformLayout)((ViewProxyManager)host).getViewProxy(worldId);

            if (null == view) {
                view = new DeferredLayer(this.itemView.getContext());
                view.setBackgroundColor(0x00);
                ((DeferredLayer) view).attach();
            }

            ((ViewProxyManager)this.host).registerViewProxy(this.worldId, view);

            ((DeferredLayer)view).layoutCallback = new WorldCreateTask(this, this.worldId, (DeferredLayer)view, pager);

            // A View can have only one parent, so a reused proxy is removed from its earlier page
            // before addView.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup)view.getParent()).removeView(view);
            }

            ((ViewGroup)this.itemView).addView(view);
        }
    }

    public void unbind() {
        View view = this.itemView;
        if (null != view) {
            ((ViewGroup) view).removeAllViews();
        }
        JsCallback localHost = this.host;
        if (null != localHost) {
            String localWorldId = this.worldId;
            if (null != localWorldId) {
                Element worldView = ((ViewProxyManager)localHost).getViewProxy(localWorldId);
                if (null != worldView) {
                    if (worldView.isAttached()) {
                        worldView.detach();
                    }
                }
                ((ViewProxyManager)this.host).evaluateScript(new StringBuilder("window.core.clearWorld('").append(this.worldId).append("')").toString(), null);
            }
        }
        this.host = null;
        this.worldId = null;
    }

    public WorldHolder(View view) {
        super(view);
    }

    public JsCallback host = null;
    public String worldId = null;

    /**
     * Shared by all holders; it stays true until the first world creation completes, which then
     * triggers one settle.
     */
    public static boolean pendingSelect = true;
}
