package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.app.MainThreadLiveDataHolder;
import com.aldezo.main.dialog.ProgressDialogFragment;
import com.aldezo.main.dialogs.Session;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fragments.PinEntryFragment;
import com.aldezo.main.fragments.SoloSafeModifySessionFragment;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.main.services.events.TimedFlagCopy;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Modifies (or, with action type 3, extends) the current work alone session. The PIN is verified
 * first; then the session summary lets the user change the duration and the location. Returns
 * RESULT_OK with "key_changes_made" when the server has saved the changes.
 */
public class ActivitySoloSafeModifySession extends AppCompatActivity
        implements PinEntryFragment.PinEntryListener,
        SoloSafeModifySessionFragment.OnSessionModifiedListener {

    private PinEntryFragment pinFragment;
    private ProgressDialogFragment progressDialog;
    private Bus eventBus;
    // -1 means no request is waiting for a reply.
    private long verifyTransactionId = -1L;
    private long saveTransactionId = -1L;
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
            // Verify the PIN (2); the action type (1 modify, 3 extend) sets the wording.
            pinFragment = PinEntryFragment.newInstance(2, getIntent().getIntExtra("action_type", 1));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, pinFragment).commit();
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PinEntryFragment) {
                pinFragment = (PinEntryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            }
            verifyTransactionId = savedInstanceState.getLong("key_verify_transaction_id", -1L);
            saveTransactionId = savedInstanceState.getLong("key_save_transaction_id", -1L);
            wrongPinPending = savedInstanceState.getBoolean("key_wrong_pin_pending");
            progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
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
        outState.putLong("key_save_transaction_id", saveTransactionId);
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
            Session session = SessionManager.getInstance().getSession();
            if (session == null) {
                finish();
                return;
            }
            // Floor, room and description are kept in the session's address, building name and
            // unit.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, SoloSafeModifySessionFragment.newInstance(
                            session.getBuilding().getId(), session.getAddress(),
                            session.getBuildingName(), session.getUnit()))
                    .commit();
            pinFragment = null;
        } else if (event.isVerified()) {
            // Wrong PIN: fetch the session again so the attempt count is current.
            wrongPinPending = true;
            WorkAloneService.requestCurrentSession(this);
        } else {
            showError(R.string.error_pin_verification);
            pinFragment.clearPin();
        }
    }

    @Subscribe
    public void onCurrentSession(CurrentSessionEvent event) {
        if (!wrongPinPending) {
            return;
        }
        wrongPinPending = false;

        if (SessionManager.getInstance().getSession() == null) {
            // The session is gone, so there is nothing left to modify.
            finish();
            return;
        }
        pinFragment.showWrongPinAttempt();
    }

    @Override
    public void onSessionModified(float duration, int buildingId, String floor, String room, String locationDescription) {
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.saving_session));
        progressDialog.show(getSupportFragmentManager(), "progress");

        // The token stored by the verification authorizes the save request.
        saveTransactionId = new Date().getTime();
        WorkAloneService.requestSaveSession(this, saveTransactionId, duration, buildingId, floor, room, locationDescription);
    }

    @Subscribe
    public void onSessionSaved(TimedFlagCopy event) {
        if (event.getTimestamp() != saveTransactionId) {
            return;
        }
        saveTransactionId = -1L;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (event.isEnabled()) {
            Intent data = new Intent();
            data.putExtra("key_changes_made", true);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showError(R.string.error_session_modify);
        }
    }

    private void showError(int messageId) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(messageId));
        builder.positiveText(R.string.ok);
        builder.contentColorRes(R.color.primaryText);
        builder.positiveColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.show();
    }
}
