/*
 * After every page load, runs a script that passes the clientHeight of the first child of the
 * body's first child to PSCTextView.receivedFromJavascript, which reports the rendered content
 * height back to the host.
 */
package app.camera.marker;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebPageClient extends WebViewClient {

    public final RichTextView host;

    public WebPageClient(RichTextView host) {
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        String js = "javascript: PSCTextView.receivedFromJavascript(" +
                "document.body.childNodes[0].childNodes[0].clientHeight" +
                ");";
        // The element path must exist in the page, or the script fails in the page and nothing is
        // reported.
        webView.loadUrl(js);
    }

}
