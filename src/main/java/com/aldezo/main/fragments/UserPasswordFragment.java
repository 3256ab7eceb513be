package com.aldezo.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.e_2;

import b.g.l.t;
import c.c.a.b.f.c_2;
import c.c.a.b.f.h;
import c.c.a.b.f.k;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserPasswordFragment extends BaseFragment {

    private String email;
    private String activationCode;

    private EditText passwordField;
    private EditText passwordRetypeField;

    private void activateUser() {
        if (passwordField.getText().toString().length() == 0 || passwordRetypeField.getText().toString().length() == 0) {
            showSnackbar(d(R.string.enter_a_valid_password));
            return;
        }
        if (!passwordField.getText().toString().equals(passwordRetypeField.getText().toString())) {
            showSnackbar(d(R.string.passwords_must_match));
            return;
        }

        String mPassword = passwordField.getText().toString();

        showProgressDialog(d(R.string.activating), d(R.string.please_wait));

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        k.a(executorService, new SignInTask(email, activationCode, mPassword))
                .a(executorService, new LoadAgentDataHandler())
                .a(executorService, new ApplySettingsHandler())
                .a(h(), new c_2<TaskResult>() {
                    @Override
                    public void a(h<TaskResult> task) {
                        dismissDialog();
                        if (task.e()) {
                            if (task.b().hasError()) {
                                int errorCode = task.b().getErrorCode();

                                Log.i("UserActivation", "error code: " + errorCode);

                                if (errorCode == 2010) {
                                    Log.i("UserActivation", "user access expired");
                                }
                                showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), errorCode));
                            } else {
                                navigateAfterLogin();
                            }
                        } else {
                            showSnackbar(y().getString(R.string.error_general));
                        }
                    }
                });
    }

    // hide the keyboard when the screen pauses
    @Override
    public void V() {
        InputMethodManager imm = (InputMethodManager) h().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        super.V();
    }

    // focus the password field and show the keyboard shortly after resuming
    @Override
    public void W() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocus();
                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        },250);
        super.W();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_user_2, container, false);

        InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (h() != null && ((e_2) h()).x() != null) {
            e_2 act = (e_2) h();
            if (act.x() != null) act.x().a(d(R.string.user_activation));
        }

        // set a custom shadow that overrides the default shadow
        t.a(rootView.findViewById(R.id.rootView),
                y().getDimension(R.dimen.re_general_appbar_elevation));

        // set a custom shadow that overrides the default shadow
        t.a(rootView.findViewById(R.id.step),
                y().getDimension(R.dimen.re_general_appbar_elevation));

        email = m().getString("agent_email");
        activationCode = m().getString("agent_activation_code");

        passwordField = (EditText) view.findViewById(R.id.editTextPassword);
        passwordRetypeField = (EditText) view.findViewById(R.id.editTextPasswordRetype);

        TypefaceTextView tvDesc = (TypefaceTextView) view.findViewById(R.id.textViewDesc);
        tvDesc.setText(d(R.string.complete_required_fields));

        Button activate = (Button) view.findViewById(R.id.btnActivate);
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateUser();
            }
        });

        passwordRetypeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                    activateUser();
                }
                return false;
            }
        });

        passwordField.requestFocus();

        return view;
    }

}
