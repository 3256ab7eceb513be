/*
 * Drives the launch screen end to end under Robolectric against an in-process AppServer, which
 * setUp starts and tearDown stops for each test. Each test launches ActivityStart through TestApp
 * and acts through its helpers (sign in, tap, start). It then checks the server's recorded calls
 * and sessions, what AppPreferences and the content database now hold, and which activity the app
 * started next. Two private helpers cover external sign-in: openExternalLogin checks the Custom
 * Tab intent and pulls out the service URI, and redirect feeds the browser's answer back into the
 * live start activity. Tests that change server settings or account flags do so before launching.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.TestApp;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7 from the launcher: start, sign-in, expired activation, external sign-in, disclaimer and terms. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Account that signs in fully and reaches the main screen; tests also use it to look up that
     * account's sessions on the server.
     */
    private static final String ALICE = "alice@example.edu";

    private AppServer server;
    private Application app;

    @Before
    public void setUp() {
        // The server must be up before any launch, because launching looks it up; the not-found
        // test stops it again to make that lookup fail.
        server = TestApp.startServer();
        app = TestApp.app();
    }

    @After
    public void tearDown() {
        // In the not-found test the server is already stopped by the time this runs.
        TestApp.stopServer();
    }

    @Test
    public void startLooksTheServerUpThenShowsSignIn() {
        // A fresh app has no stored server URL, so the calls checked below can only come from this
        // launch.
        assertNull(AppPreferences.getAldeZoUrl(app));
        ActivityController<ActivityStart> start = TestApp.launch();
        // Exact list, in order: the server lookup, then the settings fetch, with no sign-in call
        // yet.
        assertEquals(Arrays.asList("get_application_server", "get_settings"), server.getCalls());
        assertEquals(server.getBaseUrl(), AppPreferences.getAldeZoUrl(app));
        assertEquals(server.getApiKey(), AppPreferences.getApiKey(app));
        // Settings are stored flat, so this value is read under its group-prefixed key.
        assertEquals("https://cas.example.org/cas/login",
                AppPreferences.getServerSettings(app).getString("devapi.cas_login_page_url", null));
        assertFalse(start.get().isFinishing());
        // No dialog is up: the sign-in form and its buttons are on the activity itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestApp.shownTexts().containsAll(Arrays.asList(app.getString(R.string.login),
                app.getString(R.string.forgot_password_link), app.getString(R.string.external_auth_login_button_text))));
    }

    @Test
    public void startClosesWhenTheServerCannotBeFound() {
        // With nothing answering the lookup, the activity finishes and no API key is ever stored.
        TestApp.stopServer();
        ActivityController<ActivityStart> start = TestApp.launch();
        assertTrue(start.get().isFinishing());
        assertNull(AppPreferences.getApiKey(app));
    }

    @Test
    public void signInLoadsTheAgentThenOpensMain() {
        TestApp.launch();
        Intent next = TestApp.signIn(ALICE, "Alice#2024");
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The server holds exactly one session for the account, the one stored on the device; a
        // repeated login would leave two.
        assertEquals(server.getSessionIds(ALICE), Arrays.asList(AppPreferences.getSessionId(app)));
        // Reading the raw "prefs" file with a default of 0 proves the agent id 101 was actually
        // written.
        assertEquals(101, app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("agent_id", 0));
        assertEquals("default", AppPreferences.getDeviceSettings(app).getString("info_alert_sound", null));
        ContentDatabaseHelper db = ContentDatabaseHelper.getInstance(app);
        // Profile groups, values and custom labels come from the agent load that sign-in runs, and
        // they land in the content database.
        assertFalse(db.getProfileGroups().isEmpty());
        assertEquals("Alice", db.getProfileValue(1, 1));
        assertEquals("Parent", db.getCustomLabel(2, 1).getValue());
        assertTrue(AppPreferences.isHelplineEnabled(app));
        assertTrue(AppPreferences.isAgentActive(app));

        // The next start goes straight on to the main screen.
        ActivityController<ActivityStart> again = TestApp.launch();
        // With a session stored, the second launch skips sign-in and starts the main screen at
        // once.
        assertEquals(ActivityMain.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void signInRefusesBadInputAndOpensTheProfileWhenIncomplete() {
        TestApp.launch();
        // signIn returns null when no next activity is started; an empty email is refused on the
        // device.
        assertNull(TestApp.signIn("", "Alice#2024"));
        assertTrue(TestApp.shownTexts().contains(app.getString(R.string.invalid_email_address)));
        assertNull(TestApp.signIn(ALICE, ""));
        assertTrue(TestApp.shownTexts().contains(app.getString(R.string.enter_a_valid_password)));
        // Both empty-field cases are caught locally, so no agent_login call reaches the server.
        assertFalse(server.getCalls().contains("agent_login"));

        String incorrect = app.getString(R.string.error_incorrect_login_credentials);
        assertNull(TestApp.signIn(ALICE, "wrong"));
        assertTrue(TestApp.shownTexts().contains(incorrect));
        // An unknown account gets the same message as a wrong password.
        assertNull(TestApp.signIn("nobody@example.edu", "Nobody#2024"));
        assertTrue(TestApp.shownTexts().contains(incorrect));

        // This account's profile is incomplete, so sign-in opens the profile screen, flagged as
        // not yet logged in.
        Intent next = TestApp.signIn("erin@example.edu", "Erin#2024");
        assertEquals(ActivityAgentProfile.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("user_not_logged_in", false));
    }

    @Test
    public void expiredActivationResendsTheActivation() {
        ActivityController<ActivityStart> start = TestApp.launch();
        assertNull(TestApp.signIn("carol@example.edu", "Carol#2024"));
        // The expired-activation dialog is the latest one shown after the refused sign-in.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestApp.shownTexts().contains(app.getString(R.string.agent_activation_expired)));
        // The positive button asks the server to resend; idle lets that request and its toast
        // complete.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.idle();
        assertTrue(server.getCalls().contains("agent_send_activation"));
        // The server issued a new activation code, so it no longer matches the old one.
        assertNotEquals("771204", server.getActivationCode("carol@example.edu"));
        assertEquals(app.getString(R.string.agent_activation_email_resent), ShadowToast.getTextOfLatestToast());
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void casSignInOpensTheLoginPageAndSignsInOnTheRedirect() {
        ActivityController<ActivityStart> start = TestApp.launch();
        Uri service = openExternalLogin("https://cas.example.org/cas/login");
        // Appending a ticket to the service URI is how the login page sends the browser back after
        // a CAS sign-in.
        Intent next = redirect(start, service.buildUpon().appendQueryParameter("ticket", "ST-1001-casticket").build());
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals(server.getSessionIds(ALICE), Arrays.asList(AppPreferences.getSessionId(app)));
    }

    @Test
    public void aadSignInWhenOnlyAadIsAllowed() {
        // With CAS login turned off, the external button opens the AAD authorize page instead.
        server.setSetting("devapi", "cas_login_allowed", false);
        ActivityController<ActivityStart> start = TestApp.launch();
        openExternalLogin("https://login.example.org/aad/authorize");
        // The AAD answer comes back on the same custom scheme with a code; that code belongs to an
        // account with an incomplete profile, hence the profile screen.
        Intent next = redirect(start, Uri.parse("ucemergency-external-auth://cas?code=aad-token-erin"));
        assertEquals(ActivityAgentProfile.class.getName(), next.getComponent().getClassName());
        assertEquals(server.getSessionIds("erin@example.edu"), Arrays.asList(AppPreferences.getSessionId(app)));
    }

    /** Taps the external sign-in button; checks the Custom Tab intent; returns the CAS service it names. */
    private Uri openExternalLogin(String page) {
        // Only the page is compared: clearing the query drops the service and other parameters
        // first.
        TestApp.tap(R.id.btnExternalAuthLogin);
        Intent browser = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(page, browser.getData().buildUpon().clearQuery().build().toString());
        String service = browser.getData().getQueryParameter("service");
        // Null when the page URL has no service parameter; the AAD test ignores the result.
        return service == null ? null : Uri.parse(service);
    }

    /**
     * The browser hands the redirect back: it must reach the start activity through the manifest,
     * which then gets it as a new intent on its way back to the front.
     */
    private Intent redirect(ActivityController<ActivityStart> start, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // Proves the manifest's intent filter sends a browsable VIEW of this URI to ActivityStart,
        // as a browser redirect would.
        assertEquals(ActivityStart.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Mirrors the activity coming back to the front: paused and stopped while the browser
        // showed, then restarted, handed the redirect as a new intent, and resumed.
        start.pause().stop().restart().newIntent(intent).resume();
        TestApp.idle();
        return TestApp.nextStartedActivity();
    }

    @Test
    public void disclaimerThenTermsThenMain() throws Exception {
        server.setSetting("disclaimer", "show", true);
        server.setSetting("disclaimer", "text", "Call 911 first in an emergency.");
        server.setShowTerms(ALICE, true);
        TestApp.launch();
        // Sign-in returns the disclaimer intent, which TestApp.start turns into the current
        // activity.
        TestApp.start(TestApp.signIn(ALICE, "Alice#2024"));
        assertTrue(TestApp.current() instanceof ActivityDisclaimer);
        assertTrue(TestApp.shownTexts().contains("Call 911 first in an emergency."));
        TestApp.tap(R.id.btnAccept);

        Intent terms = TestApp.nextStartedActivity();
        // The terms screen is told apart from the disclaimer by the key_setup_for_terms extra.
        assertTrue(terms.getBooleanExtra("key_setup_for_terms", false));
        TestApp.start(terms);
        TestApp.tap(R.id.btnAccept);
        assertEquals(ActivityMain.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.isAgentActive(app));
        assertFalse(AppPreferences.shouldShowAppTerms(app));
        // Accepting clears the terms flag both on the device and on the server account.
        assertFalse(server.getAccount(ALICE).getBoolean("show_terms"));
    }

    @Test
    public void decliningTheTermsSignsOut() {
        server.setShowTerms(ALICE, true);
        TestApp.launch();
        Intent terms = TestApp.signIn(ALICE, "Alice#2024");
        assertTrue(terms.getBooleanExtra("key_setup_for_terms", false));
        TestApp.start(terms);
        TestApp.tap(R.id.btnDecline);
        assertEquals(ActivityStart.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        // After sign-out the stored session id is the "no_session_id" marker, and the server holds
        // no sessions for the account.
        assertEquals("no_session_id", AppPreferences.getSessionId(app));
        assertTrue(server.getSessionIds(ALICE).isEmpty());
        assertFalse(AppPreferences.isAgentActive(app));
    }
}
