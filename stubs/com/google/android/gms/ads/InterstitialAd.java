// Stand-in for Google AdMob's interstitial (no ad network is reachable here): a load finds no ad unless
// AdRequest.fill is on; then show() reports the ad opened and closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = AdRequest.fill;
        Log.i("InterstitialAd", "load " + adUnitId + (loaded ? ": loaded" : ": no fill"));
        if (adListener != null) {
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reports opened and closed even with nothing loaded; AdMob shows nothing until an ad has
     * loaded.
     */
    public void show() {
        Log.i("InterstitialAd", "show " + adUnitId);
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
