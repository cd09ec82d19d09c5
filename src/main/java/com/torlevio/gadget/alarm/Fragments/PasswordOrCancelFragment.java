/*
 * Shows a password prompt with OK and Cancel and reports the choice to the host activity through
 * PasswordOrCancelListener. onAttach casts the host activity to the listener, and onCreateDialog
 * inflates the prompt layout and attaches a text watcher to the password field. The watcher sets a
 * shared flag on any edit. When OK is pressed, the typed text is passed on only if that flag is
 * set; otherwise null is sent, so an untouched field is reported differently from an empty
 * password.
 */
package com.torlevio.gadget.alarm.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.torlevio.gadget.lib.alarm.R;

public class PasswordOrCancelFragment extends DialogFragment {

    /**
     * Set to true by any of the three watcher callbacks and never reset in this instance; while it
     * is false, OK reports null.
     */
    private boolean hasPasswordChanged = false;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            hasPasswordChanged = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            hasPasswordChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

            hasPasswordChanged = true;
        }
    };

    /**
     * A positive click delivers the typed password, or null if the field was never edited; a
     * negative click delivers only the fragment.
     */
    public interface PasswordOrCancelListener {
        public void onPasswordOrCancelDialogPositiveClick(PasswordOrCancelFragment dialog, String newPassword);
        public void onPasswordOrCancelDialogNegativeClick(PasswordOrCancelFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    PasswordOrCancelListener mListener;

    // Override the Fragment.onAttach() method to instantiate the PasswordOrCancelListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PasswordOrCancelListener so we can send events to the host
            mListener = (PasswordOrCancelListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PasswordOrCancelListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses getActivity(), so the fragment must already be attached when the dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View inflatedView = inflater.inflate(R.layout.password_prompt, null);

        builder.setView(inflatedView)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The field is looked up again through the live dialog at click time; its
                        // text is read only when the flag is set.
                        EditText mEdit   = getDialog().findViewById(R.id.edittext_password_prompt_password);
                        // Send the positive button event back to the host activity
                        mListener.onPasswordOrCancelDialogPositiveClick(PasswordOrCancelFragment.this,
                                hasPasswordChanged? mEdit.getText().toString():null);
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send the negative button event back to the host activity
                        mListener.onPasswordOrCancelDialogNegativeClick(PasswordOrCancelFragment.this);
                    }
                })
        ;
        Dialog createdByBuilder = builder.create();

        // The watcher is attached before the dialog is shown, so any later change, even deleting
        // the text down to empty, counts as a change and makes OK report the field's text.
        EditText mEdit   = inflatedView.findViewById(R.id.edittext_password_prompt_password);
        mEdit.addTextChangedListener(textWatcher);

        return createdByBuilder;
    }


}
