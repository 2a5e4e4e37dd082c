// Stand-in for Apache Cordova's web view interface (the Cordova host can't run here): the members EngineApi calls.
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {
    void loadUrl(String url);

    View getView();
}
