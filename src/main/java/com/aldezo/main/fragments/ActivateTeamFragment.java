/*
 * Collects an email and a password typed twice, checks them on the main thread, then activates a
 * team using the activation code passed in through the fragment arguments. activateTeam stops at
 * the first failing rule and shows one snackbar. Once every rule passes, it shows a progress
 * dialog and runs three steps in order on one single-thread executor: the activation task, then
 * agent data loading, then applying settings. The combined TaskResult comes back on the activity's
 * main thread, where the dialog closes and either an error message or navigateAfterLogin follows.
 * The lifecycle overrides only manage focus and the soft keyboard.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivateTeamFragment extends BaseFragment {

  /**
   * Read from the "team_activation_code" argument in onCreateView. It stays null when the fragment
   * has no arguments and is passed to ActivateTeamTask as it is.
   */
  private String activationCode;

  private EditText emailField;
  private EditText passwordField;
  private EditText passwordRetypeField;

  /**
   * Called from both the button and the Done or Enter action on the retype field. Rules are
   * checked in order, so an invalid email together with mismatched passwords reports only the
   * email.
   */
  private void activateTeam() {
      if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
          showSnackbar(getString(R.string.invalid_email_address));
          return;
      }
      // Empty means zero characters, so a password made only of spaces passes this check.
      if (passwordField.getText().toString().length() == 0 || passwordRetypeField.getText().toString().length() == 0) {
          showSnackbar(getString(R.string.enter_a_password));
          return;
      }
      if (!passwordField.getText().toString().equals(passwordRetypeField.getText().toString())) {
          showSnackbar(getString(R.string.passwords_must_match));
          return;
      }

      String mEmail = emailField.getText().toString();
      String mPassword = passwordField.getText().toString();

      showProgressDialog(getString(R.string.activating), getString(R.string.please_wait));

      // A single thread runs all three steps, so each one starts only after the previous one has
      // finished.
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      // continueWith runs its handler whether the previous step succeeded or failed, so each
      // handler gets the previous Task and decides what to pass on. The activity-bound listener is
      // removed when that activity stops.
      Tasks.call(executorService, new ActivateTeamTask(mEmail, activationCode, mPassword, null))
              .continueWith(executorService, new LoadAgentDataHandler())
              .continueWith(executorService, new ApplySettingsHandler())
              .addOnCompleteListener(getActivity(), new OnCompleteListener<TaskResult>() {
                  @Override
                  public void onComplete(Task<TaskResult> task) {
                      dismissDialog();
                      if (task.isSuccessful()) {
                          // A successful task can still carry an API error code. A failed task,
                          // meaning an exception in a step, goes to the general message in the
                          // else branch instead.
                          if (task.getResult().hasError()) {
                              int errorCode = task.getResult().getErrorCode();

                              Log.i("TeamActivation", "error code: " + errorCode);

                              // This code only adds a second log line; the snackbar is the same
                              // looked-up message as for any other code.
                              if (errorCode == 2010) {
                                  Log.i("TeamActivation", "user access expired");
                              }
                              showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), errorCode));
                          } else {
                              navigateAfterLogin();
                          }
                      } else {
                          showSnackbar(getResources().getString(R.string.error_general));
                      }
                  }
              });
  }

  // hide the keyboard when the screen pauses
  @Override
  public void onPause() {
    // Any view's window token identifies the whole window, so the email field's token hides the
    // keyboard for the entire screen.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    super.onPause();
  }

  // focus the email field and show the keyboard shortly after resuming
  @Override
  public void onResume() {
      // new Handler() binds to the main looper because lifecycle calls run there. The 250 ms delay
      // lets the resumed view settle before focus and the keyboard are requested.
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
              // The screen may have been left before the delay ran out.
              if (getActivity() == null) {
                  return;
              }
              emailField.requestFocus();
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null) {
                  imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
              }
          }
      },250);
      super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_activate_team_2, container, false);

    // The cast assumes the host is an AppCompatActivity. The title is set only when that activity
    // has a support action bar.
    if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
          AppCompatActivity act = (AppCompatActivity) getActivity();
          if (act.getSupportActionBar() != null) act.getSupportActionBar().setTitle(getString(R.string.team_activation));
      }

    // set a custom shadow that overrides the default shadow
    ViewCompat.setElevation(rootView.findViewById(R.id.rootView),
        getResources().getDimension(R.dimen.re_general_appbar_elevation));

    // set a custom shadow that overrides the default shadow
    ViewCompat.setElevation(rootView.findViewById(R.id.step),
        getResources().getDimension(R.dimen.re_general_appbar_elevation));

    if (getArguments() != null) {
        activationCode = getArguments().getString("team_activation_code");
    }

    emailField = rootView.findViewById(R.id.editTextEmail);
    passwordField = rootView.findViewById(R.id.editTextPassword);
    passwordRetypeField = rootView.findViewById(R.id.editTextPasswordRetype);

      TypefaceTextView tvDesc = rootView.findViewById(R.id.textViewDesc);
      tvDesc.setText(getString(R.string.complete_required_fields));

      Button activate = rootView.findViewById(R.id.btnActivate);
      activate.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              activateTeam();
          }
      });

      passwordRetypeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
              // Fires on a hardware Enter key event or on the keyboard's Done action. Returning
              // false leaves the editor's default handling of the action in place.
              if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                  activateTeam();
              }
              return false;
          }
      });

      // Sets initial focus for the first display; onResume repeats this with the keyboard after
      // its delay.
      emailField.requestFocus();

    return rootView;
  }

}
