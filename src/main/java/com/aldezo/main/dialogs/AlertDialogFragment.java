package com.aldezo.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldezo.ucemergency.R;

import c.a.a.p;

/**
 * Session alert with four actions; each one returns a fixed result code (51-54) with the host
 * intent to D()'s a(...) and leaves the rest to it.
 */
public class AlertDialogFragment extends b.j.a.c_2 {

    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        args.putString("key_title", title);
        fragment.m(args);
        return fragment;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        // Reads the arguments with no null check, so the fragment must come from newInstance.
        String message = m().getString("key_message");
        String title = m().getString("key_title");
        // Passing false to k(...) and to the three builder flags keeps the alert on screen until
        // the user picks an action.
        k(false);
        // The view is inflated through the themed context so it takes AppTheme and not the host's
        // theme.
        b.a.m.d_2 theme = new b.a.m.d_2(h(), R.style.AppTheme);
        View view = View.inflate(theme, R.layout.dialog_work_alone_alert, null);
        c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(theme);
        builder.a(p.LIGHT);
        builder.a(false);
        builder.b(false);
        builder.c(false);
        builder.a(view, true);
        c.a.a.f_2 dialog = builder.b();
        final View contentView = dialog.d();
        TextView titleView = contentView.findViewById(R.id.textViewTitle);
        titleView.setText(title);
        TextView messageView = contentView.findViewById(R.id.textViewMessage);
        messageView.setText(message);
        Button helpButton = contentView.findViewById(R.id.buttonSendHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "send help" dismisses the dialog itself; the other three leave it open for
                // the receiver to handle.
                D().a(51, -1, h().getIntent());
                k0();
            }
        });
        Button endButton = contentView.findViewById(R.id.buttonEndSession);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D().a(52, -1, h().getIntent());
            }
        });
        Button modifyButton = contentView.findViewById(R.id.buttonModifySession);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D().a(53, -1, h().getIntent());
            }
        });
        Button dismissButton = contentView.findViewById(R.id.buttonDismissAlert);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D().a(54, -1, h().getIntent());
            }
        });
        return dialog;
    }

}
