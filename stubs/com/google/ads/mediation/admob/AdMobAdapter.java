// Stand-in for Google AdMob's own network adapter (no ad network is reachable here): only its class is named.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
