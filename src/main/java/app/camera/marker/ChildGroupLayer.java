/*
 * Opens and closes a group's children together with the group. attach walks the ids in
 * "flat_child_ids", schedules each found, detached, visible child and collects their promises.
 * startAnimations waits on all of those promises and flushes the update as done or failed. detach
 * first detaches each listed child that is found and attached, then the group itself.
 */
package app.camera.marker;

import android.content.Context;

import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.scene.core.Element;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A group that closes and schedules the children listed in "flat_child_ids".
 */
public class ChildGroupLayer extends DetectorOverlay {

    public ChildGroupLayer(Context context) {
        super(context);

        updateBlocked = true;
    }

    /**
     * An empty list flushes as done at once. Otherwise all promises are joined with
     * DefaultDeferredManager.when: done fires after every child resolves and fail on the first
     * rejection, both flushing with the current updateMode.
     */
    public void startAnimations(List<Promise> animations) {
        if(animations.isEmpty() == false) {
            Promise[] array = animations.toArray(new Promise[animations.size()]);

            // flush the update once all child animations are done, or as failed when one fails
            Promise concatObservable = new DefaultDeferredManager().when(array);

            concatObservable.done(new DoneCallback() {
                @Override
                public void onDone(Object value) {
                    MultipleResults onCompleted = (MultipleResults) value;
                    ChildGroupLayer.this.flushUpdate(true, updateMode);
                }
            });
            concatObservable.fail(new FailCallback() {
                @Override
                public void onFail(Object value) {
                    OneReject onError = (OneReject) value;
                    ChildGroupLayer.this.flushUpdate(false, updateMode);
                }
            });
        } else {
            flushUpdate(true, updateMode);
        }
    }

    /**
     * Any element that is not hidden qualifies; the group relation itself is not checked here.
     */
    @Override
    public boolean isChildOf(Element element) {
        return element.getHidden() == false;
    }

    @Override
    public void detach() {

        HashMap data = this.data;

        // With no data there are no children, but the parent still closes.
        if(data == null) {
            super.detach();
            return;
        }

        Object childIds = data.get("flat_child_ids");

        if (childIds != null && childIds instanceof ArrayList) {
            // Children that are not found or are already detached are skipped.
            for (String childId : (ArrayList<String>) childIds) {
                Element viewProxy = ((ViewProxyManager) manager).getViewProxy(childId);

                if (viewProxy != null && viewProxy.isAttached()) {
                    viewProxy.detach();
                }
            }
        }

        super.detach();
    }

    @Override
    public void attach() {

        HashMap data = this.data;

        if(data == null) {
            return;
        }

        // Until ready, this only marks needToBeAllocated and skips super.attach.
        if(ready == false) {
            needToBeAllocated = true;
            return;
        }

        Object childIds = data.get("flat_child_ids");

        ArrayList<Promise> animations = new ArrayList<Promise>();

        if (childIds != null && childIds instanceof ArrayList) {
            for (String childId : (ArrayList<String>) childIds) {
                Element viewProxy = ((ViewProxyManager) manager).getViewProxy(childId);

                // A child with no proxy yet is recorded in pendingOpens under its id with this
                // group's proxy id. A found child that stays detached, such as a hidden one, is
                // flagged to be allocated. Already attached children are left alone.
                if (viewProxy != null && viewProxy.isAttached() == false && isChildOf(viewProxy)) {

                    Promise animator = viewProxy.scheduleAttach(updateMode);
                    animations.add(animator);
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

        // Children are scheduled before the parent's attach runs.
        startAnimations(animations);

        super.attach();
    }
}
