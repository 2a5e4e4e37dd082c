// Stand-in for Google's consent form (its server can't be reached here): load() reports it loaded, show() reports
// it opened; the choice is the user's.
package com.google.ads.consent;

import android.content.Context;
import android.util.Log;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        listener = builder.listener;
    }

    /**
     * Reports loaded at once; Google's fetches the form first and may report an error instead.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        Log.i("ConsentForm", "shown");
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicy) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
