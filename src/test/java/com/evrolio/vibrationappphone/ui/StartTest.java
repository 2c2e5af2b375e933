/*
 * Runs under Robolectric, which builds the application and activities in the JVM without a device,
 * to check start-up: the application class and FontAwesome icons, Splash handing off to
 * SettingActivity with its interstitial ready, and the font read from assets.
 */
package com.evrolio.vibrationappphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrolio.vibrationappphone.Utils.Utils;
import com.evrolio.vibrationappphone.VibCallApplication;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLoadsTheInterstitialAndOpensSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VibCallApplication);
        assertNotNull(Iconify.findTypefaceOf(FontAwesomeIcons.fa_phone));

        // setup() runs create, start and resume, so any activity Splash starts in those steps is
        // recorded before the checks below.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The stub reports loaded only after an ad unit ID was set and a request loaded, with no
        // show() afterwards.
        assertTrue(Splash.mInterstitialAd.isLoaded());
    }

    @Test
    public void appFontLoadsFromAssets() {
        assertNotNull(Utils.getFont(RuntimeEnvironment.getApplication()));
    }
}
