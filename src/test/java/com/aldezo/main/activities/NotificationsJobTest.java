/*
 * Robolectric test of the notifications screen, opened from the main screen's menu, against a
 * local server started and stopped around each test. One test seeds an extra notification and
 * opens the list. It checks that opening marks every item viewed on the server and read in the
 * local database. It then swipes a row away, undoes it, swipes again and lets the undo window
 * lapse so the delete reaches the server, clears all, and reopens to an empty list. Helpers read
 * the rows' texts and the server's per-notification statuses, and simulate a finger swipe with raw
 * touch events.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.TestApp;
import com.aldezo.main.alert.AgentNotification;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 16: the notifications list, from the main screen's menu, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    private AppServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void listIsMarkedReadThenSwipedWithUndoAndCleared() throws Exception {
        // Added before sign-in; it is listed first, ahead of the two notifications the account
        // already has.
        server.addNotification("alice@example.edu", "Fire drill at noon.");
        ActivityMain main = MainScreenJobsTest.signIn().get();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        TestApp.idle();
        ActivityNotifications screen = open();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Fire drill at noon.", "Library closes early today.", "Welcome to the campus safety app."), rows(list));
        assertEquals(Arrays.asList("viewed", "viewed", "viewed"), serverStatuses());
        for (AgentNotification stored : ContentDatabaseHelper.getInstance(screen).getNotifications()) {
            assertEquals(1, stored.getRead());
        }

        // Swiping position 1 removes that row from the list at once, while a snackbar offers undo.
        swipe(list, 1);
        assertEquals(Arrays.asList("Fire drill at noon.", "Welcome to the campus safety app."), rows(list));
        TestApp.tap(R.id.snackbar_action);
        assertEquals(3, rows(list).size());
        assertEquals("Library closes early today.", rows(list).get(1));

        swipe(list, 1);
        // Advancing the main looper clock by five seconds lets the undo window lapse. Only then is
        // the delete sent to the server and the local row removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.idle();
        // Server order does not change, so the middle status belongs to the swiped notification.
        assertEquals(Arrays.asList("viewed", "deleted", "viewed"), serverStatuses());
        assertEquals(2, ContentDatabaseHelper.getInstance(screen).getNotifications().size());

        shadowOf(screen).clickMenuItem(R.id.action_clear_all);
        TestApp.idle();
        assertEquals(Arrays.asList("deleted", "deleted", "deleted"), serverStatuses());
        assertTrue(ContentDatabaseHelper.getInstance(screen).getNotifications().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewEmpty).getVisibility());

        screen.finish();
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        TestApp.idle();
        ActivityNotifications reopened = open();
        // After clear all, the reopened screen has no rows and shows the empty text.
        assertEquals(Collections.emptyList(), rows(reopened.findViewById(R.id.recyclerView)));
        assertTrue(TestApp.shownTexts().contains(reopened.getString(R.string.notifications_empty)));
    }

    private static ActivityNotifications open() {
        // The menu click only records the intent. It is checked here, then started explicitly.
        Intent intent = TestApp.nextStartedActivity();
        assertEquals(ActivityNotifications.class.getName(), intent.getComponent().getClassName());
        return TestApp.<ActivityNotifications>start(intent).get();
    }

    private List<String> serverStatuses() throws Exception {
        // Statuses follow the account's stored order, which here matches the on-screen order.
        JSONArray notifications = server.getAccount("alice@example.edu").getJSONArray("notifications");
        List<String> statuses = new ArrayList<String>();
        for (int i = 0; i < notifications.length(); i++) {
            statuses.add(notifications.getJSONObject(i).getString("status"));
        }
        return statuses;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<String>();
        // Reads only laid-out rows; each must contain a textViewText.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewText)).getText().toString());
        }
        return texts;
    }

    /** Drags the row at the position across the list with a finger, as a person swipes it away. */
    private static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The vertical centre of the row, so every event stays on it.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Ten moves, 10 ms apart, each a tenth of the width further, from x=5 to x=5+width. The
        // lift at x=width then ends the fling past the edge.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // One second of looper time lets the swipe-away animation finish before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.idle();
    }
}
