// Stand-in for the ad service's interstitial (not the real ad SDK): loadAd holds an ad at once,
// show uses it up; nothing is fetched or drawn.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Loads at once, unlike the SDK, which fetches asynchronously over the network.
        loaded = adUnitId != null && request != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
