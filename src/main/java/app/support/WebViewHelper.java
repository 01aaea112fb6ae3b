package app.support;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Set-up of the in-app document pages.
 */
public class WebViewHelper {

    /**
     * Installs both clients and turns on JavaScript and DOM storage, which hosted documents need.
     */
    public static void setup(WebView webView, WebViewClient client, WebChromeClient chromeClient) {
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Whether the page must be requested by POST. The app's pages are plain GET documents, so
     * none does.
     */
    public static boolean needsPost(String url) {
        return false;
    }
}
