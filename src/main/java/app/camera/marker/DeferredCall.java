/*
 * Runnable that calls triggerPurchaseEvent on the target PurchaseView when run, so the call can be
 * posted or scheduled.
 */
package app.camera.marker;

    public class DeferredCall implements Runnable
    {
        public final PurchaseView target;

        public DeferredCall(PurchaseView target)
        {
                this.target = target;

        }
        @Override
        public void run()
        {
                target.triggerPurchaseEvent();

        }
    }
