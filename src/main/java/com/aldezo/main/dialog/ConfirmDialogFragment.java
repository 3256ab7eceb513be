/*
 * Shows a two-button confirmation dialog whose title, body and button labels come from the
 * argument bundle that newInstance builds. In onAttach the hosting activity is cast to
 * ConfirmListener, and the button callbacks set up in onCreateDialog report to it. The positive
 * button calls onConfirm; the negative button first cancels the dialog and then calls onCancel.
 */
package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.aldezo.ucemergency.R;

import androidx.fragment.app.DialogFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;

public class ConfirmDialogFragment extends DialogFragment{


    private  ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // These keys must match the ones newInstance writes, including the caption key with its
        // leading underscore.
        String positiveText = getArguments().getString("key_positive");
        String negativeText = getArguments().getString("key_negative");
        String caption = getArguments().getString("_key_caption");
        String title = getArguments().getString("key_title");

        Builder builder = new Builder(getActivity());
        builder.title(title);
        builder.content(caption);
        builder.positiveText(R.string.done);
        builder.negativeText(R.string.cancel);
        // The argument labels are set after the resource defaults, so these later calls win and
        // replace the done and cancel labels.
        builder.positiveText(positiveText);
        builder.negativeText(negativeText);

        builder.onPositive(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (listener != null)
                    listener.onConfirm();
            }
        });
        builder.onNegative(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The dialog is cancelled before the listener runs, so the host gets onCancel
                // after cancellation has already happened.
                getDialog().cancel();
                if (listener != null)
                    listener.onCancel();
            }
        });
        return builder.build();

    }

    public static  ConfirmDialogFragment newInstance(String title, String caption, String negativeText, String positiveText) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("_key_caption", caption);
        args.putString("key_title", title);
        args.putString("key_negative", negativeText);
        args.putString("key_positive", positiveText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ConfirmListener fails here at attach time, with the
            // cast error rethrown using the context's description, rather than on a later button
            // press.
            listener = (ConfirmListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()+" must implement callbacks");
        }
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

}
