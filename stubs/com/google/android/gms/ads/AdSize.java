// Stand-in for Google AdMob's ad sizes (no ad network is reachable here).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
