// Stand-in for Google's consent SDK (its server can't be reached here): the location is unknown, so it counts as
// the EU area; the status is kept in memory and reported back on an update.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * Answers at once and never fails; Google's asks its server first.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(consentStatus);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
