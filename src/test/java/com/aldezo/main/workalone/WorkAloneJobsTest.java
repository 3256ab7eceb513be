/*
 * Robolectric tests drive the work-alone screens end to end against the AppServer that TestApp
 * starts, then check both the views and what the server recorded: sessions, location fixes and
 * help-line reports. Each test signs the test account in, opens screens through
 * ActivityControllers and clicks real views. A screen started for a result is brought up by child,
 * which pauses its starter and remembers the request intent, and is closed by finished, which
 * hands the result back and resumes the starter, so the two are called in pairs. Main-thread time
 * moves only through later, and setUp clears the shared SessionManager singleton.
 */
package com.aldezo.main.workalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.TestApp;
import com.aldezo.main.activities.ActivityAboutWorkAlone;
import com.aldezo.main.activities.ActivityAgentProfile;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivitySoloSafeCreateSession;
import com.aldezo.main.activities.ActivitySoloSafeEndSession;
import com.aldezo.main.activities.ActivitySoloSafeModifyDuration;
import com.aldezo.main.activities.ActivitySoloSafeModifyLocation;
import com.aldezo.main.activities.ActivitySoloSafeModifySession;
import com.aldezo.main.customviews.WorkAloneProgressIndicator;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fcm.FCMListenerService;
import com.aldezo.main.fragments.SoloSafeFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.location.GeofenceSyncService;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Issue 12: the work-alone jobs from the app's start, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class WorkAloneJobsTest {

    private static final String ALICE = "alice@example.edu";
    /**
     * Indexed by digit value: typePin turns a character such as '7' into index '7' - '0' = 7, so
     * the PIN strings must hold digits only or the lookup leaves the array.
     */
    private static final int[] PIN_KEYS = {R.id.buttonPIN0, R.id.buttonPIN1, R.id.buttonPIN2, R.id.buttonPIN3,
            R.id.buttonPIN4, R.id.buttonPIN5, R.id.buttonPIN6, R.id.buttonPIN7, R.id.buttonPIN8, R.id.buttonPIN9};

    /**
     * A new server per test from setUp; its recorded sessions, locations and reports are what most
     * assertions read.
     */
    private AppServer server;
    /**
     * Set by openWorkAlone or tapNotification; child and nextForResult read from whichever main
     * screen is current, so one of those must run first.
     */
    private ActivityController<ActivityMain> main;
    /**
     * Keyed by the child activity instance so finished can return the exact intent that started it
     * along with the result; it lives only as long as this test instance.
     */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

    @Before
    public void setUp() {
        // Must run before any screen opens, because sign-in and every session lookup go to this
        // server.
        server = TestApp.startServer();
        // The session store is a process-wide singleton: start every test without a session.
        SessionManager.getInstance().setSession(null);
        // The cached session list, building groups and frequent buildings are cleared too, so a
        // history count or building choice cannot carry over from an earlier test.
        SessionManager.getInstance().setSessions(null);
        SessionManager.getInstance().setBuildingGroups(null);
        SessionManager.getInstance().setFrequentBuildings(null);
        // Granted on the application shadow before any activity starts, so every screen and
        // service in these tests runs with both location permissions held.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp gets a server holding none of this test's
        // sessions.
        TestApp.stopServer();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void workAloneScreenShowsTheRightPanelAndTheHistory() {
        View screen = openWorkAlone();
        // Opening the screen the first time also starts the about screen; taking it off the queue
        // here leaves later nextStartedActivity calls with only later starts.
        assertEquals(ActivityAboutWorkAlone.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertPanel(screen, R.id.viewWorkAloneNoSession);
        assertTrue(text(screen, R.id.textViewWelcome).contains("Alice"));
        RecyclerView history = screen.findViewById(R.id.recyclerView);
        // The server's history for the test account holds exactly one finished session, bound as
        // the first child row.
        assertEquals(1, history.getAdapter().getItemCount());
        View row = history.getChildAt(0);
        assertEquals("Library", text(row, R.id.textViewLocation));
        assertEquals("1 hour and 40 minutes", text(row, R.id.textViewDuration));

        // location turned off: the disabled panel, whose button opens the location settings
        LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off and the providers-changed broadcast is sent; idle lets
        // the receiver run before the panel is checked.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TestApp.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        TestApp.idle();
        assertPanel(screen, R.id.viewWorkAloneSessionLockedDisabled);
        // In the disabled panel the single action button leads to the system location settings.
        screen.findViewById(R.id.buttonAction).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, TestApp.nextStartedActivity().getAction());
    }

    @Test
    public void createSessionThroughTheFourSteps() throws Exception {
        View screen = openWorkAlone();
        screen.findViewById(R.id.buttonCreateSession).performClick();
        ActivityController<ActivitySoloSafeCreateSession> create = child(main, ActivitySoloSafeCreateSession.class);
        // fillWizard stops with the wizard on its contacts step.
        fillWizard(create.get());

        // contacts: read from the profile; Manage opens it
        later(250);
        assertTrue(TestApp.shownTexts().contains("+1 (519) 5550111"));
        RecyclerView contacts = create.get().findViewById(R.id.recyclerView);
        // Scrolling to the last row makes the list bind every contact before Manage is tapped.
        contacts.scrollToPosition(contacts.getAdapter().getItemCount() - 1);
        TestApp.idle();
        create.get().findViewById(R.id.buttonManageContacts).performClick();
        // The profile is started for a result from the wizard itself; it is only checked here,
        // never opened through child.
        assertEquals(ActivityAgentProfile.class.getName(), shadowOf(create.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Next moves from contacts to the PIN step.
        tap(create.get(), R.id.buttonRightNav);

        // the PIN, twice: a mismatch is refused, then Activate takes a matching pair
        Activity c = create.get();
        // A first entry of 1357 followed by a confirmation of 7531 does not match: the error shows
        // and Activate stays disabled.
        typePin(c, "1357");
        typePin(c, "7531");
        assertEquals(View.VISIBLE, c.findViewById(R.id.textViewPINError).getVisibility());
        assertFalse(c.findViewById(R.id.buttonRightNav).isEnabled());
        // A fresh pair of matching entries enables Activate.
        typePin(c, "1357");
        typePin(c, "1357");
        assertTrue(c.findViewById(R.id.buttonRightNav).isEnabled());
        tap(c, R.id.buttonRightNav);
        // The wizard's result reaches the main screen, which then shows the new session.
        finished(create, main);

        JSONObject session = latest();
        assertEquals("active", session.getString("State"));
        JSONObject location = session.getJSONObject("BuildingLocation");
        assertEquals(12, location.getJSONObject("Building").getInt("ID"));
        assertEquals("2", location.getString("Floor"));
        assertEquals("204", location.getString("Room"));
        assertEquals("Reading room", location.getString("Description"));
        // Duration button 2, tapped in fillWizard, gives 90 minutes: Concludes minus Created is 90
        // × 60000 = 5,400,000 ms, both parsed as UTC by time.
        assertEquals(90 * 60000L, time(session.getString("Concludes")) - time(session.getString("Created")));
        assertPanel(screen, R.id.viewWorkAloneSession);
        // The screen shows the end time as clock renders it, hour and minute with an AM/PM marker.
        assertEquals(clock(session.getString("Concludes")), text(screen, R.id.textViewSessionEndsAt));
        // The stored geofence preference starts with the chosen building's ID, 12, followed by
        // comma-joined numbers.
        assertEquals("12,43.468950,-80.542200,50", AppPreferences.getWorkAloneGeofence(TestApp.app()));
        // Activation asks the location service for a last-known fix; started matches the action by
        // its suffix.
        assertTrue(started(LocationManagerService.class, "GET_LAST_KNOWN_LOCATION"));
    }

    @Test
    public void sessionCreationRefusedShowsTheError() {
        View screen = openWorkAlone();
        screen.findViewById(R.id.buttonCreateSession).performClick();
        ActivityController<ActivitySoloSafeCreateSession> create = child(main, ActivitySoloSafeCreateSession.class);
        fillWizard(create.get());
        tap(create.get(), R.id.buttonRightNav);
        typePin(create.get(), "1357");
        typePin(create.get(), "1357");
        // meanwhile a session was started elsewhere: the server refuses a second one
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        tap(create.get(), R.id.buttonRightNav);

        // On refusal the wizard stays open and shows the creation error in a dialog.
        assertFalse(create.get().isFinishing());
        assertEquals(TestApp.app().getString(R.string.error_session_creation), dialogText());
        // Two entries: the past session from the server's history and the one just started; the
        // refused request added none.
        assertEquals(2, server.getWorkAloneSessions(ALICE).size());
    }

    @Test
    public void modifyChangesTheLocationOrTheDurationWithThePin() throws Exception {
        // Started with PIN 2468, the PIN that modify and the end test type.
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        View screen = openWorkAlone();
        // The end time before any change, read from the server so later moves are measured against
        // it.
        long concludes = time(latest().getString("Concludes"));

        // the location alone: the end time stays
        ActivityController<ActivitySoloSafeModifySession> modify = modify(screen);
        modify.get().findViewById(R.id.buttonEditLocation).performClick();
        ActivityController<ActivitySoloSafeModifyLocation> where = child(modify, ActivitySoloSafeModifyLocation.class);
        pickBuilding(where.get(), "Library");
        ((EditText) where.get().findViewById(R.id.editTextFloor)).setText("3");
        ((EditText) where.get().findViewById(R.id.editTextRoom)).setText("310");
        // Save is a menu item, so it is clicked through the activity shadow rather than through a
        // view.
        shadowOf(where.get()).clickMenuItem(R.id.action_save);
        finished(where, modify);
        // Save finished the location screen into the modify screen; Modify then sends the change
        // to the server.
        tap(modify.get(), R.id.buttonModifySession);
        finished(modify, main);
        JSONObject location = latest().getJSONObject("BuildingLocation");
        assertEquals(12, location.getJSONObject("Building").getInt("ID"));
        assertEquals("310", location.getString("Room"));
        // A location-only change keeps the end time, here within one minute of the value read
        // before.
        assertTrue(Math.abs(time(latest().getString("Concludes")) - concludes) < 60000L);
        // A banner on the main screen tells the session was updated.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewSessionUpdated).getVisibility());
        assertTrue(text(screen, R.id.textViewLocationDescription).startsWith("Library"));

        // then the duration: two hours from now
        modify = modify(screen);
        modify.get().findViewById(R.id.buttonEditDuration).performClick();
        ActivityController<ActivitySoloSafeModifyDuration> howLong = child(modify, ActivitySoloSafeModifyDuration.class);
        // Duration button 3 sets the end two hours from now; the session was started for 60
        // minutes, so the end moves by about 60 minutes, checked as at least 3,600,000 ms and
        // under 3,720,000 ms.
        tap(howLong.get(), R.id.buttonDuration3);
        shadowOf(howLong.get()).clickMenuItem(R.id.action_save);
        finished(howLong, modify);
        tap(modify.get(), R.id.buttonModifySession);
        finished(modify, main);
        long moved = time(latest().getString("Concludes")) - concludes;
        // The message carries the measured move so a failure shows the actual number.
        assertTrue("end moved by " + moved, moved >= 60 * 60000L && moved < 62 * 60000L);
        assertEquals(clock(latest().getString("Concludes")), text(screen, R.id.textViewSessionEndsAt));
    }

    @Test
    public void endWithThePinMovesTheSessionToTheHistory() throws Exception {
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        View screen = openWorkAlone();
        screen.findViewById(R.id.buttonEndSession).performClick();
        ActivityController<ActivitySoloSafeEndSession> end = child(main, ActivitySoloSafeEndSession.class);
        // The correct PIN alone finishes the end screen; no button is tapped.
        typePin(end.get(), "2468");
        finished(end, main);

        assertEquals("complete", latest().getString("State"));
        assertPanel(screen, R.id.viewWorkAloneNoSession);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewSessionEnded).getVisibility());
        RecyclerView history = screen.findViewById(R.id.recyclerView);
        // The ended session joins the earlier one in the history and is shown first, and the
        // stored geofence is cleared.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Science Hall", text(history.getChildAt(0), R.id.textViewLocation));
        assertNull(AppPreferences.getWorkAloneGeofence(TestApp.app()));
    }

    @Test
    public void wrongPinCountsTheAttemptsAndTheLastLocksTheSession() {
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        View screen = openWorkAlone();
        // Modify is opened directly rather than through modify(), so wrong PINs can be typed
        // instead of the right one.
        screen.findViewById(R.id.buttonModifySession).performClick();
        ActivityController<ActivitySoloSafeModifySession> modify = child(main, ActivitySoloSafeModifySession.class);
        Activity m = modify.get();
        typePin(m, "1111");
        // The error text counts the wrong attempts, singular for one and plural for two.
        assertEquals("1 incorrect attempt", text(m.getWindow().getDecorView(), R.id.textViewPINError));
        typePin(m, "2222");
        assertEquals("2 incorrect attempts", text(m.getWindow().getDecorView(), R.id.textViewPINError));
        assertFalse(m.isFinishing());
        // The third wrong PIN locks the session; the screen finishes only after a delay, hence
        // later(1100) before checking.
        typePin(m, "3333");
        later(1100);
        assertTrue(m.isFinishing());
        finished(modify, main);

        // The shared SessionManager now reports the locked state, and the main screen shows the
        // locked panel.
        assertEquals("locked", SessionManager.getInstance().getSessionState());
        assertPanel(screen, R.id.viewWorkAloneSessionLockedDisabled);
        assertEquals(TestApp.app().getString(R.string.module_locked), text(screen, R.id.textViewTitle));
        // In the locked panel the action button opens the dialer with the number from resources,
        // not a direct call.
        screen.findViewById(R.id.buttonAction).performClick();
        Intent dial = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + TestApp.app().getString(R.string.work_alone_call_number), dial.getDataString());
    }

    @Test
    public void alertsFromPushesMapTheirButtons() {
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        // Signs in without opening the main screen; main comes from tapping the notification
        // instead.
        signIn();
        main = tapNotification(push("geofence", "You left the building."));
        // Takes the first activity the notification-opened main screen starts off the queue, so
        // later checks see only what the alert's buttons start.
        TestApp.nextStartedActivity();
        // The alert is a dialog fragment found by its tag on the main screen.
        Dialog alert = ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("work_alone_dialog")).getDialog();
        assertEquals(TestApp.app().getString(R.string.work_alone_session_left_geofence_title), text(alert.getWindow().getDecorView(), R.id.textViewTitle));

        alert.findViewById(R.id.buttonEndSession).performClick();
        // Each alert button starts a screen for a result; nextForResult takes them off the queue
        // in the order they were started.
        assertEquals(ActivitySoloSafeEndSession.class.getName(), nextForResult().getComponent().getClassName());
        alert.findViewById(R.id.buttonModifySession).performClick();
        Intent modify = nextForResult();
        assertEquals(ActivitySoloSafeModifySession.class.getName(), modify.getComponent().getClassName());
        // Modify opens the modify screen with no action_type extra, while Dismiss opens one with
        // action_type 3.
        assertFalse(modify.hasExtra("action_type"));
        alert.findViewById(R.id.buttonDismissAlert).performClick();
        assertEquals(3, nextForResult().getIntExtra("action_type", 0));
        // Send help closes the alert, files a CallCampusSecurity report with the server and shows
        // a confirmation dialog.
        alert.findViewById(R.id.buttonSendHelp).performClick();
        TestApp.idle();
        assertFalse(alert.isShowing());
        assertEquals("CallCampusSecurity", server.getHelpLineReports().get(0).optString("kind"));
        assertEquals(TestApp.app().getString(R.string.send_help_activated_text), dialogText());

        // resolved: the resolved dialog, and the session's row is marked in the history
        main = tapNotification(push("resolved", "Your session was resolved."));
        assertEquals(TestApp.app().getString(R.string.work_alone_session_resolved_text), dialogText());
        RecyclerView history = main.get().findViewById(R.id.recyclerView);
        // The resolved session's history row, the first one, gets the resolved background colour.
        assertEquals(ContextCompat.getColor(TestApp.app(), R.color.re_color_work_alone_session_resolved_cell_background),
                ((ColorDrawable) history.getChildAt(0).findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void activeSessionReportsFixesAndSyncsGeofences() throws Exception {
        server.startWorkAloneSession(ALICE, 11, 60, "2468");
        openWorkAlone();
        // Opening the screen with an active session starts both the geofence sync and the
        // persistent location service.
        assertTrue(started(GeofenceSyncService.class, "SYNC"));
        assertTrue(started(LocationManagerService.class, "ACTION_START_PERSISTENT_LOCATION_SERVICE"));
        // For this session the stored geofence starts with the building code SCI instead of a
        // numeric ID.
        assertEquals("SCI,43.470120,-80.544630,50", AppPreferences.getWorkAloneGeofence(TestApp.app()));

        LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.4701);
        fix.setLongitude(-80.5446);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes through the running location service to the server, which keeps
        // exactly one entry.
        shadowOf(locations).simulateLocation(fix);
        TestApp.idle();
        List<JSONObject> saved = server.getLocations();
        assertEquals(1, saved.size());
        assertEquals(43.4701, saved.get(0).getJSONObject("location").getDouble("latitude"), 1e-6);

        // after a restart the boot broadcast syncs the geofences again
        int before = TestApp.startedServices().size();
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle();
        assertTrue(TestApp.startedServices().subList(before, TestApp.startedServices().size()).toString().contains("GeofenceSyncService"));
    }

    @Test
    public void lastKnownFixOnADeviceWithoutPlayServicesIsSentOffTheMainThread() throws Exception {
        // No screen is opened; the location service is driven directly.
        signIn();
        LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.4701);
        fix.setLongitude(-80.5446);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // offline for now: an upload waits up to 5 seconds for a connection
        ConnectivityManager connectivity = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocationManagerService.requestLastKnownLocation(TestApp.app());
        // requestLastKnownLocation only builds and starts a service intent; it is captured here
        // and run by hand.
        Intent request = shadowOf(TestApp.app()).getNextStartedService();

        String os = System.getProperty("os.name");
        long start = System.currentTimeMillis();
        // Set just for the service's start; the finally block puts the old value back even if
        // startCommand throws, so later code sees the real property.
        System.setProperty("os.name", "QNX"); // a fallback device
        try {
            Robolectric.buildService(LocationManagerService.class, request).create().startCommand(0, 1);
        } finally {
            System.setProperty("os.name", os);
        }
        // With the upload waiting up to 5 seconds for a connection, a start that returns in under
        // 3 seconds shows the wait is not on the calling thread.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // Restoring the network lets the waiting upload go through; idle runs the posted work
        // before the server is checked.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        TestApp.idle();
        assertEquals(43.4701, server.getLocations().get(0).getJSONObject("location").getDouble("latitude"), 1e-6);
    }

    @Test
    public void createWizardRotatedOnThePinStepStillActivates() throws Exception {
        View screen = openWorkAlone();
        screen.findViewById(R.id.buttonCreateSession).performClick();
        ActivityController<ActivitySoloSafeCreateSession> create = child(main, ActivitySoloSafeCreateSession.class);
        fillWizard(create.get());
        tap(create.get(), R.id.buttonRightNav);
        typePin(create.get(), "1357");
        // Recreating the wizard after one PIN entry stands in for a rotation on the PIN step.
        create.recreate();
        later(300);

        // the PIN step starts again: Activate waits for the new PIN, then takes it
        View activate = create.get().findViewById(R.id.buttonRightNav);
        // After recreation Activate is hidden or disabled until a new matching pair is entered.
        assertFalse(activate.isShown() && activate.isEnabled());
        typePin(create.get(), "2468");
        typePin(create.get(), "2468");
        assertTrue(activate.isShown() && activate.isEnabled());
        tap(create.get(), R.id.buttonRightNav);
        assertTrue(create.get().isFinishing());
        assertEquals("active", latest().getString("State"));
    }

    @Test
    public void locationStepTakesPastedLinesAndTheBuildingListKeepsItsChoice() throws Exception {
        View screen = openWorkAlone();
        screen.findViewById(R.id.buttonCreateSession).performClick();
        ActivityController<ActivitySoloSafeCreateSession> create = child(main, ActivitySoloSafeCreateSession.class);
        Activity c = create.get();
        pickBuilding(c, "Science Hall");
        EditText description = c.findViewById(R.id.editTextDescription);
        // A pasted text with line breaks: the field keeps "Lab 2north wing", with each newline
        // dropped and nothing added.
        description.setText("Lab 2\nnorth wing\n");
        assertEquals("Lab 2north wing", description.getText().toString());

        // a query that moves the rows: the chosen building stays the only one checked
        c.findViewById(R.id.textViewBuilding).performClick();
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFilter)).setText("e");
        TestApp.idle();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        StringBuilder checked = new StringBuilder();
        // Gathers the label of each checked row among the bound children; the string must equal
        // exactly one label.
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton radio = list.getChildAt(i).findViewById(R.id.radioButton);
            if (radio != null && radio.isChecked()) {
                checked.append(text(list.getChildAt(i), R.id.textViewLabel));
            }
        }
        assertEquals("Science Hall (SCI)", checked.toString());
    }

    @Test
    public void workAloneScreenSettlesItsSheetAndDrawsItsRing() throws Exception {
        openWorkAlone();
        // One second for the bottom sheet to settle after the screen opens.
        later(1000);
        // the sheet's start-up listener has given the settled position and removed itself
        Field field = ViewTreeObserver.class.getDeclaredField("mOnPreDrawListeners");
        field.setAccessible(true);
        Object listeners = field.get(main.get().getWindow().getDecorView().getViewTreeObserver());
        Field data = listeners.getClass().getDeclaredField("mData");
        data.setAccessible(true);
        for (Object listener : (List<?>) data.get(listeners)) {
            // Names of inner and anonymous classes start with their outer class name, so this
            // catches any listener belonging to SoloSafeFragment that is still attached.
            assertFalse(listener.getClass().getName().startsWith(SoloSafeFragment.class.getName()));
        }

        // the progress ring, built as a style would build it, draws
        WorkAloneProgressIndicator ring = new WorkAloneProgressIndicator(main.get(), null, 0, 0);
        ring.layout(0, 0, 100, 100);
        ring.setSweepAngle(0.5f);
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static void signIn() {
        TestApp.launch();
        // TestApp.signIn returns non-null on success; the intent is not started here.
        assertNotNull(TestApp.signIn(ALICE, "Alice#2024"));
    }

    /** Signs alice in, opens the main screen and taps the work-alone tile; returns its view. */
    private View openWorkAlone() {
        TestApp.launch();
        main = TestApp.start(TestApp.signIn(ALICE, "Alice#2024"));
        RecyclerView tiles = main.get().findViewById(R.id.recyclerView);
        // Searches only the bound tile rows and taps each one whose icon came from the branded
        // work-alone drawable; there is no break, so any duplicate is tapped too.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ImageView icon = tiles.getChildAt(i).findViewById(R.id.imageViewIcon);
            if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.tile_solosafe_branded) {
                tiles.getChildAt(i).findViewById(R.id.clickableView).performClick();
            }
        }
        TestApp.idle();
        // The work-alone fragment's view in the main screen's container, where panels and history
        // are looked up.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Taps Modify and enters the session's PIN. */
    private ActivityController<ActivitySoloSafeModifySession> modify(View screen) {
        screen.findViewById(R.id.buttonModifySession).performClick();
        ActivityController<ActivitySoloSafeModifySession> modify = child(main, ActivitySoloSafeModifySession.class);
        // Types the PIN the tests start sessions with, which opens the modify choices.
        typePin(modify.get(), "2468");
        return modify;
    }

    /** Location, duration and contacts steps of the create wizard, up to the PIN step. */
    private void fillWizard(Activity create) {
        // The first Next shows the building rationale dialog before the location step.
        tap(create, R.id.buttonRightNav);
        assertEquals(TestApp.app().getString(R.string.building_rationale), dialogText());
        pickBuilding(create, "Library");
        ((EditText) create.findViewById(R.id.editTextFloor)).setText("2");
        ((EditText) create.findViewById(R.id.editTextRoom)).setText("204");
        ((EditText) create.findViewById(R.id.editTextDescription)).setText("Reading room");
        tap(create, R.id.buttonRightNav);
        // Duration button 2 is the 90-minute choice the create test checks.
        tap(create, R.id.buttonDuration2);
        // Leaves the wizard on its contacts step.
        tap(create, R.id.buttonRightNav);
    }

    private void pickBuilding(Activity host, String name) {
        host.findViewById(R.id.textViewBuilding).performClick();
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFilter)).setText(name);
        TestApp.idle();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.textViewLabel);
            // Matches by prefix because rows are labelled like "Science Hall (SCI)" while the host
            // shows only "Science Hall"; the first match is clicked.
            if (label != null && label.getText().toString().startsWith(name)) {
                label.performClick();
                break;
            }
        }
        // 200 ms lets the picker close and the host label update before it is checked.
        later(200);
        assertEquals(name, text(host.getWindow().getDecorView(), R.id.textViewBuilding));
    }

    private static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(PIN_KEYS[digit - '0']).performClick();
        }
        // Waits 300 ms after the last digit so the screen can act on the full PIN.
        later(300);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.idle();
    }

    /** Lets the given time pass on the main thread, then runs the work it released. */
    private static void later(long millis) {
        // idleFor advances the paused main looper's clock and runs messages that fall due;
        // TestApp.idle then runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestApp.idle();
    }

    /** The screen `parent` started for a result, brought up as Android would (the starter pauses). */
    private <T extends Activity> ActivityController<T> child(ActivityController<?> parent, Class<T> type) {
        TestApp.idle();
        // The next intent the parent started for a result; it must name the expected screen.
        ShadowActivity.IntentForResult next = shadowOf(parent.get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // The starter is paused before the child starts, the order Android uses when a new screen
        // opens on top.
        parent.pause();
        ActivityController<T> controller = TestApp.start(next.intent);
        requests.put(controller.get(), next.intent);
        return controller;
    }

    /** The child screen finished: its result goes back to the starter, which resumes. */
    private void finished(ActivityController<?> child, ActivityController<?> parent) {
        // Lets the child finish its pending work before its finishing state is checked.
        TestApp.idle();
        Activity done = child.get();
        assertTrue(done.isFinishing());
        child.pause();
        // Hands the parent the original request intent with the child's result code and data, then
        // resumes it; the child is stopped and destroyed only after that, as Android orders it.
        shadowOf(parent.get()).receiveResult(requests.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        parent.resume();
        child.stop().destroy();
        TestApp.idle();
    }

    /** A work-alone push for alice's newest session, as FCM hands it to the app; returns the notification's id. */
    private int push(String type, String text) {
        try {
            // The newest session's ID names the session in the payload and is returned as the
            // notification ID tapNotification looks up.
            int id = latest().getInt("ID");
            // The payload carries the alert text under aps, module workalone, and a workalone
            // object with the push type and session ID.
            JSONObject push = new JSONObject().put("aps", new JSONObject().put("alert", text)).put("module", "workalone")
                    .put("workalone", new JSONObject().put("type", type).put("session_id", id));
            // The service is built and created, then given a message whose single data entry key1
            // holds the whole payload as a JSON string.
            Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("key1", push.toString()).build());
            TestApp.idle();
            return id;
        } catch (JSONException e) {
            // put only throws JSONException on invalid values such as NaN, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen the notification with this id leads to. */
    private static ActivityController<ActivityMain> tapNotification(int id) {
        NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is read back from its pending intent and started as a
        // fresh main screen.
        Intent intent = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
        return TestApp.start(intent);
    }

    private Intent nextForResult() {
        TestApp.idle();
        // Idles first so a click's posted work has started its screen before the queue is read.
        return shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    private static boolean started(Class<?> service, String action) {
        for (Intent intent : TestApp.startedServices()) {
            // Matches the component by class name and the action by suffix, so a qualified action
            // ending in the given word counts.
            if (intent.getComponent().getClassName().equals(service.getName()) && intent.getAction().endsWith(action)) {
                return true;
            }
        }
        return false;
    }

    private static void assertPanel(View screen, int shown) {
        // Exactly one of the three panels is VISIBLE and the others GONE, not INVISIBLE.
        for (int id : new int[]{R.id.viewWorkAloneSessionLockedDisabled, R.id.viewWorkAloneNoSession, R.id.viewWorkAloneSession}) {
            assertEquals(id == shown ? View.VISIBLE : View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // The most recent dialog must be a MaterialDialog; its content view holds the message
        // text.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** Alice's newest work-alone session on the server. */
    private JSONObject latest() {
        List<JSONObject> sessions = server.getWorkAloneSessions(ALICE);
        // The last server entry is the newest session; an empty list throws.
        return sessions.get(sessions.size() - 1);
    }

    private static long time(String serverTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Server times carry no zone and are read as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(serverTime).getTime();
    }

    /** A server time as the screen shows an end time. */
    private static String clock(String serverTime) throws Exception {
        // Formats the instant in the device's default time zone as hour, minute and the Canadian
        // locale's AM/PM marker, the way the screen shows an end time.
        return new SimpleDateFormat("h:mm a", Locale.CANADA).format(new java.util.Date(time(serverTime)));
    }
}
