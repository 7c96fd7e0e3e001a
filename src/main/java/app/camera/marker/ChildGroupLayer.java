package app.camera.marker;

import android.content.Context;

import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.scene.core.Element;
import n.d.i_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * A group that unloads and schedules the children listed in "flat_child_ids".
 */
public class ChildGroupLayer extends DetectorOverlay {

    public ChildGroupLayer(Context context) {
        super(context);

        updateBlocked = true;
    }

    public void startAnimations(List<i_2> animations) {
        // An empty list flushes at once as a success.
        if(animations.isEmpty() == false) {
            n.f.c_2.e(n.d.j.a_2.class);
            Executors.newCachedThreadPool();

            i_2[] array = animations.toArray(new i_2[animations.size()]);

            if (array == null || array.length == 0) {
                throw new IllegalArgumentException("Arguments is null or its length is empty");
            }

            // flush the update once all child animations are done, or as failed when one fails
            n.d.k.a_2 concatObservable = new n.d.k.a_2(array);

            concatObservable.b(new n.d.c_2() {
                @Override
                public void a(Object value) {
                    n.d.k.c_2 onCompleted = (n.d.k.c_2) value;
                    ChildGroupLayer.this.flushUpdate(true, updateMode);
                }
            });
            concatObservable.d(new n.d.e_2() {
                @Override
                public void a(Object value) {
                    n.d.k.e_2 onError = (n.d.k.e_2) value;
                    ChildGroupLayer.this.flushUpdate(false, updateMode);
                }
            });
        } else {
            flushUpdate(true, updateMode);
        }
    }

    @Override
    public boolean isChildOf(Element element) {
        // Only non-hidden elements count as children to schedule.
        return element.getHidden() == false;
    }

    @Override
    public void unload() {

        HashMap data = this.data;

        // With no data there are no children, but the parent still unloads.
        if(data == null) {
            super.unload();
            return;
        }

        Object childIds = data.get("flat_child_ids");

        if (childIds != null && childIds instanceof ArrayList) {
            for (String childId : (ArrayList<String>) childIds) {
                Element viewProxy = ((ViewProxyManager) manager).getViewProxy(childId);

                if (viewProxy != null && viewProxy.isAttached()) {
                    viewProxy.unload();
                }
            }
        }

        super.unload();
    }

    @Override
    public void destroy() {

        HashMap data = this.data;

        if(data == null) {
            return;
        }

        // Until ready, this only marks needToBeAllocated and skips super.destroy.
        if(ready == false) {
            needToBeAllocated = true;
            return;
        }

        Object childIds = data.get("flat_child_ids");

        ArrayList<i_2> animations = new ArrayList<i_2>();

        if (childIds != null && childIds instanceof ArrayList) {
            for (String childId : (ArrayList<String>) childIds) {
                Element viewProxy = ((ViewProxyManager) manager).getViewProxy(childId);

                // Detached, visible children are scheduled. Unknown ids wait in pendingOpens under
                // this proxy id, and other detached ones are flagged. Attached children are left
                // alone.
                if (viewProxy != null && viewProxy.isAttached() == false && isChildOf(viewProxy)) {

                    i_2 animator = viewProxy.schedule(updateMode);
                    animations.add((i_2) animator);
                } else {
                    if (viewProxy == null) {
                        JsCallback manager = this.manager;
                        String proxyId = this.proxyId;
                        ((ViewProxyManager) manager).pendingOpens.put(childId, proxyId);
                    } else if (viewProxy.isAttached() == false) {
                        viewProxy.setNeedToBeAllocated(true);
                    }
                }
            }
        }

        // Children are scheduled before the parent's destroy runs.
        startAnimations(animations);

        super.destroy();
    }
}
