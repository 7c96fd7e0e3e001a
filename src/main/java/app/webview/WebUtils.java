package app.webview;

import android.content.Intent;
import android.net.Uri;

/**
 * The web views' callbacks, and the intent that hands a URL to another app.
 */
public class WebUtils {

    /**
     * Told when a page has finished loading.
     */
    public static abstract class PageLoadedCallback {
        public abstract void onPageLoaded(String url);
    }

    /**
     * Both ways of a page's bridge: onJsMessage takes the page's JSON messages, sendEventToJs
     * sends an event with its arguments to the page.
     */
    public static abstract class BridgeCallback {
        public abstract void onJsMessage(String json);

        public abstract void sendEventToJs(String event, Object args);
    }

    /**
     * Web pages stay in the web view (null); any other scheme (mailto:, tel:, market:, ...) is
     * viewed by the app that handles it.
     */
    public static Intent intentForUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
