/*
 * Reports the in-app purchase state of one product to the script side as events on proxyId.
 * queryPurchases asynchronously loads all purchases plus the in-app SKU for productId and stores
 * the result in inventory. triggerPurchaseEvent then reads inventory to emit OBJECT_PURCHASED or
 * OBJECT_NOT_PURCHASED. The lifecycle hooks (setRetainable, resume, attach) re-emit that state
 * when the view is visible and not retainable. The inner listeners handle purchase and other
 * request results by re-querying first, so inventory is current before events fire and onComplete
 * is chained.
 */
package app.camera.marker;

import android.content.Context;

import app.scene.manager.ViewProxyManager;
import app.routing.RoutingHolder;

import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class PurchaseView extends ComponentProxy {

    /**
     * Boxed, but PurchaseCompleteRunnable auto-unboxes it in an if, so it must stay non-null.
     */
    public Boolean consumeAfterPurchase = Boolean.FALSE;

    public boolean purchaseChecked = false;

    /**
     * SKU id that is both queried and looked up. While it is null, queryPurchases does nothing.
     */
    public String productId;

    /**
     * Stays null until the first load that reports in-app products as supported. Until then,
     * triggerPurchaseEvent emits nothing.
     */
    public Inventory.Product inventory;

    public PurchaseView(Context context) {
        super(context);
    }

    @Override
    public void setRetainable(Boolean value) {
        // The previous value is read before the superclass changes it, so an event fires only on a
        // true-to-false transition. For example, retainable true then setRetainable(false) while
        // active and foreground emits; calling it again with false emits nothing.
        boolean wasRetainable = retainable;
        super.setRetainable(value);
        if (active && foreground && (wasRetainable && !value)) {
            triggerPurchaseEvent();
        }
    }

    public final void triggerPurchaseEvent() {
        // Three outcomes: no inventory gives no event, an unknown SKU gives OBJECT_NOT_PURCHASED,
        // and a purchase in the PURCHASED state gives OBJECT_PURCHASED.
        if (inventory != null) {
            Sku purchase = inventory.getSku(productId);
            if (purchase != null) {
                if (inventory.getPurchaseInState(purchase, Purchase.State.PURCHASED) != null) {
                    ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')", null);
                }
                else {
                    ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
                }
            }
            else {
                ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
            }
        }
    }

    public final void queryPurchases(final Runnable onComplete) {
        if (productId != null && RoutingHolder.getInstance().client != null) {
            // One request loads every purchase together with the in-app SKU for productId, so a
            // single callback can refresh both.
            final Inventory.Request queryRequest = Inventory.Request.create().loadAllPurchases();
            String id = productId;
            queryRequest.loadSkus(ProductTypes.IN_APP, id);

            Inventory.Callback callback = new Inventory.Callback() {
                @Override
                public void onLoaded(final Inventory.Products result) {
                    final Inventory.Product inv = result.get(ProductTypes.IN_APP);
                    // inventory is replaced and onComplete runs only when in-app products are
                    // supported. Otherwise the old inventory stays and nothing is reported.
                    if (inv.supported) {
                        inventory = inv;

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            };

            // The result arrives later through the callback. Without a client or productId,
            // onComplete never runs.
            RoutingHolder.getInstance().client.loadInventory(queryRequest, callback);
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Re-reports purchase state after resume while active and not retainable.
        if (active && !retainable) {
            triggerPurchaseEvent();
        }
    }

    @Override
    public void attach() {
        super.attach();
        // Reports once more on attach, if still in the foreground and not retainable.
        if (foreground && !retainable) {
            triggerPurchaseEvent();
        }
    }

    /**
     * Listener for a purchase flow. Both outcomes re-query before emitting events, so inventory
     * reflects the new state.
     */
    public class PurchaseResultCallback extends EmptyRequestListener<Purchase> {

        public Runnable onComplete = null;

        public PurchaseResultCallback(Runnable onComplete) {
            super();
            this.onComplete = onComplete;
        }

        @Override
        public void onError(final int code, Exception e) {
            queryPurchases(new Runnable() {
                @Override
                public void run() {
                    // Error code 7 is reported the same way as a completed purchase. Any other
                    // code emits OBJECT_PURCHASE_ERROR followed by OBJECT_NOT_PURCHASED.
                    if (code != 7) {
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_ERROR')", null);
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
                    }
                    else {
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')", null);
                    }

                    // Runs only once the re-query has delivered a supported inventory, after the
                    // events above.
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        }

        @Override
        public void onSuccess(Purchase response) {
            final Purchase purchase = response;

            // On success, the re-query's completion is handled by PurchaseCompleteRunnable, which
            // emits the events and may consume the purchase.
            queryPurchases(new PurchaseCompleteRunnable(this, purchase));
        }
    }

    /**
     * Emits OBJECT_PURCHASE_COMPLETE and OBJECT_PURCHASED, then either hands the purchase on for
     * consumption or finishes straight away.
     */
    public class PurchaseCompleteRunnable implements Runnable {

        public final Purchase purchase;
        public final PurchaseResultCallback parentCallback;

        public PurchaseCompleteRunnable(final PurchaseResultCallback parentCallback, final Purchase purchase) {
            this.parentCallback = parentCallback;
            this.purchase = purchase;
        }

        @Override
        public void run() {
            ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
            ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')", null);

            // Wraps the parent listener's onComplete so the same continuation can run right away
            // or be passed along with the consumption request.
            final Runnable onDone = new Runnable() {
                @Override
                public void run() {
                    if (parentCallback.onComplete != null) {
                        parentCallback.onComplete.run();
                    }
                }
            };

            if (consumeAfterPurchase) {
                // When consuming, the purchase and onDone go to a ProxyRequestCallback once the
                // client is ready, rather than being finished here.
                RoutingHolder.getInstance().client.whenReady(new ProxyRequestCallback(PurchaseView.this, purchase, onDone));
            } else {
                onDone.run();
            }
        }
    }

    /**
     * Listener for requests whose payload is not used. Success and error alike just re-query and
     * then run onComplete, and it emits no events itself.
     */
    public class PurchaseCallback extends EmptyRequestListener<Object> {

        public Runnable onComplete = null;

        public PurchaseCallback(Runnable onComplete) {
            super();
            this.onComplete = onComplete;
        }

        @Override
        public void onError(int code, Exception e) {
            queryPurchases(onComplete);
        }

        @Override
        public void onSuccess(Object response) {
            queryPurchases(onComplete);
        }
    }
}
