/*
 * Shows the rate prompt over SettingActivity and routes its two buttons back to that activity: one
 * calls rateApp, the other finishes it, and each dismisses the dialog first.
 */
package com.evrolio.vibrationappphone;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evrolio.vibrationappphone.ui.SettingActivity;

/**
 * Asks for a rating. Rate opens the store page, Exit finishes the screen, and Back only closes the
 * dialog.
 */
public class CustumDialog_Rate extends Dialog {
    private final SettingActivity mActivity;

    public CustumDialog_Rate(SettingActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        // Binds the @OnClick methods below to the buttons of the layout just set, so it has to run
        // after setContentView.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.rate_button)
    void onRateClicked(View view) {
        dismiss();
        mActivity.rateApp();
    }

    @OnClick(R.id.exit_button)
    void onExitClicked(View view) {
        dismiss();
        mActivity.finish();
    }
}
