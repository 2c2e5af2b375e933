/*
 * Decides whether a call vibration should be suppressed and plays it, combining stored settings
 * from PreferencesController with live device state. Each of the two disable checks returns true
 * only when the user has turned the matching setting off and the device is in that state, a wired
 * headset plugged in or the screen off. vibrateDevice reads the duration and count for call start
 * or call end and turns them into a one-shot vibration. The class also loads the app's bundled
 * font.
 */
package com.evrolio.vibrationappphone.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;

public class Utils {
    public static String TAG = "vibcall";

    public static boolean disableVibrationWithHeadset(Context context) {
        boolean bDisableVibrationForHeadset = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // AudioManager.isWiredHeadsetOn reports wired headsets only, so a Bluetooth headset does
        // not trigger this check.
        if (!PreferencesController.getEnableHeadset(context) && audioManager.isWiredHeadsetOn()) {
            bDisableVibrationForHeadset = true;
        }

        return bDisableVibrationForHeadset;
    }

    public static boolean disableVibrationWithApproximity(Context context) {
        boolean bScreenOn = true;

        // From API 20 each display's state is checked, and any display reporting STATE_OFF marks
        // the screen as off even if another display is on; older versions ask PowerManager
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_OFF) {
                    Log.info(context, TAG, "Screen is off");

                    bScreenOn = false;
                }
            }
        } else {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            bScreenOn = powerManager.isScreenOn();
        }
        boolean bDisableVibrationForProximity = false;

        if (!PreferencesController.getEnableProximitySensor(context) && !bScreenOn) {
            bDisableVibrationForProximity = true;
        }

        return bDisableVibrationForProximity;
    }

    public static void vibrateDevice(Context context, boolean isStartCallVibration) {
        long vibrateDuration = 0;
        int vibrateCount = 0;

        if (isStartCallVibration) {
            // The stored step becomes milliseconds here: a stored 1 gives (1 + 1) * 100 = 200 ms.
            vibrateDuration = (PreferencesController.getStartCallVibrationDuration(context) + 1) * 100;

            vibrateCount = PreferencesController.getStartCallVibrationCount(context);

        } else {
            vibrateDuration = (PreferencesController.getEndCallVibrationDuration(context) + 1) * 100;

            vibrateCount = PreferencesController.getEndCallVibrationCount(context);
        }

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrateCount != 0) {
            // For count n the pattern has 2n + 3 entries: a leading 0 ms delay, then n + 1 pairs
            // of vibrate duration and 100 ms pause; for example count 1 at 200 ms gives {0, 200,
            // 100, 200, 100}.
            long[] pattern = new long[((vibrateCount + 1) * 2) + 1];

            pattern[0] = 0;

            for (int index = 1; index < pattern.length - 1; index += 2) {
                pattern[index] = vibrateDuration;

                pattern[index + 1] = 100;
            }

            if (v.hasVibrator()) {
                // Play the pattern once, without repeating
                v.vibrate(pattern, -1);
            }
        } else {
            // A count of 0 gives one continuous pulse lasting the configured duration.
            if (v.hasVibrator())
                v.vibrate(vibrateDuration);
        }
    }

    public static Typeface getFont(Context context) {
        // The font is loaded from the assets on every call rather than cached.
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Black.ttf");
    }
}
