/*
 * Creates the shared interstitial ad and starts loading it, then opens SettingActivity and
 * finishes itself so Back from the settings screen does not return here.
 */
package com.evrolio.vibrationappphone.ui;

import android.app.Activity;
import android.os.Bundle;

import com.evrolio.vibrationappphone.R;
import com.evrolio.vibrationappphone.VibCallApplication;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Launcher: prepares the interstitial that SettingActivity shows, then opens the settings screen.
 */
public class Splash extends Activity {
    /**
     * Static so SettingActivity can read it after Splash has finished; it stays null until a
     * Splash onCreate has run.
     */
    public static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.loadAd(VibCallApplication.getAdRequest());
        SettingActivity.startActivity(this);
        finish();
    }
}
