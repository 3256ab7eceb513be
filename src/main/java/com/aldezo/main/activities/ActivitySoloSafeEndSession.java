package com.aldezo.main.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.app.MainThreadLiveDataHolder;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fragments.PinEntryFragment;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.main.services.events.TimedFlag;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Ends the current work alone session once the user's PIN has been verified. Returns RESULT_OK
 * when the server has ended the session.
 */
public class ActivitySoloSafeEndSession extends AppCompatActivity
        implements PinEntryFragment.PinEntryListener {

    private PinEntryFragment pinFragment;
    private Bus eventBus;
    // -1 means no request is waiting for a reply.
    private long verifyTransactionId = -1L;
    private long endTransactionId = -1L;
    // Set after a wrong PIN, until the refreshed session gives the new attempt count.
    private boolean wrongPinPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solo_safe_modify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getText(R.string.work_alone));

        if (savedInstanceState == null) {
            // Verify the PIN (2) for ending a session (2).
            pinFragment = PinEntryFragment.newInstance(2, 2);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, pinFragment).commit();
        } else {
            pinFragment = (PinEntryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            verifyTransactionId = savedInstanceState.getLong("key_verify_transaction_id", -1L);
            endTransactionId = savedInstanceState.getLong("key_end_transaction_id", -1L);
            wrongPinPending = savedInstanceState.getBoolean("key_wrong_pin_pending");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // SessionManager produces the last results on register, so a reply that came while the
        // screen was paused is still handled here.
        eventBus = MainThreadLiveDataHolder.getInstance();
        eventBus.register(this);
        // The refresh after a wrong PIN is not produced again, so ask once more.
        if (wrongPinPending) {
            WorkAloneService.requestCurrentSession(this);
        }
    }

    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_verify_transaction_id", verifyTransactionId);
        outState.putLong("key_end_transaction_id", endTransactionId);
        outState.putBoolean("key_wrong_pin_pending", wrongPinPending);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPinEntered(String pin) {
        verifyTransactionId = new Date().getTime();
        WorkAloneService.requestVerifyPin(this, verifyTransactionId, pin);
    }

    @Subscribe
    public void onPinVerified(PinVerifiedEvent event) {
        if (event.getTimestamp() != verifyTransactionId) {
            return;
        }
        verifyTransactionId = -1L;

        if (event.isVerified() && event.canOpenPinActivity()) {
            // The token stored by the verification authorizes the end request.
            endTransactionId = new Date().getTime();
            WorkAloneService.requestEndSession(this, endTransactionId);
        } else if (event.isVerified()) {
            // Wrong PIN: fetch the session again so the attempt count is current.
            wrongPinPending = true;
            WorkAloneService.requestCurrentSession(this);
        } else {
            showError(R.string.error_pin_verification);
        }
    }

    @Subscribe
    public void onCurrentSession(CurrentSessionEvent event) {
        if (!wrongPinPending) {
            return;
        }
        wrongPinPending = false;

        if (SessionManager.getInstance().getSession() == null) {
            // The session is gone, so there is nothing left to end.
            finish();
            return;
        }
        pinFragment.showWrongPinAttempt();
    }

    @Subscribe
    public void onSessionEnded(TimedFlag event) {
        if (event.getTimestamp() != endTransactionId) {
            return;
        }
        endTransactionId = -1L;

        if (event.isEnabled()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showError(R.string.error_session_end);
        }
    }

    private void showError(int messageId) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(messageId));
        builder.positiveText(R.string.ok);
        builder.contentColorRes(R.color.primaryText);
        builder.positiveColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.show();

        pinFragment.clearPin();
    }
}
