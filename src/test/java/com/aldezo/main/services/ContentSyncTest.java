package com.aldezo.main.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.aldezo.main.TestApp;
import com.aldezo.main.alert.Dataset;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.GroupConfig;
import com.aldezo.main.alert.Item2;
import com.aldezo.main.alert.Label;
import com.aldezo.main.alert.LayoutElement.ElementType;
import com.aldezo.main.alert.Metric;
import com.aldezo.main.alert.ModelBase;
import com.aldezo.main.alert.Page;
import com.aldezo.main.alert.Section;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.PhoneHomeClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.MainThreadLiveDataHolder;
import com.aldezo.main.app.PanelState;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.server.AppServer;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The content sync (UpdateIntentService) against the stand-in server, started as ActivityMain starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    private AppServer server;
    private Application app;
    private ContentDatabaseHelper db;
    private PanelState result;

    @Subscribe
    public void onContentRefreshed(PanelState state) {
        result = state;
    }

    /** Configured as the start-up lookup does it and signed in as the sign-in task does it, without screens. */
    @Before
    public void signIn() throws Exception {
        server = TestApp.startServer();
        app = TestApp.app();
        JSONObject found = PhoneHomeClient.getInstance().fetchApplicationServer(app, app.getPackageName(), new SynchronizedIntList());
        AppPreferences.putString(app, "rally_engine_url", found.getString("server_url"));
        AppPreferences.putString(app, "api_key", found.getString("api_key"));
        JSONObject login = ApiClient.getInstance(app).login("alice@example.edu", "Alice#2024", new DeviceInfo(app), new SynchronizedIntList());
        AppPreferences.putString(app, "session_id", login.getString("session_id"));
        AppPreferences.putInt(app, "agent_id", login.optInt("agent_id", 0));
        db = ContentDatabaseHelper.getInstance(app);
        MainThreadLiveDataHolder.getInstance().register(this);
    }

    @After
    public void stop() {
        MainThreadLiveDataHolder.getInstance().unregister(this);
        TestApp.stopServer();
    }

    private PanelState refresh() {
        result = null;
        UpdateIntentService.startContentRefresh(app);
        TestApp.idle();
        return result;
    }

    private List<Integer> blockIds(int pageId) {
        List<Integer> ids = new ArrayList<>();
        for (ModelBase block : db.getBlocks(pageId)) ids.add(((Section) block).getSerial());
        return ids;
    }

    @Test
    public void firstSyncFillsTheDatabaseAndARefreshBringsServerChanges() throws Exception {
        assertTrue(refresh().isShowHeader());
        List<Object> top = db.getTopLevelItems();
        assertEquals(3, top.size());
        assertEquals("Residences", ((Page) top.get(2)).getTitle());
        Item2 weather = (Item2) db.getGroupsAndChannels(1).get(2);
        assertEquals("Weather", weather.getName());
        assertEquals(Integer.valueOf(2), weather.getCount());
        assertEquals("Safety Tips", db.getPages(1).get(1).getCode());
        assertEquals(Arrays.asList(1, 3, 2), blockIds(1));
        assertEquals(Arrays.asList(7), blockIds(10));
        List<Metric> children = db.getLayoutChildren(100);
        assertEquals(ElementType.image, children.get(1).getUnit());
        assertEquals(200.0, db.getLayoutImage(103).getRight(), 0);
        assertEquals(0.025, db.getLayoutSpacer(104).getTop(), 0);
        assertTrue(db.getLayoutTextArea(202).isDirty());
        assertEquals(3, db.getChannelStatuses().size());
        assertEquals(10, db.getAboutPages().get(0).getCount());
        assertEquals(11, db.getNewHelpPages().get(0).getHeight());
        assertEquals(2, db.getNotifications().size());
        assertEquals("11", AppPreferences.getModuleSettings(app).getString("helpline.support_page_id", null));
        String firstTime = AppPreferences.getServerTime(app);

        int added = server.addBlock(3, "Roads icy", "Salt trucks are out.", false);
        server.editBlock(4, "Walk safe at night", null);
        server.remove("channel", 3);
        int note = server.addNotification("alice@example.edu", "Exam schedule posted.");
        server.removeNotification("alice@example.edu", 1);
        server.setModules(new JSONObject().put("helpline", new JSONObject().put("support_page_id", 11)));
        PanelState second = refresh();

        assertTrue(second.isShowHeader());
        assertEquals(Arrays.asList(3), second.getSelectedIds());
        assertEquals(Arrays.asList(added, 5), blockIds(3));
        assertEquals("Walk safe at night", db.getLabel(201, 4).getText());
        assertTrue(db.getPages(3).isEmpty());
        assertEquals(2, db.getTopLevelItems().size());
        assertEquals(note, db.getNotifications().get(0).getLevel());
        assertEquals(2, db.getNotifications().get(1).getLevel());
        assertEquals(2, db.getNotifications().size());
        assertEquals("0", AppPreferences.getModuleSettings(app).getString("solosafe", null));
        assertTrue(AppPreferences.getServerTime(app).compareTo(firstTime) > 0);
    }

    @Test
    public void refreshWithAnExpiredSessionReportsItAndSavesNothing() {
        server.expireSessions("alice@example.edu");
        PanelState state = refresh();

        assertTrue(state.isExpanded());
        assertFalse(state.isShowHeader());
        assertFalse(UpdateIntentService.isRefreshing());
        assertTrue(db.getTopLevelItems().isEmpty());
        assertEquals("0", AppPreferences.getServerTime(app));
    }

    /** Profile data as the sign-in and the sync store it (ready payload), read back; a payload without it keeps it. */
    @Test
    public void profileDataIsStoredAndReadBack() {
        ApiClient api = ApiClient.getInstance(app);
        SynchronizedIntList errors = new SynchronizedIntList();
        Dataset profile = new Dataset();
        profile.setReady(true);
        profile.setConfig(GroupConfig.fromJson(api.getAgentFieldGroups(errors)));
        profile.setExtras(Label.parseLabels(api.getAgentFieldGroupCustomLabels(errors)));
        profile.setFieldValues(FieldValue.parseFieldValues(api.getAgentFieldValues(errors)));
        assertTrue(db.saveSyncData(profile));
        assertTrue(db.saveSyncData(new Dataset()));

        assertEquals("Emergency contact", db.getProfileGroups().get(1).getName());
        assertEquals(3, db.getProfileGroups().get(1).getLimit());
        assertEquals(1, db.getProfileFields(2).get(4).getRowNumber());
        assertEquals("Partner", db.getProfileLabels(2).get(1).getValue());
        assertEquals("Friend", db.getProfileListItems(1).get(2).getLabel());
        assertEquals("Archer", db.getProfileValue(2, 1));
        assertNull(db.getProfileValue(4, 1));
        assertEquals("Parent", db.getCustomLabel(2, 1).getValue());
        assertEquals(5, db.countProfileValues(2, 1));
    }
}
