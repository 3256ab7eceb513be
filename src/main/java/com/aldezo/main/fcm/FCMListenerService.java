package com.aldezo.main.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivityPage;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.ucemergency.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService
{
	/**
	 * Check if there is a sound with name soundName
	 * @return true if a raw resource with the specified name exists.
	 */
	private boolean hasRawResource(String soundName) {
		return (getResources().getIdentifier(soundName, "raw", getPackageName())) != 0;
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		String jsonString = null;

		final Map<String, String> data = message.getData();

		// Check if message contains a data payload.
		if (data.size() > 0) {
			// Only the "key1" entry is read; a payload without it leaves jsonString null.
			jsonString = message.getData().get("key1");
		}

		// Topic messages are only logged; nothing is shown for them.
		if (from != null && from.startsWith("/topics/")) {
			// message received from some topic.
			Log.v("FCMListener", "topic message");
		} else {
			Log.v("FCMListener", "normal message flow");
			if (jsonString == null) {
				return;
			}

			// Pushes are shown only while a session id is stored, i.e. the user is logged in.
			if (! AppPreferences.getSessionId(this).equalsIgnoreCase("no_session_id")) {
				// User logged in
				try {
					//noinspection UnusedAssignment
					String soundName = null;

					JSONObject push_data = new JSONObject(jsonString);
					JSONObject aps_payload = push_data.getJSONObject("aps");
					String alert_body = aps_payload.getString("alert");

					// A missing sound or "default" leaves soundName null, which ends in the
					// default sound.
					if (aps_payload.has("sound") && !aps_payload.getString("sound").equalsIgnoreCase("default")) {
						soundName = aps_payload.getString("sound");
						// Strip the file extension if applicable.
						if (soundName.indexOf(".") > 0) {
							// E.g. "alarm.wav" becomes "alarm", matching a raw resource name; a
							// leading dot is kept.
							soundName = soundName.substring(0, soundName.lastIndexOf("."));
						}
					}

					String module = push_data.getString("module");

					if (module.equalsIgnoreCase("core")) {
						JSONObject core_payload = push_data.getJSONObject("core");
						int channelId = core_payload.getInt("channel_id");
						// A null notification_id is passed on as -1.
						final int notificationId = core_payload.isNull("notification_id") ? -1 : core_payload.getInt("notification_id");
						LocationManagerService.handleNotificationId(this, notificationId);

						// A positive channel opens the page view only if the channel is stored
						// locally; otherwise the main screen opens.
						if(channelId>0){
							if(ContentDatabaseHelper.getInstance(this).getChannel(channelId) ==null) {
								showCoreNotification(alert_body, channelId, soundName);
							}else
								showPageNotification(alert_body, channelId, soundName);

						}	else
							showCoreNotification(alert_body, -1, soundName);

					} else if (module.equalsIgnoreCase("workalone")) {
						JSONObject workalone_payload = push_data.getJSONObject("workalone");
						// The session id doubles as the notification id, so pushes for one session
						// replace each other.
						showWorkAloneNotification(alert_body, workalone_payload.getString("type"), workalone_payload.getInt("session_id"), soundName);
                        WorkAloneService.requestCurrentSession(this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.v("RE: FCM Services", "Error parsing push : " + jsonString);
				}
			}
		}
	}

	@Override
	public void onNewToken(String s){
		// Our FCM token has been updated and needs to be sent to the RE API.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		intent.putExtra("token", s);
		this.startService(intent);
	}

	/**
	 * Maps ringtone title (column 1) to its URI built from column 2 and the id in column 0.
	 */
	public Map<String, String>getRingtoneSounds() {
		RingtoneManager r = new RingtoneManager(this);
		r.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor c = r.getCursor();
        Map<String, String> map = new HashMap<>();

        while (c.moveToNext()) {
            map.put(c.getString(1),c.getString(2)+"/"+c.getString(0));
        }

        return map;
	}

	/**
	 * Android 8 and later show a notification only on a channel; every push uses this one, created
	 * here when it is missing.
	 * @return id of the push channel
	 */
	private String getPushChannelId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel("push", getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_HIGH));
		}
		return "push";
	}

	/**
	 *
	 * @param message Message
	 * @param channel_id Channel Id
	 * @param soundName Name of sound
	 */
	private void showCoreNotification(String message, int channel_id, String soundName){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, ActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("key_from_notification", true);
		intent.putExtra("key_channel_id", channel_id);

		// The notification id is the request code, so FLAG_CANCEL_CURRENT cancels only the pending
		// intent of the notification this one replaces.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, channel_id /* Request code */,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setChannelId(getPushChannelId());
		builder.setSmallIcon(R.drawable.ic_notification);
        String appName = getApplicationContext().getResources().getString(R.string.app_name);
		builder.setContentTitle(appName);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		builder.setStyle(style);
		builder.setContentText(message);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification =applyNotificationSound(notification, soundName);

		// The channel id is the notification id, so a newer push for the same channel replaces the
		// older one; -1 is shared by all channel-less pushes. The "core" tag keeps a work-alone
		// notification with the same number apart.
		notificationManager.notify("core", channel_id, notification);
	}
	/**
	 *
	 * @param message Message
	 * @param push_type Type of notification
	 * @param soundName Name of sound
	 */
	private void showWorkAloneNotification(String message, String push_type, int sessionId, String soundName) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getApplicationContext(), ActivityMain.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Its own action keeps a core push with the same number (request code) from cancelling this
		// pending intent, and the other way round.
		intent.setAction("workalone");

		// Maps push type to a request code for ActivityMain: geofence 1, timed 2, expired 3,
		// resolved 4; other types add none.
		if(push_type.equalsIgnoreCase("timed"))
		{
			intent.putExtra("key_work_alone_request", 2);
			// Send message of the push notification to ActivityMain.
			intent.putExtra("key_alert_message", message);
		}
		else if(push_type.equalsIgnoreCase("expired"))
		{
			intent.putExtra("key_work_alone_request", 3);
		}
		else if(push_type.equalsIgnoreCase("geofence"))
		{
			intent.putExtra("key_work_alone_request", 1);
		}
		else if(push_type.equalsIgnoreCase("resolved"))
		{
			if (DeviceInfo.isLocationTrackingEnabled(this))
				LocationManagerService.clearPersistent();
			intent.putExtra("key_work_alone_request", 4);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ActivityMain.class);
		stackBuilder.addNextIntent(intent);

		// The task stack built above is not used; the pending intent opens ActivityMain directly.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, sessionId /* Request code */,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setChannelId(getPushChannelId());
		builder.setSmallIcon(R.drawable.ic_notification);
        String appName = getApplicationContext().getResources().getString(R.string.app_name);
		builder.setContentTitle(appName);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		builder.setStyle(style);
		builder.setContentText(message);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification =applyNotificationSound(notification, soundName);
		notificationManager.notify(sessionId,notification);
	}

	/**
	 *
	 * @param message Message
	 * @param channel_id Channel Id
	 * @param soundName Name of sound
	 */
	private void showPageNotification(String message, int channel_id, String soundName){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, ActivityPage.class);
		intent.putExtra("key_channel_id", channel_id);
		intent.putExtra("key_from_notification", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(ActivityPage.class);
		stackBuilder.addNextIntent(intent);
		// Intent 0 is the parent activity from the stack; these extras tell it it was opened from
		// a notification and to skip updating.
		stackBuilder.editIntentAt(0).putExtra("key_from_notification",true);
		stackBuilder.editIntentAt(0).putExtra("key_suppress_update",true);

		PendingIntent pendingIntent = stackBuilder.getPendingIntent(channel_id,PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setChannelId(getPushChannelId());
		builder.setSmallIcon(R.drawable.ic_notification);
        String appName = getApplicationContext().getResources().getString(R.string.app_name);
		builder.setContentTitle(appName);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		builder.setStyle(style);
		builder.setContentText(message);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification =applyNotificationSound(notification,soundName);

		notificationManager.notify("core", channel_id, notification);
	}

	/**
	 *
	 * @param soundName Name of sound
	 * @param notification Notification
	 */
	private Notification applyNotificationSound(Notification notification, String soundName){
		if (soundName != null && soundName.equalsIgnoreCase("silent")) {
			//noinspection UnusedAssignment
			notification.defaults = 0; // clear all defaults flags
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else {
			// Use a sound from our raw resources or the device's notification sounds,
			// otherwise fall back to the default sound.
			if (soundName != null && hasRawResource(soundName)) {
				// We own this sound, use it.
				notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + soundName);
			} else {
				// Might be a sound we could get from the ringtone list on the phone.
				Map<String, String> ringtoneSounds = getRingtoneSounds();
				// A null soundName is not a key here, so it falls back to the default sound.
				if (ringtoneSounds.containsKey(soundName)) {
					// The sound is one of the device's notification sounds.
					notification.sound = Uri.parse(ringtoneSounds.get(soundName));
				} else {
					// We can't find this sound (it's not on this device), so just do the standard notification sound.
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			}

			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}
		return notification;
	}
}
