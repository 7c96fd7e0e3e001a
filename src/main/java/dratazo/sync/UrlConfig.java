/*
 * Resolves three service base URLs lazily. Each getter reads a named string through AppUtils on
 * its first call and falls back to a fixed default when that returns null. It then caches the
 * result in a public static field, so later calls return the stored value.
 */
package dratazo.sync;

import app.util.AppUtils;

public class UrlConfig {
    /**
     * Null means not yet resolved. Assigning null here makes the next getter call run the lookup
     * again.
     */
    public static String dataHost = null;
    public static String host = null;
    public static String popeyeHost = null;

    public static String getDataHost() {
        if (UrlConfig.dataHost == null) {
            String dataHost = AppUtils.getStringByName("psc_data_host");
            if (dataHost != null) {
                UrlConfig.dataHost = dataHost;
            } else {
                UrlConfig.dataHost = "https://data.service.example";
            }
        }
        return UrlConfig.dataHost;
    }

    public static String getHost() {
        if (UrlConfig.host == null) {
            String host = AppUtils.getStringByName("psc_host");
            if (host != null) {
                UrlConfig.host = host;
            } else {
                UrlConfig.host = "https://service.example";
            }
        }
        return UrlConfig.host;
    }

    public static String getPopeyeHost() {
        if (UrlConfig.popeyeHost == null) {
            String popeyeHost = AppUtils.getStringByName("psc_popeye_host");
            if (popeyeHost != null) {
                UrlConfig.popeyeHost = popeyeHost;
            } else {
                UrlConfig.popeyeHost = "https://popeye.service.example";
            }
        }
        return UrlConfig.popeyeHost;
    }
}
