/*
 * Checkout listener that, once billing requests are ready, consumes the given purchase and reports
 * the outcome through the owning PurchaseView.
 */
package app.camera.marker;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;

public class ProxyRequestCallback extends Checkout.EmptyListener {
    public final Purchase request;
    public final PurchaseView owner;
    public final Runnable callback;

    public ProxyRequestCallback(PurchaseView purchaseView, Purchase requestInfo, Runnable callback) {
        owner = purchaseView;
        request = requestInfo;
        this.callback = callback;
    }

    /**
     * Consumes the purchase by its token, with callback wrapped in a PurchaseCallback.
     */
    @Override
    public void onReady(BillingRequests source) {
        String token = request.token;
        // owner.new binds the inner PurchaseCallback to this PurchaseView instance, so the result
        // reaches that view along with callback.
        PurchaseView.PurchaseCallback listener = owner.new PurchaseCallback(callback);

        source.consume(token, listener);
    }
}
