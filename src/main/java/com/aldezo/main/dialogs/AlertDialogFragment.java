/*
 * Builds a non-cancellable alert from a title and a message kept in the fragment arguments, and
 * sends the user's choice to the target fragment. Create it with newInstance, because
 * onCreateDialog reads both strings back from the arguments. Call setTargetFragment before showing
 * it, because every button reports through getTargetFragment().
 */
package com.aldezo.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldezo.ucemergency.R;

import com.afollestad.materialdialogs.Theme;

/**
 * Session alert with four actions; each one returns a fixed result code (51-54) with the host
 * intent to getTargetFragment()'s onActivityResult(...) and leaves the rest to it.
 */
public class AlertDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The strings go into the arguments Bundle rather than into fields, so they survive the
     * framework recreating the fragment.
     */
    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        args.putString("key_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("key_message");
        String title = getArguments().getString("key_title");
        // Passing false to setCancelable(...) and to the three builder flags keeps the alert on screen until
        // the user picks an action.
        setCancelable(false);
        // Wrapping the activity with AppTheme makes both the inflated layout and the dialog
        // builder resolve their styles from that theme.
        androidx.appcompat.view.ContextThemeWrapper theme = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.AppTheme);
        View view = View.inflate(theme, R.layout.dialog_work_alone_alert, null);
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(theme);
        builder.theme(Theme.LIGHT);
        // With autoDismiss off, pressing a button does not close the dialog by itself.
        builder.autoDismiss(false);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        // The second argument asks the library to wrap the layout in a scroll view, so a long
        // message stays reachable.
        builder.customView(view, true);
        com.afollestad.materialdialogs.MaterialDialog dialog = builder.build();
        final View contentView = dialog.getCustomView();
        TextView titleView = contentView.findViewById(R.id.textViewTitle);
        titleView.setText(title);
        TextView messageView = contentView.findViewById(R.id.textViewMessage);
        messageView.setText(message);
        Button helpButton = contentView.findViewById(R.id.buttonSendHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is Activity.RESULT_OK, and the data is the host activity's own launching
                // intent, not a new one. This is the only action that dismisses the alert itself.
                getTargetFragment().onActivityResult(51, -1, getActivity().getIntent());
                dismiss();
            }
        });
        Button endButton = contentView.findViewById(R.id.buttonEndSession);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no dismiss() here, so the alert stays up until the target fragment
                // closes it; the same holds for codes 53 and 54.
                getTargetFragment().onActivityResult(52, -1, getActivity().getIntent());
            }
        });
        Button modifyButton = contentView.findViewById(R.id.buttonModifySession);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(53, -1, getActivity().getIntent());
            }
        });
        Button dismissButton = contentView.findViewById(R.id.buttonDismissAlert);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTargetFragment().onActivityResult(54, -1, getActivity().getIntent());
            }
        });
        return dialog;
    }

}
