package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.Executors;

import b.g.l.t;
import c.c.a.b.f.k;

/**
 * Second step of password reset. The user enters an email and the server sends a reset code.
 */
public class ResetPasswordFragment extends BaseFragment {
    private EditText emailEditText;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        if (h() != null && ((AppCompatActivity) h()).x() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) h();
            if(appCompatActivity.x() != null) {
                appCompatActivity.x().a(d(R.string.reset_password));
            }
        }

        t.a(rootView.findViewById(R.id.rootView), y().getDimension(R.dimen.re_general_appbar_elevation));
        t.a(rootView.findViewById(R.id.stepBarLayout), y().getDimension(R.dimen.re_general_appbar_elevation));

        // Get form
        emailEditText = (EditText) rootView.findViewById(R.id.editTextEmail);

        // Initialize form title
        TextView titleTextView = (TextView) rootView.findViewById(R.id.textViewDesc);
        titleTextView.setText(d(R.string.reset_password));

        // Set step
        TextView stepTextView = (TextView) rootView.findViewById(R.id.textViewStep);
        stepTextView.setText(d(R.string.step_2_of_2));

        // Initialize "Reset Password" button
        Button createAccountButton = (Button) rootView.findViewById(R.id.buttonResetPassword);
        // The variable name says createAccount, but it is the reset button. A click and the IME
        // Done action both call submitPasswordReset.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordReset();
            }
        });

        // Listen for key events
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPasswordReset();
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public void W() {
        super.W();
        // The runnable is posted without a delay, unlike the other forms. Showing the keyboard may
        // therefore fail if the window is not focused yet.
        h().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emailEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public void V() {
        super.V();
        h().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide keyboard if shown
                InputMethodManager imm = (InputMethodManager)h().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                }
            }
        });
    }

    private void submitPasswordReset() {
        // Check email form
        if(!EmailValidator.isValid(emailEditText.getText().toString())) {
            showSnackbar(d(R.string.invalid_email_address));
            return;
        }

        // Read form
        String email = emailEditText.getText().toString();

        // Show progress dialog
        showProgressDialog(d(R.string.resetting_password), d(R.string.please_wait));

        // Execute password reset task
        k.a(Executors.newSingleThreadExecutor(), new RequestTask(email)).a(h(), new c.c.a.b.f.c_2<BaseFragment.TaskResult>() {
            @Override
            public void a(c.c.a.b.f.h<BaseFragment.TaskResult> task) {
                dismissDialog();
                if(task.e()) {
                    if(task.b() != null) {
                        if (!task.b().hasError()) {
                            Toast.makeText(h(), d(R.string.check_your_inbox_for_reset_code),
                                    Toast.LENGTH_LONG).show();

                            h().finish();
                        } else {
                            // Agent may be suspended
                            if(task.b().getErrorCode() == 2002) {
                                showSnackbar(y().getString(R.string.agent_account_suspended));
                            } else {
                                showSnackbar(y().getString(R.string.email_address_not_recognized));
                            }
                        }
                    } else {
                        // Show error
                        showSnackbar(y().getString(R.string.error_general));
                    }
                } else {
                    // Show error
                    showSnackbar(y().getString(R.string.error_general));
                }
            }
        });
    }
}
