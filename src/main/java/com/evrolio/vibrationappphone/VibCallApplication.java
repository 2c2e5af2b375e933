/*
 * Registers the FontAwesome icon module with Iconify when the app process starts; getAdRequest
 * builds a fresh, empty AdRequest on every call and overwrites the stored one.
 */
package com.evrolio.vibrationappphone;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

public class VibCallApplication extends Application {
    private static AdRequest adRequest;

    @Override
    public void onCreate() {
        super.onCreate();

        Iconify.with(new FontAwesomeModule());
    }

    public static AdRequest getAdRequest() {
        adRequest = new AdRequest.Builder().build();
        return adRequest;
    }
}
