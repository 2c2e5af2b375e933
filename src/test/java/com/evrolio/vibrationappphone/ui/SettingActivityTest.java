/*
 * Checks the settings screen under Robolectric. It shows saved preferences, and each switch,
 * spinner and seek bar saves through PreferencesController and either plays a sample vibration or
 * touches the shared interstitial. The screen also asks for call permissions and accessibility
 * access. Robolectric gives each test fresh preferences, so values set before open() are the ones
 * the screen loads.
 */
package com.evrolio.vibrationappphone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evrolio.vibrationappphone.R;
import com.evrolio.vibrationappphone.Utils.Log;
import com.evrolio.vibrationappphone.Utils.PreferencesController;
import com.evrolio.vibrationappphone.services.CallVibratorAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity open() {
        // setup() runs create through resume, which also fires the permission request and the
        // accessibility prompt that a fresh app gets.
        return Screens.settings().setup().get();
    }

    private long[] lastPattern() {
        // The pattern of the latest vibration, or null when nothing has vibrated.
        return shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void screenShowsTheSavedState() {
        PreferencesController.setVibrateOnCallStart(app, false);
        PreferencesController.setEnableHeadset(app, false);
        PreferencesController.setStartCallVibrationCount(app, 2);
        PreferencesController.setEndCallVibrationCount(app, 3);
        PreferencesController.setStartCallVibrationDuration(app, 4);
        PreferencesController.setEndCallVibrationDuration(app, 5);

        SettingActivity activity = open();
        // Runs posted work, such as the spinners' restored-selection callbacks, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Unset preferences keep their defaults, here the end and screen-off switches on. Spinner
        // positions equal the saved counts, bar progress equals the saved steps, and the start
        // switch being off disables its two controls.
        assertFalse(activity.mStartCallSwitch.isChecked());
        assertTrue(activity.mEndCallSwitch.isChecked());
        assertFalse(activity.mHeadsetSwitch.isChecked());
        assertTrue(activity.mProximitySwitch.isChecked());
        assertEquals(2, activity.mStartCallCountSpinner.getSelectedItemPosition());
        assertEquals(3, activity.mEndCallCountSpinner.getSelectedItemPosition());
        assertEquals(4, activity.mStartCallDurationSeekBar.getProgress());
        assertEquals(5, activity.mEndCallDurationSeekBar.getProgress());
        assertFalse(activity.mStartCallCountSpinner.isEnabled());
        assertFalse(activity.mStartCallDurationSeekBar.isEnabled());
        assertTrue(activity.mEndCallCountSpinner.isEnabled());
        assertTrue(activity.mEndCallDurationSeekBar.isEnabled());
        // The spinners report their restored selection, which must stay silent.
        assertNull(lastPattern());
    }

    /**
     * Clicks a switch twice and checks the saved value, whether the ad was shown or reloaded, and
     * whether the controls (if any) follow the switch.
     */
    private void toggle(SwitchCompat view, Predicate<Application> saved, boolean touchesAd, View... controls) {
        // The two passes click to the opposite state and back. With touchesAd each click flips the
        // loaded state: a loaded ad is shown on the first click and becomes not loaded, then is
        // reloaded on the second.
        boolean adLoaded = Splash.mInterstitialAd.isLoaded();
        for (boolean on : new boolean[]{!view.isChecked(), view.isChecked()}) {
            view.performClick();
            assertEquals(on, saved.test(app));
            assertEquals(touchesAd != adLoaded, Splash.mInterstitialAd.isLoaded());
            for (View control : controls) {
                assertEquals(on, control.isEnabled());
            }
            adLoaded = Splash.mInterstitialAd.isLoaded();
        }
    }

    @Test
    public void startSwitchSavesShowsTheAdAndEnablesItsControls() {
        SettingActivity activity = open();
        toggle(activity.mStartCallSwitch, PreferencesController::getVibrateOnCallStart, true,
                activity.mStartCallCountSpinner, activity.mStartCallDurationSeekBar);
        // The start switch leaves the end-call controls alone.
        assertTrue(activity.mEndCallCountSpinner.isEnabled());
    }

    @Test
    public void endSwitchSavesWithoutAnAdAndEnablesItsControls() {
        SettingActivity activity = open();
        toggle(activity.mEndCallSwitch, PreferencesController::getVibrateOnCallEnd, false,
                activity.mEndCallCountSpinner, activity.mEndCallDurationSeekBar);
    }

    @Test
    public void headsetSwitchSavesAndShowsTheAd() {
        toggle(open().mHeadsetSwitch, PreferencesController::getEnableHeadset, true);
    }

    @Test
    public void screenOffSwitchSavesAndShowsTheAd() {
        toggle(open().mProximitySwitch, PreferencesController::getEnableProximitySensor, true);
    }

    @Test
    public void countSpinnersSaveThePositionAndPlayASample() {
        // Start step 2 makes each sample pulse (2 + 1) * 100 = 300 ms.
        PreferencesController.setStartCallVibrationDuration(app, 2);
        SettingActivity activity = open();

        select(activity.mStartCallCountSpinner, 2);
        assertEquals(2, PreferencesController.getStartCallVibrationCount(app));
        // Count 2 plays three pulses: a 0 ms delay, then pulse-and-gap pairs, giving 1 + 2 * 3 = 7
        // values.
        assertArrayEquals(new long[]{0, 300, 100, 300, 100, 300, 100}, lastPattern());

        select(activity.mEndCallCountSpinner, 3);
        assertEquals(3, PreferencesController.getEndCallVibrationCount(app));
        // End count 3 gives four pulses, so 1 + 2 * 4 = 9 values.
        assertEquals(9, lastPattern().length);
    }

    private static void select(Spinner spinner, int position) {
        // setSelection posts the item-selected callback, and idling the main looper makes it save
        // and vibrate.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekBarsSaveTheStepWhenLetGoAndPlayASample() {
        SettingActivity activity = open();

        drag(activity.mStartCallDurationSeekBar, 0.5f);
        int step = activity.mStartCallDurationSeekBar.getProgress();
        // A step above 1 proves the drag moved the bar. The step is saved on release, and the
        // sample is one plain vibration of (step + 1) * 100 ms.
        assertTrue(step > 1);
        assertEquals(step, PreferencesController.getStartCallVibrationDuration(app));
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertEquals((step + 1) * 100, shadowOf(vibrator).getMilliseconds());

        drag(activity.mEndCallDurationSeekBar, 1f);
        // Dragging to the full width gives the top step 9, so the end pulse is (9 + 1) * 100 =
        // 1000 ms, at index 1 after the leading delay.
        assertEquals(9, PreferencesController.getEndCallVibrationDuration(app));
        assertEquals(1000, lastPattern()[1]);
    }

    /** Touches the bar at its start, drags to the fraction of its width and lets go. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Width and height come from the layout done by setup(). The touch starts just inside the
        // bar at x = 1, and the three events carry rising times.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
    }

    @Test
    public void callPermissionsAreRequestedOrExplainedFirstAndTheResultsLogged() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(open()).getLastRequestedPermission();
        // On a fresh app both call permissions are requested together, with request code 10.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, true);
        // When a rationale is due, create() alone shows an explanation dialog instead of asking;
        // its positive button, button1, then sends the same request.
        SettingActivity explained = Screens.settings().create().get();
        assertNull(shadowOf(explained).getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, shadowOf(explained).getLastRequestedPermission().requestCode);

        File log = new File(Log.LOG_FILE);
        log.getParentFile().mkdirs();
        // Diagnosis must be on for the results to be logged, one line per permission saying
        // granted or not granted.
        PreferencesController.setEnableDiagnosis(app, true);
        explained.onRequestPermissionsResult(10, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(lines.contains("vibcall:Permission granted for android.permission.PROCESS_OUTGOING_CALLS"));
        assertTrue(lines.contains("vibcall:Permission not granted for android.permission.READ_PHONE_STATE"));
        PreferencesController.setEnableDiagnosis(app, false);

        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_PHONE_STATE);
        // Once both permissions are granted, opening the screen requests nothing.
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }

    @Test
    public void accessibilityPromptOpensTheAccessibilitySettingsUntilEnabled() {
        SettingActivity activity = open();
        // While the service is not enabled, the latest dialog after opening is the accessibility
        // prompt, and its positive button opens the accessibility settings.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());

        // Clearing the recorded dialogs lets a null latest dialog prove that opening again showed
        // none once the service is listed as enabled.
        ShadowDialog.reset();
        AccessibilityServiceInfo enabled = new AccessibilityServiceInfo();
        enabled.setComponentName(new ComponentName(app, CallVibratorAccessibilityService.class));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(enabled));
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
