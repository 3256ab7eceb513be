/*
 * Shows a blocking, indeterminate progress dialog with a fixed fetching title and please-wait
 * text, which stays open until the host dismisses the fragment.
 */
package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.aldezo.ucemergency.R;

import androidx.fragment.app.DialogFragment;
import com.afollestad.materialdialogs.MaterialDialog.Builder;

public class FetchingDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = new Builder(getActivity());
        builder.progress(true,0);
        builder.cancelable(false);
        builder.title(R.string.fetch_alert);
        builder.content(R.string.please_wait);
        builder.canceledOnTouchOutside(false);
        Dialog dialog = builder.build();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the back key so the dialog stays open
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true for both the press and the release of back leaves nothing for
                    // the dialog to act on.
                    return true;
                }
                // Any other key keeps its default handling.
                return false;
            }
        });
        return dialog;
    }

}
