// Stand-in for the Cordova host's side (the Cordova host can't run here): a CordovaWebView over an android WebView
// that is the activity's content.
package org.apache.cordova;

import android.view.View;
import android.webkit.WebView;

public class CordovaWebViewImpl implements CordovaWebView {
    private final WebView webView;

    public CordovaWebViewImpl(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public View getView() {
        return webView;
    }
}
