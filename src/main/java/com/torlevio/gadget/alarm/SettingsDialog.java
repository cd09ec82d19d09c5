/*
 * Full-screen settings dialog for the hub id, password and device call name, prefilled from the
 * last used hub credentials and the saved device name. The constructor inflates the layout and
 * decides the info message and the forgot-password button's visibility from the prefilled fields
 * and any error text, then wires the buttons. OK saves the credentials and name through
 * AppSettings, then asks the owning activity to reload and log in again, then dismisses. Cancel
 * only triggers the reload and dismisses, and forgot-password hands control to the activity.
 */
package com.torlevio.gadget.alarm;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torlevio.gadget.alarm.Help.HelpDialog;
import com.torlevio.gadget.lib.alarm.R;

public class SettingsDialog extends Dialog {

    TorlevioAlarmActivity m_torlevioAlarmActivity;
    final TextView textInfo;

    public SettingsDialog(final TorlevioAlarmActivity torlevioAlarmActivity, String errorText) {
        super(torlevioAlarmActivity, R.style.MyDialogStyle_NoTitleBar_Fullscreen);

        m_torlevioAlarmActivity = torlevioAlarmActivity;

        setContentView(R.layout.app_settings);

        final EditText edittextUser = findViewById(R.id.edittext_user);
        final EditText edittextPwd = findViewById(R.id.edittext_password);
        final EditText edittextCallname = findViewById(R.id.edittext_callname);
        final Button okButton = findViewById(R.id.settingsOKButton);
        final Button cancelButton = findViewById(R.id.settingsCancelButton);
        final Button forgotPwdButton = findViewById(R.id.settingsForgotPasswordButton);
        final ImageButton helpAlarmIdButton = findViewById(R.id.settingsHelpAlarmIdButton);

        final TextView textViewVersion = findViewById(R.id.textview_version);
        this.textInfo = findViewById(R.id.text_info);

        textViewVersion.setText(AppSettings.getVersionText (torlevioAlarmActivity));
        CredentialItemHub lastUsedHubCred = AppSettings.getCredentialsHubLastUsed(getContext());

        // A missing credential or a null id both give an empty field instead of null text; the
        // password line below does the same.
        edittextUser.setText(lastUsedHubCred == null? "" : lastUsedHubCred.getHubId() == null?"" : lastUsedHubCred.getHubId());
        edittextPwd.setText (lastUsedHubCred == null? "" : lastUsedHubCred.getHubPwd() == null? "" : lastUsedHubCred.getHubPwd());
        edittextCallname.setText (AppSettings.GetDeviceName(getContext()));

        // With both fields filled, an errorText of "Login failed" shows red and reveals the forgot
        // button, while "" or null hides the info text and the button.
        if (edittextUser.getText().length() != 0 && edittextPwd.getText().length() != 0) {
            if (errorText != null) {
                setInfoText(errorText, true);
                if (errorText.length() > 0)
                    forgotPwdButton.setVisibility(View.VISIBLE);
                else
                    forgotPwdButton.setVisibility(View.GONE);
            } else {
                setInfoText("", false);
                forgotPwdButton.setVisibility(View.GONE);
            }
        } else {
            // If only one field is filled, the prompt shows in red as an error; if both are empty,
            // it shows in green as a hint.
            boolean bothFieldsEmpty = edittextUser.getText().length() == 0 && edittextPwd.getText().length() == 0;
            setInfoText(getContext().getString(R.string.enter_user_and_password), !bothFieldsEmpty );
            forgotPwdButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Disabling first stops a second tap from saving again before dismiss runs.
                    okButton.setEnabled(false);

                    String usr = edittextUser.getText().toString();
                    String pwd = edittextPwd.getText().toString();
                    String newDeviceName = edittextCallname.getText().toString();


                    AppSettings.updateCredentialsHub(v.getContext(), usr, newDeviceName, pwd, pwd, null, true);
                    AppSettings.saveDeviceName(v.getContext(), newDeviceName);

                    m_torlevioAlarmActivity.showDataIncludingReloadDataAndReLogin();
                } finally {
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel still triggers a reload and re-login, using the stored settings
                    // unchanged.
                    m_torlevioAlarmActivity.showDataIncludingReloadDataAndReLogin();
                } finally {
                    dismiss();
                }
            }
        });

        forgotPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no finally block here, so if showForgotPassword throws, the dialog
                // stays open.
                m_torlevioAlarmActivity.showForgotPassword();
                dismiss();
            }
        });



        helpAlarmIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpHtml = v.getContext().getString(R.string.settingsHelpAlarmIdAndCodeDescriptionHtml);
                showHelp(helpHtml);
            }
        });
    }

    private void showHelp(String helpHtml) {
        HelpDialog hd = new HelpDialog(this.getContext(), helpHtml);
        hd.show();
    }

    /**
     * A null or empty string hides the view. The color is set in every case: red for errors, green
     * otherwise.
     */
    private void setInfoText(String string, boolean isError) {
        if (string == null || string.length() == 0) {
            this.textInfo.setText("");
            this.textInfo.setVisibility(View.GONE);
        } else {
            this.textInfo.setText(string);
            this.textInfo.setVisibility(View.VISIBLE);
        }
        this.textInfo.setTextColor(isError ? Color.RED : Color.GREEN);
    }

}
