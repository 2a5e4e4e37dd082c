// Stand-in for StartApp's banner (no ad network is reachable here): a plain placeholder.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class Banner extends TextView {
    public Banner(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFB, 0xC0, 0x2D));
    }

    /** A new banner has not loaded yet, and none loads here. */
    public boolean isFirstLoad() {
        return true;
    }
}
