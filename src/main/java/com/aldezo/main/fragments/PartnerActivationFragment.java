/*
 * Activates a partner account from an activation code, email and password, then loads the agent's
 * data and moves on to the logged-in screen. The partner id arrives in the "partner_id" argument
 * and is passed unchanged to the activation step. Both the Activate button and the Enter or Done
 * action on the retype field call submitActivation. That method checks the fields locally, then
 * chains ActivateTeamTask, LoadAgentDataHandler and ApplySettingsHandler on one background thread,
 * and handles the result back on the activity. onResume moves focus to the code field and shows
 * the keyboard after a 250 ms delay, and onPause hides the keyboard.
 */
package com.aldezo.main.fragments;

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

import androidx.appcompat.app.AppCompatActivity;

import com.aldezo.main.api.ApiClient;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.ViewCompat;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PartnerActivationFragment extends BaseFragment {

    private EditText activationCodeEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;

    /**
     * Read in onCreateView, so getArguments() must be non-null there, and it is used later by
     * every submission.
     */
    private String partnerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_activation2, container, false);
        // Casts the host to AppCompatActivity and sets the title only when it has a support action
        // bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(getString(R.string.partner_activation));
            }
        }

        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), getResources().getDimension(R.dimen.re_general_appbar_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.stepBarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        // Get partner ID
        partnerId = getArguments().getString("partner_id");

        // Get forms
        emailEditText = rootView.findViewById(R.id.editTextEmail);
        passwordEditText = rootView.findViewById(R.id.editTextPassword);
        retypePasswordEditText = rootView.findViewById(R.id.editTextPasswordRetype);
        activationCodeEditText = rootView.findViewById(R.id.editTextActivationCode);

        TypefaceTextView descTextView = rootView.findViewById(R.id.textViewDesc);
        descTextView.setText(getString(R.string.complete_required_fields));

        // Initialize activate button
        Button activateButton = rootView.findViewById(R.id.btnActivate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivation();
            }
        });

        // Listen for key events
        retypePasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the IME Done action submits; returning
                // false leaves the event unconsumed, so default editor handling still runs.
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitActivation();
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen contributes no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A Handler created here posts to the main thread's looper, so the focus and keyboard
        // request run on the UI thread 250 ms after resume.
        int autoFocusDelay = 250;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left before the delay ran out.
                if (getActivity() == null) {
                    return;
                }
                activationCodeEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(activationCodeEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, autoFocusDelay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause already runs on the main thread, so runOnUiThread runs the block right away
        // rather than queueing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide keyboard if shown
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(activationCodeEditText.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one snackbar shows; with
     * an empty code and a bad email, only the "enter activation code" message appears.
     */
    private void submitActivation() {
        // Activation code
        if(activationCodeEditText.getText().toString().length() == 0) {
            showSnackbar(getString(R.string.enter_activation_code));
            return;
        }

        // Email
        if(!EmailValidator.isValid(emailEditText.getText().toString())) {
            showSnackbar(getString(R.string.invalid_email_address));
            return;
        }

        // Password
        if(passwordEditText.getText().toString().length() == 0) {
            showSnackbar(getString(R.string.enter_a_password));
            return;
        }

        // Retype password
        if(retypePasswordEditText.getText().toString().length() == 0) {
            showSnackbar(getString(R.string.enter_a_password));
            return;
        } else {
            // The comparison is exact and case-sensitive, so "abc" and "abc " count as different
            // passwords.
            if (!passwordEditText.getText().toString().equals(retypePasswordEditText.getText().toString())) {
                showSnackbar(getString(R.string.passwords_must_match));
                return;
            }
        }

        // Read forms
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String activationCode = activationCodeEditText.getText().toString();

        // Show progress dialog
        showProgressDialog(getString(R.string.activating), getString(R.string.please_wait));

        // Activate agent, then load agent data and apply settings
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // A new single-thread executor runs the three steps one after another; continueWith runs
        // each handler once the step before it completes, whether or not that step failed.
        Tasks.call(executorService, new ActivateTeamTask(email, activationCode, password, partnerId))
                .continueWith(executorService, new LoadAgentDataHandler())
                .continueWith(executorService, new ApplySettingsHandler())
                .addOnCompleteListener(getActivity(),
                new OnCompleteListener<BaseFragment.TaskResult>() {
                    @Override
                    public void onComplete(Task<BaseFragment.TaskResult> task) {
                        // Close progress dialog
                        dismissDialog();
                        // Shutting the executor down lets its thread end, since nothing else is
                        // queued on it.
                        executorService.shutdown();

                        // An exception anywhere in the chain makes the task unsuccessful and shows
                        // the general error; otherwise the TaskResult's error code picks the
                        // message.
                        if(task.isSuccessful()) {
                            if(task.getResult().hasError()) {
                                int errorCode = task.getResult().getErrorCode();
                                Log.i("PartnerActivation", "error code: " + errorCode);

                                // Code 2010 only adds a log line; the user still gets the same
                                // mapped snackbar as for any other code.
                                if(errorCode == 2010) {
                                    Log.i("PartnerActivation", "user access expired");
                                }

                                showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), errorCode));
                            } else {
                                // Navigation happens only when the whole chain succeeded and
                                // reported no error.
                                navigateAfterLogin();
                            }
                        } else {
                            // Show error
                            showSnackbar(getResources().getString(R.string.error_general));
                        }
                    }
                });
    }
}
