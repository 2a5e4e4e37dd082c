// Stand-in for Google AdMob's banner (no ad network is reachable here): a load finds no ad unless AdRequest.fill is
// on; then the banner is a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x1A, 0x73, 0xE8));
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Answers synchronously and throws if no listener is set; AdMob loads asynchronously and needs
     * no listener.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "load " + adUnitId + (AdRequest.fill ? ": loaded" : ": no fill"));
        if (AdRequest.fill) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
