/*
 * Returns a controller that is built but not yet created, so callers choose setup() for a full
 * start or create() alone; building from Splash's intent also leaves Splash.mInterstitialAd set.
 */
package com.evrolio.vibrationappphone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the settings screen the way the app does: the launcher Splash starts it. */
class Screens {
    static ActivityController<SettingActivity> settings() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent);
    }
}
