package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.aldezo.ucemergency.R;

import b.j.a.c_2;
import c.a.a.f_2.d_2;

/**
 * Modal, non-cancelable spinner whose message comes from the arguments, falling back to the
 * please-wait text.
 */
public class ProgressDialogFragment extends c_2 {


    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        fragment.m(args);
        return fragment;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        String message = m().getString("key_message",
                d(R.string.please_wait));
        d_2 builder = new d_2(h());
        // Indeterminate progress; the 0 is the unused maximum.
        builder.a(true,0);
        builder.b(false);
        builder.a(message);
        // Cancel on outside touch is turned off, and the key listener below also swallows Back, so
        // only code can dismiss it.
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
