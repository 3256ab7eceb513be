package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.aldezo.ucemergency.R;

import b.j.a.c_2;
import c.a.a.f_2.d_2;

/**
 * Same as the progress dialog but with fixed title and message resources and no arguments.
 */
public class FetchingDialogFragment extends c_2 {

    @Override
    public Dialog n(Bundle savedInstanceState) {
        d_2 builder = new d_2(h());
        // Indeterminate progress with an unused maximum of 0, not dismissible by touch.
        builder.a(true,0);
        builder.b(false);
        builder.l(R.string.fetch_alert);
        builder.a(R.string.please_wait);
        builder.c(false);
        Dialog dialog = builder.b();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the back key so the dialog stays open
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

}
