/*
 * Checks the channel pages of a signed-in user against the stub server. It covers how blocks are
 * ordered and drawn from their layouts, whether a row shows a time, and how the remaining-blocks
 * row loads more. Plain unit checks cover the "Yesterday" wording of block times and compareTo on
 * pages and channels. Rows are built by calling the list adapter's getView for each position, so
 * rows off screen are checked too. Sign-in and the view-search helpers come from
 * MainScreenJobsTest.
 */
package com.aldezo.main.activities;

import static com.aldezo.main.activities.MainScreenJobsTest.findAll;
import static com.aldezo.main.activities.MainScreenJobsTest.signIn;
import static com.aldezo.main.activities.MainScreenJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldezo.main.TestApp;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.ContentPage;
import com.aldezo.main.customviews.ElementLayout;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Issue 8: the rules channel pages rest on (blocks drawn from their layouts, their order, older blocks). */
@RunWith(RobolectricTestRunner.class)
public class MainContentRulesTest {

    /**
     * A new stub server for each test; tests add blocks to it before signing in.
     */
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
    public void blocksAreDrawnFromTheirLayoutsPinnedByOrderThenNewestFirst() {
        // Pinned, and newer than every other block of the page.
        server.addBlock(1, "Pinned later", "Shelter locations are posted at each entrance.", true);
        // The block is added before sign-in, so it is already on the server when the app signs in.
        signIn();
        ActivityPage page = channelPage(1);
        ListView list = page.findViewById(R.id.listViewBlocks);
        List<View> rows = rows(list);
        // Both pinned blocks come first, and the newer pinned block still follows "Emergency
        // numbers": among pinned blocks, order decides, not date. The unpinned blocks follow,
        // newest first.
        assertEquals(Arrays.asList("Emergency numbers", "Pinned later", "Road closure", "Power outage in Science Hall"),
                Arrays.asList(firstText(rows.get(0)), firstText(rows.get(1)), firstText(rows.get(2)), firstText(rows.get(3))));

        // Layout 100: white box, label 101 in 18 sp red, image 103 (height from its aspect ratio; hidden
        // in block 1), text area 102; the widths inside the margins.
        View block = rows.get(3);
        // The first ElementLayout in the row is the block's box.
        ElementLayout box = findAll(block, ElementLayout.class).get(0);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) box.getBackground()).getColor());
        TextView label = textView(block, "Power outage in Science Hall");
        assertEquals(0xFFC62828, label.getCurrentTextColor());
        // getTextSize is in pixels, so dividing by scaledDensity gives sp.
        assertEquals(18f, label.getTextSize() / page.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertTrue(label.getLayoutParams().width <= box.getLayoutParams().width);
        assertTrue(texts(block, 0).contains("Power is restored. Labs reopen at noon."));
        ImageView image = findAll(block, ImageView.class).get(0);
        // The height is width × 360 / 640, rounded; for example, a width of 320 gives 180.
        assertEquals(Math.round(image.getLayoutParams().width * 360 / 640.0), image.getLayoutParams().height);
        // Row 0 holds block 1, whose image is hidden.
        assertEquals(View.GONE, findAll(rows.get(0), ImageView.class).get(0).getVisibility());
        // Layout 200: light yellow box.
        assertEquals(0xFFFFF8E1, ((ColorDrawable) findAll(rows.get(2), ElementLayout.class).get(0).getBackground()).getColor());

        // A page sorted by date shows each block's time; one sorted by order does not.
        assertEquals(4, timeStamps(rows));
        ((TabLayout) page.findViewById(R.id.tabLayoutPages)).getTabAt(1).select();
        // Tab 1 is a page sorted by order; idling lets its blocks load.
        TestApp.idle();
        // The rows are built again from the list's new adapter contents after the tab switch.
        assertEquals(0, timeStamps(rows(list)));
    }

    @Test
    public void olderBlocksLoadFromTheRemainingRow() {
        for (int i = 1; i <= 21; i++) {
            server.addBlock(3, "Update " + i, "Forecast update " + i, false);
        }
        signIn();
        ActivityPage page = channelPage(2);
        ListView list = page.findViewById(R.id.listViewBlocks);
        List<View> rows = rows(list);
        // Twenty block rows are shown, then a remaining row at index 20 that reports 2 more.
        assertEquals(21, rows.size());
        assertEquals(Arrays.asList("2 blocks remaining"), texts(rows.get(20), R.id.textViewRemainingBlocks));

        rows.get(20).performClick();
        TestApp.idle();
        rows = rows(list);
        // After the click, the list holds 22 rows ending with a block, so both remaining blocks
        // loaded and no remaining row ends the list.
        assertEquals(22, rows.size());
        assertEquals("Snow warning", firstText(rows.get(21)));
    }

    /** A block's time says "Yesterday" from yesterday's midnight up to today's, whatever the time of day now. */
    @Test
    public void blockTimesSayYesterdayOnlyForYesterday() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned to UTC for this test and restored in finally, so the midnight
        // computed here does not hinge on the machine's zone, and later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long today = midnight.getTimeInMillis();
            long day = 24 * 60 * 60 * 1000L;
            // Together these four checks fix the range as from one day before today's midnight up
            // to, but not including, that midnight.
            assertFalse(blockTime(today).startsWith("Yesterday"));
            assertTrue(blockTime(today - 1000).startsWith("Yesterday"));
            assertTrue(blockTime(today - day).startsWith("Yesterday"));
            assertFalse(blockTime(today - day - 1000).startsWith("Yesterday"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String blockTime(long time) {
        return DateFormatter.relativeTimeFromMillis(time, DateFormatter.dateTimeFormat, true);
    }

    /** Pages and channels compare as equal (0) exactly when their contents match; texts never set do not throw. */
    @Test
    public void pagesAndChannelsCompareEqualOnlyWhenTheirContentsMatch() {
        // Names compare ignoring case, while the channel order and image name must match; a null
        // image is unequal to "321", and two nulls compare equal without throwing.
        assertEquals(0, page("Alerts", "321", 1).compareTo(page("ALERTS", "321", 1)));
        assertTrue(page("Alerts", "321", 1).compareTo(page("Alerts", "321", 2)) != 0);
        assertTrue(page("Alerts", null, 1).compareTo(page("Alerts", "321", 1)) != 0);
        assertEquals(0, page("Alerts", null, 1).compareTo(page("alerts", null, 1)));

        Channel weather = channel("Weather");
        assertEquals(0, weather.compareTo(weather));
        // Channels compare equal on the same name in another case, and unequal on another name.
        assertEquals(0, weather.compareTo(channel("WEATHER")));
        assertTrue(weather.compareTo(channel("Campus Alerts")) != 0);
    }

    private static ContentPage page(String name, String image, int order) {
        ContentPage page = new ContentPage();
        page.setName(name);
        page.setImageName(image);
        page.setChannelOrder(order);
        return page;
    }

    /** A channel as a sync without label 4 or image leaves it. */
    private static Channel channel(String name) {
        Channel channel = new Channel();
        channel.setGroupId(1);
        channel.setName(name);
        channel.setChannelDescription("Closures and weather warnings");
        return channel;
    }

    private static ActivityPage channelPage(int channelId) {
        // The key_channel_id extra picks which channel the page activity shows.
        return TestApp.<ActivityPage>start(new Intent(TestApp.app(), ActivityPage.class)
                .putExtra("key_channel_id", channelId)).get();
    }

    /** Every row the list's adapter builds, in order. */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each position, so rows
            // off screen are included and the list's own children are left alone.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static String firstText(View row) {
        return texts(row, 0).get(0);
    }

    private static TextView textView(View row, String text) {
        for (TextView view : findAll(row, TextView.class)) {
            // Matches the whole text exactly.
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no text " + text);
    }

    private static int timeStamps(List<View> rows) {
        int count = 0;
        for (View row : rows) {
            // Adds up the time-stamp texts over all rows; a page sorted by order gives 0.
            count += texts(row, R.id.textViewTimeStamp).size();
        }
        return count;
    }
}
