/*
 * Drives the call-vibration path end to end under Robolectric. Phone-state broadcasts reach the
 * call receivers, and accessibility events carrying call-screen text reach
 * CallVibratorAccessibilityService. Results are read from the shadow vibrator, the latest wake
 * lock and PreferencesController. The outgoing-call-started preference links the two sides: an
 * outgoing OFFHOOK sets it, and the service clears it once it has vibrated.
 */
package com.evrolio.vibrationappphone.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.evrolio.vibrationappphone.Utils.PreferencesController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

/**
 * Registers the shadow below for every AccessibilityService created in these tests, so the service
 * under test can store its info and read it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallVibrationTest.ConnectedAccessibilityService.class)
public class CallVibrationTest {
    /** The host's part: the system hands a connected service its info, which Robolectric does not. */
    @Implements(AccessibilityService.class)
    public static class ConnectedAccessibilityService extends ShadowAccessibilityService {
        /**
         * Non-null from the start, so getServiceInfo works before onServiceConnected configures
         * anything.
         */
        private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records only the latest vibration: getPattern for pattern vibrations and getMilliseconds for
     * one-shot ones.
     */
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    private void phoneState(String state) {
        // The literal action and extra keys are the values of TelephonyManager's phone-state
        // action, EXTRA_STATE and EXTRA_INCOMING_NUMBER.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state)
                .putExtra("incoming_number", "555"));
        // Broadcasts wait on the main looper; idling delivers every queued one in order, including
        // any sent just before without idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the event the service reads: a window-content change whose source node holds the
     * on-screen call text.
     */
    private static AccessibilityEvent timer(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Only the most recent wake lock is checked, and having none yet counts as not held.
        return lock != null && lock.isHeld();
    }

    private boolean vibrated() {
        return vibrator.getPattern() != null || vibrator.getMilliseconds() > 0;
    }

    @Test
    public void outgoingCallVibratesWhenItConnectsAndWhenItEnds() {
        // A start count of 2 with the default start step gives three 200 ms pulses with 100 ms
        // gaps, led by a 0 ms delay; end step 4 gives 500 ms pulses.
        PreferencesController.setStartCallVibrationCount(app, 2);
        PreferencesController.setEndCallVibrationDuration(app, 4);
        PreferencesController.setOutGoingCallStarted(app, true);
        // Of the two installed packages, onServiceConnected lists the dialer in packageNames and
        // leaves the unrelated one out.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.android.dialer"));
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.notes"));
        CallVibratorAccessibilityService service = Robolectric.setupService(CallVibratorAccessibilityService.class);
        service.onServiceConnected();
        assertTrue(Arrays.asList(service.getServiceInfo().packageNames).contains("com.android.dialer"));
        assertFalse(Arrays.asList(service.getServiceInfo().packageNames).contains("com.example.notes"));
        // onServiceConnected clears the flag set above, so a stale outgoing call cannot trigger a
        // vibration.
        assertFalse(PreferencesController.getOutGoingCallStarted(app));

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"));
        // One idle delivers both broadcasts in order, so the number is saved before OFFHOOK marks
        // an outgoing start.
        phoneState("OFFHOOK");
        assertTrue(PreferencesController.getOutGoingCallStarted(app));

        // While the call screen still shows dialling text, the service holds a wake lock and does
        // not vibrate.
        service.onAccessibilityEvent(timer("Dialling"));
        assertTrue(wakeLockHeld());
        assertFalse(vibrated());

        // Timer text means the call has connected: the start pattern plays, the flag is cleared
        // and the wake lock is released.
        service.onAccessibilityEvent(timer("00:01"));
        assertArrayEquals(new long[]{0, 200, 100, 200, 100, 200, 100}, vibrator.getPattern());
        assertFalse(PreferencesController.getOutGoingCallStarted(app));
        assertFalse(wakeLockHeld());

        service.onAccessibilityEvent(timer("00:00"));
        assertEquals(7, vibrator.getPattern().length);

        // Ending the outgoing call plays the end pattern: the default end count gives two pulses
        // of (4 + 1) * 100 = 500 ms.
        phoneState("IDLE");
        assertArrayEquals(new long[]{0, 500, 100, 500, 100}, vibrator.getPattern());
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void incomingAndMissedCallsNeverVibrate() {
        // Answered incoming, ended incoming and missed calls must neither set the flag nor
        // vibrate.
        phoneState("RINGING");
        phoneState("OFFHOOK");
        assertFalse(PreferencesController.getOutGoingCallStarted(app));
        phoneState("IDLE");
        phoneState("RINGING");
        phoneState("IDLE");
        assertFalse(vibrated());
    }

    @Test
    public void wakeLockIsReleasedOnInterruptUnbindAndDestroy() {
        CallVibratorAccessibilityService service = Robolectric.setupService(CallVibratorAccessibilityService.class);
        // The flag alone lets dialling text take the wake lock, and each dialling event below
        // takes it again before the next release is checked.
        PreferencesController.setOutGoingCallStarted(app, true);

        service.onAccessibilityEvent(timer("Dialling"));
        assertTrue(wakeLockHeld());
        service.onInterrupt();
        assertFalse(wakeLockHeld());

        service.onAccessibilityEvent(timer("Dialling"));
        service.onUnbind(new Intent());
        assertFalse(wakeLockHeld());

        service.onAccessibilityEvent(timer("Dialling"));
        service.onDestroy();
        assertFalse(wakeLockHeld());
    }

    @Test
    public void quietRulesSilenceTheVibration() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setWiredHeadsetOn(true);
        // Each quiet rule is checked alone: its option is off while its condition holds, then the
        // option is turned back on before the next rule.
        PreferencesController.setEnableHeadset(app, false);
        // The second argument picks the start (true) or end (false) vibration settings.
        CallVibratorAccessibilityService.handlVibrate(app, true);
        assertFalse(vibrated());
        PreferencesController.setEnableHeadset(app, true);

        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        shadowOf(display).setState(Display.STATE_OFF);
        PreferencesController.setEnableProximitySensor(app, false);
        CallVibratorAccessibilityService.handlVibrate(app, true);
        assertFalse(vibrated());
        PreferencesController.setEnableProximitySensor(app, true);

        PreferencesController.setVibrateOnCallEnd(app, false);
        CallVibratorAccessibilityService.handlVibrate(app, false);
        assertFalse(vibrated());

        // The start switch stays on: count 0 gives one plain vibration of (step + 1) * 100 ms, not a pattern.
        CallVibratorAccessibilityService.handlVibrate(app, true);
        assertArrayEquals(new long[]{200}, vibrator.getPattern());
    }
}
