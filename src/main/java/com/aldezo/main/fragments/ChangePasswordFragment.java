/*
 * Validates the reset form fields in a fixed order and shows the first problem as a snackbar.
 * Otherwise it runs the reset request on a one-off background thread behind a progress dialog. On
 * success a toast appears and the hosting activity finishes, while a refused or failed request
 * leaves the form in place with an error snackbar. The keyboard opens on the email field when the
 * screen resumes and closes when it pauses.
 */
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
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Second step of a password reset: collects email, reset code and a new password entered twice,
 * then calls ResetPasswordWithCodeTask.
 */
public class ChangePasswordFragment extends BaseFragment {

    private EditText emailField;
    private EditText codeField;
    private EditText passwordField;
    private EditText retypeField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        // The cast requires the host to be an AppCompatActivity; the title is set only when it has
        // an action bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            if (parentActivity.getSupportActionBar() != null) {
                parentActivity.getSupportActionBar().setTitle(getString(R.string.change_password));
            }
        }

        // The same app bar elevation goes on the fragment root, the step bar and the activity's
        // app bar, so the activity layout must contain R.id.appbarLayout.
        float elevation = getResources().getDimension(R.dimen.re_general_appbar_elevation);
        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), elevation);
        ViewCompat.setElevation(getActivity().findViewById(R.id.appbarLayout), elevation);
        ViewCompat.setElevation(rootView.findViewById(R.id.stepBarLayout), elevation);

        emailField = rootView.findViewById(R.id.editTextEmail);
        codeField = rootView.findViewById(R.id.editTextCode);
        passwordField = rootView.findViewById(R.id.editTextPassword);
        retypeField = rootView.findViewById(R.id.editTextPasswordRetype);

        ((TextView) rootView.findViewById(R.id.textViewDesc)).setText(getResources().getString(R.string.change_password));
        ((TextView) rootView.findViewById(R.id.textViewStep)).setText(getResources().getString(R.string.step_2_of_2));

        Button changePasswordButton = rootView.findViewById(R.id.buttonChangePassword);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordReset();
            }
        });
        retypeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key, or the Done action on the retype field, submits the
                // form; returning false leaves the event unconsumed, so default handling still
                // runs.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    attemptPasswordReset();
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each resume focuses the email field and asks for the soft keyboard on it; imm
                // may be null, so it is checked.
                emailField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the keyboard using the email field's window token, which closes it
                // whichever field in that window had focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
            }
        });
    }

    private void attemptPasswordReset() {
        // Checks stop at the first failure: email format, non-empty code, non-empty password, then
        // a matching retype. For example a valid email, code 1234 and passwords abc and abd show
        // only passwords_must_match.
        boolean isValid = EmailValidator.isValidEmail(emailField.getText().toString());
        if (!isValid) {
            showSnackbar(getResources().getString(R.string.invalid_email_address));
        } else {
            if (codeField.getText().toString().length() == 0) {
                showSnackbar(getString(R.string.enter_reset_code));
            } else {
                if (passwordField.getText().toString().length() == 0) {
                    showSnackbar(getString(R.string.enter_a_password));
                } else {
                    if (!passwordField.getText().toString().equals(retypeField.getText().toString())) {
                        showSnackbar(getString(R.string.passwords_must_match));
                    } else {
                        String email = emailField.getText().toString();
                        String password = passwordField.getText().toString();
                        String resetCode = codeField.getText().toString();

                        showProgressDialog(getString(R.string.resetting_password), getString(R.string.please_wait));

                        // A new single-thread executor per attempt runs the request off the main
                        // thread; shutdown right after submitting lets the queued task finish and
                        // then ends the thread.
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        Tasks.call(executorService,
                                new ResetPasswordWithCodeTask(email, password, resetCode)
                        ).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> taskResult) {
                                // The dialog is closed before the activity check, so it is
                                // dismissed even when the screen has already been left.
                                dismissDialog();
                                // The screen may have been left while the request ran.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A task that threw and one that returned false end in the same
                                // snackbar; only true shows the toast and finishes the activity.
                                if (taskResult.isSuccessful()) {
                                    if (taskResult.getResult()) {
                                        Toast.makeText(getActivity(), getString(R.string.password_change_successful), Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                    } else {
                                        showSnackbar(getResources().getString(R.string.unable_to_change_password));
                                    }
                                } else {
                                    showSnackbar(getResources().getString(R.string.unable_to_change_password));
                                }
                            }
                        });
                        executorService.shutdown();
                    }
                }
            }
        }
    }
}
