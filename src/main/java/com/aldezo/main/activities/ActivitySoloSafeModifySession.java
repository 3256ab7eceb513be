package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;

import com.aldezo.main.dialog.ProgressDialogFragment;
import com.aldezo.main.dialogs.Session;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fragments.SoloSafeModifySessionFragment;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.main.services.events.SessionModifiedEvent;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Modifies (or, with action type 3, extends) the current work alone session. The PIN is verified
 * first; then the session summary lets the user change the duration and the location. Returns
 * RESULT_OK with "key_changes_made" when the server has saved the changes.
 */
public class ActivitySoloSafeModifySession extends SoloSafePinActivity
        implements SoloSafeModifySessionFragment.OnSessionModifiedListener {

    private ProgressDialogFragment progressDialog;
    // -1 means no request is waiting for a reply.
    private long saveTransactionId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            saveTransactionId = savedInstanceState.getLong("key_save_transaction_id", -1L);
            progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_save_transaction_id", saveTransactionId);
    }

    @Override
    protected int getPinActionType() {
        // 1 modify, 3 extend.
        return getIntent().getIntExtra("action_type", 1);
    }

    @Override
    protected void onPinAccepted() {
        Session session = SessionManager.getInstance().getSession();
        if (session == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, SoloSafeModifySessionFragment.newInstance(
                        session.getBuilding().getId(), session.getFloor(),
                        session.getRoom(), session.getDescription()))
                .commit();
        pinFragment = null;
    }

    @Subscribe
    @Override
    public void onPinVerified(PinVerifiedEvent event) {
        super.onPinVerified(event);
    }

    @Subscribe
    @Override
    public void onCurrentSession(CurrentSessionEvent event) {
        super.onCurrentSession(event);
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
    public void onSessionSaved(SessionModifiedEvent event) {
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
            showMessage(R.string.error_session_modify);
        }
    }
}
