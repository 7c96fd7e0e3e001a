package app.camera.marker;

import android.content.Context;

import app.scene.manager.ViewProxyManager;
import app.routing.RoutingHolder;

import java.util.List;

/**
 * Reports the purchase state of productId to the script side as OBJECT_* events.
 */
public class PurchaseView extends ComponentProxy {

    public Boolean consumeAfterPurchase = Boolean.FALSE;

    public boolean purchaseChecked = false;

    public String productId;

    public n.g.a.a.z.b_2 inventory;

    public PurchaseView(Context context) {
        super(context);
    }

    @Override
    public void setRetainable(Boolean value) {
        boolean wasRetainable = retainable;
        super.setRetainable(value);
        // Fires only on a change from retainable to not retainable while active and in the
        // foreground. value is unboxed, so it must not be null.
        if (active && foreground && (wasRetainable && !value)) {
            triggerPurchaseEvent();
        }
    }

    /**
     * Sends nothing until queryPurchases has filled inventory. After that, a missing purchase or a
     * null check result is reported as OBJECT_NOT_PURCHASED.
     */
    public final void triggerPurchaseEvent() {
        if (inventory != null) {
            n.g.a.a.v0 purchase = inventory.b(productId);
            if (purchase != null) {
                if (inventory.a(purchase, n.g.a.a.h0.a_2.PURCHASED) != null) {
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

    /**
     * Returns without a query when productId or the billing client is null, and onComplete then
     * never runs. productId is appended to the request's "inapp" list.
     */
    public final void queryPurchases(final Runnable onComplete) {
        if (productId != null && RoutingHolder.getInstance().client != null) {
            final n.g.a.a.z.d_2 queryRequest = new n.g.a.a.z.d_2();
            queryRequest.b.addAll(n.g.a.a.g0.a);
            String id = productId;
            // result of these checks is unused
            n.g.a.a.g0.a.contains("inapp");
            List<String> skus = queryRequest.a.get("inapp");
            skus.contains(id);
            skus.add(id);

            n.g.a.a.o_2 billing = RoutingHolder.getInstance().client;
            n.g.a.a.z.a_2 callback = new n.g.a.a.z.a_2() {
                @Override
                public void a(final n.g.a.a.z.c_2 result) {
                    // result of this check is unused
                    n.g.a.a.g0.a.contains("inapp");
                    final n.g.a.a.z.b_2 inv = result.k.get("inapp");
                    // inventory is replaced and onComplete runs only when the result's b flag is
                    // set. Otherwise the old inventory stays and nothing is reported.
                    if (inv.b) {
                        inventory = inv;

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            };

            // wait for the billing lock
            synchronized (billing.c) {}
            n.g.a.a.f_2.n_2 configuration = billing.b.c;
            n.g.a.a.o_2.d_2 billingState = billing.d;
            // A null inventorySource selects the p_2 query path. Otherwise v is given the source.
            n.g.a.a.z inventorySource = configuration.a.a(billing, billingState);
            (inventorySource == null ? new n.g.a.a.p_2(billing) : new n.g.a.a.v(billing, inventorySource)).b(queryRequest, callback);
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Retainable proxies do not report here. They report when setRetainable drops
        // retainability.
        if (active && !retainable) {
            triggerPurchaseEvent();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Reports once more on destroy, if still in the foreground and not retainable.
        if (foreground && !retainable) {
            triggerPurchaseEvent();
        }
    }

    /**
     * Both outcomes re-query purchases before reporting, so inventory is refreshed when the events
     * fire.
     */
    public class PurchaseResultCallback extends n.g.a.a.u {

        public Runnable onComplete = null;

        public PurchaseResultCallback(Runnable onComplete) {
            super();
            this.onComplete = onComplete;
        }

        @Override
        public void a(final int code, Exception e) {
            queryPurchases(new Runnable() {
                @Override
                public void run() {
                    // Only code 7 is reported as a completed purchase. All other codes produce
                    // OBJECT_PURCHASE_ERROR followed by OBJECT_NOT_PURCHASED.
                    if (code != 7) {
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_ERROR')", null);
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')", null);
                    }
                    else {
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
                        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')", null);
                    }

                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        }

        @Override
        public void b(Object response) {
            final n.g.a.a.h0 purchase = (n.g.a.a.h0) response;

            // The success events wait for the re-query. If that query never completes, nothing is
            // reported.
            queryPurchases(new PurchaseCompleteRunnable(this, purchase));
        }
    }

    public class PurchaseCompleteRunnable implements Runnable {

        public final n.g.a.a.h0 purchase;
        public final PurchaseResultCallback parentCallback;

        public PurchaseCompleteRunnable(final PurchaseResultCallback parentCallback, final n.g.a.a.h0 purchase) {
            this.parentCallback = parentCallback;
            this.purchase = purchase;
        }

        @Override
        public void run() {
            ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')", null);
            ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')", null);

            final Runnable onDone = new Runnable() {
                @Override
                public void run() {
                    if (parentCallback.onComplete != null) {
                        parentCallback.onComplete.run();
                    }
                }
            };

            // consumeAfterPurchase is unboxed and must not be null. When it is set, onComplete
            // runs only after PurchaseConsumer finishes.
            if (consumeAfterPurchase) {
                RoutingHolder.getInstance().client.a(new PurchaseConsumer(PurchaseView.this, purchase, onDone));
            } else {
                onDone.run();
            }
        }
    }

    /**
     * Sends no events. Both outcomes only refresh inventory and then run onComplete.
     */
    public class PurchaseCallback extends n.g.a.a.u<Object> {

        public Runnable onComplete = null;

        public PurchaseCallback(Runnable onComplete) {
            super();
            this.onComplete = onComplete;
        }

        @Override
        public void a(int code, Exception e) {
            queryPurchases(onComplete);
        }

        @Override
        public void b(Object response) {
            queryPurchases(onComplete);
        }
    }
}
