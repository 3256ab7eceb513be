package com.aldezo.main.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.prefs.AppPreferences;

public class RegistrationIntentService extends IntentService {
    private static final String[] DEFAULT_TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    private boolean registerToken(final String token) {
        final SynchronizedIntList errorCodes = new SynchronizedIntList();

        // Success needs a non-null result and an empty errorCodes; any code marks the id for
        // resending.
        if (ApiClient.getInstance(this).setAgentDevicePushToken(token, new DeviceInfo(this), errorCodes) != null && !errorCodes.isNotEmpty()) {
            Log.i("RegIntentService", "Sent REG ID to backend");
            AppPreferences.setNeedToSendPushToken(this, false);
            return true;
        } else {
            // Logs the first error code, or 0 when none was recorded.
            Log.i("RegIntentService", "Registration with backend failed. Error code: " + errorCodes.getOrDefault(0, 0));
            AppPreferences.setNeedToSendPushToken(this, true);
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = intent.getStringExtra("token");
            if (token != null) {
                // Registration failure does not throw, so "sentTokenToServer" takes the result of
                // the registration call.
                boolean sent = registerToken(token);
                subscribeTopics();

                // Record whether the token has been sent to the server.
                sharedPreferences.edit().putBoolean("sentTokenToServer", sent).apply();
            } else {
                // A missing token extra lands in the catch and records the token as not sent.
                throw new Exception("could not get FCM token");
            }
        } catch (Exception e) {
            // If anything fails, mark the token as not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // The completion broadcast is sent whether registration succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics() {
        FirebaseMessaging pubsub = FirebaseMessaging.getInstance();
        for (String topic : DEFAULT_TOPICS) {
            // Subscribes every default topic on each token refresh.
            pubsub.subscribeToTopic(topic);
        }
    }
}
