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

import b.g.l.t;
import c.c.a.b.f.k;

/**
 * Second step of requesting access. The form collects email, names and phone, and the activity
 * finishes on success.
 */
public class RequestAccessFragment extends BaseFragment {
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_request_access, container, false);
        if (h() != null && ((AppCompatActivity) h()).x() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) h();
            if(appCompatActivity.x() != null) {
                appCompatActivity.x().a(d(R.string.request_access));
            }
        }

        t.a(rootView.findViewById(R.id.rootView), y().getDimension(R.dimen.re_general_appbar_elevation));
        t.a(rootView.findViewById(R.id.step), y().getDimension(R.dimen.re_general_appbar_elevation));

        // Get forms
        emailEditText = (EditText) rootView.findViewById(R.id.editTextEmail);
        firstNameEditText = (EditText) rootView.findViewById(R.id.editTextFirstname);
        firstNameEditText.requestFocus();
        // Setting the input type this way replaces the XML type with plain text class 0 plus these
        // flags. The fields get no suggestions and capitalize the first letter.
        firstNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        lastNameEditText = (EditText) rootView.findViewById(R.id.editTextLastname);
        lastNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        phoneEditText = (EditText) rootView.findViewById(R.id.editTextPhone);

        TextView descTextView = (TextView) rootView.findViewById(R.id.textViewDesc);
        descTextView.setText(d(R.string.request_access_to_application));

        TypefaceTextView step1TextView = (TypefaceTextView) rootView.findViewById(R.id.textViewStep);
        step1TextView.setText(d(R.string.step_2_of_2));

        TextView step3TextView = (TextView) rootView.findViewById(R.id.textViewStep3);
        // INVISIBLE rather than GONE keeps the third step's space, so the step bar layout does not
        // shift.
        step3TextView.setVisibility(View.INVISIBLE);

        // Initialize "Request Access" button
        Button requestAccessButton = (Button) rootView.findViewById(R.id.btnRequestAccess);
        requestAccessButton.setText(d(R.string.request_access));
        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check fields
                if(!EmailValidator.isValid(emailEditText.getText().toString())) {
                    showSnackbar(d(R.string.invalid_email_address));
                } else if(firstNameEditText.getText().length() == 0) {
                    showSnackbar(d(R.string.enter_a_firstname));
                } else if(lastNameEditText.getText().length() == 0) {
                    showSnackbar(d(R.string.enter_a_lastname));
                } else if(phoneEditText.getText().length() == 0) {
                    showSnackbar(d(R.string.enter_a_phone_number));
                } else {
                    // Show progress dialog
                    showProgressDialog(d(R.string.sending_access_request), d(R.string.please_wait));

                    // Read forms
                    String email = emailEditText.getText().toString();
                    String firstName = firstNameEditText.getText().toString();
                    String lastName = lastNameEditText.getText().toString();
                    String phone = phoneEditText.getText().toString();

                    // Send request
                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    // The callback runs on the activity. A null result is handled apart from an
                    // error result, and both show the general message.
                    k.a(executorService, new AccessRequestTask(email, firstName, lastName, phone)).a(h(), new c.c.a.b.f.c_2<TaskResult>() {
                        @Override
                        public void a(c.c.a.b.f.h<TaskResult> task) {
                            dismissDialog();
                            if(task.e()) {
                                if(task.b() != null) {
                                    if (!task.b().hasError()) {
                                        // All done!
                                        Toast.makeText(h(), d(R.string.access_request_sent),
                                                Toast.LENGTH_LONG).show();

                                        // Done
                                        h().finish();
                                    } else {
                                        showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), task.b().getErrorCode()));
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
        });

        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public void W() {
        // Focus is delayed 250 ms so the keyboard request happens after the view is attached and
        // focused. The delay is scheduled before super.W() runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firstNameEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(firstNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 250);

        super.W();
    }

    @Override
    public void V() {
        // The keyboard is hidden before super.V(), while the field's window token is still valid.
        InputMethodManager imm = (InputMethodManager)h().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hide keyboard if shown
            imm.hideSoftInputFromWindow(firstNameEditText.getWindowToken(), 0);
        }
        super.V();
    }
}
