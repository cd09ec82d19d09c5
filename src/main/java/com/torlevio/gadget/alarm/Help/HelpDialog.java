/*
 * Shows a title-less dialog that renders the given HTML string and closes only through its OK
 * button.
 */
package com.torlevio.gadget.alarm.Help;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torlevio.gadget.lib.alarm.R;

public class HelpDialog extends Dialog {

    public HelpDialog(Context context, String strHtml) {
        super(context, R.style.MyDialogStyle);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, back and outside taps do nothing.
        setCancelable(false);
        setContentView(R.layout.dialog_help);
        // Views are looked up after setContentView, since before it they are not inflated.
        Button btnOk = findViewById(R.id.helpOkButton);
        TextView txtMsg = findViewById(R.id.helpTextView);
        txtMsg.setText(Html.fromHtml(strHtml));
        // Agregamos un listener al boton OK
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ocultamos el dialogo
                dismiss();
            }
        });
    }
}
