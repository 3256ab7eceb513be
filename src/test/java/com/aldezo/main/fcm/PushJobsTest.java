/*
 * Hands push messages to FCMListenerService the way FCM would, by building the service with
 * Robolectric and calling onMessageReceived or onNewToken directly. Each payload is a JSON string
 * under data key "key1", with "module" choosing core or work-alone handling. The tests then
 * inspect the shown notifications, the intents their taps would fire, and what reached the
 * in-process AppServer. The helpers split the work: push builds a message and deliver hands it
 * over. shown finds a notification by tag and id, checks that its channel exists and checks its
 * text, and opened reads the last intent its PendingIntent holds. Location tests grant permissions
 * and drive the shadow LocationManager; some sleep in real time so that 5-second waits can run
 * out. DeviceSounds serves the media-store rows that sound-name lookups read.
 */
package com.aldezo.main.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldezo.main.TestApp;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivityPage;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.server.AppServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Issue 13: pushes as FCM hands them to FCMListenerService, and the push token, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private AppServer server;
    private Application app;
    /**
     * The shadow of this manager records notifications by tag and id; shown reads them back from
     * it.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        app = TestApp.app();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void channelPushShowsItsAlertAndSoundAndOpensTheChannel() {
        signIn();
        // Registered under the "media" authority so that looking up a sound by name queries
        // DeviceSounds.
        Robolectric.buildContentProvider(DeviceSounds.class).create("media");

        // Channel 2 is not in the database yet: the main screen opens with the channel id.
        deliver(push("{\"aps\":{\"alert\":\"Icy roads\",\"sound\":\"default\"},\"module\":\"core\",\"core\":{\"channel_id\":2,\"notification_id\":null}}"));
        // Core notifications carry the tag "core" and use the channel id as their notification id.
        Notification weather = shown("core", 2, "Icy roads");
        // A "default" sound sets the DEFAULT_SOUND bit rather than a sound URI.
        assertTrue((weather.defaults & Notification.DEFAULT_SOUND) != 0);
        Intent opens = opened(weather);
        assertEquals(ActivityMain.class.getName(), opens.getComponent().getClassName());
        assertEquals(2, opens.getIntExtra("key_channel_id", -1));
        assertTrue(opens.getBooleanExtra("key_from_notification", false));

        // The refresh loads the channels into the database, so later pushes for channels 1 and 2
        // open ActivityPage instead of the main screen.
        UpdateIntentService.startContentRefresh(app);
        TestApp.idle();
        deliver(push("{\"aps\":{\"alert\":\"Lockdown\",\"sound\":\"alarm.wav\"},\"module\":\"core\",\"core\":{\"channel_id\":1}}"));
        Notification alerts = shown("core", 1, "Lockdown");
        // A file name maps to the raw resource of that name with the extension dropped:
        // "alarm.wav" becomes raw/alarm.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/alarm", String.valueOf(alerts.sound));
        deliver(push("{\"aps\":{\"alert\":\"Snow day\",\"sound\":\"Chime\"},\"module\":\"core\",\"core\":{\"channel_id\":2}}"));
        Notification snow = shown("core", 2, "Snow day");
        // The name "Chime" matches the single DeviceSounds row, id 7, giving the internal media
        // URI.
        assertEquals("content://media/internal/audio/media/7", String.valueOf(snow.sound));
        // Each notification opens its own channel's page.
        assertEquals(ActivityPage.class.getName(), opened(alerts).getComponent().getClassName());
        assertEquals(1, opened(alerts).getIntExtra("key_channel_id", -1));
        assertEquals(2, opened(snow).getIntExtra("key_channel_id", -1));

        deliver(push("{\"aps\":{\"alert\":\"All clear\",\"sound\":\"silent\"},\"module\":\"core\",\"core\":{\"channel_id\":1}}"));
        Notification silent = shown("core", 1, "All clear");
        // "silent" leaves vibration as the only default and sets no sound.
        assertEquals(Notification.DEFAULT_VIBRATE, silent.defaults);
        assertNull(silent.sound);
    }

    @Test
    public void workAlonePushOpensTheMainScreenWithTheRequestAndRefreshesTheSession() {
        signIn();
        allowLocation();
        // Creating a session and idling leaves it in SessionManager; tests then use its id in the
        // pushes.
        WorkAloneService.requestCreateSession(app, 1L, "2468", 60f, 12, "2", "210", "Lab");
        TestApp.idle();
        int sessionId = SessionManager.getInstance().getSession().getId();
        assertFalse(trackingPersistently());

        // The request extra is the index plus one: geofence 1, timed 2, expired 3, resolved 4.
        String[] types = {"geofence", "timed", "expired", "resolved"};
        for (int i = 0; i < types.length; i++) {
            int refreshes = count("WorkAloneGetSessions");
            deliver(push("{\"aps\":{\"alert\":\"Session " + types[i] + "\"},\"module\":\"workalone\",\"workalone\":{\"type\":\""
                    + types[i] + "\",\"session_id\":" + sessionId + "}}"));
            // Work-alone notifications have no tag and use the session id as their id.
            Intent opens = opened(shown(sessionId, "Session " + types[i]));
            assertEquals(ActivityMain.class.getName(), opens.getComponent().getClassName());
            assertEquals(i + 1, opens.getIntExtra("key_work_alone_request", 0));
            // Only the timed type passes its alert text on to the main screen.
            assertEquals(types[i].equals("timed") ? "Session timed" : null, opens.getStringExtra("key_alert_message"));
            if (types[i].equals("resolved")) {
                // A resolved push stops persistent tracking at once, before the refetch.
                assertFalse(trackingPersistently());
            }
            // The session is fetched again; while it is active, tracking (re)starts.
            TestApp.idle();
            // Each push triggers exactly one more WorkAloneGetSessions call.
            assertEquals(refreshes + 1, count("WorkAloneGetSessions"));
            assertEquals(sessionId, SessionManager.getInstance().getSession().getId());
            assertTrue(trackingPersistently());
        }
    }

    /** Channel 2 and work-alone session 2: both notifications stay shown, each opening its own screen, whichever came last. */
    @Test
    public void coreAndWorkAlonePushesWithTheSameNumberEachKeepTheirNotification() {
        signIn();
        // Both notifications use id 2, but one is tagged "core" and the other has no tag, so
        // neither replaces the other.
        deliver(push("{\"aps\":{\"alert\":\"Icy roads\"},\"module\":\"core\",\"core\":{\"channel_id\":2}}"));
        deliver(push("{\"aps\":{\"alert\":\"Session expired\"},\"module\":\"workalone\",\"workalone\":{\"type\":\"expired\",\"session_id\":2}}"));
        TestApp.idle();
        assertEquals(2, opened(shown("core", 2, "Icy roads")).getIntExtra("key_channel_id", -1));
        Notification workAlone = shown(2, "Session expired");
        // The expired type gives request 3.
        assertEquals(3, opened(workAlone).getIntExtra("key_work_alone_request", 0));

        // A new channel-2 push replaces only the core notification; the work-alone one keeps a
        // live intent.
        deliver(push("{\"aps\":{\"alert\":\"Roads clear\"},\"module\":\"core\",\"core\":{\"channel_id\":2}}"));
        assertEquals(2, opened(shown("core", 2, "Roads clear")).getIntExtra("key_channel_id", -1));
        assertEquals(3, opened(workAlone).getIntExtra("key_work_alone_request", 0));
    }

    @Test
    public void corePushWithANotificationIdSendsAFreshFixWithThatId() throws Exception {
        signIn();
        allowLocation();
        // Channel 0 with a notification id asks for a location fix tagged with that id.
        deliver(push("{\"aps\":{\"alert\":\"Where are you?\"},\"module\":\"core\",\"core\":{\"channel_id\":0,\"notification_id\":77}}"));
        TestApp.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.4689);
        fix.setLongitude(-80.5422);
        fix.setAccuracy(8f);
        fix.setSpeed(1.5f);
        fix.setBearing(270f);
        fix.setTime(System.currentTimeMillis());
        // Both time stamps are taken from the current clocks, so the fix has no age.
        fix.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestApp.idle();

        // Exactly one upload: the single fix answers the single request.
        assertEquals(1, server.getLocations().size());
        JSONObject sent = server.getLocations().get(0).getJSONObject("location");
        assertEquals(77, sent.getInt("notification_id"));
        assertEquals(43.4689, sent.getDouble("latitude"), 1e-9);
        assertEquals(1.5, sent.getDouble("speed"), 1e-6);
        // Bearing is sent under the name "course".
        assertEquals(270.0, sent.getDouble("course"), 1e-6);
        assertEquals("alice@example.edu", server.getLocations().get(0).getString("email"));
    }

    @Test
    public void aFixRequestThatGetsNoFixLeavesTheNextOneServed() throws Exception {
        signIn();
        allowLocation();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, request 77 has nothing to listen to.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // location turned off: nothing to ask
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        deliver(push(whereAreYou(77)));
        TestApp.idle();
        // GPS on but silent for its 5 seconds, and no network to fall back to
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        deliver(push(whereAreYou(78)));
        TestApp.idle();
        // A real 5.5 s sleep lets request 78 run out its wait before the next push.
        Thread.sleep(5500);
        TestApp.idle();

        deliver(push(whereAreYou(79)));
        TestApp.idle();
        shadowOf(locations).simulateLocation(fix(43.4689));
        TestApp.idle();
        // Only request 79 uploads; 77 and 78 send nothing and do not block it.
        assertEquals(1, server.getLocations().size());
        assertEquals(79, server.getLocations().get(0).getJSONObject("location").getInt("notification_id"));
    }

    @Test
    public void theFallbackOfAnAnsweredRequestLeavesTheNextRequestAlone() throws Exception {
        signIn();
        allowLocation();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        deliver(push(whereAreYou(78)));
        TestApp.idle();
        shadowOf(locations).simulateLocation(fix(43.4689));
        TestApp.idle();
        // Time the first request was answered, used to place the wake-up below.
        long answered = System.currentTimeMillis();
        Thread.sleep(2000);
        deliver(push(whereAreYou(79)));
        TestApp.idle();
        // past the first request's 5 seconds, within the second's: its GPS still gives the fix
        Thread.sleep(Math.max(0, answered + 5500 - System.currentTimeMillis()));
        TestApp.idle();
        shadowOf(locations).simulateLocation(fix(43.4701));
        TestApp.idle();
        // Two uploads, the second with its own latitude and id, show that the first request's
        // fallback did not end the second one.
        assertEquals(2, server.getLocations().size());
        JSONObject second = server.getLocations().get(1).getJSONObject("location");
        assertEquals(79, second.getInt("notification_id"));
        assertEquals(43.4701, second.getDouble("latitude"), 1e-9);
    }

    @Test
    public void newTokenIsSentToTheServerAndRegistrationCompletes() {
        signIn();
        // Firebase has to be initialised for onNewToken to subscribe to the topic.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // One-element array so the anonymous receiver can set a flag the test then reads.
        final boolean[] completed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0] = true;
            }
        }, new IntentFilter("registrationComplete"));

        // A fixed ANDROID_ID makes the key that the server stores the token under predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.buildService(FCMListenerService.class).create().get().onNewToken("fcm-token-1");
        TestApp.idle();

        assertEquals("fcm-token-1", server.getPushTokens().get(new DeviceInfo(app).getAndroidId()));
        assertTrue(completed[0]);
        // The topic subscription as firebase-messaging queues it for Play services.
        assertTrue(app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("S!global"));
    }

    @Test
    public void pushesWhileSignedOutTopicMessagesAndOtherDataAreDropped() {
        // Launched but not signed in, so the core push shows nothing.
        TestApp.launch();
        String core = "{\"aps\":{\"alert\":\"Lockdown\"},\"module\":\"core\",\"core\":{\"channel_id\":1,\"notification_id\":5}}";
        deliver(push(core));
        assertEquals(0, shadowOf(notifications).size());

        signIn();
        // A message from a topic, and a message without "key1", both show nothing after sign-in.
        deliver(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("from", "/topics/global").addData("key1", core).build());
        deliver(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("other", "x").build());
        TestApp.idle();
        assertEquals(0, shadowOf(notifications).size());
        // The first push carried notification id 5, yet no fix was sent for it.
        assertEquals(0, server.getLocations().size());
    }

    private void signIn() {
        // Reuses an activity a test has already launched rather than starting a second one.
        if (TestApp.current() == null) {
            TestApp.launch();
        }
        assertNotNull(TestApp.signIn("alice@example.edu", "Alice#2024"));
    }

    /** The device lets the app use location: permissions granted, GPS on. */
    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A core push asking for a fresh fix with this notification id. */
    private static String whereAreYou(int notificationId) {
        return "{\"aps\":{\"alert\":\"Where are you?\"},\"module\":\"core\",\"core\":{\"channel_id\":0,\"notification_id\":"
                + notificationId + "}}";
    }

    private static Location fix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-80.5422);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static RemoteMessage push(String json) {
        // The whole payload travels as one JSON string under data key "key1".
        return new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("key1", json).build();
    }

    /** What FCM does with a message for the app: hands it to the app's messaging service. */
    private static void deliver(RemoteMessage message) {
        // A new service instance for each message; create() runs its onCreate before the call.
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(message);
    }

    /** The notification shown with this id, on a channel the device has, with this text. */
    private Notification shown(int id, String text) {
        return shown(null, id, text);
    }

    /** The same, for a notification shown with a tag. */
    private Notification shown(String tag, int id, String text) {
        Notification notification = shadowOf(notifications).getNotification(tag, id);
        assertNotNull(notification);
        // The notification's channel must exist on the device, not only be named.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    /** The activity a tap on the notification opens (the last intent of its stack). */
    private static Intent opened(Notification notification) {
        // A cancelled PendingIntent fires nothing, so it must still be live; its saved intents
        // hold the back stack in order.
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private boolean trackingPersistently() {
        // Reads the private static "persistent" flag of LocationManagerService by reflection.
        return ReflectionHelpers.<Boolean>getStaticField(LocationManagerService.class, "persistent");
    }

    /**
     * Counts how many times the server received a call with this name.
     */
    private int count(String call) {
        int n = 0;
        for (String name : server.getCalls()) {
            if (name.equals(call)) n++;
        }
        return n;
    }

    /** The device's notification sounds as its media store lists them: "Chime", id 7. */
    public static class DeviceSounds extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection; MatrixCursor rejects a row whose length
            // differs, so callers must ask for four columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the internal volume has the single "Chime" row; any other URI gets an empty
            // cursor.
            if (uri.getPathSegments().contains("internal")) {
                cursor.addRow(new Object[]{7, "Chime", "Chime", "chime"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
