package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldezo.main.api.ApiClient;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivationCodeFragment extends BaseFragment {

    private EditText activationCodeInput;

    public ActivationCodeFragment() {
        // Required empty public constructor
    }

    private void submitActivationCode() {

        // Empty input is rejected before the progress dialog appears; a null Editable falls
        // through to toString below.
        if (activationCodeInput.getText() != null) {
            if (activationCodeInput.getText().length() == 0) {
                showSnackbar(d(R.string.enter_activation_code));
                return;
            }
        }

        showProgressDialog(d(R.string.verifying_activation_code), d(R.string.please_wait));

        String activationCodePassed = activationCodeInput.getText().toString();
        ValidateSessionTask validateSessionTask = new ValidateSessionTask(activationCodePassed);

        // A new single-thread executor is created for each submission and is never shut down.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        c.c.a.b.f.k.a(executorService, validateSessionTask).a(new c.c.a.b.f.c_2<Boolean>() {
            @Override
            public void a(c.c.a.b.f.h<Boolean> task) {

                dismissDialog();

                // Any outcome other than a successful task returning true shows the same error
                // message, code 2102.
                if (task.e()) {

                    if (task.b()) {

                        b.j.a.o transaction = h().q().a();
                        transaction.a(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                        b.j.a.d_2 fragment = new ActivateTeamFragment();

                        Bundle args = new Bundle();
                        // The code is read from the field again rather than reusing
                        // activationCodePassed, so edits made during the request are what get
                        // passed on.
                        args.putString("team_activation_code", activationCodeInput.getText().toString());
                        fragment.m(args);

                        // Adding the transaction to the back stack lets Back return to code entry.
                        transaction.a((String) null);
                        transaction.b(R.id.container, fragment);
                        transaction.a();

                    } else {

                        showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), 2102));

                    }


                } else {

                    showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), 2102));
                }

            }
        });

    }

    @Override
    public void V() {
        // Hides the keyboard before pausing so it does not stay open over the next screen.
        InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
        }
        super.V();
    }

    @Override
    public void W() {
        super.W();

        Handler handler = new Handler();
        // The 250 ms delay gives the view time to attach before focus and the keyboard are
        // requested.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activationCodeInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 250);

    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_activate_team_1, container, false);

        if (h() != null && ((androidx.appcompat.app.e_2) h()).x() != null) {
            androidx.appcompat.app.e_2 activity = ((androidx.appcompat.app.e_2) h());
            if (activity.x() != null) {
                activity.x().a(d(R.string.team_activation));
            }
        }

        b.g.l.t.a(rootView.findViewById(R.id.rootView), y().getDimension(R.dimen.re_general_appbar_elevation));
        b.g.l.t.a(rootView.findViewById(R.id.step), y().getDimension(R.dimen.re_general_appbar_elevation));

        ((TypefaceTextView) rootView.findViewById(R.id.textViewDesc)).setText(d(R.string.enter_team_activation_code));
        Button nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitActivationCode();
            }
        });

        activationCodeInput = rootView.findViewById(R.id.editTextActivationCode);
        activationCodeInput.requestFocus();
        activationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This fires on either a hardware Enter or the IME Done action. Returning false
                // lets the default handling continue.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||  actionId == EditorInfo.IME_ACTION_DONE) {
                    submitActivationCode();
                }
                return false;
            }
        });

        return rootView;
    }
}
