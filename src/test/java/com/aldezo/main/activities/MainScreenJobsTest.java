/*
 * Robolectric tests that drive the main screen after a simulated sign-in, against a local test
 * server that is started before each test and stopped after it. They cover the module tile grid,
 * the channel-list home used when there are no modules, pull-to-refresh, redirects after a session
 * refresh, channel list and channel page content, the navigation drawer, sign-out and notification
 * intents. Each test signs in through the shared static helpers, which find views by id or by
 * visible text and click them. The helpers then call TestApp.idle so queued work finishes before
 * the test asserts. Started activities are not run on their own: tests read them from
 * TestApp.nextStartedActivity and start them explicitly when their content matters. Several
 * helpers are package-visible and are reused by the other test classes.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldezo.main.TestApp;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.fragments.ChannelListFragment;
import com.aldezo.main.fragments.HelpLineFragment;
import com.aldezo.main.fragments.ModulesFragment;
import com.aldezo.main.fragments.SoloSafeFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 8: the main screen, its drawer, the channel list and channel pages, reached from sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Handle to the test server for the current test. Tests change its modules, groups,
     * permissions and sessions, and read its call log.
     */
    private AppServer server;

    @Before
    public void setUp() {
        // A fresh server for each test, so modules changed, groups removed or sessions expired by
        // one test do not carry into the next.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        // Runs after each test even when it fails, so each server is stopped before the next test
        // starts one.
        TestApp.stopServer();
    }

    @Test
    public void mainScreenShowsModuleTilesThatOpenTheirScreens() {
        // With the server's default modules, sign-in lands on the tile grid titled Home. On the
        // grid itself the modules action is hidden; it appears only once a module screen replaces
        // the grid, as checked after the first tap.
        ActivityMain main = signIn().get();
        assertTrue(content(main) instanceof ModulesFragment);
        assertEquals("Home", toolbarTitle(main));
        // Tile order is asserted by position, so tapTile indexes 0, 1 and 2 below mean Realtime,
        // Work Alone and Help line.
        assertEquals(Arrays.asList("Realtime", "Work Alone", "Help line"), texts(main.findViewById(R.id.recyclerView), R.id.textViewTitle));
        assertFalse(modulesItem(main).isVisible());

        tapTile(main, 0);
        assertTrue(content(main) instanceof ChannelListFragment);
        assertEquals("Realtime", toolbarTitle(main));
        assertTrue(modulesItem(main).isVisible());
        // The toolbar modules action returns to the tile grid; idle runs the fragment transaction
        // before the type check.
        shadowOf(main).clickMenuItem(R.id.action_modules);
        TestApp.idle();
        assertTrue(content(main) instanceof ModulesFragment);

        tapTile(main, 1);
        assertTrue(content(main) instanceof SoloSafeFragment);
        assertEquals("Work Alone", toolbarTitle(main));
        // Back from a module screen also returns to the grid, which tapTile needs because it reads
        // tiles from the grid's recycler view.
        main.onBackPressed();
        TestApp.idle();
        tapTile(main, 2);
        assertTrue(content(main) instanceof HelpLineFragment);
    }

    @Test
    public void withNoModuleTheHomeScreenIsTheChannelList() throws Exception {
        // An empty modules object leaves no tiles, so the channel list becomes the home content.
        // It keeps the Home title, and the modules action stays hidden.
        server.setModules(new JSONObject());
        ActivityMain main = signIn().get();
        assertTrue(content(main) instanceof ChannelListFragment);
        assertEquals("Home", toolbarTitle(main));
        assertFalse(modulesItem(main).isVisible());
    }

    @Test
    public void pullToRefreshShowsProgressAndRefreshesListDrawerAndModules() throws Exception {
        ActivityMain main = signIn().get();
        // The sign-in flow has already asked the server for get_last_modified, as its call log
        // shows.
        assertTrue(server.getCalls().contains("get_last_modified"));
        tapTile(main, 0);
        // Three server-side changes after the first load: one group removed, modules cut to
        // helpline only, and the account's alert-all right withdrawn. The refresh must pick up all
        // three.
        server.remove("group", 2);
        server.setModules(new JSONObject().put("helpline", new JSONObject()));
        server.setCanUseAlertAll("alice@example.edu", false);

        ((ChannelListFragment) content(main)).onRefresh();
        // Idling only the main looper starts the refresh without letting it complete, so the
        // spinner can be seen mid-refresh. The TestApp.idle that follows lets it finish and stop.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        assertTrue(swipe.isRefreshing());
        TestApp.idle();
        assertFalse(swipe.isRefreshing());
        // Only Campus remains once group 2 is removed, so the removed group was Residences.
        assertEquals(Collections.singletonList("Campus"), texts(main.findViewById(R.id.pull_to_refresh_listview), R.id.textViewChannelName));
        // With alert-all withdrawn, the drawer's alert-all entry is hidden after the refresh.
        assertEquals(View.GONE, main.findViewById(R.id.viewAlertAll).getVisibility());
        main.onBackPressed();
        TestApp.idle();
        // The rebuilt grid keeps Realtime beside Help line; Work Alone is gone with the new
        // modules.
        assertEquals(Arrays.asList("Realtime", "Help line"), texts(main.findViewById(R.id.recyclerView), R.id.textViewTitle));
    }

    @Test
    public void refreshResultLeadsToProfileOrStartScreenAsItsFlagsSay() {
        // The controller is kept so pause and resume can be driven. Each resume runs the refresh
        // that reads the stored flags set below.
        ActivityController<ActivityMain> controller = signIn();
        // Server time older than allowed, and the stored profile marked incomplete.
        AppPreferences.putString(TestApp.app(), "server_time", "2020-01-01 00:00:00");
        // Marking the profile incomplete makes the resumed refresh open the profile screen.
        AppPreferences.putBoolean(TestApp.app(), "has_profile", false);
        // Pause then resume runs the activity's resume path again without recreating it.
        controller.pause().resume();
        TestApp.idle();
        assertEquals(ActivityAgentProfile.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());

        // Second case: with the account's sessions expired on the server and the server time reset
        // again, the refresh leads to the start screen instead.
        server.expireSessions("alice@example.edu");
        AppPreferences.putString(TestApp.app(), "server_time", "2020-01-01 00:00:00");
        controller.pause().resume();
        TestApp.idle();
        assertEquals(ActivityStart.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelListShowsGroupsThenChannelsWithStatusColoursAndOpensAChannel() {
        ActivityMain main = signIn().get();
        tapTile(main, 0);
        ListView list = main.findViewById(R.id.pull_to_refresh_listview);
        // The top level lists groups only, in this order.
        assertEquals(Arrays.asList("Campus", "Residences"), texts(list, R.id.textViewChannelName));

        tapRow(list, "Campus");
        // Inside a group, the action bar carries the group name and the custom toolbar title is
        // emptied.
        assertEquals("Campus", main.getSupportActionBar().getTitle());
        assertEquals("", toolbarTitle(main));
        // The list view is looked up again after the tap, and the rows read from it are now the
        // group's channels.
        list = main.findViewById(R.id.pull_to_refresh_listview);
        assertEquals(Arrays.asList("Campus Alerts", "Weather"), texts(list, R.id.textViewChannelName));
        // Each channel row's status indicator background is a ColorDrawable. The two channels
        // carry different colours, compared as full ARGB ints.
        assertEquals(0xFF2E7D32, statusColour(list, "Campus Alerts"));
        assertEquals(0xFF757575, statusColour(list, "Weather"));

        tapRow(list, "Campus Alerts");
        Intent page = TestApp.nextStartedActivity();
        assertEquals(ActivityPage.class.getName(), page.getComponent().getClassName());
        // The page screen learns its channel from the key_channel_id extra. The -1 default makes a
        // missing extra fail the check.
        assertEquals(1, page.getIntExtra("key_channel_id", -1));
        // Back leaves the group level, clearing the action bar title and restoring the module
        // title.
        main.onBackPressed();
        TestApp.idle();
        assertEquals("", main.getSupportActionBar().getTitle());
        assertEquals("Realtime", toolbarTitle(main));
    }

    @Test
    public void channelPageShowsPagesAndBlocksWhoseLinksAndImagesOpen() {
        // Signing in loads the channel content. The page is then started directly with channel 1's
        // id rather than reached through the list.
        signIn();
        ActivityPage page = TestApp.<ActivityPage>start(new Intent(TestApp.app(), ActivityPage.class)
                .putExtra("key_channel_id", 1)).get();
        assertEquals("Campus Alerts", page.getSupportActionBar().getTitle());
        ListView blocks = page.findViewById(R.id.listViewBlocks);
        // An id of 0 makes texts collect every visible TextView, so containsAll checks that the
        // first page shows these block texts, in any order.
        assertTrue(texts(blocks, 0).containsAll(Arrays.asList("Emergency numbers", "Road closure", "Power outage in Science Hall",
                "Power is restored. Labs reopen at noon.")));

        // tapLink calls the first ClickableSpan of the matching label. These block links start
        // intents for a phone number and for a map query.
        tapLink(blocks, "Emergency numbers");
        assertEquals("tel:5550100", TestApp.nextStartedActivity().getDataString());
        tapLink(blocks, "Road closure");
        assertEquals("geo:0,0?q=College Ave and 5th St", TestApp.nextStartedActivity().getData().toString());
        // Clicking the first ImageView in the outage block's row opens the image viewer. Its
        // image_uri lies under the server's media library path.
        findAll(row(blocks, "Power outage in Science Hall"), android.widget.ImageView.class).get(0).performClick();
        Intent viewer = TestApp.nextStartedActivity();
        assertEquals(ActivityImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("image_uri").startsWith(server.getBaseUrl() + "/MediaLibrary/Image/501/"));

        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.tabLayoutPages);
        // Selecting the second tab refills the same blocks list with the second page, which holds
        // the web link.
        tabs.getTabAt(1).select();
        TestApp.idle();
        tapLink(blocks, "Walk safe");
        Intent web = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.edu/walksafe", web.getDataString());
    }

    @Test
    public void drawerOpensProfileSettingsAboutHelpAndAlertAll() {
        ActivityMain main = signIn().get();
        ListView menu = openDrawer(main);
        // drawerRows keeps only rows that have a menuItemRoot, so the drawer header is left out of
        // this list.
        assertEquals(Arrays.asList("HOME", "PROFILE", "SETTINGS", "ABOUT", "HELP", "LOGOUT"), drawerRows(menu));
        // The version string appears among the drawer's visible texts, header included.
        assertTrue(texts(menu, 0).contains("1.0.1"));

        tapDrawerRow(main, "PROFILE");
        assertEquals(ActivityAgentProfile.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        tapDrawerRow(main, "SETTINGS");
        assertEquals(ActivitySettings.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        // About and Help are expandable rows. tapDrawerChild expands the row, taps its first child
        // and returns the intent, which carries the support page id and title extras.
        Intent about = tapDrawerChild(main, "ABOUT");
        assertEquals(ActivitySupportPage.class.getName(), about.getComponent().getClassName());
        assertEquals(10, about.getIntExtra("key_page_id", 0));
        assertEquals("About", about.getStringExtra("key_page_title"));
        assertEquals(11, tapDrawerChild(main, "HELP").getIntExtra("key_page_id", 0));

        // The entry is visible because the default account may use alert-all; the refresh test
        // withdraws that right.
        View alertAll = main.findViewById(R.id.viewAlertAll);
        assertEquals(View.VISIBLE, alertAll.getVisibility());
        alertAll.performClick();
        assertEquals(ActivityAlertAll.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutPageShowsItsPinnedBlocks() {
        ActivityMain main = signIn().get();
        Intent intent = tapDrawerChild(main, "ABOUT");
        // The intent from the drawer is started for real so the page it leads to can be checked.
        ActivitySupportPage page = TestApp.<ActivitySupportPage>start(intent).get();
        assertEquals("About", page.getSupportActionBar().getTitle());
        ListView blocks = page.findViewById(R.id.listViewBlocks);
        // The About page has a single pinned block, so the adapter holds one item.
        assertEquals(1, blocks.getAdapter().getCount());
        assertTrue(texts(blocks, 0).containsAll(Arrays.asList("About this app",
                "The campus safety app brings alerts and help to your phone.")));
        // Pinned blocks show no visible timestamp. texts skips views that are hidden themselves or
        // sit inside a hidden parent.
        assertTrue(texts(blocks, R.id.textViewTimeStamp).isEmpty());
    }

    @Test
    public void signOutIsRefusedWhileRefreshingThenClearsDataAndReturnsToStart() {
        ActivityMain main = signIn().get();
        tapTile(main, 0);
        // The drawer is opened before the refresh starts, so the logout row is already laid out
        // when it is tapped.
        ListView menu = openDrawer(main);
        ((ChannelListFragment) content(main)).onRefresh();
        // Tapped while the refresh is queued: nothing runs it until the refusal shows.
        row(menu, "LOGOUT").findViewById(R.id.menuItemRoot).performClick();
        // Polls at most 500 times, idling the main looper and then sleeping 10 ms, about five
        // seconds in all, until the refusal toast appears. The real sleep gives work off the main
        // thread time to post back.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals(main.getString(R.string.error_on_logout), ShadowToast.getTextOfLatestToast());
        // The refused tap started no screen.
        assertNull(TestApp.nextStartedActivity());
        // Lets the refresh finish so the next logout tap is accepted.
        TestApp.idle();

        // Counting before the tap makes the check prove exactly one new agent_logout call,
        // whatever earlier calls were logged.
        int logouts = Collections.frequency(server.getCalls(), "agent_logout");
        tapDrawerRow(main, "LOGOUT");
        assertEquals(logouts + 1, Collections.frequency(server.getCalls(), "agent_logout"));
        Intent start = TestApp.nextStartedActivity();
        assertEquals(ActivityStart.class.getName(), start.getComponent().getClassName());
        // Sign-out empties the local content database, resets the session id to the no_session_id
        // marker and finishes the main screen.
        assertTrue(ContentDatabaseHelper.getInstance(TestApp.app()).getTopLevelItems().isEmpty());
        assertEquals("no_session_id", AppPreferences.getSessionId(TestApp.app()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationOpensChannelHelpLineOrWorkAloneAlert() {
        // Signs in without starting the screen sign-in returns, so only the intents below start
        // ActivityMain.
        TestApp.launch();
        TestApp.signIn("alice@example.edu", "Alice#2024");
        // The same push intent is started twice. The second start meets channel 3 already stored
        // by the first.
        Intent push = new Intent(TestApp.app(), ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("key_from_notification", true).putExtra("key_channel_id", 3);
        // Not stored yet: fetched, then opened.
        TestApp.start(push);
        // channelFetches counts channel fetch services started at any point in the test, so the
        // count only grows.
        assertEquals(1, channelFetches());
        Intent page = TestApp.nextStartedActivity();
        assertEquals(ActivityPage.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("key_channel_id", -1));
        // Stored now: opened at once.
        TestApp.start(push);
        // Because the count is cumulative, staying at 1 proves the second open made no fetch.
        assertEquals(1, channelFetches());
        assertEquals(3, TestApp.nextStartedActivity().getIntExtra("key_channel_id", -1));

        ActivityMain main = TestApp.<ActivityMain>start(new Intent(TestApp.app(), ActivityMain.class)
                .putExtra("key_show_help_line", true)).get();
        // The help-line extra puts the help line module in the main container.
        assertTrue(content(main) instanceof HelpLineFragment);

        main = TestApp.<ActivityMain>start(new Intent(TestApp.app(), ActivityMain.class)
                .putExtra("key_work_alone_request", 2).putExtra("key_alert_message", "Your session ends in 5 minutes")).get();
        assertTrue(content(main) instanceof SoloSafeFragment);
        // The work-alone request and message reach the fragment as arguments under key_alert_type
        // and key_alert_message.
        assertEquals(2, content(main).getArguments().getInt("key_alert_type"));
        assertEquals("Your session ends in 5 minutes", content(main).getArguments().getString("key_alert_message"));
    }

    // ---- helpers ----

    static ActivityController<ActivityMain> signIn() {
        // Launches the app, signs in the account whose profile is complete, and starts the screen
        // sign-in returns. Callers call get() for the activity, or keep the controller for
        // lifecycle calls.
        TestApp.launch();
        return TestApp.start(TestApp.signIn("alice@example.edu", "Alice#2024"));
    }

    /**
     * The fragment now in the main container, which tests check by type.
     */
    static Fragment content(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String toolbarTitle(ActivityMain main) {
        // The custom title TextView inside the toolbar. It is separate from the action bar title,
        // which channel groups set.
        return ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    private static MenuItem modulesItem(ActivityMain main) {
        // Reads the item from the toolbar's current menu, so its visibility reflects the latest
        // menu update.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_modules);
    }

    static void tapTile(ActivityMain main, int index) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // getChildAt counts laid-out children, not adapter positions. The click goes to the
        // clickableView inside the tile, then idle runs the resulting transaction.
        grid.getChildAt(index).findViewById(R.id.clickableView).performClick();
        TestApp.idle();
    }

    private static int channelFetches() {
        int count = 0;
        // Scans every service started so far in the test, so earlier fetches are counted again on
        // each call.
        for (Intent intent : TestApp.startedServices()) {
            if ("com.aldezo.main.services.action.CHANNEL_FETCH".equals(intent.getAction())) count++;
        }
        return count;
    }

    /** The texts of the TextViews shown under root with that id (0: any id), in order. */
    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : findAll(root, TextView.class)) {
            // An id of 0 matches any TextView. Results keep depth-first tree order, and only views
            // visible up to root are kept.
            if ((id == 0 || view.getId() == id) && visible(root, view)) texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Walks from the view up to root and fails on any ancestor, the view included, that is not
     * VISIBLE. Root is checked last because the loop stops just before it. The view must lie under
     * root.
     */
    private static boolean visible(View root, View view) {
        for (View v = view; v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Pre-order search: root first, then each child subtree in child order. texts, tapLink and the
     * image lookup rely on this order.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the first laid-out row whose visible texts contain name exactly. Rows scrolled out
     * of view are not children, so they cannot be found.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), 0).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static void tapRow(ListView list, String name) {
        View row = row(list, name);
        // Converts the child view to its adapter position, so performItemClick gets the position
        // and id a real click would pass.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TestApp.idle();
    }

    private static int statusColour(ListView list, String name) {
        // The indicator's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) row(list, name).findViewById(R.id.status_indicator).getBackground()).getColor();
    }

    /** Taps the link span of the block label with that text. */
    static void tapLink(View root, String label) {
        for (TextView view : findAll(root, TextView.class)) {
            // Requires the full text to match and to be Spanned, so a plain label with the same
            // text is passed over. Only the first ClickableSpan is fired.
            if (view.getText().toString().equals(label) && view.getText() instanceof Spanned) {
                Spanned text = (Spanned) view.getText();
                text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + label);
    }

    private static List<String> drawerRows(ListView menu) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Rows without a menuItemRoot, such as the header, are skipped.
            View title = menu.getChildAt(i).findViewById(R.id.menuItemRoot);
            if (title != null) rows.add(((TextView) title.findViewById(R.id.textViewREMenuItem)).getText().toString());
        }
        return rows;
    }

    /** Opens the drawer and returns its menu list. */
    static ListView openDrawer(ActivityMain main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening without animation and then idling lays out the drawer's list, ready for row
        // lookups.
        TestApp.idle();
        return main.findViewById(R.id.listViewMenu);
    }

    static void tapDrawerRow(ActivityMain main, String title) {
        // Opens the drawer again first, in case an earlier tap closed it.
        row(openDrawer(main), title).findViewById(R.id.menuItemRoot).performClick();
        TestApp.idle();
    }

    /** Expands the drawer row and taps its first child; returns the screen it starts. */
    static Intent tapDrawerChild(ActivityMain main, String title) {
        // The first tap expands the row. The row is then looked up afresh in the reopened drawer,
        // so its expanded content is read from the current list.
        tapDrawerRow(main, title);
        ViewGroup children = row(openDrawer(main), title).findViewById(R.id.linearLayoutREMenuItemContent);
        children.getChildAt(0).performClick();
        TestApp.idle();
        // Returns null if the child tap started no activity.
        return TestApp.nextStartedActivity();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the polling loop then carries
            // on.
            Thread.currentThread().interrupt();
        }
    }
}
