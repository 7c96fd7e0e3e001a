package app.routing;

import org.solovyev.android.checkout.Billing;

/**
 * Wraps a fixed key string, which getPublicKey() returns unchanged.
 */
public class RouteKey extends Billing.DefaultConfiguration {

    public final String key;

    public RouteKey(RoutingHolder holder, String key) {
        this.key = key;
    }

    @Override
    public String getPublicKey() {
        return this.key;
    }

}
