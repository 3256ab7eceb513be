/*
 * Collects an email, first name, last name and phone number and sends an access request on a
 * background thread. The Request Access button checks the fields in order and, if all pass, runs
 * RequestAccessTask on a new single-thread executor. On success a toast confirms the request and
 * the host activity is finished. An error code is turned into a message by ApiClient, and a failed
 * task or a null result shows the general error. The step label reads "step 2 of 2" and the third
 * step label is hidden. Focus and the keyboard are tied to the first-name field.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * These fields are set in onCreateView and read again by the click handler and the resume and
 * pause callbacks.
 */
public class RequestAccessFragment extends BaseFragment {
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_request_access, container, false);
        // Casts the host to AppCompatActivity and sets the title only when it has a support action
        // bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if(appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(getString(R.string.request_access));
            }
        }

        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), getResources().getDimension(R.dimen.re_general_appbar_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.step), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        // Get forms
        emailEditText = rootView.findViewById(R.id.editTextEmail);
        firstNameEditText = rootView.findViewById(R.id.editTextFirstname);
        // This early focus is repeated in onResume after a delay, when the keyboard is also
        // requested.
        firstNameEditText.requestFocus();
        // Setting the input type this way replaces the XML type with the text class plus these
        // flags. The fields get no suggestions and capitalize the first letter.
        firstNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        lastNameEditText = rootView.findViewById(R.id.editTextLastname);
        // Replacing the input type this way drops any type set in the layout for this field.
        lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        phoneEditText = rootView.findViewById(R.id.editTextPhone);

        TextView descTextView = rootView.findViewById(R.id.textViewDesc);
        descTextView.setText(getString(R.string.request_access_to_application));

        TypefaceTextView step1TextView = rootView.findViewById(R.id.textViewStep);
        step1TextView.setText(getString(R.string.step_2_of_2));

        TextView step3TextView = rootView.findViewById(R.id.textViewStep3);
        // INVISIBLE hides the label but keeps its space in the layout, unlike GONE.
        step3TextView.setVisibility(View.INVISIBLE);

        // Initialize "Request Access" button
        Button requestAccessButton = rootView.findViewById(R.id.btnRequestAccess);
        requestAccessButton.setText(getString(R.string.request_access));
        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check fields
                if(!EmailValidator.isValid(emailEditText.getText().toString())) {
                    showSnackbar(getString(R.string.invalid_email_address));
                } else if(firstNameEditText.getText().length() == 0) {
                    showSnackbar(getString(R.string.enter_a_firstname));
                } else if(lastNameEditText.getText().length() == 0) {
                    showSnackbar(getString(R.string.enter_a_lastname));
                } else if(phoneEditText.getText().length() == 0) {
                    showSnackbar(getString(R.string.enter_a_phone_number));
                } else {
                    // Show progress dialog
                    showProgressDialog(getString(R.string.sending_access_request), getString(R.string.please_wait));

                    // Read forms
                    String email = emailEditText.getText().toString();
                    String firstName = firstNameEditText.getText().toString();
                    String lastName = lastNameEditText.getText().toString();
                    String phone = phoneEditText.getText().toString();

                    // Send request
                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    // Passing the activity scopes the listener to it, so the listener is dropped
                    // if the activity stops first.
                    Tasks.call(executorService, new RequestAccessTask(email, lastName, firstName, phone)).addOnCompleteListener(getActivity(), new OnCompleteListener<TaskResult>() {
                        @Override
                        public void onComplete(Task<TaskResult> task) {
                            dismissDialog();
                            if(task.isSuccessful()) {
                                // A successful task with a null result is treated like a failed
                                // task and shows the general error.
                                if(task.getResult() != null) {
                                    if (!task.getResult().hasError()) {
                                        // All done!
                                        Toast.makeText(getActivity(), getString(R.string.access_request_sent),
                                                Toast.LENGTH_LONG).show();

                                        // Done
                                        getActivity().finish();
                                    } else {
                                        // The server's error code is turned into user-facing text
                                        // by ApiClient.
                                        showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), task.getResult().getErrorCode()));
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
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Focus is delayed 250 ms so the keyboard request happens after the view is attached and
        // focused. The delay is scheduled before super.onResume() runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left before the delay ran out.
                if (getActivity() == null) {
                    return;
                }
                // Runs only if the fragment is still attached, then shows the keyboard with
                // SHOW_IMPLICIT for the refocused field.
                firstNameEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(firstNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 250);

        super.onResume();
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause(), while the field's window token is still valid.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hide keyboard if shown
            imm.hideSoftInputFromWindow(firstNameEditText.getWindowToken(), 0);
        }
        super.onPause();
    }
}
