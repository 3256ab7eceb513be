/*
 * Two screens come from this one activity, picked by the key_setup_for_terms extra read in
 * onCreate. In disclaimer mode the text comes from the stored server settings. Accepting there
 * either relaunches this activity in terms mode, when AppPreferences says the terms are still due,
 * or goes straight to ActivityMain. In terms mode the acceptance is sent on a worker thread behind
 * a progress dialog, and the main screen opens only when that call succeeds.
 */
package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.ucemergency.R;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Shown after login, before ActivityMain. Without extras it shows the server disclaimer
 * (server settings disclaimer.title and disclaimer.text); with key_setup_for_terms it shows the
 * app terms, whose acceptance is sent to the server. Accepting moves on (disclaimer, then terms
 * if still due, then ActivityMain); declining logs out.
 */
public class ActivityDisclaimer extends BaseActivity {

    /**
     * Read once in onCreate; the accept handler checks it on each click to choose between sending
     * the acceptance and moving on.
     */
    private boolean setupForTerms;
    /**
     * Kept so onPause can dismiss it; null until acceptTerms first runs.
     */
    private MaterialDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        // With the inherited ready flag false the activity closes at once and none of the setup
        // below runs.
        if (!ready) {
            finish();
            return;
        }

        setupForTerms = getIntent().getBooleanExtra("key_setup_for_terms", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewCompat.setElevation(findViewById(R.id.appbarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        TextView textView = (TextView) findViewById(R.id.textViewDisclaimer);
        if (setupForTerms) {
            setTitle(R.string.terms_of_use);
            textView.setText(R.string.app_terms_text);
        } else {
            SettingsStore serverSettings = AppPreferences.getServerSettings(this);
            // The title falls back to the app's own disclaimer string, while a missing
            // disclaimer.text leaves the body blank.
            setTitle(serverSettings.getString("disclaimer.title", getString(R.string.disclaimer)));
            textView.setText(serverSettings.getString("disclaimer.text", ""));
        }

        Button acceptButton = (Button) findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setupForTerms) {
                    acceptTerms();
                } else if (AppPreferences.shouldShowAppTerms(ActivityDisclaimer.this)) {
                    // Starting the terms screen and then finishing this one leaves only the terms
                    // screen on the back stack, so Back from it does not come here.
                    Intent intent = new Intent(ActivityDisclaimer.this, ActivityDisclaimer.class);
                    intent.putExtra("key_setup_for_terms", true);
                    startActivity(intent);
                    finish();
                } else {
                    openMain();
                }
            }
        });

        Button declineButton = (Button) findViewById(R.id.btnDecline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining either text logs out instead of moving on.
                new LogoutTask().execute();
            }
        });
    }

    private void acceptTerms() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.please_wait);
        builder.progress(true, 0);
        // Back or an outside tap cannot close the dialog, so accept cannot be tapped again while
        // the request runs.
        builder.cancelable(false);
        progressDialog = builder.show();

        // Filled by the API call on the worker thread and read afterwards on the main thread.
        final SynchronizedIntList errors = new SynchronizedIntList();
        Tasks.call(Executors.newSingleThreadExecutor(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only when the reply is non-null and no error code was recorded; either
                // failing leads to the snackbar path.
                return ApiClient.getInstance(ActivityDisclaimer.this).acceptAppTerms(errors) != null
                        && !errors.isNotEmpty();
            }
        }).addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            // Registered with this activity, so Tasks drops the listener if the activity stops
            // before the call ends.
            @Override
            public void onComplete(Task<Boolean> task) {
                progressDialog.dismiss();
                // A task that threw counts as a failure too, and getResult is read only after
                // isSuccessful.
                if (task.isSuccessful() && task.getResult()) {
                    // Records the acceptance by turning show_app_terms off before leaving.
                    AppPreferences.putBoolean(ActivityDisclaimer.this, "show_app_terms", false);
                    openMain();
                } else {
                    // Shows the message for the first recorded error code, or for code 0 when the
                    // reply was null with no error recorded.
                    showSnackbar(findViewById(R.id.container), ApiClient.getInstance(ActivityDisclaimer.this)
                            .getErrorMessage(ActivityDisclaimer.this, errors.getOrDefault(0, 0)));
                }
            }
        });
    }

    private void openMain() {
        // agent_active is set before ActivityMain starts; finishing removes this screen from the
        // back stack.
        AppPreferences.putBoolean(this, "agent_active", true);
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The completion listener may dismiss the same dialog again later.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
