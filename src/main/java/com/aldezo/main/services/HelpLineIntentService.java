/*
 * Tells the backend that the user started a 911 call or a campus security call, off the main
 * thread. The static start helpers send an explicit intent tagged with one of two action strings,
 * onHandleIntent dispatches on that action, and each send method makes one ApiClient call and only
 * logs the outcome, returning nothing to the caller.
 */
package com.aldezo.main.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;

import org.json.JSONObject;

public class HelpLineIntentService extends IntentService {
    /**
     * These strings link the start helpers to the dispatch in onHandleIntent, so both sides must
     * use the same constant.
     */
    private static final String ACTION_REPORT_911 = "com.aldezo.main.services.action.REPORT_911";
    private static final String ACTION_REPORT_CAMPUS_SECURITY = "com.aldezo.main.services.action.REPORT_CAMPUS_SECURITY";

    public HelpLineIntentService() {
        super("HelpLineIntentService");
    }

    public static void startReport911(Context context) {
        Intent intent = new Intent(context, HelpLineIntentService.class);
        intent.setAction(ACTION_REPORT_911);
        context.startService(intent);
    }

    public static void startReportCampusSecurity(Context context) {
        Intent intent = new Intent(context, HelpLineIntentService.class);
        intent.setAction(ACTION_REPORT_CAMPUS_SECURITY);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action other than the two constants, is ignored without logging.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REPORT_911.equals(action)) {
                sendReport911();
            } else if (ACTION_REPORT_CAMPUS_SECURITY.equals(action)) {
                sendReportCampusSecurity();
            }
        }
    }

    private void sendReport911() {
        SynchronizedIntList errorCodes = new SynchronizedIntList();

        JSONObject response = ApiClient.getInstance(this).call911(errorCodes);

        // Success means only that no error code was recorded and the response is non-null; the
        // response body is not inspected.
        if (errorCodes.isNotEmpty() || response == null) {
            Log.e("HelpLineService", "error reporting 911 call action to backend");
            return;
        }

        Log.i("HelpLineService", "reported 911 call action to backend");
    }

    private void sendReportCampusSecurity() {
        SynchronizedIntList errorCodes = new SynchronizedIntList();

        JSONObject response = ApiClient.getInstance(this).callCampusSecurity(errorCodes);

        // Uses the same success test as the 911 report: no error codes and a non-null response,
        // with the body unchecked.
        if (errorCodes.isNotEmpty() || response == null) {
            Log.e("HelpLineService", "error reporting campus security call action to backend");
            return;
        }

        Log.i("HelpLineService", "reported campus security call action to backend");
    }

}
