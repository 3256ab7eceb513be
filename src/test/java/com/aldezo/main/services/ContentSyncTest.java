/*
 * Robolectric tests of the content sync and the content database. signIn starts the server, runs
 * the start-up lookup and the login straight through the API clients, stores the server URL, API
 * key, session id and agent id in AppPreferences, and registers the test on the Otto bus. Sync
 * tests call the UpdateIntentService start methods, run idle, and read the event that one of the
 * three @Subscribe methods stored in a field. Other tests build Dataset objects by hand, save them
 * with ContentDatabaseHelper.saveSyncData and read them back through its getters. One test
 * restarts the server from an edited seed; another writes an older database file before the helper
 * opens it.
 */
package com.aldezo.main.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.aldezo.main.TestApp;
import com.aldezo.main.alert.Dataset;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.GroupConfig;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.Label;
import com.aldezo.main.alert.LayoutElement.ElementType;
import com.aldezo.main.alert.LayoutChild;
import com.aldezo.main.alert.ModelBase;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.alert.Block;
import com.aldezo.main.alert.BlocksRemaining;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.PhoneHomeClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.BlocksRemainingFetchedEvent;
import com.aldezo.main.app.ChannelFetchedEvent;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.app.ContentRefreshedEvent;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.server.AppServer;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The content sync (UpdateIntentService) against the stand-in server, started as ActivityMain starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    private AppServer server;
    private Application app;
    private ContentDatabaseHelper db;
    /**
     * Filled by the bus handlers below; JUnit makes a new instance for each test, so each starts
     * out null and stays null if no event of that type is posted.
     */
    private ContentRefreshedEvent result;
    private ChannelFetchedEvent channelResult;
    private BlocksRemainingFetchedEvent moreResult;

    /**
     * Each handler overwrites its field with the latest event of its type.
     */
    @Subscribe
    public void onContentRefreshed(ContentRefreshedEvent state) {
        result = state;
    }

    @Subscribe
    public void onChannelFetched(ChannelFetchedEvent state) {
        channelResult = state;
    }

    @Subscribe
    public void onMoreBlocksFetched(BlocksRemainingFetchedEvent state) {
        moreResult = state;
    }

    /** Configured as the start-up lookup does it and signed in as the sign-in task does it, without screens. */
    @Before
    public void signIn() throws Exception {
        server = TestApp.startServer();
        app = TestApp.app();
        JSONObject found = PhoneHomeClient.getInstance().fetchApplicationServer(app, app.getPackageName(), new SynchronizedIntList());
        // The lookup's server URL and API key are stored under the keys that ApiClient calls made
        // later in the test rely on.
        AppPreferences.putString(app, "rally_engine_url", found.getString("server_url"));
        AppPreferences.putString(app, "api_key", found.getString("api_key"));
        JSONObject login = ApiClient.getInstance(app).login("alice@example.edu", "Alice#2024", new DeviceInfo(app), new SynchronizedIntList());
        AppPreferences.putString(app, "session_id", login.getString("session_id"));
        // agent_id falls back to 0 when the login reply leaves it out.
        AppPreferences.putInt(app, "agent_id", login.optInt("agent_id", 0));
        db = ContentDatabaseHelper.getInstance(app);
        // Registered last, so only events posted by the tests' own syncs are captured.
        BusProvider.getInstance().register(this);
    }

    @After
    public void stop() {
        BusProvider.getInstance().unregister(this);
        TestApp.stopServer();
    }

    private ContentRefreshedEvent refresh() {
        // Cleared first so that a null return means this refresh posted no event, not a value left
        // by an earlier one.
        result = null;
        UpdateIntentService.startContentRefresh(app);
        TestApp.idle();
        return result;
    }

    /**
     * A block whose label action is a type the app does not know (here "sms", on the Forecast page
     * of channel 2): each sync that reaches it reports a failure and lets the next sync run.
     */
    @Test
    public void aBlockWithAnUnknownActionFailsEachSyncThatReachesItAndLaterSyncsRun() throws Exception {
        // Starts from the default seed file and edits it as JSON, so the rest of the content stays
        // as the other tests see it.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(AppServer.defaultSeed().toPath()), StandardCharsets.UTF_8));
        // Block 4 of the seed's blocks array is the Snow warning on the Forecast page.
        JSONObject snowWarning = seed.getJSONObject("content").getJSONArray("blocks").getJSONObject(4);
        snowWarning.getJSONArray("labels").getJSONObject(0).put("action", new JSONObject().put("type", "sms").put("data", "5550100"));
        restartWithSeed(seed);

        // The full refresh reaches the edited block and reports failure.
        ContentRefreshedEvent failed = refresh();
        assertNotNull(failed);
        assertFalse(failed.isSuccess());
        // Fetching channel 2 alone also reaches the block, so it fails too.
        UpdateIntentService.startChannelFetch(app, 2);
        TestApp.idle();
        assertNotNull(channelResult);
        assertFalse(channelResult.isSuccess());

        // 20 newer blocks push the Snow warning past the first fetch: the sync runs and saves.
        for (int i = 0; i < 20; i++) server.addBlock(3, "Update " + i, "Roads are clear.", false);
        assertTrue(refresh().isSuccess());
        // The last item of page 3 is the blocks-remaining entry; asking for those older blocks
        // reaches the edited block again and fails.
        List<ModelBase> forecast = db.getBlocks(3);
        UpdateIntentService.startBlocksRemaining(app, 3, ((BlocksRemaining) forecast.get(forecast.size() - 1)).getId());
        TestApp.idle();
        assertNotNull(moreResult);
        assertFalse(moreResult.isSuccess());
        // After the failures no refresh is still marked running, so later syncs are not blocked.
        assertFalse(UpdateIntentService.isRefreshing());
    }

    /** The server started again from this seed (as the appserver.seed property names it), signed in anew. */
    private void restartWithSeed(JSONObject seed) throws Exception {
        // The edited seed is written to a temp file, whose path the server reads from the system
        // property when it starts.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // signIn registers the test on the bus again, so it is unregistered before that.
        BusProvider.getInstance().unregister(this);
        TestApp.stopServer();
        System.setProperty("appserver.seed", file.getPath());
        try {
            signIn();
        } finally {
            // Cleared in finally so later tests start from the default seed even when signIn
            // throws.
            System.clearProperty("appserver.seed");
        }
    }

    /**
     * Casts every item to Block, so it is only used on pages whose items are all blocks.
     */
    private List<Integer> blockIds(int pageId) {
        List<Integer> ids = new ArrayList<>();
        for (ModelBase block : db.getBlocks(pageId)) ids.add(((Block) block).getBlockId());
        return ids;
    }

    @Test
    public void firstSyncFillsTheDatabaseAndARefreshBringsServerChanges() throws Exception {
        assertTrue(refresh().isSuccess());
        List<Object> top = db.getTopLevelItems();
        // Top-level items mix groups and channels, hence the List<Object> and the casts.
        assertEquals(3, top.size());
        assertEquals("Residences", ((ChannelGroup) top.get(2)).getTitle());
        Channel weather = (Channel) db.getGroupsAndChannels(1).get(2);
        assertEquals("Weather", weather.getName());
        assertEquals(Integer.valueOf(2), weather.getStatusId());
        assertEquals("Safety Tips", db.getPages(1).get(1).getName());
        // Blocks come back as 1, 3, 2, so page order is not id order.
        assertEquals(Arrays.asList(1, 3, 2), blockIds(1));
        assertEquals(Arrays.asList(7), blockIds(10));
        List<LayoutChild> children = db.getLayoutChildren(100);
        assertEquals(ElementType.image, children.get(1).getLayoutType());
        assertEquals(200.0, db.getLayoutImage(103).getMaxHeight(), 0);
        assertEquals(0.025, db.getLayoutSpacer(104).getMinHeight(), 0);
        assertTrue(db.getLayoutTextArea(202).isWysiwygEnabled());
        assertEquals(3, db.getChannelStatuses().size());
        assertEquals(10, db.getAboutPages().get(0).getPageId());
        assertEquals(11, db.getHelpPages().get(0).getPageId());
        assertEquals(2, db.getNotifications().size());
        // The nested helpline setting is stored flattened under a dotted key with its value as a
        // string, as SettingsStore.loadJson does with nested objects.
        assertEquals("11", AppPreferences.getModuleSettings(app).getString("helpline.support_page_id", null));
        // Kept so the second refresh can be shown to move the stored server time forward.
        String firstTime = AppPreferences.getServerTime(app);

        int added = server.addBlock(3, "Roads icy", "Salt trucks are out.", false);
        server.editBlock(4, "Walk safe at night", null);
        // Removing channel 3 shows up in three places: the event lists its id, its pages are gone
        // and the top level shrinks from three items to two.
        server.remove("channel", 3);
        // One notification is added and id 1 removed, so there are still two, with the new one
        // first and id 2 second.
        int note = server.addNotification("alice@example.edu", "Exam schedule posted.");
        server.removeNotification("alice@example.edu", 1);
        // The modules are replaced by a helpline entry only, so solosafe reads "0" after the
        // refresh.
        server.setModules(new JSONObject().put("helpline", new JSONObject().put("support_page_id", 11)));
        ContentRefreshedEvent second = refresh();

        assertTrue(second.isSuccess());
        assertEquals(Arrays.asList(3), second.getRemovedChannelIds());
        assertEquals(Arrays.asList(added, 5), blockIds(3));
        assertEquals("Walk safe at night", db.getLabel(201, 4).getText());
        assertTrue(db.getPages(3).isEmpty());
        assertEquals(2, db.getTopLevelItems().size());
        assertEquals(note, db.getNotifications().get(0).getId());
        assertEquals(2, db.getNotifications().get(1).getId());
        assertEquals(2, db.getNotifications().size());
        assertEquals("0", AppPreferences.getModuleSettings(app).getString("solosafe", null));
        // Server times are fixed-width "yyyy-MM-dd HH:mm:ss" strings, so comparing the strings
        // orders them by time.
        assertTrue(AppPreferences.getServerTime(app).compareTo(firstTime) > 0);
    }

    @Test
    public void refreshWithAnExpiredSessionReportsItAndSavesNothing() {
        // With the session expired the refresh stops before saving anything.
        server.expireSessions("alice@example.edu");
        ContentRefreshedEvent state = refresh();

        assertTrue(state.isSessionInvalid());
        assertFalse(state.isSuccess());
        assertFalse(UpdateIntentService.isRefreshing());
        assertTrue(db.getTopLevelItems().isEmpty());
        // "0" is the stored server time before any sync has saved.
        assertEquals("0", AppPreferences.getServerTime(app));
    }

    /** Profile data as the sign-in and the sync store it (ready payload), read back; a payload without it keeps it. */
    @Test
    public void profileDataIsStoredAndReadBack() {
        ApiClient api = ApiClient.getInstance(app);
        SynchronizedIntList errors = new SynchronizedIntList();
        Dataset profile = new Dataset();
        profile.setProfileReady(true);
        // Each of the three profile parts comes from its own API call, built the way the sign-in
        // and the sync build them.
        profile.setConfig(GroupConfig.fromJson(api.getAgentFieldGroups(errors)));
        profile.setCustomLabels(Label.parseLabels(api.getAgentFieldGroupCustomLabels(errors)));
        profile.setFieldValues(FieldValue.parseFieldValues(api.getAgentFieldValues(errors)));
        assertTrue(db.saveSyncData(profile));
        // A second save with an empty Dataset; the reads below show it left the profile tables as
        // the first save wrote them.
        assertTrue(db.saveSyncData(new Dataset()));

        assertEquals("Emergency contact", db.getProfileGroups().get(1).getName());
        assertEquals(3, db.getProfileGroups().get(1).getLimit());
        assertEquals(1, db.getProfileFields(2).get(4).getListId());
        assertEquals("Partner", db.getProfileLabels(2).get(1).getValue());
        assertEquals("Friend", db.getProfileListItems(1).get(2).getLabel());
        assertEquals("Archer", db.getProfileValue(2, 1));
        // Field 4 has no value at position 1, so the read gives null instead of an empty string.
        assertNull(db.getProfileValue(4, 1));
        assertEquals("Parent", db.getCustomLabel(2, 1).getValue());
        assertEquals(5, db.countProfileValues(2, 1));
    }

    /** A payload that removes a child group: its parent, left without channels, is pruned, and the sync is saved. */
    @Test
    public void removingAChildGroupPrunesItsParentLeftWithoutChannels() {
        Dataset first = new Dataset();
        // Group 20 holds only child group 21, and the one channel, 30, sits in group 21.
        first.getNewGroups().add(group(20, 21));
        first.getNewGroups().add(group(21));
        Channel channel = new Channel();
        channel.setChannelId(30);
        channel.setGroupId(21);
        first.getNewChannels().add(channel);
        assertTrue(db.saveSyncData(first));
        assertEquals(20, ((ChannelGroup) db.getTopLevelItems().get(1)).getId());

        Dataset removal = new Dataset();
        removal.getRemovedGroupIds().add(21);
        // Only the child's id is removed, yet the top level ends empty: group 20 is dropped too
        // once it holds no channels.
        assertTrue(db.saveSyncData(removal));
        assertTrue(db.getTopLevelItems().isEmpty());
    }

    private static ChannelGroup group(int id, int... children) {
        ChannelGroup group = new ChannelGroup();
        // Called with no child ids, this gives a group with no child groups.
        group.setId(id);
        for (int child : children) group.addChildId(child);
        return group;
    }

    /** Pinned blocks stay on top of a page that also has a blocks-remaining entry; the entry follows the newer blocks. */
    @Test
    public void pinnedBlocksStayAboveTheRemainingBlocksEntry() {
        Dataset data = new Dataset();
        long day = 24 * 60 * 60 * 1000L;
        long time = DateFormatter.parseTimestamp("2024-03-01 00:00:00");
        // Four pinned blocks dated 30 days before the entry's upper date, and three unpinned ones
        // dated 1, 2 and 3 days after it.
        for (int i = 1; i <= 4; i++) data.getBlocks().add(block(900 + i, i, true, time - 30 * day));
        for (int i = 1; i <= 3; i++) data.getBlocks().add(block(910 + i, i, false, time + i * day));
        BlocksRemaining remaining = new BlocksRemaining();
        remaining.setPageId(50);
        remaining.setFromBlockDate("1970-01-01 00:00:00");
        remaining.setToBlockDate("2024-03-01 00:00:00");
        remaining.setBlocksRemaining(5);
        // The entry stands for 5 blocks older than 2024-03-01 on the same page 50.
        data.getNewBlocksRemaining().add(remaining);
        assertTrue(db.saveSyncData(data));

        List<ModelBase> blocks = db.getBlocks(50);
        assertTrue(blocks.get(7) instanceof BlocksRemaining);
        List<Integer> ids = new ArrayList<>();
        for (ModelBase block : blocks.subList(0, 7)) ids.add(((Block) block).getBlockId());
        // The pinned blocks come first in sort order even though they are the oldest, then the
        // unpinned ones newest first (913 at day 3, 912, 911), and the remaining entry is item 7.
        assertEquals(Arrays.asList(901, 902, 903, 904, 913, 912, 911), ids);
    }

    private static Block block(int id, int order, boolean pinned, long time) {
        Block block = new Block();
        block.setBlockId(id);
        // Page 50 matches the blocks-remaining entry, so all of them land on one page.
        block.setPageId(50);
        block.setSortOrder(order);
        block.setPinned(pinned);
        block.setLastModified(time);
        return block;
    }

    /** A version 2 database (misnamed label4 columns, no image media yet) is upgraded on first use and keeps its channels. */
    @Test
    public void aVersion2DatabaseIsUpgradedAndKeepsItsChannels() {
        // The helper is closed so its next use opens the file written below and goes through the
        // upgrade.
        db.close();
        File file = app.getDatabasePath("content_database.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Shared column list closing both the help page and the about page tables.
        String image = "name TEXT,image TEXT,sort_order INTEGER,page_id INTEGER,page_name TEXT,last_modified TEXT,image_width INTEGER,image_height INTEGER)";
        for (String table : new String[]{
                "table_channel(channel_id INTEGER PRIMARY KEY,group_id INTEGER,name TEXT,label1_title TEXT,label1_text TEXT,label2_title TEXT,"
                        + "label2_text TEXT,label3_title TEXT,label3_text TEXT,image TEXT,description TEXT,sort_order INTEGER,label4_titleTEXT,label4_textTEXT)",
                "table_group(group_id INTEGER PRIMARY KEY,name TEXT,label1_title TEXT,label1_text TEXT,label2_title TEXT,"
                        + "label2_text TEXT,label3_title TEXT,label3_text TEXT,image TEXT,description TEXT,sort_order INTEGER)",
                "table_group_link(parent_group_id INTEGER,child_group_id INTEGER)",
                "table_status(channel_id INTEGER PRIMARY KEY,channel_status_id INTEGER)",
                "table_page(page_id INTEGER PRIMARY KEY,name TEXT,sort_order INTEGER,channel_id INTEGER,image TEXT,sort_blocks TEXT)",
                "_table_help_page(help_page_id INTEGER PRIMARY KEY," + image,
                "table_about_page(about_page_id INTEGER PRIMARY KEY," + image,
                "table_block_image(layout_id INTEGER,block_id INTEGER,hidden INTEGER,aspect_ratio REAL,image_url TEXT, PRIMARY KEY (layout_id,block_id))",
                "table_profile_list(list_id INTEGER PRIMARY KEY,name TEXT,list_selection TEXT,sort_column_name TEXT,sort_ascending INTEGER)",
                "table_profile_values(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,field_id INTEGER,sort_order INTEGER,value VALUE)",
                "table_profile_field(id INTEGER PRIMARY KEY,group_id INTEGER,name TEXT,sort_order INTEGER,required INTEGER,"
                        + "validation_type TEXT,validation_length INTEGER,list_id INTEGER)"}) {
            old.execSQL("CREATE TABLE " + table);
        }
        // A single channel with group_id -1 is the only content of the old file.
        old.execSQL("INSERT INTO table_channel(channel_id,group_id,name) VALUES (5,-1,'Campus Alerts')");
        // The stored user_version is what makes the helper upgrade the file when it next opens it.
        old.setVersion(2);
        old.close();

        // The read opens the database again, so the channel seen here has gone through the
        // upgrade.
        assertEquals("Campus Alerts", ((Channel) db.getTopLevelItems().get(1)).getName());
    }
}
