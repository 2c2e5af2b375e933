/*
 * Vibrates the phone when an outgoing call is answered by watching the call screen of dialer-like
 * apps for a call timer that reads "00:00" or "00:01". PhoneCallReceiver sets a stored
 * outgoing-call flag, and onAccessibilityEvent does nothing until that flag is true. On a timer
 * match it calls handlVibrate, which clears the flag, releases the wake lock and then checks the
 * headset, proximity and per-direction preferences before vibrating. A static wake lock is taken
 * on the first event seen while the flag is set. It is held until handlVibrate runs or the service
 * is interrupted, unbound or destroyed.
 */
package com.evrolio.vibrationappphone.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.evrolio.vibrationappphone.Utils.Log;
import com.evrolio.vibrationappphone.Utils.PreferencesController;
import com.evrolio.vibrationappphone.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CallVibratorAccessibilityService extends AccessibilityService {
    /**
     * Shared by the static helpers; null means no lock is held. acquireLock only creates one while
     * this is null, so a burst of events takes a single lock, and releaseLock sets it back to null
     * so the next call can acquire again.
     */
    static PowerManager.WakeLock mLock;

    /**
     * Reconfigures the service when it connects: only content-change events, only from the matched
     * packages. It also resets the outgoing-call flag so a true value left from earlier does not
     * make the first events count.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onServiceConnected() {
        // listen to acestistibility events for all application i am interested in its events here
        AccessibilityServiceInfo mInfo = getServiceInfo();
        mInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED; // this is the event i am fired when timer is changed

        mInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        // here iam appending all dialer application package names i want to listen to their events
        List<String> dailerPackages = new ArrayList<>();

        // The package list is built once here, so an app installed later is not watched until the
        // service connects again.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info : packages) {
            Log.verbose(getApplicationContext(), Utils.TAG, info.packageName);
            // String.contains is case-sensitive, so a package name that has "Phone" with a capital
            // P but none of the lowercase words is not matched.
            if (info.packageName != null && (info.packageName.contains("dialer") ||
                    info.packageName.contains("phone") ||
                    info.packageName.contains("call") ||
                    info.packageName.contains("contact"))) {
                dailerPackages.add(info.packageName);
            }

        }

        Log.info(getApplicationContext(), Utils.TAG, "listening to " + dailerPackages.size());
        // packageNames is a String array, so the matched list is copied into one of the same size.
        String[] result = new String[dailerPackages.size()];
        for (int i = 0; i < dailerPackages.size(); i++) {
            result[i] = dailerPackages.get(i);
            Log.info(getApplicationContext(), Utils.TAG, "listening to " + dailerPackages.get(i));
        }
        mInfo.packageNames = result;
        mInfo.flags = AccessibilityServiceInfo.DEFAULT;

        setServiceInfo(mInfo);
        PreferencesController.setOutGoingCallStarted(getApplicationContext(), false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Events are ignored unless an outgoing call has been flagged, so content changes in these
        // apps at other times only cost this one preference read.
        if (PreferencesController.getOutGoingCallStarted(getApplicationContext())) {
            // Keeps the device awake from the first event after the flag is set until handlVibrate
            // releases the lock.
            acquireLock(this);
            Log.info(getApplicationContext(), Utils.TAG, "event is called: " + accessibilityEvent.getEventType());
            Log.info(getApplicationContext(), Utils.TAG, "package: " + accessibilityEvent.getPackageName());

            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // Only the event's source node is checked, so the timer must be that node's own
                // text and not text in a child node.
                AccessibilityNodeInfo rootNode = accessibilityEvent.getSource();
                if (rootNode != null && rootNode.getText() != null) {
                    String text = rootNode.getText().toString();
                    // Formats to "00:00" and "00:01". Accepting the second value still catches a
                    // timer whose "00:00" state produced no event that was seen here.
                    String firstSecond = String.format("%02d:%02d", 0, 0);
                    String secondSecond = String.format("%02d:%02d", 0, 1);
                    Log.info(getApplicationContext(), Utils.TAG, "text: " + text);
                    //check text
                    if (firstSecond.equals(text) || secondSecond.equals(text)) {
                        Log.info(getApplicationContext(), Utils.TAG, "Call start Detected");
                        // handlVibrate clears the flag, so when the timer moves on from "00:00" to
                        // "00:01" the second event is ignored and the call vibrates once.
                        handlVibrate(getApplicationContext(), true);
                    }
                    rootNode.recycle();
                }
            }
        }
    }

    /**
     * Shared by the start path (true, from the timer match) and the end path (false, from
     * PhoneCallReceiver). The flag is cleared and the lock released before any guard, so even an
     * early return stops the matching and lets the device sleep. For example, with start vibration
     * off and end vibration on, a call with true returns before vibrating and a call with false
     * vibrates.
     */
    public static void handlVibrate(Context context, boolean isVibrateOnStartCall) {
        PreferencesController.setOutGoingCallStarted(context, false);
        releaseLock();
        if (Utils.disableVibrationWithHeadset(context)) {
            return;
        }
        if (Utils.disableVibrationWithApproximity(context)) {
            return;
        }
        boolean disableStartCallVibrate = !PreferencesController.getVibrateOnCallStart(context);
        boolean disableEndCallVibrate = !PreferencesController.getVibrateOnCallEnd(context);

        if (disableStartCallVibrate && isVibrateOnStartCall) {
            return;
        }
        if (disableEndCallVibrate && !isVibrateOnStartCall) {
            return;
        }

        Utils.vibrateDevice(context, isVibrateOnStartCall);

    }

    public static void acquireLock(Context context) {
        if (mLock == null) {
            Log.verbose(context, Utils.TAG, "Wake lock acquired");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps both the screen and the CPU on while the call timer is awaited.
            mLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "no sleep");
            mLock.acquire();
        }
    }

    public static void releaseLock() {
        // Can be called repeatedly; once the lock is gone a call only logs.
        Log.verbose(null, Utils.TAG, "Wake lock released");
        if (mLock != null) {
            mLock.release();
            mLock = null;
        }
    }

    /**
     * onInterrupt, onUnbind and onDestroy each release the lock so it is not held once the service
     * stops getting events.
     */
    @Override
    public void onInterrupt() {
        releaseLock();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        releaseLock();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        releaseLock();
        super.onDestroy();
    }
}
