/*
 * Shows a non-cancellable, indeterminate progress dialog whose only text is the message passed to
 * newInstance. Touches outside the dialog and the back key are both ignored, so it stays open
 * until the host dismisses the fragment.
 */
package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.aldezo.ucemergency.R;

import androidx.fragment.app.DialogFragment;
import com.afollestad.materialdialogs.MaterialDialog.Builder;

public class ProgressDialogFragment extends DialogFragment {


    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The please-wait string is used when the key is missing or holds null, as with
        // newInstance(null).
        String message = getArguments().getString("key_message",
                getString(R.string.please_wait));
        Builder builder = new Builder(getActivity());
        builder.progress(true,0);
        builder.cancelable(false);
        builder.content(message);
        builder.canceledOnTouchOutside(false);
        Dialog dialog = builder.build();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the back key so the dialog stays open
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both the press and the release of back are consumed here, so the dialog
                    // never sees either.
                    return true;
                }
                // Any other key keeps its default handling.
                return false;
            }
        });
        return dialog;
    }

}
