/*
 * Checks SettingActivity's rate prompt, its options menu and the diagnosis switch under
 * Robolectric. Every screen is opened through Screens, so Splash has run first. Menu actions are
 * checked through the intent the activity starts next, which select returns and consumes.
 */
package com.evrolio.vibrationappphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import com.evrolio.vibrationappphone.CustumDialog_Rate;
import com.evrolio.vibrationappphone.R;
import com.evrolio.vibrationappphone.Utils.Log;
import com.evrolio.vibrationappphone.Utils.RateHandler;
import com.evrolio.vibrationappphone.Utils.PreferencesController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RateAndMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ShadowDialog keeps every dialog shown so far, so the isShowing check stops dismissed rate
     * dialogs from counting.
     */
    private static boolean rateDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustumDialog_Rate && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static CustumDialog_Rate backToRateDialog(SettingActivity activity) {
        // Back on the settings screen opens the rate dialog instead of finishing; the cast throws
        // if the latest dialog is of any other type.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        CustumDialog_Rate dialog = (CustumDialog_Rate) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        return dialog;
    }

    @Test
    public void rateDialogShowsOnTheNthResume() {
        ActivityController<SettingActivity> screen = Screens.settings().setup();
        // setup() resumes once, making the count 1. Each pass checks that no dialog is shown yet
        // and resumes again, so with an interval of 5 the fourth pass reaches count 5 and the
        // dialog.
        for (int resume = 1; resume < RateHandler.RATE_DIALOG_INTERVAL; resume++) {
            assertFalse(rateDialogShown());
            screen.pause().resume();
        }
        assertTrue(rateDialogShown());
    }

    @Test
    public void backShowsTheRateDialogWhoseButtonsRateOrExit() {
        SettingActivity activity = Screens.settings().setup().get();

        CustumDialog_Rate dialog = backToRateDialog(activity);
        // Back inside the dialog closes only the dialog; the activity stays, so Back can reopen a
        // fresh dialog for each button.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        backToRateDialog(activity).findViewById(R.id.rate_button).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate button opens the store page through the market scheme for this package.
        assertEquals("market://details?id=com.evrolio.vibrationappphone", rate.getDataString());

        backToRateDialog(activity).findViewById(R.id.exit_button).performClick();
        assertTrue(activity.isFinishing());
    }

    private static Intent select(SettingActivity activity, int itemId) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so the items are
        // exactly those the activity adds.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        // Returns null when the item started nothing; otherwise the intent is taken off the queue,
        // so each call sees only its own.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuSharesSendsFeedbackOpensPolicyAndRates() {
        SettingActivity activity = Screens.settings().setup().get();

        // Share and feedback are wrapped in a chooser, whose EXTRA_INTENT holds the real send
        // intent.
        Intent share = select(activity, R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.evrolio.vibrationappphone"));

        Intent mail = select(activity, R.id.action_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        Intent policy = select(activity, R.id.action_privacy_policy);
        assertEquals(activity.getString(R.string.privacy_polcy_url), policy.getDataString());

        assertEquals("market", select(activity, R.id.action_rate).getData().getScheme());
    }

    @Test
    public void withoutAStoreAppRateOpensTheWebPageAndPolicyShowsAToast() {
        SettingActivity activity = Screens.settings().setup().get();
        // From here on, startActivity throws for intents that no activity resolves, so the policy
        // link fails and shows its error toast.
        shadowOf(app).checkActivities(true);
        select(activity, R.id.action_privacy_policy);
        assertEquals(activity.getString(R.string.error_opening_privacy_polcy), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.evrolio.vibrationappphone"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for the web page lets the rate fallback resolve, so the started
        // intent carries that page rather than the market address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), select(activity, R.id.action_rate).getData());
    }

    @Test
    public void diagnosisLogsToExternalStorageUntilTurnedOff() throws Exception {
        File log = new File(Log.LOG_FILE);
        // The log's parent directory must exist before anything can be written to the log.
        log.getParentFile().mkdirs();
        SettingActivity activity = Screens.settings().setup().get();

        select(activity, R.id.action_diagnosis);
        assertTrue(PreferencesController.getEnableDiagnosis(app));
        // Turning diagnosis on also asks for permission to write external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555"));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "OFFHOOK"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once diagnosis is on, the start of an outgoing call is written to the log file.
        assertTrue(Files.readAllLines(log.toPath()).contains("vibcall:outgoing call started"));

        select(activity, R.id.action_diagnosis);
        assertFalse(PreferencesController.getEnableDiagnosis(app));
        // Turning diagnosis off deletes the log, and a later call event does not recreate it.
        assertFalse(log.exists());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(log.exists());
    }
}
