/*
 * Persists the app's call-vibration settings and two state flags in the default SharedPreferences,
 * one key per value, each with a setter and getter pair. Setters save with commit, which writes to
 * storage before returning. Getters supply a default when a key was never written, and those
 * defaults decide how a fresh install behaves. Utils reads the vibration, headset and screen-off
 * settings, Log reads the diagnosis flag, and setEnableDiagnosis calls back into Log to delete the
 * log file when diagnosis is switched off.
 */
package com.evrolio.vibrationappphone.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesController {
    /**
     * These strings are what is stored on the device; changing one makes a value saved under the
     * old string unreachable, and its getter then falls back to the default.
     */
    private static final String ENABLE_HEADSET_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.ENABLE_HEADSET_PREFERENCE_KEY";
    private static final String ENABLE_PROXIMITY_SENSOR_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.ENABLE_PROXIMITY_SENSOR_PREFERENCE_KEY";
    private static final String ENABLE_DIAGNOSIS_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.ENABLE_DIAGNOSIS_PREFERENCE_KEY";
    private static final String START_CALL_VIBRATION_DURATION_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.START_CALL_VIBRATION_DURATION_PREFERENCE_KEY";
    private static final String END_CALL_VIBRATION_DURATION_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.END_CALL_VIBRATION_DURATION_PREFERENCE_KEY";
    private static final String START_CALL_VIBRATION_COUNT_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.START_CALL_VIBRATION_COUNT_PREFERENCE_KEY";
    private static final String END_CALL_VIBRATION_COUNT_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.END_CALL_VIBRATION_COUNT_PREFERENCE_KEY";
    private static final String IS_FIRST_RUN_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.IS_FIRST_RUN";
    private static final String OUTGOING_CALL_STARTED_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.OUTGOING_CALL_STARTED_PREFERENCE_KEY";
    private static final String VIBRATE_ON_CALL_START_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.VIBRATE_ON_CALL_START_PREFERENCE_KEY";
    private static final String VIBRATE_ON_CALL_END_PREFERENCE_KEY = "com.evrolio.evrolio.media.controller.VIBRATE_ON_CALL_END_PREFERENCE_KEY";

    // set if the application is first run
    public static void setIsFirstRun(Context context, boolean isFIrstRun) {
        // Every accessor looks up the default preferences anew instead of caching them, so this
        // class holds no state of its own.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(IS_FIRST_RUN_PREFERENCE_KEY, isFIrstRun);

        // The boolean result of commit is ignored, so a failed save goes unnoticed by the caller.
        editor.commit();
    }

    // get if the application is first run
    public static boolean getIsFirstRun(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, so an install that never stored this flag counts as a first run.
        return defaultSharedPreferences.getBoolean(IS_FIRST_RUN_PREFERENCE_KEY, true);
    }

    // set the outgoing call started
    public static void setOutGoingCallStarted(Context context, boolean bOutGoingCallStarted) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(OUTGOING_CALL_STARTED_PREFERENCE_KEY, bOutGoingCallStarted);

        editor.commit();
    }

    // get the outgoing call started
    public static boolean getOutGoingCallStarted(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // False when never set, so no outgoing call is assumed to be in progress.
        return defaultSharedPreferences.getBoolean(OUTGOING_CALL_STARTED_PREFERENCE_KEY, false);
    }

    // set vibrate on call start
    public static void setVibrateOnCallStart(Context context, boolean bCallStart) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(VIBRATE_ON_CALL_START_PREFERENCE_KEY, bCallStart);

        editor.commit();
    }

    // get vibrate on call start
    public static boolean getVibrateOnCallStart(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Vibrating at call start is on until the user turns it off.
        return defaultSharedPreferences.getBoolean(VIBRATE_ON_CALL_START_PREFERENCE_KEY, true);
    }

    // set vibrate on call end
    public static void setVibrateOnCallEnd(Context context, boolean bCallEnd) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(VIBRATE_ON_CALL_END_PREFERENCE_KEY, bCallEnd);

        editor.commit();
    }

    // get vibrate on call end
    public static boolean getVibrateOnCallEnd(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Vibrating at call end is likewise on by default.
        return defaultSharedPreferences.getBoolean(VIBRATE_ON_CALL_END_PREFERENCE_KEY, true);
    }

    /**
     * saves new value,
     *
     * @param enableHeadset - if false, then it wont vibrate when headset is connected.
     */

    public static void setEnableHeadset(Context context, boolean enableHeadset) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(ENABLE_HEADSET_PREFERENCE_KEY, enableHeadset);

        editor.commit();
    }

    /**
     * @return true if vibration is allowed while a headset is connected
     */
    public static boolean getEnableHeadset(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true; Utils.disableVibrationWithHeadset blocks vibration only when this is
        // false and a wired headset is plugged in.
        return defaultSharedPreferences.getBoolean(ENABLE_HEADSET_PREFERENCE_KEY, true);
    }

    /**
     * saves new value,
     *
     * @param enableProximitySensor, if false, then it wont vibrate while the screen is off.
     */
    public static void setEnableProximitySensor(Context context, boolean enableProximitySensor) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(ENABLE_PROXIMITY_SENSOR_PREFERENCE_KEY, enableProximitySensor);

        editor.commit();
    }


    /**
     * @return true if vibration is allowed while the screen is off
     */
    public static boolean getEnableProximitySensor(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true; Utils.disableVibrationWithApproximity blocks vibration only when this
        // is false and the screen is off.
        return defaultSharedPreferences.getBoolean(ENABLE_PROXIMITY_SENSOR_PREFERENCE_KEY, true);
    }

    /**
     * Saves the diagnosis flag and, when it is turned off, deletes the existing log file, so
     * turning it back on starts with an empty file.
     */
    public static void setEnableDiagnosis(Context context, boolean enableDiagnosis) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putBoolean(ENABLE_DIAGNOSIS_PREFERENCE_KEY, enableDiagnosis);

        editor.commit();

        // Enabling diagnosis leaves any existing file in place; only disabling clears it.
        if (!enableDiagnosis)
            Log.removeLogFile();
    }

    /**
     * @return true if diagnostic logging to the log file is enabled
     */
    public static boolean getEnableDiagnosis(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Off by default, so Log writes nothing until the user enables diagnosis.
        return defaultSharedPreferences.getBoolean(ENABLE_DIAGNOSIS_PREFERENCE_KEY, false);
    }

    /**
     * @param startCallVibrationDuration, sets the vibration duration when call start.
     */
    public static void setStartCallVibrationDuration(Context context, int startCallVibrationDuration) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        // The stored number is a step, not milliseconds: Utils.vibrateDevice uses (value + 1) *
        // 100 ms, so 0 gives 100 ms and 4 gives 500 ms.
        editor.putInt(START_CALL_VIBRATION_DURATION_PREFERENCE_KEY, startCallVibrationDuration);

        editor.commit();
    }

    /**
     * @return the vibration duration when call start.
     */
    public static int getStartCallVibrationDuration(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Default 1, which Utils.vibrateDevice turns into 200 ms pulses at call start.
        return defaultSharedPreferences.getInt(START_CALL_VIBRATION_DURATION_PREFERENCE_KEY, 1);
    }

    /**
     * @param endCallVibrationDuration, sets the vibration duration when call end.
     */
    public static void setEndCallVibrationDuration(Context context, int endCallVibrationDuration) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putInt(END_CALL_VIBRATION_DURATION_PREFERENCE_KEY, endCallVibrationDuration);

        editor.commit();
    }

    /**
     * @return the vibration duration when call end.
     */
    public static int getEndCallVibrationDuration(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Default 1 as well, giving 200 ms pulses at call end.
        return defaultSharedPreferences.getInt(END_CALL_VIBRATION_DURATION_PREFERENCE_KEY, 1);
    }

    /**
     * @param startCallVibrationCount, sets the vibration count when call start.
     */
    public static void setStartCallVibrationCount(Context context, int startCallVibrationCount) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        // Utils.vibrateDevice plays count + 1 pulses for a nonzero count and a single pulse for 0,
        // so stored values 0 and 1 both produce distinct patterns (one pulse versus two).
        editor.putInt(START_CALL_VIBRATION_COUNT_PREFERENCE_KEY, startCallVibrationCount);

        editor.commit();
    }

    /**
     * @return the vibration count when call start.
     */
    public static int getStartCallVibrationCount(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Default 0 means a single pulse at call start.
        return defaultSharedPreferences.getInt(START_CALL_VIBRATION_COUNT_PREFERENCE_KEY, 0);
    }

    /**
     * @param endCallVibrationCount, sets the vibration count when call end.
     */
    public static void setEndCallVibrationCount(Context context, int endCallVibrationCount) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putInt(END_CALL_VIBRATION_COUNT_PREFERENCE_KEY, endCallVibrationCount);

        editor.commit();
    }

    /**
     * @return the vibration count when call end.
     */
    public static int getEndCallVibrationCount(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Default 1 means two pulses at call end, unlike the start default.
        return defaultSharedPreferences.getInt(END_CALL_VIBRATION_COUNT_PREFERENCE_KEY, 1);
    }
}
