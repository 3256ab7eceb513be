/*
 * Signs an agent in with email and password, or through an external CAS or AAD login page opened
 * in a Custom Tab. Server settings loaded in onCreateView() decide which external button appears,
 * if any, and onResume() reads the same settings to decide whether to focus the email field and
 * raise the keyboard. Every login path goes through performLogin(), which chains SessionTask,
 * LoadAgentDataHandler and ApplySettingsHandler on a single-thread executor and handles the result
 * on the main thread. The host activity must implement ExternalAuthListener and is told when an
 * external login starts; loginViaCas() and loginViaAad() take a token and start the same chain.
 */
package com.aldezo.main.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentTransaction;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.aldezo.main.api.ApiClient;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on inherited rootView, showProgressDialog(), dismissDialog(), showSnackbar() and
 * navigateAfterLogin(), none of which are declared here.
 */
public class LoginFragment extends BaseFragment {
    
    /**
     * Implemented by the host activity, as onAttach() enforces; called just before a Custom Tab is
     * opened for CAS or AAD login, even if opening it then fails.
     */
    public interface ExternalAuthListener {
        void onExternalAuthStarted();
    }
    
    private EditText emailField;
    private EditText passwordField;
    private TextView forgotPasswordLink;
    private Button loginButton;
    private View dummyFocusView;
    private ExternalAuthListener externalAuthListener;
    // the remote config file for the server
    private SettingsStore remoteConfig;
    
    /**
     * Built in showActivationExpired() and closed in onPause(); null until that dialog has been
     * shown once.
     */
    private MaterialDialog expiredDialog;
    
