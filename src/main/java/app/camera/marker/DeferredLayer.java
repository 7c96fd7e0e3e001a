package app.camera.marker;

import android.content.Context;

/**
 * A world: the group that the world pagers show. It tells when the script has created it, and
 * carries the memory warning that its images raise when they outgrow the budget.
 */
public class DeferredLayer extends ChildGroupLayer {

    public boolean memoryWarning = false;
    public boolean worldCreated = false;
    public Runnable worldCreatedCallback = null;

    public DeferredLayer(Context context) {
        super(context);
    }

    public void setMemoryWarning(boolean memoryWarning) {
        this.memoryWarning = memoryWarning;
    }

    /**
     * Runs the callback waiting for the creation once, then drops it.
     */
    public void setWorldCreated(boolean worldCreated) {
        this.worldCreated = worldCreated;
        Runnable callback = this.worldCreatedCallback;
        this.worldCreatedCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
