/*
 * Uploads a tip in the background and reports progress, success or failure through notifications.
 * Callers queue the submission in a static queue and then start the service with an action.
 * onHandleIntent takes the submission from the queue and either uploads it through ApiClient or
 * runs a timed fake upload on a separate thread. During a real upload, the upload listener updates
 * one shared progress builder. Both paths end by cancelling the progress notification and showing
 * a success or failure notification; success also posts a TipSubmittedEvent on the bus.
 */
package com.aldezo.main.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.aldezo.main.app.MainThreadBus;

import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivityTipLine;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.StreamRequestBody;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.filter.TipSubmission;
import com.aldezo.main.services.events.TipSubmittedEvent;
import com.aldezo.ucemergency.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * IntentService that uploads a tip and reports progress, success or failure through notifications.
 * The tip data is passed in a static queue rather than in the Intent, so it is read only in this
 * process.
 */
public class TipLineUploadService extends IntentService {

    /**
     * onHandleIntent compares the intent action against these two strings to choose between a real
     * upload and the simulated failure.
     */
    private static final String ACTION_SUBMIT = "com.aldezo.main.services.action.SUBMIT";
    private static final String ACTION_SIMULATE_FAIL = "com.aldezo.main.services.action.SIMULATE_FAIL";
    /**
     * On Android 8 and later, onCreate registers a channel with this id, and every builder in this
     * class is assigned to it.
     */
    private static final String CHANNEL_ID = "tip_line";

    /**
     * Set when an intent is handled, from the head of queuedSubmissions, so it holds the data of
     * the submission being handled.
     */
    private static TipSubmission pendingSubmission;
    /** One submission per intent queued by startSubmit or startSimulatedFailure, in the same order. */
    private static final Queue<TipSubmission> queuedSubmissions = new ConcurrentLinkedQueue<>();
    /**
     * Obtained and registered in onCreate and unregistered in onDestroy; the success path uses it
     * to post TipSubmittedEvent.
     */
    private MainThreadBus eventBus;
    /**
     * Assigned by submitTip before ApiClient is called. uploadListener updates this builder, so
     * its callbacks depend on submitTip having set it first.
     */
    private NotificationCompat.Builder progressBuilder;
    /**
     * Reset to zero at the start of each submitTip and raised by one for each finished transfer.
     */
    private int uploadedCount = 0;
    /**
     * Started on its own Thread by onHandleIntent, so the sleeps in runSimulatedUpload do not hold
     * the service's worker thread.
     */
    private Runnable simulatedFailureTask = new Runnable() {
        @Override
        public void run() {
            runSimulatedUpload();
        }
    };
    /**
     * Passed to ApiClient.submitTip and called once for each closed request body. With three media
     * URIs, the second close sets the bar to 2 of 3 and the text to "Uploaded 2/3 images.". It
     * reposts under the same id as the progress notification, so the notification is replaced
     * rather than added.
     */
    private StreamRequestBody.CloseCallback uploadListener = new StreamRequestBody.CloseCallback() {
        @Override
        public void onClose() {
            Log.i("TipLineUploadService", "single image transfer complete");
            uploadedCount++;
            // The total comes from the tag list of the pending submission.
            progressBuilder.setProgress(pendingSubmission.getMediaUris().size(), uploadedCount, false);
            progressBuilder.setContentText(("Uploaded " + uploadedCount + "/" + pendingSubmission.getMediaUris().size() + " images."));
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(45463, progressBuilder.build());
        }
    };

    /**
     * IntentService uses this name for its worker thread.
     */
    public TipLineUploadService() {
        super(TipLineUploadService.class.getName());
    }

