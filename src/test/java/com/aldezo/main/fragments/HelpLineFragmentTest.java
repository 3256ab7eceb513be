/*
 * Robolectric tests that drive the help line screen through the app's own sign-in and tile flow,
 * against an AppServer started before each test and stopped after it. Each test opens the screen
 * with openHelpLine and takes the about-screen intent fired on a first visit off the queue. It
 * then acts on the two sliding buttons or the FAQ button and checks the started intents, the
 * latest toast and the help line reports the server recorded. slide sends raw touch events, so the
 * SlidingButton's own drag handling decides whether a call starts. Some tests replace the server's
 * module settings before opening the screen, which changes the numbers and captions it shows.
 */
package com.aldezo.main.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.TestApp;
import com.aldezo.main.activities.ActivityAboutHelpLine;
import com.aldezo.main.activities.ActivitySupportPage;
import com.aldezo.main.customviews.SlidingButton;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpLineFragmentTest {
    /**
     * Set anew in setUp; tests read the help line reports it recorded and some replace its module
     * settings before the screen opens.
     */
    private AppServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp starts its own server.
        TestApp.stopServer();
    }

    /** Signs in as alice, taps the Help line tile and lets its enter animation end. */
    public static Activity openHelpLine() {
        TestApp.launch();
        Activity main = TestApp.start(TestApp.signIn("alice@example.edu", "Alice#2024")).get();
        // The tile is picked by position, so index 2 only reaches the help line while the tiles
        // keep this order.
        RecyclerView tiles = main.findViewById(R.id.recyclerView);
        // Tiles: realtime, work alone, help line.
        tiles.getChildAt(2).findViewById(R.id.clickableView).performClick();
        TestApp.idle();
        return main;
    }

    /** Drags the slider's thumb from where it rests to the end of the track and lets go. */
    static void slide(SlidingButton button) {
        // Child 1 of the SlidingButton is the SeekBar and child 0 its caption, which captionOf
        // reads.
        SeekBar bar = (SeekBar) button.getChildAt(1);
        // SeekBar draws its thumb shifted by the left padding minus the thumb offset, so this is
        // the thumb's centre in the bar's coordinates; e.g. padding 16, offset 16 and bounds
        // centre 24 give x = 24.
        float x = bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().centerX();
        float y = bar.getPaddingTop() + bar.getThumb().getBounds().centerY();
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t, so they form one gesture: press on the thumb, move 50
        // ms later to the far right edge, release there at 100 ms.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to the full button width carries the thumb to the end of the track whatever the
        // padding.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, button.getWidth(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
        TestApp.idle();
    }

    @Test
    public void firstVisitShowsAboutThenAsksForCallPermission() {
        Activity main = openHelpLine();
        assertEquals("Help line", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Emergency", captionOf(main, R.id.unlock1));
        assertEquals("Campus Security", captionOf(main, R.id.unlock2));

        // The first visit starts the about screen by itself, before any tap.
        Intent aboutIntent = TestApp.nextStartedActivity();
        assertEquals(ActivityAboutHelpLine.class.getName(), aboutIntent.getComponent().getClassName());
        Activity about = TestApp.start(aboutIntent).get();
        // Tapping start finishes the about screen and records in AppPreferences that it was seen.
        about.findViewById(R.id.buttonStartHelpLine).performClick();
        assertTrue(about.isFinishing());
        assertTrue(AppPreferences.hasViewedAboutHelpLine(main));

        // Robolectric does not return results on its own, so the about screen's result code is
        // handed back to main here; the CALL_PHONE request is only made after that result arrives.
        shadowOf(main).receiveResult(aboutIntent, shadowOf(about).getResultCode(), null);
        TestApp.idle();
        // Compared as lists, because arrays are only equal by identity.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void slidersDialTheirNumbersAndReportTheCall() {
        Activity main = openHelpLine();
        // Takes the about intent off the queue so the next intent read is the one a slider starts.
        TestApp.nextStartedActivity(); // the about screen of the first visit

        // Without CALL_PHONE the dialer opens with the number; with it the call is placed.
        slide((SlidingButton) main.findViewById(R.id.unlock1));
        // The permission is not granted yet, so the number is only put into the dialer.
        Intent dial = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        // Granted on the application, so the next slide places the call directly.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        slide((SlidingButton) main.findViewById(R.id.unlock2));
        Intent call = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());

        // Both slides are reported, the dialer one as well, in the order they were made, and each
        // carries the signed-in user's email.
        assertEquals(2, server.getHelpLineReports().size());
        assertEquals("Call911", server.getHelpLineReports().get(0).optString("kind"));
        assertEquals("CallCampusSecurity", server.getHelpLineReports().get(1).optString("kind"));
        assertEquals("alice@example.edu", server.getHelpLineReports().get(1).optString("email"));
    }

    @Test
    public void faqOpensTheHelpLineSupportPage() {
        Activity main = openHelpLine();
        TestApp.nextStartedActivity();

        main.findViewById(R.id.buttonFAQ).performClick();
        Intent faq = TestApp.nextStartedActivity();
        assertEquals(ActivitySupportPage.class.getName(), faq.getComponent().getClassName());
        // 11 is the support page id in the server's default helpline settings.
        assertEquals(11, faq.getIntExtra("key_page_id", 0));
        assertEquals("key_help_page", faq.getStringExtra("key_page_type"));
        assertEquals("FAQ", faq.getStringExtra("key_page_title"));
    }

    @Test
    public void noFaqPageAndCallAlreadyActiveAreRefused() throws Exception {
        // These settings have a primary number and no support page; the caption then reads "Slide
        // to call 911" instead of the "Emergency" seen with the default settings.
        server.setModules(new JSONObject("{\"helpline\":{\"primary_phone_number\":\"911\"},\"solosafe\":{}}"));
        Activity main = openHelpLine();
        TestApp.nextStartedActivity();
        assertEquals("Slide to call 911", captionOf(main, R.id.unlock1));

        main.findViewById(R.id.buttonFAQ).performClick();
        assertNull(TestApp.nextStartedActivity());
        assertEquals("Support page / FAQ not setup correctly, or undefined", ShadowToast.getTextOfLatestToast());

        ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        slide((SlidingButton) main.findViewById(R.id.unlock1));
        assertNull(TestApp.nextStartedActivity());
        assertEquals(main.getString(R.string.phone_already_active), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getHelpLineReports().isEmpty());
    }

    @Test
    public void slidersWithoutANumberCallNobody() throws Exception {
        // A helpline entry with no numbers at all.
        server.setModules(new JSONObject("{\"helpline\":{},\"solosafe\":{}}"));
        Activity main = openHelpLine();
        TestApp.nextStartedActivity();

        slide((SlidingButton) main.findViewById(R.id.unlock1));
        assertNull(TestApp.nextStartedActivity());
        assertEquals("Phone number not setup correctly, or undefined", ShadowToast.getTextOfLatestToast());

        // Even with the permission granted, the second slider starts nothing and reports nothing
        // when it has no number.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        slide((SlidingButton) main.findViewById(R.id.unlock2));
        assertNull(TestApp.nextStartedActivity());
        assertTrue(server.getHelpLineReports().isEmpty());
    }

    private static String captionOf(Activity main, int sliderId) {
        return ((TextView) ((SlidingButton) main.findViewById(sliderId)).getChildAt(0)).getText().toString();
    }
}
