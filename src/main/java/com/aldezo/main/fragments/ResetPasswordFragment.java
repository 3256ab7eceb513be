/*
 * Asks for an email address and requests a password-reset code for it on a background thread. The
 * Reset Password button and the Enter or Done action on the email field both call
 * submitPasswordReset, which checks the address and then runs RequestResetCodeTask on a new
 * single-thread executor. On success a toast says to check the inbox and the host activity is
 * finished. Error code 2002 shows the suspended-account message, and any other error code shows
 * "email address not recognized". A failed task or a null result shows the general error. onResume
 * focuses the email field and shows the keyboard, and onPause hides it.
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

import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.Executors;

import androidx.core.view.ViewCompat;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ResetPasswordFragment extends BaseFragment {
    private EditText emailEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        // Casts the host to AppCompatActivity and sets the title only when it has a support action
        // bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(getString(R.string.reset_password));
            }
        }

        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), getResources().getDimension(R.dimen.re_general_appbar_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.stepBarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        // Get form
        emailEditText = rootView.findViewById(R.id.editTextEmail);

        // Initialize form title
        TextView titleTextView = rootView.findViewById(R.id.textViewDesc);
        // The description text shows the same "reset password" string as the action bar title.
        titleTextView.setText(getString(R.string.reset_password));

        // Set step
        TextView stepTextView = rootView.findViewById(R.id.textViewStep);
        stepTextView.setText(getString(R.string.step_2_of_2));

        // Initialize "Reset Password" button
        Button resetPasswordButton = rootView.findViewById(R.id.buttonResetPassword);
        // A click and the IME Done action both call submitPasswordReset.
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordReset();
            }
        });

        // Listen for key events
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the IME Done action submits; returning
                // false leaves the event unconsumed.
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
    public void onCreate(Bundle savedInstanceState) {
        // Only calls the parent; this screen adds no setup of its own at creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on the main thread, so this block runs at once, with no delay before
        // focusing and showing the keyboard.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emailEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same immediate main-thread run applies here; the keyboard is hidden using the email
        // field's window token.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide keyboard if shown
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Only the email format is checked before the request; an invalid address shows a snackbar and
     * nothing is sent.
     */
    private void submitPasswordReset() {
        // Check email form
        if(!EmailValidator.isValid(emailEditText.getText().toString())) {
            showSnackbar(getString(R.string.invalid_email_address));
            return;
        }

        // Read form
        String email = emailEditText.getText().toString();

        // Show progress dialog
        showProgressDialog(getString(R.string.resetting_password), getString(R.string.please_wait));

        // Execute password reset task
        Tasks.call(Executors.newSingleThreadExecutor(), new RequestResetCodeTask(email)).addOnCompleteListener(getActivity(), new OnCompleteListener<BaseFragment.TaskResult>() {
            @Override
            public void onComplete(Task<BaseFragment.TaskResult> task) {
                dismissDialog();
                if(task.isSuccessful()) {
                    // A successful task with a null result falls through to the general error
                    // message.
                    if(task.getResult() != null) {
                        if (!task.getResult().hasError()) {
                            Toast.makeText(getActivity(), getString(R.string.check_your_inbox_for_reset_code),
                                    Toast.LENGTH_LONG).show();

                            // Finishing closes the host activity once the user has been told to
                            // check the inbox.
                            getActivity().finish();
                        } else {
                            // Agent may be suspended
                            if(task.getResult().getErrorCode() == 2002) {
                                showSnackbar(getResources().getString(R.string.agent_account_suspended));
                            } else {
                                showSnackbar(getResources().getString(R.string.email_address_not_recognized));
                            }
                        }
                    } else {
                        // Show error
                        showSnackbar(getResources().getString(R.string.error_general));
                    }
                } else {
                    // Show error
                    showSnackbar(getResources().getString(R.string.error_general));
                }
            }
        });
    }
}
