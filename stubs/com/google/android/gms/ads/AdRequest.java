// Stand-in for Google AdMob's ad request (no ad network is reachable here).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    /** AdMob's code for a request that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Whether a load finds an ad: never here, unless a test's own call turns it on. */
    public static boolean fill = false;

    private AdRequest() {
    }

    public static class Builder {
        /**
         * The extras are dropped; AdMob passes them to the adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
