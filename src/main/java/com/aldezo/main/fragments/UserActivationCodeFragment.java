/*
 * First step of user activation: checks an email and an activation code, verifies them in the
 * background, and on success moves to UserPasswordFragment with both values. verifyActivationCode
 * reports the first failing field with a snackbar. It then runs VerifyUserCodeTask on a
 * single-thread executor and handles the Boolean result on the main thread. A false result and a
 * failed task both show the message looked up for one fixed error code. The lifecycle overrides
 * only handle focus and the soft keyboard.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserActivationCodeFragment extends BaseFragment {

  /**
   * Assigned in onCreateView and read by verifyActivationCode, onPause and onResume, so none of
   * these can run before the view exists.
   */
  EditText emailField;
  EditText activationCodeField;

  Button nextButton;

  /**
   * Only the email format and a non-empty code are checked here. Whether the code belongs to the
   * email is left to VerifyUserCodeTask.
   */
  private void verifyActivationCode() {
      if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
          showSnackbar(getString(R.string.invalid_email_address));
          return;
      }
    // Empty means zero characters, so a code made only of spaces is sent on.
    if (activationCodeField.getText().toString().length() == 0) {
      showSnackbar(getString(R.string.enter_activation_code));
      return;
    }

    String email = emailField.getText().toString();
    String activationCode = activationCodeField.getText().toString();

    showProgressDialog(getString(R.string.verifying_activation_code), getString(R.string.please_wait));

    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // The task takes the code first and the email second, the reverse of the order in which they
    // are checked.
    Tasks.call(executorService, new VerifyUserCodeTask(activationCode, email))
            // continue task on UI thread
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    dismissDialog();
                    // The screen may have been left while the request ran.
                    if (getActivity() == null) {
                        return;
                    }
                    if (task.isSuccessful()) {
                        // getResult is read only after isSuccessful, so it cannot throw for a
                        // failed task here. A true result lets the flow continue.
                        if (task.getResult()) {
                            // UserPasswordFragment reads these two keys without a null check, so
                            // both must be put into the bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString("agent_activation_code", activationCodeField.getText().toString());
                            bundle.putString("agent_email", emailField.getText().toString());

                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // The four animations are enter, exit, pop enter and pop exit, so
                            // going back slides the other way.
                            ft.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                            // Adding to the back stack means Back on the password screen returns
                            // here instead of leaving the flow.
                            ft.addToBackStack(null);
                            UserPasswordFragment fragment = new UserPasswordFragment();
                            fragment.setArguments(bundle);
                            ft.replace(R.id.container, fragment);
                            ft.commit();
                        } else {
                            // A rejected code and a failed request both use the same fixed code,
                            // so both show the same message.
                            showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), 2102));
                        }
                    } else {
                        showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), 2102));
                    }
                }
            });
    // shutdown only refuses new submissions; the task already submitted still runs. The listener
    // runs on the main thread, so nothing else needs this executor.
    executorService.shutdown();
  }

  // hide the keyboard when the screen pauses
  @Override
  public void onPause() {
      // The email field's window token is enough to hide the keyboard for the whole screen.
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) {
          imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
      }

      super.onPause();
  }

  // focus the email field and show the keyboard shortly after resuming
  @Override
  public void onResume() {
      // Posts to the main looper; the 250 ms delay lets the resumed view settle before focus and
      // the keyboard are requested.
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
    rootView = inflater.inflate(R.layout.fragment_activate_user_1, container, false);

    // Assumes an AppCompatActivity host and sets the title only when a support action bar exists.
    if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
          AppCompatActivity act = (AppCompatActivity) getActivity();
          if (act.getSupportActionBar() != null) act.getSupportActionBar().setTitle(getString(R.string.user_activation));
    }

    // set a custom shadow that overrides the default shadow
    ViewCompat.setElevation(rootView.findViewById(R.id.rootView),
        getResources().getDimension(R.dimen.re_general_appbar_elevation));

    // set a custom shadow that overrides the default shadow
    ViewCompat.setElevation(rootView.findViewById(R.id.step),
        getResources().getDimension(R.dimen.re_general_appbar_elevation));

      TextView tvDesc = rootView.findViewById(R.id.textViewDesc);
      tvDesc.setText(getString(R.string.enter_user_activation_code));

    nextButton = rootView.findViewById(R.id.btnNext);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        verifyActivationCode();
      }
    });

    activationCodeField = rootView.findViewById(R.id.editTextActivationCode);
      emailField = rootView.findViewById(R.id.editTextEmail);
    activationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // A hardware Enter event or the Done action submits; returning false keeps the editor's
        // default handling.
        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
          verifyActivationCode();
        }
        return false;
      }
    });

      // Initial focus for the first display; onResume repeats it together with the keyboard.
      emailField.requestFocus();

    return rootView;
  }

}
