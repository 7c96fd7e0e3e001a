package app.routing;

import n.g.a.a.f_2;

/**
 * Wraps a fixed key string, which d() returns unchanged.
 */
public class RouteKey extends f_2.h_2 {

    public final String key;

    public RouteKey(RoutingHolder holder, String key) {
        this.key = key;
    }

    @Override
    public String d() {
        return this.key;
    }

}
