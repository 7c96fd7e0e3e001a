/*
 * Holds one shared Billing session and ActivityCheckout client in public fields, both null until
 * callers assign them; getInstance creates the holder lazily.
 */
package app.routing;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;

public class RoutingHolder {

    public static RoutingHolder instance;

    public Billing session = null;
    public ActivityCheckout client = null;

    public static synchronized RoutingHolder getInstance() {
        if (instance == null) {
            instance = new RoutingHolder();
        }
        return instance;
    }

}
