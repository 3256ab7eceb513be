package com.aldezo.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import b.j.a.o;
import c.c.a.b.f.c_2;
import c.c.a.b.f.h;
import c.c.a.b.f.k;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivationCodeFragment2 extends BaseFragment {

  EditText emailField;
  EditText activationCodeField;

  Button nextButton;

  private void verifyActivationCode() {
      if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
          showSnackbar(d(R.string.invalid_email_address));
          return;
      }
    if (activationCodeField.getText().toString().length() == 0) {
      showSnackbar(d(R.string.enter_activation_code));
      return;
    }

    String email = emailField.getText().toString();
    String activationCode = activationCodeField.getText().toString();

    showProgressDialog(d(R.string.verifying_activation_code), d(R.string.please_wait));

    ExecutorService executorService = Executors.newSingleThreadExecutor();
    k.a(executorService, new VerifyEmailTask(activationCode, email))
            // continue task on UI thread
            .a(new c_2<Boolean>() {
                @Override
                public void a(h<Boolean> task) {
                    dismissDialog();
                    if (task.e()) {
                        if (task.b()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("agent_activation_code", activationCodeField.getText().toString());
                            bundle.putString("agent_email", emailField.getText().toString());

                            o ft = h().q().a();
                            ft.a(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                            ft.a((String) null);
                            UserPasswordFragment fragment = new UserPasswordFragment();
                            fragment.m(bundle);
                            ft.b(R.id.container, fragment);
                            ft.a();
                        } else {
                            showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), 2102));
                        }
                    } else {
                        showSnackbar(ApiClient.getInstance(h()).getErrorMessage(h(), 2102));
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
    rootView = inflater.inflate(R.layout.fragment_activate_user_1, container, false);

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

      TextView tvDesc = (TextView) rootView.findViewById(R.id.textViewDesc);
      tvDesc.setText(d(R.string.enter_user_activation_code));

    nextButton = (Button) rootView.findViewById(R.id.btnNext);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        verifyActivationCode();
      }
    });

    activationCodeField = (EditText) rootView.findViewById(R.id.editTextActivationCode);
      emailField = (EditText) rootView.findViewById(R.id.editTextEmail);
    activationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
          verifyActivationCode();
        }
        return false;
      }
    });

      emailField.requestFocus();

    return rootView;
  }

}
