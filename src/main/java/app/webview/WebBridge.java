/*
 * Abstracts the web view operations callers need: script evaluation, JavaScript interfaces, URL
 * loading, page-loaded and bridge callbacks, and scroll and zoom switches. Callers can then work
 * against any implementing view.
 */
package app.webview;

import android.webkit.ValueCallback;

public abstract interface WebBridge {
    public abstract void addJavascriptInterface(Object bridge, String name);

    public abstract void evaluateJavascript(String script, ValueCallback<String> callback);

    public abstract Object getWebViewBridge();

    public abstract void loadUrl(String url);

    public abstract void setLoadedCallback(WebUtils.PageLoadedCallback callback);

    public abstract void setScroll(boolean enabled);

    public abstract void setSupportZoom(boolean enabled);

    public abstract void setWebViewBridgeCallback(WebUtils.BridgeCallback callback);
}