    // Shows fake progress for three uploads, then reports the submission as failed.
    private void runSimulatedUpload() {
        try {
            NotificationManager sm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setChannelId(CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle("Submitting tip");
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            // A max of zero with indeterminate set shows a moving bar until the first count is
            // known.
            builder.setProgress(0, 0, true);
            sm.notify(45463, builder.build());

            // The four sleeps add up to 8000 ms between the first progress update and the failure
            // notification.
            Thread.sleep(2000);
            builder.setProgress(3, 1, false);
            builder.setContentText(("Uploaded " + 1 + "/" + 3 + " images."));
            sm.notify(45463, builder.build());

            Thread.sleep(2500);
            builder.setProgress(3, 2, false);
            builder.setContentText(("Uploaded " + 2 + "/" + 3 + " images."));
            sm.notify(45463, builder.build());

            Thread.sleep(2500);
            builder.setProgress(3, 3, false);
            builder.setContentText(("Uploaded " + 3 + "/" + 3 + " images."));
            sm.notify(45463, builder.build());

            Thread.sleep(1000);
            // The progress notification is removed first, so only the failure notification stays
            // visible.
            cancelProgressNotification();
            showFailureNotification();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = BusProvider.getInstance();
        // Registration is needed because onDestroy unregisters; the two calls form a pair across
        // the service's life.
        eventBus.register(this);
        // From Android 8 a notification is shown only in a channel; the tip notifications use this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.tip_line), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onDestroy() {
        Log.i("TipLineUploadService", "destroying service");
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. The submit path blocks
     * until the upload returns. The simulate path starts a thread and returns at once, so that
     * thread keeps running after this intent is finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (ACTION_SUBMIT.equals(intent.getAction())) {
                // Takes the submission queued with this intent.
                submitTip(pendingSubmission = queuedSubmissions.poll());
            } else if (ACTION_SIMULATE_FAIL.equals(intent.getAction())) {
                Log.i("TipLineUploadService", "Simulating failed submission");
                pendingSubmission = queuedSubmissions.poll();
                new Thread(simulatedFailureTask).start();
            } else {
                // Any other action is only logged, and the queue is not polled.
                Log.i("TipLineUploadService", "unknown intent action sent to location services");
            }
        }
    }

    /**
     * Stores the submission in static state and then queues the submit action. The submission must
     * stay non-null until the upload and its notifications finish.
     */
    public static void startSubmit(Context context, TipSubmission submission) {
        // The submission is added before startService. Because each start call adds exactly one
        // item and then sends one intent, the poll in onHandleIntent finds the item queued with
        // that intent.
        TipLineUploadService.queuedSubmissions.add(submission);
        Intent intent;
        intent = new Intent(context, TipLineUploadService.class);
        intent.setAction(ACTION_SUBMIT);
        context.startService(intent);
    }

    /**
     * Builds a retry notification that reopens ActivityTipLine prefilled from the pending
     * submission. The extras are mapped one-to-one from TipSubmission getters to the tip screen's
     * keys.
     */
    private void showFailureNotification() {
        // The extras let the tip screen refill its form from the pending submission when the user
        // taps Retry.
        Intent intent = new Intent(getApplicationContext(), ActivityTipLine.class);
        intent.putExtra("key_tip_submission_failed", true);
        intent.putExtra("key_building_id", pendingSubmission.getBuildingId());
        intent.putExtra("key_is_at_location", pendingSubmission.isAtLocation());
        intent.putExtra("key_event_us_happening_now", pendingSubmission.isHappeningNow());
        intent.putExtra("key_has_video", pendingSubmission.hasVideo());
        intent.putExtra("key_message", pendingSubmission.getMessage());
        intent.putExtra("key_location_description", pendingSubmission.getLocationDescription());
        intent.putExtra("key_lat", pendingSubmission.getLatitude());
        intent.putExtra("key_lng", pendingSubmission.getLongitude());
        intent.putExtra("key_media_uris", pendingSubmission.getMediaUris());
        NotificationManager nm;
        nm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Builds a back stack of ActivityTipLine's declared parents, then ActivityMain with
        // key_show_help_line, then the tip screen on top. Pressing Back from the reopened form
        // therefore lands on the main screen.
        TaskStackBuilder stack = TaskStackBuilder.create(this);
        stack.addParentStack(ActivityTipLine.class);
        Intent mainIntent = new Intent(getApplicationContext(), ActivityMain.class);
        mainIntent.putExtra("key_show_help_line", true);
        stack.addNextIntent(mainIntent);
        stack.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later failure overwrite the extras of an
        // existing PendingIntent, so Retry always carries the most recent submission.
        PendingIntent pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // The Retry action and the content intent set below share one PendingIntent, so tapping
        // the body or the button opens the same screen.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.ic_action_about_24dp, getString(R.string.retry), pendingIntent)
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setChannelId(CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_action_notifications_24dp);
        builder.setContentTitle(getString(R.string.tip_line_submit_failed));
        builder.setContentText(getString(R.string.tip_line_submit_failed_rationale));
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.addAction(action);
        builder.setOngoing(false);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setVibrate(new long[] {});
        }
        builder.setContentIntent(pendingIntent);
        // The id 55463 differs from the progress id 45463, so cancelProgressNotification never
        // removes this notice; a second failure replaces the first.
        nm.notify(55463, builder.build());
    }

    /**
     * Shows the confirmation and then posts TipSubmittedEvent on the bus.
     */
    private void showSuccessNotification() {
        NotificationManager nm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setChannelId(CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getString(R.string.tip_line_submitted_title));
        builder.setContentText(getString(R.string.tip_line_submitted_notification_message));
        builder.setAutoCancel(true);
        // BigTextStyle shows the whole message when the notification is expanded, not just the
        // one-line text.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getString(R.string.tip_line_submitted_notification_message));
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setVibrate(new long[] {});
        }
        // The id 55533 is separate from both the progress and failure ids.
        nm.notify(55533, builder.build());
        eventBus.post(new TipSubmittedEvent());
    }

    /**
     * Uses the same queue-then-intent order as startSubmit, so both kinds of request are taken
     * from one queue in the order they were sent.
     */
    public static void startSimulatedFailure(Context context, TipSubmission submission) {
        TipLineUploadService.queuedSubmissions.add(submission);
        Intent intent = new Intent(context, TipLineUploadService.class);
        intent.setAction(ACTION_SIMULATE_FAIL);
        context.startService(intent);
    }

    /**
     * Removes the notification posted under 45463, which both upload paths use for progress.
     */
    private void cancelProgressNotification() {
        NotificationManager sm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        sm.cancel(45463);
    }

    /**
     * Runs on the worker thread and blocks on the network call.
     */
    private void submitTip(TipSubmission submission) {
        Log.i("TipLineUploadService", "Preparing to submit tip");
        uploadedCount = 0;
        NotificationManager sm = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setChannelId(CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle("Submitting tip");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        // Stored in a field so uploadListener, which is called during the upload below, can update
        // the same notification.
        progressBuilder = builder;
        progressBuilder.setProgress(0, 0, true);
        sm.notify(45463, progressBuilder.build());
        SynchronizedIntList errors = new SynchronizedIntList();
        // The errors list is filled with any error codes from the call. A null result or any
        // recorded code is treated as failure.
        JSONObject json = ApiClient.getInstance(this).submitTip(submission, uploadListener, errors);
        // Cancelled before the result is known, so only one of the outcome notifications remains.
        cancelProgressNotification();
        if(json == null || errors.isNotEmpty()){
            Log.i("TipLineUploadService", "Tip submission failed");
            showFailureNotification();
        } else {
            Log.i("TipLineUploadService", "Tip submitted successfully");
            showSuccessNotification();
        }
    }

    /**
     * Returns null, so clients cannot bind; the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
