/*
 * Drives the alert-all screen under Robolectric the way a signed-in user would. Each test starts a
 * stub server, opens the screen from the main drawer, and works it with taps, multiple-choice
 * dialogs and left swipes. It then checks on-screen texts, toasts, the current fragment, the
 * stored preference and the JSON the server last received. The activity field is set only by
 * openAlertAll, so any helper that reads views or dialogs from it needs that call first. Helpers
 * call TestApp.idle after each action so queued work has run before the next assertion.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.TestApp;
import com.aldezo.main.fragments.AlertPreviewFragment;
import com.aldezo.main.fragments.CreateAlertMessageFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.AlertAllIntentService;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Alert all (issue 10): from the drawer of a signed-in agent to the send counts, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AlertAllTest {
    /**
     * The stub server for the current test; tests read what it received through getLastAlert and
     * change how it answers through setCanUseAlertAll and stop.
     */
    private AppServer server;
    /**
     * Assigned by openAlertAll; text, fragment, tap, toggle, dialog, button and swipeLeft all read
     * it.
     */
    private ActivityAlertAll activity;

    @Before
    public void setUp() {
        // A new server is started before each test and stopped after it, including after a test
        // that already stopped it midway.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void alertAllFromDrawerSendsToChosenTeamsAndShowsCounts() throws Exception {
        openAlertAll();
        ListView types = activity.findViewById(R.id.listView);
        assertEquals(3, types.getAdapter().getCount()); // two short headlines + "Other / Custom"
        tap("Campus lockdown");
        assertEquals("Lockdown in effect. Stay where you are.", text(R.id.editTextMessage));
        // The headline's message is 39 characters, and 39 + 61 = 100, the limit the code-change
        // test also keeps to.
        assertEquals("61 characters remaining", text(R.id.labelCharactersRemaining));
        assertEquals("Everyone", text(R.id.textViewAudience));

        // Change code opens the multiple-choice dialog of codes; ticking LOCKDOWN appends "
        // URGENT: LOCKDOWN" to the message.
        activity.findViewById(R.id.buttonChangeCode).performClick();
        toggle("LOCKDOWN");
        // The audience starts as Everyone, so unticking Campus Security leaves only the other two
        // teams.
        activity.findViewById(R.id.labelChange).performClick();
        toggle("Campus Security");
        assertEquals("Residence Life, Grounds Crew", text(R.id.textViewAudience));

        // The first swipe moves from the message step to the preview, which repeats the message
        // and audience; the second opens the confirmation dialog.
        swipeLeft();
        assertEquals("Lockdown in effect. Stay where you are. URGENT: LOCKDOWN", text(R.id.textViewMessage));
        assertEquals("Residence Life, Grounds Crew", text(R.id.textViewAudience));
        swipeLeft();
        button("dialog_confirmation", DialogAction.POSITIVE);

        JSONObject sent = server.getLastAlert();
        // Only the two teams still ticked are sent, as their numeric ids.
        assertEquals("[2,4]", sent.getJSONArray("teams").toString());
        assertEquals("Campus lockdown", sent.getString("block_title"));
        assertEquals("Lockdown in effect. Stay where you are. URGENT: LOCKDOWN", sent.getString("push_message"));
        // The push message carries the short code name, while the block body carries the longer
        // text for the same code after "URGENT: ".
        assertEquals("Lockdown in effect. Stay where you are. URGENT: Lockdown: stay inside, lock doors, stay away from windows.",
                sent.getString("block_body"));
        // Residence Life (erin: android + ios, gina: qnx + android) and Grounds Crew (frank: blackberry)
        assertEquals("5 1 2 1 1", text(R.id.labelTotal) + " " + text(R.id.labelIOS) + " " + text(R.id.labelAndroid)
                + " " + text(R.id.labelQNX) + " " + text(R.id.labelBlackberry));
        // Closing the counts screen ends the activity.
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertAllClosesWhenServerRefusesTheAgent() {
        // The refusal is set after sign-in but before the drawer tap, so the entry is still
        // visible when openAlertAll checks it, and the refusal only reaches the alert-all screen
        // once it opens.
        openAlertAll(() -> server.setCanUseAlertAll("alice@example.edu", false));
        assertEquals(activity.getString(R.string.alert_all_not_authorized), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Besides the toast and finish, the refusal is also saved in preferences.
        assertFalse(AppPreferences.canUseAlertAll(activity));
    }

    @Test
    public void alertAllRefusesEmptyMessageOrAudienceAndStaysOnPreviewWhenSendFails() {
        openAlertAll();
        // "Other / Custom" leaves the message empty, so the first swipe is refused with a toast.
        tap("Other / Custom");
        swipeLeft();
        assertEquals(activity.getString(R.string.alert_all_message_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Water main break on College Ave");
        activity.findViewById(R.id.labelChange).performClick();
        toggle("Campus Security", "Residence Life", "Grounds Crew");
        assertEquals("", text(R.id.textViewAudience));
        // With no team ticked, the swipe is refused and the message step stays current.
        swipeLeft();
        assertEquals(activity.getString(R.string.alert_all_no_teams_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment() instanceof CreateAlertMessageFragment);

        activity.findViewById(R.id.labelChange).performClick();
        // Ticking one team makes the audience valid, so the next swipe reaches the preview.
        toggle("Residence Life");
        swipeLeft();
        server.stop(); // the send gets no answer at all
        // This swipe opens the confirmation dialog; the send it confirms gets no answer from the
        // stopped server.
        swipeLeft();
        button("dialog_confirmation", DialogAction.POSITIVE);
        assertEquals(activity.getString(R.string.alert_all_unavailable_sending), ShadowToast.getTextOfLatestToast());
        // A failed send keeps the preview shown and the activity open.
        assertTrue(fragment() instanceof AlertPreviewFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changeCodeReplacesTheCodesAfterThePrefixWithinOneHundredCharacters() {
        openAlertAll();
        tap("Other / Custom");
        EditText message = activity.findViewById(R.id.editTextMessage);
        message.setText("Gas leak near the east entrance");
        activity.findViewById(R.id.buttonChangeCode).performClick();
        // Two codes are joined by ", " after a single " URGENT: ".
        toggle("LOCKDOWN", "EVACUATE");
        assertEquals("Gas leak near the east entrance URGENT: LOCKDOWN, EVACUATE", message.getText().toString());
        activity.findViewById(R.id.buttonChangeCode).performClick();
        // Unticking LOCKDOWN and ticking SHELTER rewrites the whole tail after the prefix instead
        // of appending to it.
        toggle("LOCKDOWN", "SHELTER");
        assertEquals("Gas leak near the east entrance URGENT: EVACUATE, SHELTER", message.getText().toString());

        // 79 characters + the codes is 105: cut before the last ", " that fits, marked "..."
        String long79 = "Gas leak near the east entrance of the Science Hall, stay clear of the building";
        // Worked numbers: 79 + 9 for " URGENT: " + 17 for "EVACUATE, SHELTER" is 105. Cutting
        // before ", SHELTER" gives 96, and "..." makes 99, so 1 character remains.
        message.setText(long79);
        activity.findViewById(R.id.buttonChangeCode).performClick();
        // Pressing Done without toggling keeps EVACUATE and SHELTER, the codes ticked last time.
        button("multiselect", DialogAction.POSITIVE);
        assertEquals(long79 + " URGENT: EVACUATE...", message.getText().toString());
        assertEquals("1 characters remaining", text(R.id.labelCharactersRemaining));

        // no space before the limit: cut at the last comma
        String x60 = String.format("%60s", "").replace(' ', 'x');
        // 60 x's, a comma and 40 y's make 101 characters with no space, already over the limit.
        // The text is cut at its only comma, so 60 x's plus "..." remain and no codes.
        String noSpace = x60 + "," + x60.substring(20).replace('x', 'y');
        message.setText(noSpace);
        activity.findViewById(R.id.buttonChangeCode).performClick();
        button("multiselect", DialogAction.POSITIVE);
        assertEquals(x60 + "...", message.getText().toString());
    }

    @Test
    public void alertTypesLoadWhenTheReplyCameWhilePausedOrRecreated() {
        // One intent is built once and used for both screens.
        Intent alertAll = alertAllIntent();
        ActivityController<ActivityAlertAll> screen = Robolectric.buildActivity(ActivityAlertAll.class, alertAll).setup();
        screen.pause();
        TestApp.idle(); // the load reply comes while the screen is paused
        screen.resume();
        TestApp.idle();
        // After resuming, the list still has its three rows.
        assertEquals(3, typeCount(screen.get()));

        screen = Robolectric.buildActivity(ActivityAlertAll.class, alertAll).setup();
        screen.pause();
        TestApp.idle(); // the reply comes while the screen is being rebuilt, e.g. on a rotation
        // recreate builds a new activity instance, and screen.get() then returns that new one.
        screen.recreate().resume();
        TestApp.idle();
        assertEquals(3, typeCount(screen.get()));
    }

    @Test
    public void alertTypesStillLoadAfterARequestWithoutExtrasOrOfAnUnknownType() {
        Intent alertAll = alertAllIntent();
        Intent noExtras = new Intent(TestApp.app(), AlertAllIntentService.class);
        // Two odd requests go straight to the service: one without extras, and one whose key_type
        // is 77.
        Intent unknownType = new Intent(TestApp.app(), AlertAllIntentService.class).putExtra("key_type", 77);
        for (Intent odd : new Intent[]{noExtras, unknownType}) {
            TestApp.app().startService(odd);
            TestApp.idle();
            // After each odd request, a new screen opened from the same intent must still load all
            // three types.
            assertEquals(3, typeCount(TestApp.<ActivityAlertAll>start(alertAll).get()));
        }
    }

    @Test
    public void alertTypeRowKeepsItsPaddingWhenBoundAgain() {
        openAlertAll();
        ListView types = activity.findViewById(R.id.listView);
        View first = types.getChildAt(0);
        int top = types.getChildAt(1).getPaddingTop();
        // Rebinding row 0 onto its own view gives it four times the top padding of a middle row.
        types.getAdapter().getView(0, first, types); // the first row scrolled off and back
        assertEquals(4 * top, first.getPaddingTop());
        // Binding that same view for row 1 puts the padding back, so padding is set on every bind
        // rather than only when a view is created.
        types.getAdapter().getView(1, first, types); // the same view reused in the middle
        assertEquals(top, first.getPaddingTop());
    }

    // ---- steps as the user takes them

    /** Signs in as alice and taps "Alert all" in the drawer; returns the Intent of the screen, not yet started. */
    private Intent alertAllIntent() {
        // The app is launched and signed in before the drawer of the main screen can be used.
        TestApp.launch();
        Intent main = TestApp.signIn("alice@example.edu", "Alice#2024");
        TestApp.start(main).get().findViewById(R.id.viewAlertAll).performClick();
        // Returns the intent the drawer click fired, without starting it, so a test can control
        // the lifecycle itself.
        return TestApp.nextStartedActivity();
    }

    private static int typeCount(ActivityAlertAll screen) {
        ListView types = screen.findViewById(R.id.listView);
        // A list with no adapter yet counts as 0 rows, so an unloaded list fails the count
        // assertion instead of throwing.
        return types.getAdapter() == null ? 0 : types.getAdapter().getCount();
    }

    private void openAlertAll() {
        openAlertAll(() -> { });
    }

    /** Signs in as alice, taps "Alert all" in the drawer (after the given server change) and waits for the load. */
    private void openAlertAll(Runnable beforeTap) {
        TestApp.launch();
        Intent main = TestApp.signIn("alice@example.edu", "Alice#2024");
        View drawerEntry = TestApp.start(main).get().findViewById(R.id.viewAlertAll);
        // The drawer entry must be visible to the signed-in user before any server change is made.
        assertEquals(View.VISIBLE, drawerEntry.getVisibility());
        beforeTap.run();
        drawerEntry.performClick();
        // The intent fired by the drawer click is started here, and the resulting activity is kept
        // for the helpers.
        activity = (ActivityAlertAll) TestApp.start(TestApp.nextStartedActivity()).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the alert type list that shows this text. */
    private void tap(String label) {
        ListView list = activity.findViewById(R.id.listView);
        // Only rows currently attached to the list are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.buttonAlertType);
            // contentEquals compares the label with the row's CharSequence without converting it
            // first.
            if (label.contentEquals(row.getText())) {
                row.performClick();
                TestApp.idle();
                return;
            }
        }
        // Reached when no attached row shows the label.
        throw new AssertionError("no row " + label);
    }

    /** In the open multiple-choice dialog, flips the check boxes of the named rows, then taps Done. */
    private void toggle(String... names) {
        MaterialDialog dialog = dialog("multiselect");
        ListView list = dialog.getCustomView().findViewById(R.id.listView);
        for (String name : names) {
            boolean found = false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                String shown = ((TextView) row.findViewById(R.id.textView)).getText().toString();
                // A row matches on its exact text, or on the name followed by " - " and more text.
                // Every matching row is flipped, not only the first.
                if (shown.equals(name) || shown.startsWith(name + " - ")) {
                    row.findViewById(R.id.checkbox).performClick();
                    found = true;
                }
            }
            // Each name must match at least one row.
            assertTrue("no row " + name, found);
        }
        button("multiselect", DialogAction.POSITIVE);
    }

    private MaterialDialog dialog(String tag) {
        // Idling first lets a dialog that was just requested be shown and attached before it is
        // looked up by tag.
        TestApp.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (MaterialDialog) fragment.getDialog();
    }

    private void button(String tag, DialogAction which) {
        dialog(tag).getActionButton(which).performClick();
        TestApp.idle();
    }

    /** A quick finger stroke from right to left across the bottom edge of the current screen. */
    private void swipeLeft() {
        View view = activity.findViewById(R.id.swipeView);
        // The stroke runs 4 px above the bottom edge, from 90% to 10% of the width.
        float y = view.getHeight() - 4, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Four moves at 20 ms steps, placed 1/5 to 4/5 of the way; the up comes at 100 ms, so the
        // stroke covers 80% of the width in 100 ms.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        TestApp.idle();
    }
}
