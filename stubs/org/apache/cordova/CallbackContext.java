// Stand-in for Apache Cordova's callback to the page (the Cordova host can't run here): it keeps what the plug-in
// answered, for the host to hand on.
package org.apache.cordova;

public class CallbackContext {
    private String message;

    /**
     * Only keeps the answer; Cordova's sends it to the page.
     */
    public void success(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
