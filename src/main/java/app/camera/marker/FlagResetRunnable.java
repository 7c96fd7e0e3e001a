/*
 * Runnable that clears the target PurchaseView's purchaseChecked flag when run, letting the reset
 * be posted or delayed.
 */
package app.camera.marker;

    public class FlagResetRunnable implements Runnable
    {
        public final PurchaseView target;

        public FlagResetRunnable(PurchaseView target) 
        {
                this.target = target;
        }



        @Override
        public void run()
        {
                target.purchaseChecked = false;
        }
    }
