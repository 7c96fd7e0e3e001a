package app.camera.marker;

public class ProxyRequestCallback extends n.g.a.a.o_2.b_2 {
    public final n.g.a.a.h0 request;
    public final PurchaseView owner;
    public final Runnable callback;

    public ProxyRequestCallback(PurchaseView purchaseView, n.g.a.a.h0 requestInfo, Runnable callback) {
        owner = purchaseView;
        request = requestInfo;
        this.callback = callback;
    }

    /**
     * source must be an n.g.a.a.f_2.k_2, or the cast throws. The URL comes from the request, with
     * callback wrapped in a PurchaseCallback.
     */
    @Override
    public void a(n.g.a.a.i_2 source) {
        String url = request.d;
        PurchaseView.PurchaseCallback listener = owner.new PurchaseCallback(callback);

        n.g.a.a.f_2.k_2 proxyRequest = (n.g.a.a.f_2.k_2) source;

        proxyRequest.this$0.j(new n.g.a.a.r(url), proxyRequest.b(listener), proxyRequest.a);
    }
}
