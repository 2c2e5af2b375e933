/*
 * Turns call-state callbacks into the signals used by CallVibratorAccessibilityService. Only two
 * callbacks act: an outgoing call start sets the stored flag that makes the service watch for the
 * call timer, and an outgoing call end asks for an end-of-call vibration. Incoming, answered and
 * missed calls are only logged.
 */
package com.evrolio.vibrationappphone.services;

import android.content.Context;

import com.evrolio.vibrationappphone.Utils.Log;
import com.evrolio.vibrationappphone.Utils.PreferencesController;
import com.evrolio.vibrationappphone.Utils.Utils;

import java.util.Date;

public class PhoneCallReceiver extends BasePhoneCallReceiver {

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        // This stays true until handlVibrate clears it, either on a timer match or when the call
        // ends.
        PreferencesController.setOutGoingCallStarted(ctx, true);
        Log.verbose(ctx, Utils.TAG, "outgoing call started");
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.verbose(ctx, Utils.TAG, "incoming call ended");
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.verbose(ctx, Utils.TAG, "outgoing call ended");
        // false selects the end-of-call settings. The call also clears the flag and releases the
        // wake lock, so a call that ends before its timer matched does not leave the service
        // listening.
        CallVibratorAccessibilityService.handlVibrate(ctx, false);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.verbose(ctx, Utils.TAG, "missed call");
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
        Log.verbose(ctx, Utils.TAG, "incoming call");
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        Log.verbose(ctx, Utils.TAG, "incoming call answered");
    }
}
