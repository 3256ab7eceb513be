package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.aldezo.ucemergency.R;

import b.j.a.c_2;
import c.a.a.b_2;
import c.a.a.f_2;
import c.a.a.f_2.d_2;
import c.a.a.f_2.m;

/**
 * Dialog whose texts come only from the argument bundle, so they survive re-creation; the host
 * Context must implement ConfirmListener.
 */
public class ConfirmDialogFragment extends c_2{


    private  ConfirmListener listener;

    @Override
    public Dialog n(Bundle savedInstanceState) {


        String positiveText = m().getString("key_positive");
        String negativeText = m().getString("key_negative");
        // The caption key has a leading underscore; it must match the key written in newInstance
        // exactly or the caption reads as null.
        String caption = m().getString("_key_caption");
        String title = m().getString("key_title");

        d_2 builder = new d_2(h());
        builder.e(title);
        builder.a(caption);
        builder.k(R.string.done);
        builder.g(R.string.cancel);
        // These calls follow the resource-based button labels, so the caller's positive and
        // negative strings are the ones shown.
        builder.d(positiveText);
        builder.b(negativeText);

        builder.b(new m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                if (listener != null)
                    listener.onConfirm();
            }
        });
        builder.a(new m() {
            @Override
            public void a(f_2 dialog, b_2 which) {
                // Cancels the shown dialog before notifying, so onCancel runs after it has been
                // cancelled.
                m0().cancel();
                if (listener != null)
                    listener.onCancel();
            }
        });
        return builder.b();

    }

    public static  ConfirmDialogFragment newInstance(String title, String caption, String negativeText, String positiveText) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("_key_caption", caption);
        args.putString("key_title", title);
        args.putString("key_negative", negativeText);
        args.putString("key_positive", positiveText);
        fragment.m(args);
        return fragment;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // Attach is the only place the listener is set; a host that does not implement the
            // interface fails here, not at the first click.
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
