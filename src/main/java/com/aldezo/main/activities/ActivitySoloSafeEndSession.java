/*
 * Ends a work-alone session after the PIN is accepted. The end request is tagged with the current
 * time in milliseconds, and only a SessionEndedEvent carrying that same stamp is acted on. The
 * stamp is kept in the saved state, so a reply that arrives after recreation is still matched.
 */
package com.aldezo.main.activities;

import android.os.Bundle;

import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.PinVerifiedEvent;
import com.aldezo.main.services.events.SessionEndedEvent;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Ends the current work alone session once the user's PIN has been verified. Returns RESULT_OK
 * when the server has ended the session.
 */
public class ActivitySoloSafeEndSession extends SoloSafePinActivity {

    // -1 means no request is waiting for a reply.
    private long endTransactionId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores a pending stamp, so a reply that arrives after recreation is still
            // recognised.
            endTransactionId = savedInstanceState.getLong("key_end_transaction_id", -1L);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_end_transaction_id", endTransactionId);
    }

    @Override
    protected int getPinActionType() {
        // Ending a session.
        return 2;
    }

    @Override
    protected void onPinAccepted() {
        // The current time in milliseconds serves as the request id, and the reply event echoes it
        // back as its timestamp.
        endTransactionId = new Date().getTime();
        WorkAloneService.requestEndSession(this, endTransactionId);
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

    @Subscribe
    public void onSessionEnded(SessionEndedEvent event) {
        // Ignores replies to other requests, including every reply while nothing is pending (-1).
        if (event.getTimestamp() != endTransactionId) {
            return;
        }
        endTransactionId = -1L;

        if (event.isEnabled()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // On failure the PIN is cleared so the user can enter it again and retry.
            showMessage(R.string.error_session_end);
            pinFragment.clearPin();
        }
    }
}
