// Stand-in for Apache Cordova's host interface (the Cordova host can't run here): the members EngineApi calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {
    Activity getActivity();

    Context getContext();
}
