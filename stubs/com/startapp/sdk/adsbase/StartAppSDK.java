// Stand-in for StartApp's SDK (no ad network is reachable here).
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    /**
     * Ignores the consent, which StartApp records.
     */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
