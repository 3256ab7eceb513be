/*
 * Collects a team activation code, verifies it off the main thread and, when the check passes,
 * replaces itself in R.id.container with ActivateTeamFragment, passing the code under
 * "team_activation_code". The Next button and the keyboard's Enter or Done action both lead to
 * submitActivationCode. That method shows a progress dialog, runs VerifyTeamCodeTask on a new
 * single-thread executor and handles the outcome in a completion listener. onResume focuses the
 * input and raises the soft keyboard after a short delay, and onPause hides it again. The input
 * field is looked up in onCreateView, and the submit, pause and resume paths all read it.
 */
package com.aldezo.main.fragments;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivationCodeFragment extends BaseFragment {

    /**
     * Found in onCreateView. The completion callback reads its text again when the request
     * finishes, and that text is the code forwarded to the next screen.
     */
    private EditText activationCodeInput;

    public ActivationCodeFragment() {
        // Required empty public constructor
    }

    /**
     * An empty field stops here with a snackbar and no dialog. Any non-empty text, including
     * whitespace, is sent for verification unchanged.
     */
    private void submitActivationCode() {

        if (activationCodeInput.getText() != null) {
            if (activationCodeInput.getText().length() == 0) {
                showSnackbar(getString(R.string.enter_activation_code));
                return;
            }
        }

        showProgressDialog(getString(R.string.verifying_activation_code), getString(R.string.please_wait));

        String activationCodePassed = activationCodeInput.getText().toString();
        VerifyTeamCodeTask verifyTeamCodeTask = new VerifyTeamCodeTask(activationCodePassed);

        // Tasks.call runs the callable on this executor. The completion listener, added without an
        // executor, runs on the main thread, so the fragment transaction and snackbars below need
        // no extra thread switch.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Tasks.call(executorService, verifyTeamCodeTask).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {

                // The dialog is dismissed before the activity check, so it closes whatever the
                // outcome.
                dismissDialog();
                // The screen may have been left while the request ran.
                if (getActivity() == null) {
                    return;
                }

                // A task that failed with an exception and a task that returned false both end in
                // the same snackbar, built from the same error code.
                if (task.isSuccessful()) {

                    if (task.getResult()) {

                        // The four animations cover enter and exit and the reverse pair played on
                        // pop. addToBackStack lets Back return to this screen with the input still
                        // in place.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                        Fragment fragment = new ActivateTeamFragment();

                        Bundle args = new Bundle();
                        args.putString("team_activation_code", activationCodeInput.getText().toString());
                        fragment.setArguments(args);

                        transaction.addToBackStack(null);
                        transaction.replace(R.id.container, fragment);
                        transaction.commit();

                    } else {

                        showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), 2102));

                    }


                } else {

                    showSnackbar(ApiClient.getInstance(getActivity()).getErrorMessage(getActivity(), 2102));
                }

            }
        });

    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment pauses, so it does not stay open over whatever
        // screen comes next.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 250 ms delay runs focus and showSoftInput after resume has finished. SHOW_IMPLICIT
        // marks the request as not coming directly from the user.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left before the delay ran out.
                if (getActivity() == null) {
                    return;
                }
                activationCodeInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 250);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is not declared here, so it is a field inherited from BaseFragment. The same
        // view is returned at the end.
        rootView = inflater.inflate(R.layout.fragment_activate_team_1, container, false);

        // The cast assumes the host is an AppCompatActivity. The title is set only when that host
        // has a support action bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            AppCompatActivity activity = ((AppCompatActivity) getActivity());
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(getString(R.string.team_activation));
            }
        }

        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), getResources().getDimension(R.dimen.re_general_appbar_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.step), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        ((TypefaceTextView) rootView.findViewById(R.id.textViewDesc)).setText(getString(R.string.enter_team_activation_code));
        Button nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitActivationCode();
            }
        });

        activationCodeInput = rootView.findViewById(R.id.editTextActivationCode);
        activationCodeInput.requestFocus();
        activationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this submits on any Enter key event or on the Done
                // action. Returning false leaves the event to the default editor handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||  actionId == EditorInfo.IME_ACTION_DONE) {
                    submitActivationCode();
                }
                return false;
            }
        });

        return rootView;
    }
}
