package com.aldezo.main.activities;

import android.os.Bundle;

import com.aldezo.main.app.BusProvider;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fragments.PinEntryFragment;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Bus;

import java.util.Date;

/**
 * A work alone screen that first verifies the user's PIN. A wrong PIN refreshes the session so
 * the PIN step shows the new attempt count; a verified PIN goes on in onPinAccepted.
 * otto finds subscribers only among the concrete class's own methods, so each subclass
 * redeclares onPinVerified and onCurrentSession with @Subscribe, calling these.
 */
abstract class SoloSafePinActivity extends SoloSafeModifyBaseActivity
        implements PinEntryFragment.PinEntryListener {

    protected PinEntryFragment pinFragment;
    private Bus eventBus;
    // -1 means no request is waiting for a reply.
    private long verifyTransactionId = -1L;
    // Set after a wrong PIN, until the refreshed session gives the new attempt count.
    private boolean wrongPinPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Verify the PIN (2); the action type sets the wording.
            pinFragment = PinEntryFragment.newInstance(2, getPinActionType());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, pinFragment).commit();
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PinEntryFragment) {
                pinFragment = (PinEntryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            }
            verifyTransactionId = savedInstanceState.getLong("key_verify_transaction_id", -1L);
            wrongPinPending = savedInstanceState.getBoolean("key_wrong_pin_pending");
        }
    }

    /** The PIN step's action type: 1 modify, 2 end, 3 extend. */
    protected abstract int getPinActionType();

    /** The PIN is right; the token stored by the verification authorizes the next request. */
    protected abstract void onPinAccepted();

    @Override
    public void onResume() {
        super.onResume();
        // SessionManager produces the last results on register, so a reply that came while the
        // screen was paused is still handled here.
        eventBus = BusProvider.getInstance();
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
        outState.putBoolean("key_wrong_pin_pending", wrongPinPending);
    }

    @Override
    public void onPinEntered(String pin) {
        verifyTransactionId = new Date().getTime();
        WorkAloneService.requestVerifyPin(this, verifyTransactionId, pin);
    }

    public void onPinVerified(PinVerifiedEvent event) {
        if (event.getTimestamp() != verifyTransactionId) {
            return;
        }
        verifyTransactionId = -1L;

        if (event.isVerified() && event.canOpenPinActivity()) {
            onPinAccepted();
        } else if (event.isVerified()) {
            // Wrong PIN: fetch the session again so the attempt count is current.
            wrongPinPending = true;
            WorkAloneService.requestCurrentSession(this);
        } else {
            showMessage(R.string.error_pin_verification);
            pinFragment.clearPin();
        }
    }

    public void onCurrentSession(CurrentSessionEvent event) {
        if (!wrongPinPending) {
            return;
        }
        wrongPinPending = false;

        if (SessionManager.getInstance().getSession() == null) {
            // The session is gone, so there is nothing left to change.
            finish();
            return;
        }
        pinFragment.showWrongPinAttempt();
    }
}
