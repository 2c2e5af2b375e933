/*
 * Settings screen that loads the stored vibration preferences into switches, spinners and seek
 * bars, then writes each user change back through PreferencesController. Saved values are restored
 * in onCreate before any listener is attached. Count and duration changes also play a sample
 * through Utils.vibrateDevice so the user feels the new setting. The screen requests the phone
 * permissions on create and checks on every resume that the app's accessibility service is
 * enabled, offering to open the system settings if it is not. The options menu covers share,
 * feedback, privacy policy, rate and a diagnosis toggle. The static interstitial ad held by Splash
 * is shown when it has loaded; otherwise a new load is requested.
 */
package com.evrolio.vibrationappphone.ui;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrolio.vibrationappphone.CustumDialog_Rate;
import com.evrolio.vibrationappphone.R;
import com.evrolio.vibrationappphone.Utils.Log;
import com.evrolio.vibrationappphone.Utils.PreferencesController;
import com.evrolio.vibrationappphone.Utils.RateHandler;
import com.evrolio.vibrationappphone.Utils.Utils;
import com.evrolio.vibrationappphone.VibCallApplication;

import java.util.List;

public class SettingActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Start-call controls. The start_call_layout group is greyed out by setEnabledState whenever
     * its switch is off, and the end-call controls below follow the same pattern.
     */
    @BindView(R.id.start_call_switch)
    SwitchCompat mStartCallSwitch;
    @BindView(R.id.start_call_vibrations_count_spinner)
    Spinner mStartCallCountSpinner;
    @BindView(R.id.start_call_vibrations_duration_seekbar)
    SeekBar mStartCallDurationSeekBar;
    @BindView(R.id.start_call_layout)
    RelativeLayout mStartCallCountLayout;

    @BindView(R.id.end_call_switch)
    SwitchCompat mEndCallSwitch;
    @BindView(R.id.end_call_layout)
    RelativeLayout mEndCallCountLayout;
    @BindView(R.id.end_call_vibrations_count_spinner)
    Spinner mEndCallCountSpinner;
    @BindView(R.id.end_call_vibrations_duration_seekbar)
    SeekBar mEndCallDurationSeekBar;
    @BindView(R.id.headset_switch)
    SwitchCompat mHeadsetSwitch;
    @BindView(R.id.proximity_switch)
    SwitchCompat mProximitySwitch;


    /**
     * These codes tell the two permission requests apart in onRequestPermissionsResult. Only the
     * phone code is handled there, and storage results go to the default branch.
     */
    private static final int PHONE_PERMISSION_REQUEST_CODE = 10;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 11;
    private static final String SUPPORT_MAIL = "support@mail.example";
    boolean mActivityStarted = false;


    public static void startActivity(Context applicationContext) {
        Intent intent = new Intent(applicationContext, SettingActivity.class);
        applicationContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        mActivityStarted = true;
        // Shows the ad if it is ready. Otherwise a load is started so that a later check, such as
        // a switch change, can show it.
        if(Splash.mInterstitialAd.isLoaded()){
            Splash.mInterstitialAd.show();
        }
        else {
            // if interstitial ad not loaded then reload it
            Splash.mInterstitialAd.loadAd(VibCallApplication.getAdRequest());
        }
        checkForCallPermissions();
        mStartCallSwitch.setChecked(PreferencesController.getVibrateOnCallStart(this));
        mEndCallSwitch.setChecked(PreferencesController.getVibrateOnCallEnd(this));

        mHeadsetSwitch.setChecked(PreferencesController.getEnableHeadset(this));
        mProximitySwitch.setChecked(PreferencesController.getEnableProximitySensor(this));
        // The stored count is used directly as the spinner position, so a stored 0 selects the
        // first item.
        mStartCallCountSpinner.setSelection(PreferencesController.getStartCallVibrationCount(this));
        mEndCallCountSpinner.setSelection(PreferencesController.getEndCallVibrationCount(this));
        mStartCallDurationSeekBar.setProgress(PreferencesController.getStartCallVibrationDuration(this));
        mEndCallDurationSeekBar.setProgress(PreferencesController.getEndCallVibrationDuration(this));
        // Greys out each group to match its switch before the user can touch anything.
        setEnabledState(mStartCallCountLayout, mStartCallSwitch.isChecked());
        setEnabledState(mEndCallCountLayout, mEndCallSwitch.isChecked());

        // Listeners are attached only after the saved values are restored, so the setChecked calls
        // above do not write preferences or show ads.
        mStartCallSwitch.setOnCheckedChangeListener(this);
        mEndCallSwitch.setOnCheckedChangeListener(this);
        mHeadsetSwitch.setOnCheckedChangeListener(this);
        mProximitySwitch.setOnCheckedChangeListener(this);
        mStartCallCountSpinner.setOnItemSelectedListener(this);
        mEndCallCountSpinner.setOnItemSelectedListener(this);
        mStartCallDurationSeekBar.setOnSeekBarChangeListener(this);
        mEndCallDurationSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RateHandler.incrementCountAndShowRateDialog(this);
        // Runs on every resume, so coming back from the accessibility settings re-checks the
        // service, and the dialog appears again if the service is still off.
        checkAccessibilityService();

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.end_call_vibrations_count_spinner:
                // The spinner can report its current position without a user choice. Comparing
                // against the stored value skips writing and vibrating when nothing changed. For
                // example, with a stored 2 and a user pick of 3, the code stores 3 and plays one
                // end-call sample.
                if(PreferencesController.getEndCallVibrationCount(this) != position) {
                    PreferencesController.setEndCallVibrationCount(this, position);
                    Utils.vibrateDevice(this,false);
                }
                break;

            case R.id.start_call_vibrations_count_spinner:
                if(PreferencesController.getStartCallVibrationCount(this) != position) {
                    PreferencesController.setStartCallVibrationCount(this, position);
                    Utils.vibrateDevice(this,true);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All four switches save their flag. Start and end also enable or grey out their groups,
        // while start, headset and proximity also show or load the ad; the end switch does not.
        switch (buttonView.getId()){
            case R.id.start_call_switch:
                PreferencesController.setVibrateOnCallStart(this, isChecked);
                setEnabledState(mStartCallCountLayout, isChecked);
                if(Splash.mInterstitialAd.isLoaded()){
                    Splash.mInterstitialAd.show();
                }
                else {
                    // if interstitial ad not loaded then reload it
                    Splash.mInterstitialAd.loadAd(VibCallApplication.getAdRequest());
                }
                break;
            case R.id.end_call_switch:
                PreferencesController.setVibrateOnCallEnd(this, isChecked);
                setEnabledState(mEndCallCountLayout, isChecked);
                break;
            case R.id.headset_switch:
                PreferencesController.setEnableHeadset(this, isChecked);
                if(Splash.mInterstitialAd.isLoaded()){
                    Splash.mInterstitialAd.show();
                }
                else {
                    // if interstitial ad not loaded then reload it
                    Splash.mInterstitialAd.loadAd(VibCallApplication.getAdRequest());
                }
                break;
            case R.id.proximity_switch:
                PreferencesController.setEnableProximitySensor(this, isChecked);
                if(Splash.mInterstitialAd.isLoaded()){
                    Splash.mInterstitialAd.show();
                }
                else {
                    // if interstitial ad not loaded then reload it
                    Splash.mInterstitialAd.loadAd(VibCallApplication.getAdRequest());
                }
                break;
        }
    }

    /**
     * Progress is not saved while dragging; onStopTrackingTouch saves it once, when the thumb is
     * released.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The progress is stored as the duration step when the user lets go, then a sample plays.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Any bar other than the start bar is treated as the end bar. Only the two duration bars
        // get this listener.
        if (seekBar == mStartCallDurationSeekBar) {
            PreferencesController.setStartCallVibrationDuration(this, seekBar.getProgress());
            Utils.vibrateDevice(this, true);
        } else {
            PreferencesController.setEndCallVibrationDuration(this, seekBar.getProgress());
            Utils.vibrateDevice(this, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        // Checks the item to match the stored diagnosis flag each time the menu is built.
        menu.findItem(R.id.action_diagnosis).setChecked(PreferencesController.getEnableDiagnosis(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                shareApp();
                return true;
            case R.id.action_feedback:
                sendFeedback();
                return true;
            case R.id.action_privacy_policy:
                openPrivacyPolicy();
                return true;
            case R.id.action_rate:
                rateApp();
                return true;
            case R.id.action_diagnosis:
                // The checkable item is not toggled automatically, so it is flipped here and the
                // new state is stored. Storage permission is requested only when diagnosis is
                // turned on.
                item.setChecked(!item.isChecked());
                PreferencesController.setEnableDiagnosis(this, item.isChecked());
                if (item.isChecked()) {
                    checkForStoragePermission();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recursive: each nested group is passed back in, so it is enabled or disabled by the first
     * line of that call, and so are all of its own children.
     */
    private static void setEnabledState(final ViewGroup viewGroup, final boolean isEnabled){
        viewGroup.setEnabled(isEnabled);
        for (int i = 0; i<viewGroup.getChildCount(); i++){
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewGroup){
                setEnabledState((ViewGroup) view, isEnabled);
            }
            else {
                view.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Inner, non-static listener classes, so they can reach SettingActivity.this. Each is the OK
     * button of a dialog below, and the Cancel button has no listener and only dismisses.
     */
    class CallPermissionClickListener implements  DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(SettingActivity.this,
                    new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE},
                    PHONE_PERMISSION_REQUEST_CODE);
        }
    }

    class StoragePermissionClickListener implements  DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(SettingActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    class AccessibilitySettingsClickListener implements  DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // When the user comes back from the settings screen, onResume runs
            // checkAccessibilityService again.
            startActivityForResult(intent, 0);
        }
    }





    /**
     * The package name is appended to the tell_friend text, so the shared message ends with this
     * app's package id, for example tell_friend followed by com.evrolio.vibrationappphone.
     */
    private void shareApp() {

        Intent intent=new Intent(Intent.ACTION_SEND);
        String shareSubject=getString(R.string.app_name);

        String shareBody=getString(R.string.tell_friend);
        shareBody=shareBody+getPackageName();
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(intent, getString(R.string.show_to_share)));
    }

    private void sendFeedback() {
        // Builds a mailto URI with Uri.fromParts so that only email apps match. The chooser lets
        // the user pick one, and the subject is tagged "[VibCall]".
        Intent intent =  new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", SUPPORT_MAIL, null));

        intent.putExtra(Intent.EXTRA_SUBJECT, "[VibCall]");


        startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
    }

    private void openPrivacyPolicy() {
        Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
        // If no app can open the policy link, startActivity throws ActivityNotFoundException, and
        // a short toast is shown instead.
        try {
            myWebLink.setData(Uri.parse(getString(R.string.privacy_polcy_url)));
            startActivity(myWebLink);
        }
        catch (ActivityNotFoundException anf){
            Toast.makeText(this, R.string.error_opening_privacy_polcy, Toast.LENGTH_SHORT).show();
            anf.printStackTrace();
        }

    }

    public void rateApp() {
        // Tries the store app's market scheme first. If no app handles it, the web page for the
        // same package id is opened instead.
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        }
        catch (ActivityNotFoundException ex) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    /**
     * Both phone permissions are requested together if either one is missing. A rationale dialog
     * comes first when the system reports that one is due for either permission; otherwise the
     * request goes straight out.
     */
    private void checkForCallPermissions() {
        int onCallPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        int onPhonePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (onCallPermissionCheck != PackageManager.PERMISSION_GRANTED || onPhonePermissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.PROCESS_OUTGOING_CALLS) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.dialog_title));
                alertDialog.setMessage(getString(R.string.call_dialog_message));

                alertDialog.setPositiveButton(getString(R.string.dialog_ok), new CallPermissionClickListener());

                alertDialog.setNegativeButton(getString(R.string.dialog_cancel), null);

                alertDialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE},
                        PHONE_PERMISSION_REQUEST_CODE);

                // PHONE_PERMISSION_REQUEST_CODE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            Log.verbose(getApplicationContext(), Utils.TAG, "Permission granted");
        }
    }

    /**
     * Same flow as checkForCallPermissions, but for the single storage permission used by
     * diagnosis.
     */
    private void checkForStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(getString(R.string.dialog_title));

                alertDialog.setMessage(getString(R.string.storage_dialog_message));

                alertDialog.setPositiveButton(getString(R.string.dialog_ok), new StoragePermissionClickListener());

                alertDialog.setNegativeButton(getString(R.string.dialog_cancel), null);

                alertDialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST_CODE);

                // STORAGE_PERMISSION_REQUEST_CODE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else{
            Log.verbose(getApplicationContext(), Utils.TAG, "Permission granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PHONE_PERMISSION_REQUEST_CODE:
                // Each result is only logged, with the loop bounded by both array lengths. Nothing
                // else changes on denial, and the next onCreate asks again.
                if (grantResults != null && grantResults.length > 0) {
                    for(int i = 0; i < permissions.length && i < grantResults.length; i++) {
                        String permission = permissions[i];
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            Log.error(getApplicationContext(), Utils.TAG, "Permission granted for "+ permission);
                        }
                        else{
                            Log.error(getApplicationContext(), Utils.TAG, "Permission not granted for "+ permission);
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkAccessibilityService() {
        // Enabled service ids take the form package/class. Adding the slash stops a longer package
        // name that merely begins with this one from matching.
        boolean enabled = isAccessibilityEnabled(getPackageName() + "/");
        if (enabled) {
            Log.verbose(getApplicationContext(), Utils.TAG, "accessibility is enabled");
        }
        else{
            Log.error(getApplicationContext(), Utils.TAG, "accessibility is not enabled");
            // The dialog has only a positive button, which opens the system accessibility
            // settings.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.
                    setTitle(R.string.accessibility_title_text).
                    setPositiveButton(R.string.accessibility_button_text, new AccessibilitySettingsClickListener());
            builder.setMessage(R.string.accessibility_service_description);
            builder.create();
            builder.show();

        }
    }

    public boolean isAccessibilityEnabled(String packageName) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // FEEDBACK_ALL_MASK lists enabled services of every feedback type. The loop returns true
        // on the first id with the prefix, and an empty list gives false.
        List<AccessibilityServiceInfo> services = accessibilityManager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : services) {
            Log.verbose(getApplicationContext(), Utils.TAG, "accessibility id: " + info.getId());
            if (info.getId().startsWith(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The super call is left out, so Back shows the rate dialog instead of closing the screen.
        CustumDialog_Rate customDialog = new CustumDialog_Rate(this);
        customDialog.show();

    }
}
