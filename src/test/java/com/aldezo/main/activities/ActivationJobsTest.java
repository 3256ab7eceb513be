/*
 * Drives the launcher's account activation flows and password recovery through the real screens
 * against the local server that TestApp starts before each test and stops after it. Each test
 * types and taps with TestApp's find, type and tap helpers, which idle the app's looper, worker
 * threads and started services after every tap. It then checks two sides: what the user sees
 * (shown texts, toasts, the next started activity) and what the server recorded (account state,
 * passwords, session ids, access requests, reset codes, calls made). openActivation and
 * assertShown are the shared steps.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.aldezo.main.TestApp;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 7 from the launcher: activation (team code, user code, request access, partner) and password recovery. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {

    /**
     * A new instance comes from TestApp.startServer() in each test; tests change its settings
     * before launching and read back its accounts and requests afterwards.
     */
    private AppServer server;
    private Application app;

    @Before
    public void setUp() {
        // Must run before anything else: it clears the app's static state and stores the new
        // server's phone_home_url, so the launch in each test talks to this server.
        server = TestApp.startServer();
        app = TestApp.app();
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next test's startServer starts a new one with a fresh
        // seed.
        TestApp.stopServer();
    }

    /** From the sign-in screen's menu to the activation screen it opens. */
    private ActivityController<ActivityActivation> openActivation(int menuItem) {
        // launch() resumes the sign-in screen and idles, but clicking the menu item only records
        // the started intent, so the intent is taken with nextStartedActivity and brought up with
        // TestApp.start, which idles again.
        shadowOf(TestApp.launch().get()).clickMenuItem(menuItem);
        ActivityController<ActivityActivation> activation = TestApp.start(TestApp.nextStartedActivity());
        // start() loads whatever class the intent names, so this confirms the menu item led to the
        // activation screen.
        assertTrue(TestApp.current() instanceof ActivityActivation);
        return activation;
    }

    private void assertShown(String text) {
        // The failure message carries the full list of shown texts, so a failing run shows what
        // the screen displayed instead.
        assertTrue(TestApp.shownTexts() + " lacks " + text, TestApp.shownTexts().contains(text));
    }

    @Test
    public void teamCodeActivation() throws Exception {
        // Set before launch, because the start-up lookup stores the server settings; with user
        // activation disallowed the user-code button must be gone while request access stays
        // visible.
        server.setSetting("devapi", "user_activation_allowed", false);
        openActivation(R.id.action_account_activation);
        assertEquals(View.GONE, TestApp.find(R.id.btnUserActivation).getVisibility());
        assertEquals(View.VISIBLE, TestApp.find(R.id.btnRequestAccess).getVisibility());
        // A wrong team code must be refused with the error text for code 2102, looked up through
        // ApiClient so the test does not depend on its wording.
        TestApp.tap(R.id.btnTeamActivation);
        TestApp.type(R.id.editTextActivationCode, "WRONG-99");
        TestApp.tap(R.id.btnNext);
        assertShown(ApiClient.getInstance(app).getErrorMessage(app, 2102));

        // A valid code moves on to the credentials step; activating must then open the profile
        // screen and make the account active on the server.
        TestApp.type(R.id.editTextActivationCode, "SECURE-24");
        TestApp.tap(R.id.btnNext);
        TestApp.type(R.id.editTextEmail, "hank@example.edu");
        TestApp.type(R.id.editTextPassword, "Hank#2024");
        TestApp.type(R.id.editTextPasswordRetype, "Hank#2024");
        TestApp.tap(R.id.btnActivate);
        Intent next = TestApp.nextStartedActivity();
        assertEquals(ActivityAgentProfile.class.getName(), next.getComponent().getClassName());
        // The session id the app stored must be the server's first session for this email, so the
        // app kept the session that activation returned.
        assertEquals("active", server.getAccount("hank@example.edu").getString("state"));
        assertEquals(server.getSessionIds("hank@example.edu").get(0), AppPreferences.getSessionId(app));
    }

    @Test
    public void userCodeActivation() throws Exception {
        // User-code activation takes the email and code first, then the password pair; the account
        // record on the server must then hold the typed password.
        openActivation(R.id.action_account_activation);
        TestApp.tap(R.id.btnUserActivation);
        TestApp.type(R.id.editTextEmail, "bob@example.edu");
        TestApp.type(R.id.editTextActivationCode, "482913");
        TestApp.tap(R.id.btnNext);
        TestApp.type(R.id.editTextPassword, "Bob#2024");
        TestApp.type(R.id.editTextPasswordRetype, "Bob#2024");
        TestApp.tap(R.id.btnActivate);
        assertEquals(ActivityAgentProfile.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        JSONObject bob = server.getAccount("bob@example.edu");
        assertEquals("active", bob.getString("state"));
        assertEquals("Bob#2024", bob.getString("password"));
    }

    @Test
    public void requestAccess() throws Exception {
        openActivation(R.id.action_account_activation);
        TestApp.tap(R.id.btnRequestAccess);
        // Both name fields must open a plain text keyboard; masking with TYPE_MASK_CLASS drops
        // variation and flag bits, so for example TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS still
        // equals TYPE_CLASS_TEXT.
        for (int name : new int[]{R.id.editTextFirstname, R.id.editTextLastname}) {
            EditorInfo keyboard = new EditorInfo();
            // onCreateInputConnection fills the EditorInfo as a keyboard would receive it,
            // including the view's inputType.
            TestApp.<EditText>find(name).onCreateInputConnection(keyboard);
            assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        }
        TestApp.type(R.id.editTextEmail, "ivan@example.edu");
        TestApp.type(R.id.editTextFirstname, "Ivan");
        TestApp.type(R.id.editTextLastname, "Ives");
        TestApp.type(R.id.editTextPhone, "5550199");
        // The same id now submits the form in front; find looks in the newest resumed fragment
        // that holds the id before falling back to the whole activity.
        TestApp.tap(R.id.btnRequestAccess);
        // The email is a top-level field of the request while the other fields travel under
        // key_values; after sending, a toast must confirm and the screen must finish.
        JSONObject request = server.getAccessRequests().get(0);
        assertEquals("ivan@example.edu", request.getString("email"));
        assertEquals("Ives", request.getJSONObject("key_values").getString("lastname"));
        assertEquals("5550199", request.getJSONObject("key_values").getString("phone"));
        assertEquals(app.getString(R.string.access_request_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.current().isFinishing());
    }

    @Test
    public void turningTheScreenWhileACodeIsCheckedOrRightAfterAStepOpens() {
        // Turned as the request form opens, before it focuses its first field 250 ms later.
        ActivityController<ActivityActivation> activation = openActivation(R.id.action_account_activation);
        // A plain performClick does not idle, and runOneTask runs only the first queued
        // main-thread task, so the form is still opening when recreate() rebuilds the activity.
        TestApp.find(R.id.btnRequestAccess).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        activation.recreate();
        // idleFor moves the paused main looper 300 ms ahead and runs what falls due; the rebuilt
        // screen must still show the step 2 label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(TestApp.shownTexts().contains(app.getString(R.string.step_2_of_2)));

        // Second case: a new sign-in and activation screen, this time with the rotation landing
        // while the code is being checked.
        activation = openActivation(R.id.action_account_activation);
        TestApp.tap(R.id.btnUserActivation);
        TestApp.type(R.id.editTextEmail, "bob@example.edu");
        TestApp.type(R.id.editTextActivationCode, "482913");
        // No idle before recreate(), so the code check is still pending while the activity is
        // rebuilt; Next must still lead to the password step with its retype field shown.
        TestApp.find(R.id.btnNext).performClick();
        activation.recreate();
        TestApp.idle();
        TestApp.tap(R.id.btnNext);
        assertTrue(TestApp.find(R.id.editTextPasswordRetype).isShown());
    }

    @Test
    public void partnerActivation() throws Exception {
        openActivation(R.id.action_partner_activation);
        // Three partners come from the server's seed; typing the partial name must leave one row
        // in the adapter.
        ListView partners = TestApp.find(R.id.listViewPartners);
        assertEquals(3, partners.getAdapter().getCount());
        TestApp.type(R.id.editTextSearch, "resid");
        assertEquals(1, partners.getAdapter().getCount());
        // performItemClick goes through the list's click listener as a tap would; the idle lets
        // the chosen partner's form open.
        shadowOf(partners).performItemClick(0);
        TestApp.idle();

        // Residence Life's activation form: another team's code is refused for it.
        TestApp.type(R.id.editTextActivationCode, "SECURE-24");
        TestApp.type(R.id.editTextEmail, "ivy@example.edu");
        TestApp.type(R.id.editTextPassword, "Ivy#2024");
        TestApp.type(R.id.editTextPasswordRetype, "Ivy#2024");
        TestApp.tap(R.id.btnActivate);
        // The same 2102 error text as for a wrong team code; the typed email and passwords stay,
        // so only the code is retyped next.
        assertShown(ApiClient.getInstance(app).getErrorMessage(app, 2102));
        TestApp.type(R.id.editTextActivationCode, "RESLIFE-24");
        TestApp.tap(R.id.btnActivate);
        assertEquals(ActivityAgentProfile.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertEquals("active", server.getAccount("ivy@example.edu").getString("state"));
    }

    @Test
    public void passwordRecovery() throws Exception {
        TestApp.launch();
        TestApp.tap(R.id.textViewForgotPassword);
        // A first tap with the email still empty; nothing is asserted, but the email field must
        // still be there for the next step.
        TestApp.tap(R.id.buttonResetPassword);
        TestApp.type(R.id.editTextEmail, "nobody@example.edu");
        TestApp.tap(R.id.buttonResetPassword);
        assertShown(app.getString(R.string.email_address_not_recognized));
        TestApp.type(R.id.editTextEmail, "alice@example.edu");
        TestApp.tap(R.id.buttonResetPassword);
        // The server keeps the reset code it sends out, and the test reads it back to type it in
        // as the user would.
        String code = server.getResetCode("alice@example.edu");
        assertEquals(app.getString(R.string.check_your_inbox_for_reset_code), ShadowToast.getTextOfLatestToast());

        // With the emailed code, the next time the app is opened.
        TestApp.launch();
        // A second launch() builds a fresh sign-in screen; TestApp.start closes the previous
        // current screen if it is finishing.
        TestApp.tap(R.id.textViewForgotPassword);
        TestApp.tap(R.id.buttonHaveResetCode);
        TestApp.type(R.id.editTextEmail, "alice@example.edu");
        TestApp.type(R.id.editTextCode, code);
        TestApp.type(R.id.editTextPassword, "Spring#2025");
        // The retype differs by one digit, so the screen must refuse locally, and no
        // agent_reset_password_with_code call may reach the server.
        TestApp.type(R.id.editTextPasswordRetype, "Spring#2026");
        TestApp.tap(R.id.buttonChangePassword);
        assertShown(app.getString(R.string.passwords_must_match));
        assertFalse(server.getCalls().contains("agent_reset_password_with_code"));
        TestApp.type(R.id.editTextPasswordRetype, "Spring#2025");
        TestApp.tap(R.id.buttonChangePassword);
        // With matching passwords, the code must change the stored password and a toast must
        // confirm it.
        assertEquals(app.getString(R.string.password_change_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Spring#2025", server.getAccount("alice@example.edu").getString("password"));
    }
}
