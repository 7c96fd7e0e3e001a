/*
 * Holds the lifecycle state of a scene element. request records the id, data and manager.
 * scheduleAttach and attach settle the promise for a load, and detach, hide and clear end it.
 * resume attaches again only when allocation was requested while the element was inactive. Event
 * callbacks are kept by event name, one callback per name.
 */
package app.camera.marker;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.scene.core.Element;
import app.scene.core.Priority;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base scene element. It tracks an attached flag and one pending promise that attach completes
 * and detach fails.
 */
public class ComponentProxy implements Element {

    public WeakReference<Context> contextRef = null;
    public HashMap<String, Runnable> runnables = null;
    public HashMap data = null;
    public JsCallback manager = null;
    public String proxyId = null;
    public Boolean hidden = false;
    public HashMap<Object, Object> values = null;
    public boolean retainable = true;
    /**
     * Settled only while still pending, so after the first resolve or reject, later attach or
     * detach calls leave it unchanged.
     */
    public Promise pendingPromise = null;
    public Priority loadMode = Priority.IMMEDIATE;
    /**
     * When true, attach still marks the element active but leaves the promise pending, so it
     * settles only through a later resolvePromise call.
     */
    public boolean deferred = false;

    public boolean foreground = false;
    public boolean active = false;

    /**
     * Set through setNeedToBeAllocated and consumed by the next resume, which clears it before
     * attaching.
     */
    public boolean needsAllocation = false;

    public ComponentProxy(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.runnables = new HashMap();
        List children = new ArrayList();
        this.values = new HashMap();
    }

    @Override
    public Promise request(JsCallback scene, String proxyId, HashMap data) {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = scene;
        // Only stores the three values; no promise is produced here.
        return null;
    }

    @Override
    public boolean isChildOf(Element proxy) {
        // Answers true for any element, including null.
        return true;
    }

    /**
     * Replaces any earlier promise, then calls attach, which completes it at once unless deferred
     * is set.
     */
    @Override
    public Promise scheduleAttach(Priority mode) {
        loadMode = mode;
        pendingPromise = new DeferredObject();
        attach();
        return pendingPromise;
    }

    /**
     * A rejection with IMMEDIATE also recycles the manager, which must then be a ViewProxyManager;
     * detach rejects with NORMAL, so it never triggers the recycle.
     */
    public void resolvePromise(boolean completed, Priority mode) {
        if (pendingPromise != null && pendingPromise.isPending()) {
            if (completed) {
                ((DeferredObject) pendingPromise).resolve(mode);
            } else {
                ((DeferredObject) pendingPromise).reject(mode);
                if (mode == Priority.IMMEDIATE) {
                    ((ViewProxyManager) this.manager).recycle();
                }
            }
        }
    }

    public Context getContext() {
        // Null if no context was given or if the context has been garbage collected, because only
        // a weak reference is held.
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Each value must be a map whose "data" entry is stored under the same key and merged into the
     * existing values: {"color": {"data": "red"}} sets values["color"] to "red". A null or empty
     * input replaces all values with an empty map instead.
     */
    public void loadValues(HashMap<String, Object> vals) {
        if (vals != null && vals.size() > 0) {
            Set<String> keys = vals.keySet();
            for (String key: keys) {
                HashMap obj = (HashMap) vals.get(key);
                values.put(key, obj.get("data"));
            }
        } else {
            values = new HashMap();
        }
    }

    public void setRetainable(Boolean retainable) {
        this.retainable = retainable;
    }

    @Override
    public void clear() {
        detach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void requestPermissions(List<String> permissions) { }

    @Override
    public void resume() {
        foreground = true;
        // Clearing the flag before attach makes a later resume skip reattaching; an element that
        // is already active only gets its flag left set.
        if (this.needsAllocation && !this.active ) {
            this.needsAllocation = false;
            this.attach();
        }
    }

    @Override
    public HashMap getData() {
        return this.data;
    }

    @Override
    public boolean getHidden() {
        return this.hidden;
    }

    @Override
    public JsCallback getManager() {
        return this.manager;
    }

    @Override
    public String getProxyId() {
        return this.proxyId;
    }

    @Override
    public boolean isAttached() {
        return this.active;
    }

    @Override
    public void detach() {
        // NORMAL is passed so the rejection does not recycle the manager.
        resolvePromise(false, Priority.NORMAL);
        active = false;
    }

    @Override
    public void setNeedToBeAllocated(boolean need) {
        this.needsAllocation = need;
    }

    @Override
    public void removeEventListener(String event) {
        runnables.remove(event);
    }

    @Override
    public void stop() {
        foreground = false;
    }

    @Override
    public void runOnEvent(String event, Runnable callback) {
        // A second registration for the same event replaces the first.
        runnables.put(event, callback);
    }

    @Override
    public void attach(){
        // Active is set even when deferred, so isAttached reports true before the promise settles.
        active = true;
        if (!deferred) {
            resolvePromise(true, loadMode);
        }

    }

    @Override
    public void release() { }

    @Override
    public void show() {
        // show and hide reuse attach and detach, so they also settle the pending promise.
        attach();
    }

    @Override
    public void hide() {
        detach();
    }

}