    /**
     * Hides the keyboard using the email field's window token and closes the expired dialog so it
     * does not outlive the pause. runOnUiThread runs the Runnable at once when called on the UI
     * thread, as onPause() is.
     */
    public void onPause() {
        super.onPause();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
            }
        });
        if (expiredDialog != null) {
            expiredDialog.dismiss();
        }
    }
    
    /**
     * Reads remoteConfig, which is only assigned in onCreateView(). Only the CAS flag is checked,
     * so with AAD login alone enabled the keyboard still opens. Otherwise focus moves to
     * dummyFocusView so the email field does not raise the keyboard.
     */
    public void onResume() {
        super.onResume();
        
        // only pop up the keyboard when CAS login is not offered
        if (!remoteConfig.getBoolean(
                "devapi.cas_login_allowed",false)) {
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emailField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        } else {
            dummyFocusView.requestFocus();
        }
    }
    
    /**
     * Sends the typed email and password to ResendActivationTask on a new single-thread executor.
     * The listener is bound to the activity, so it runs on the main thread and is removed if the
     * activity stops. On success with no error it toasts and finishes the activity; an error code
     * is turned into text by ApiClient; a failed task shows the general error.
     */
    private void resendActivationCode() {
        final String email = this.emailField.getText().toString();
        final String password = this.passwordField.getText().toString();
        showProgressDialog(getString(R.string.sending_activation_code), getString(R.string.please_wait));
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Tasks.call(executorService, new ResendActivationTask(email, password))
                .addOnCompleteListener(getActivity(), new OnCompleteListener<TaskResult>() {
                    public void onComplete(Task<TaskResult> task) {
                        dismissDialog();
                        if (task.isSuccessful()) {
                            // A null result counts as neither success nor a known error: the
                            // progress dialog closes and no message is shown.
                            if (task.getResult() != null && !task.getResult().hasError()) {
                                Toast.makeText(getActivity(), getString(R.string.agent_activation_email_resent),
                                        Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            } else {
                                if (task.getResult() != null) {
                                    showSnackbar(ApiClient.getInstance(getActivity())
                                            .getErrorMessage(getActivity(), task.getResult().getErrorCode()));
                                }
                            }
                        } else {
                            showSnackbar(getResources().getString(R.string.error_general));
                        }
                    }
                });
    }
    
    /**
     * An empty token is ignored with no feedback; otherwise it is passed as the email argument
     * with a null password and the CAS flag set.
     */
    public void loginViaCas(String authToken) {
        if (authToken.length() > 0) {
            performLogin(authToken, null, true, false);
        }
    }
    
    /**
     * Re-enables the forgot-password link and the login button, then asks whether to resend. Only
     * the positive button calls resendActivationCode(); cancel just closes the dialog.
     */
    public void showActivationExpired() {
        forgotPasswordLink.setEnabled(true);
        loginButton.setEnabled(true);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(R.string.agent_activation_expired);
        builder.positiveText(R.string.resend);
        builder.negativeText(R.string.cancel);
        // Makes the dialog non-cancelable, so the user must pick resend or cancel.
        builder.cancelable(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                resendActivationCode();
            }
        });
        // Building and then showing keeps a reference in expiredDialog, so onPause() can close it.
        expiredDialog = builder.build();
        expiredDialog.show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Same as loginViaCas() but with the AAD flag set, which changes only how performLogin()
     * reports error codes.
     */
    public void loginViaAad(String authToken) {
        if (authToken.length() > 0) {
            performLogin(authToken, null, false, true);
        }
    }
    
    /**
     * Fails fast when the host activity does not implement ExternalAuthListener, so the external
     * login buttons can call it without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            externalAuthListener = (ExternalAuthListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnCASUpdateFailed");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(
                R.layout.fragment_login, container, false);
        // Focus target used by onResume() to keep the keyboard down when CAS login is offered.
        dummyFocusView = rootView.findViewById(R.id.dummyFocusLayout);
        
        // getSupportActionBar() is checked twice. The outer test also guards the cast against a detached fragment.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(getString(R.string.login));
            }
        }
        
        emailField = rootView.findViewById(R.id.editTextEmail);
        passwordField = rootView.findViewById(R.id.editTextPassword);
        forgotPasswordLink = rootView.findViewById(R.id.textViewForgotPassword);
        
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this fragment in R.id.container with ForgotPasswordFragment and adds
                // the change to the back stack, so Back returns to login; the four animations
                // cover enter, exit, pop enter and pop exit.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out,
                        R.anim.left_slide_out, R.anim.left_slide_in);
                transaction.addToBackStack(null);
                transaction.replace(R.id.container, new ForgotPasswordFragment());
                transaction.commit();
            }
        });
        
        loginButton = rootView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The email is validated first, then the password is checked only for being empty;
                // only when both pass are the fields read again and sent.
                if (!EmailValidator.isValid((emailField.getText().toString()))) {
                    showSnackbar(getString(R.string.invalid_email_address));
                } else if (passwordField.getText().toString().length() == 0) {
                    showSnackbar(getString(R.string.enter_a_valid_password));
                } else {
                    final String emailString = emailField.getText().toString();
                    final String passwordString = passwordField.getText().toString();
                    performLogin(emailString, passwordString, false, false);
                }
            }
        });
        
        // setup cas button with objects and listeners
        remoteConfig = AppPreferences.getServerSettings(getActivity());
        View externalAuthLoginViewHolder = rootView.findViewById(R.id.externalAuthLoginView);
        // Both flags default to false, so with missing keys the whole external login block is
        // hidden.
        boolean casLoginFlowActive = remoteConfig.getBoolean("devapi.cas_login_allowed",false);
        boolean aadLoginFlowActive = remoteConfig.getBoolean("devapi.aad_login_allowed", false);
        // The explanatory copy is shown for either flow and hidden when the string resource is
        // empty.
        if (aadLoginFlowActive || casLoginFlowActive) {
            TextView casTextView = externalAuthLoginViewHolder
                    .findViewById(R.id.textViewExternalAuthCopy);
            String casText =
                    getResources().getString(R.string.external_auth_login_normal_flow_copy);
            casTextView.setText(casText);
            if (casTextView.getText().length() == 0) {
                casTextView.setVisibility(View.GONE);
            }
        }
        
        // CAS takes precedence: when both flags are true, only the CAS page is wired to the
        // button.
        if (casLoginFlowActive) {
            Button externalAuthLoginButton = externalAuthLoginViewHolder
                    .findViewById(R.id.btnExternalAuthLogin);
            String externalAuthButtonText =
                    getResources().getString(R.string.external_auth_login_button_text);
            externalAuthLoginButton.setText(externalAuthButtonText);
            externalAuthLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    externalAuthListener.onExternalAuthStarted();
                    // The service callback and renew=true are appended as the query string; with
                    // the key missing, the empty default leaves only that query.
                    String url = remoteConfig.getString(
                            "devapi.cas_login_page_url", "");
                    String callbackURL = "?service=ucemergency-external-auth://cas&renew=true";
                    url = url + callbackURL;
                    
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // The toolbar colour is set before build(), so the built intent carries it.
                        builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), "No web browser found.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (aadLoginFlowActive) {
            Button externalAuthLoginButton = externalAuthLoginViewHolder.findViewById(R.id.btnExternalAuthLogin);
            String externalAuthButtonText =
                    getResources().getString(R.string.external_auth_login_button_text);
            externalAuthLoginButton.setText(externalAuthButtonText);
            externalAuthLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike CAS, this reloads the server settings at click time and opens the
                    // configured URL as it is, with nothing appended.
                    externalAuthListener.onExternalAuthStarted();
                    String url = AppPreferences.getServerSettings(getActivity()).
                            getString("devapi.aad_login_page_url", "");
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "No web browser found.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Reached only when neither flag is set.
            externalAuthLoginViewHolder.setVisibility(View.GONE);
        }
        
        return rootView;
    }
    
    /**
     * Every continueWith runs on the same executor, so the three steps run in order on one
     * background thread, and a step that throws fails the chain. The final listener is bound to
     * the activity and runs on the main thread, so views can be touched there.
     */
    private void performLogin(String emailString, String passwordString,
            final boolean casLogin, final boolean aadLogin) {
        showProgressDialog(getString(R.string.logging_in), getString(R.string.please_wait));
        // setup tasks
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Tasks.call(executorService, new SessionTask(emailString, passwordString, casLogin, aadLogin))
                .continueWith(executorService, new LoadAgentDataHandler())
                .continueWith(executorService, new ApplySettingsHandler())
                .addOnCompleteListener(getActivity(), new OnCompleteListener<TaskResult> () {
                    @Override
                    public void onComplete(Task<TaskResult> task) {
                        dismissDialog();
                        // isSuccessful() false means the chain failed outright, which gets the generic error.
                        // task.getResult() is assumed non-null here, unlike in resendActivationCode.
                        if (task.isSuccessful()) {
                            if (task.getResult().hasError()) {
                                int errorCode = task.getResult().getErrorCode();
                                Log.i("LoginFragment", "error code: " + errorCode);
                                // Example traces: code 2010 opens the expired-activation dialog
                                // for any login path. For CAS or AAD logins, 2006 and 2007 get the
                                // external-auth messages and any other code the general error, so
                                // ApiClient text is never used there. For email logins, 2000 and
                                // 2001 give the incorrect-credentials message and other codes are
                                // looked up through ApiClient.
                                if (errorCode == 2010) {
                                    showActivationExpired();
                                } else if (casLogin || aadLogin){
                                    if (errorCode == 2006) {
                                        showSnackbar(getResources().getString(R.string.error_agent_login_external_auth_generic));
                                    } else if (errorCode == 2007) {
                                        showSnackbar(getResources().getString(R.string.error_agent_login_external_auth_not_authorized));
                                    } else {
                                        showSnackbar(getResources().getString(R.string.error_general));
                                    }
                                } else if (errorCode == 2001 || errorCode == 2000) {
                                    showSnackbar(getResources().getString(R.string.error_incorrect_login_credentials));
                                } else {
                                    showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), errorCode));
                                }
                            } else {
                                // Navigation happens only when the whole chain succeeded with no
                                // error code.
                                navigateAfterLogin();
                            }
                        } else {
                            showSnackbar(getResources().getString(R.string.error_general));
                        }
                    }
                });
    }
}
