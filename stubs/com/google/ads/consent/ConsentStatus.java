// Stand-in for Google's consent SDK (its server can't be reached here): the user's consent.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
