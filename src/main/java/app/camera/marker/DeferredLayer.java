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

    /**
     * The pagers open a world as they lay it out, before the script has created it: until then
     * the opening waits, and the script's load of the created world carries it out (resume).
     */
    @Override
    public void attach() {
        if (this.data == null) {
            this.needToBeAllocated = true;
            return;
        }
        super.attach();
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
