/*
 * Keeps a persistent call counter in the default SharedPreferences and shows CustumDialog_Rate
 * each time the counter reaches a multiple of RATE_DIALOG_INTERVAL.
 */
package com.evrolio.vibrationappphone.Utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrolio.vibrationappphone.CustumDialog_Rate;
import com.evrolio.vibrationappphone.ui.SettingActivity;

/**
 * Counts the calls in the default SharedPreferences and asks for a rating on every Nth one.
 */
public class RateHandler {
    public static final int RATE_DIALOG_INTERVAL = 5;
    private static final String RATE_COUNT_PREFERENCE_KEY = "com.evrolio.vibrationappphone.RATE_COUNT_PREFERENCE_KEY";

    public static void incrementCountAndShowRateDialog(SettingActivity activity) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // A missing key reads as 0, so the first call stores 1; with an interval of 5 the dialog
        // opens on counts 5, 10, 15 and so on.
        int count = defaultSharedPreferences.getInt(RATE_COUNT_PREFERENCE_KEY, 0) + 1;

        // commit writes synchronously, so the new count is stored before any dialog appears.
        defaultSharedPreferences.edit().putInt(RATE_COUNT_PREFERENCE_KEY, count).commit();

        if (count % RATE_DIALOG_INTERVAL == 0) {
            new CustumDialog_Rate(activity).show();
        }
    }
}
