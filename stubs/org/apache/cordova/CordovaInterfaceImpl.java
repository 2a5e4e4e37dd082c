// Stand-in for the Cordova host's side (the Cordova host can't run here): a CordovaInterface over an Activity.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }
}
