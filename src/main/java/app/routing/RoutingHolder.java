package app.routing;

import n.g.a.a.f_2;

/**
 * Lazily created singleton. session and client start out null.
 */
public class RoutingHolder {

    public static RoutingHolder instance;

    public f_2 session = null;
    public n.g.a.a.a_2 client = null;

    public static synchronized RoutingHolder getInstance() {
        if (instance == null) {
            instance = new RoutingHolder();
        }
        return instance;
    }

}
