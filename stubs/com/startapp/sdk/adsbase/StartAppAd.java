// Stand-in for StartApp's interstitial (no ad network is reachable here): there is no ad to show.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void showAd(Context context) {
        Log.i("StartAppAd", "no ad to show");
    }

    /**
     * Empty here; StartApp's turns off its splash ad.
     */
    public static void disableSplash() {
    }
}
