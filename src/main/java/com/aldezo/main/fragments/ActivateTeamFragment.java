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
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivateTeamFragment extends BaseFragment {

  private String activationCode;

  private EditText emailField;
  private EditText passwordField;
  private EditText passwordRetypeField;

  private void activateTeam() {
      if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
          showSnackbar(d(R.string.invalid_email_address));
          return;
      }
      if (passwordField.getText().toString().length() == 0 || passwordRetypeField.getText().toString().length() == 0) {
          showSnackbar(d(R.string.enter_a_password));
          return;
      }
      if (!passwordField.getText().toString().equals(passwordRetypeField.getText().toString())) {
          showSnackbar(d(R.string.passwords_must_match));
          return;
      }

      String mEmail = emailField.getText().toString();
      String mPassword = passwordField.getText().toString();

      showProgressDialog(d(R.string.activating), d(R.string.please_wait));

      ExecutorService executorService = Executors.newSingleThreadExecutor();
      k.a(executorService, new LoginTask(mEmail, activationCode, mPassword, null))
              .a(executorService, new LoadAgentDataHandler())
              .a(executorService, new ApplySettingsHandler())
              .a(h(), new c_2<TaskResult>() {
                  @Override
                  public void a(h<TaskResult> task) {
                      dismissDialog();
                      if (task.e()) {
                          if (task.b().hasError()) {
                              int errorCode = task.b().getErrorCode();

                              Log.i("TeamActivation", "error code: " + errorCode);

                              if (errorCode == 2010) {
                                  Log.i("TeamActivation", "user access expired");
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
      imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    super.V();
  }

  // focus the email field and show the keyboard shortly after resuming
  @Override
  public void W() {
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
              emailField.requestFocus();
              InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null) {
                  imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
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
    rootView = inflater.inflate(R.layout.fragment_activate_team_2, container, false);

    if (h() != null && ((e_2) h()).x() != null) {
          e_2 act = (e_2) h();
          if (act.x() != null) act.x().a(d(R.string.team_activation));
      }

    // set a custom shadow that overrides the default shadow
    t.a(rootView.findViewById(R.id.rootView),
        y().getDimension(R.dimen.re_general_appbar_elevation));

    // set a custom shadow that overrides the default shadow
    t.a(rootView.findViewById(R.id.step),
        y().getDimension(R.dimen.re_general_appbar_elevation));

    if (m() != null) {
        activationCode = m().getString("team_activation_code");
    }

    emailField = (EditText) rootView.findViewById(R.id.editTextEmail);
    passwordField = (EditText) rootView.findViewById(R.id.editTextPassword);
    passwordRetypeField = (EditText) rootView.findViewById(R.id.editTextPasswordRetype);

      TypefaceTextView tvDesc = (TypefaceTextView) rootView.findViewById(R.id.textViewDesc);
      tvDesc.setText(d(R.string.complete_required_fields));

      Button activate = (Button) rootView.findViewById(R.id.btnActivate);
      activate.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              activateTeam();
          }
      });

      passwordRetypeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
              if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                  activateTeam();
              }
              return false;
          }
      });

      emailField.requestFocus();

    return rootView;
  }

}
