// Stand-in for Apache Cordova's plug-in base class (the Cordova host can't run here): the members EngineApi calls.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    /**
     * Sets the fields here; Cordova sets them before this empty hook.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** No action of its own: a plug-in that handles none answers false. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onStop() {
    }
}
