package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldezo.main.alert.ChildEntry;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.MenuSection;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.app.RefreshProgressEvent;
import com.aldezo.main.app.ChannelFetchedEvent;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.app.ContentRefreshedEvent;
import com.aldezo.main.customviews.ScrollDirectionListener;
import com.aldezo.main.customviews.toast.QuickReturnToast;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.fragments.ChannelListFragment;
import com.aldezo.main.fragments.FragmentSlidingDrawer;
import com.aldezo.main.fragments.HelpLineFragment;
import com.aldezo.main.fragments.ModulesFragment;
import com.aldezo.main.fragments.SoloSafeFragment;
import com.aldezo.main.module.ModuleTile;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Subscribe;

/**
 * Main screen: a drawer, a toolbar whose title view the fragments set, and one content fragment
 * (modules grid, channel list, help line or solo safe). It starts the content refresh and takes
 * its results from the event bus.
 */
public class ActivityMain extends REGroupChannelPageActivity implements ModulesFragment.ModulesListener,
        FragmentSlidingDrawer.MenuCallbacks, ChannelListFragment.UpdateDataRequestListener,
        ChannelListFragment.ItemSelectedListener, ScrollDirectionListener, SoloSafeFragment.ResultListener,
        SoloSafeFragment.SheetPositionListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set when the screen was opened for a pushed channel that is not stored yet; the channel
     * opens once its fetch reports back. -1 means none.
     */
    private int pendingChannelId = -1;
    /**
     * This is a one-shot: it skips only the first update check after opening.
     */
    private boolean suppressUpdate;
    /**
     * This mirrors whether the drawer's Home row is disabled, so highlightHome changes it only on
     * a real change.
     */
    private boolean homeHighlighted;
    /**
     * "Updating content" toast under the toolbar: the channel list brings it back while a refresh
     * runs and the list is scrolled up, and hides it when scrolled down.
     */
    private QuickReturnToast updateToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ready) {
            return;
        }
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The fragments set the title view, so the plain title starts empty.
        getSupportActionBar().setTitle("");

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        updateToast = new QuickReturnToast(this, findViewById(R.id.quickReturnToast), new QuickReturnToast.QuickReturnListener() {
            @Override
            public void onHeightMeasured(int height) {
            }

            @Override
            public void onShown() {
            }
        });
        updateToast.setPrimaryText(getString(R.string.updating_content));

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back at the root screen: drop a group title and mark Home as the current section.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportActionBar().setTitle("");
                }
                highlightHome(getSupportFragmentManager().getBackStackEntryCount() == 0);
                supportInvalidateOptionsMenu();
            }
        });

        Intent intent = getIntent();
        suppressUpdate = intent.getBooleanExtra("key_suppress_update", false);

        // After recreation the fragment manager restores the content and back stack, so nothing is
        // added again.
        if (savedInstanceState == null) {
            // Home goes first, so the solo safe or help line screen added next sits on top and
            // Back returns to home.
            showHome();

            int workAloneRequest = intent.getIntExtra("key_work_alone_request", 0);
            if (workAloneRequest > 0) {
                showContent(SoloSafeFragment.newInstance(workAloneRequest, intent.getStringExtra("key_alert_message")));
            } else if (intent.getBooleanExtra("key_show_help_line", false)) {
                showContent(new HelpLineFragment());
            }

            // A pushed channel opens at once when it is stored; otherwise it is fetched first and
            // opened when it arrives.
            int channelId = intent.getIntExtra("key_channel_id", -1);
            // Ids of 0 or below are ignored, as is any id not opened from a notification.
            if (intent.getBooleanExtra("key_from_notification", false) && channelId > 0) {
                if (ContentDatabaseHelper.getInstance(this).getChannel(channelId) != null) {
                    openChannel(channelId);
                } else {
                    pendingChannelId = channelId;
                    UpdateIntentService.startChannelFetch(this, channelId);
                }
            }
        }
        // This also runs after recreation. If the drawer has no view yet, nothing changes.
        highlightHome(getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when onCreate stopped early because the activity was not ready.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Otto delivers only to registered subscribers, so events posted while this screen is
        // paused are not seen here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Opened from a notification as the parent of a channel page, the first check is skipped.
     */
    @Override
    protected boolean shouldCheckUpdate() {
        if (suppressUpdate) {
            suppressUpdate = false;
            return false;
        }
        return super.shouldCheckUpdate();
    }

    @Override
    protected void onUpdateDue() {
        super.onUpdateDue();
        requestUpdate();
    }

    @Override
    public void requestUpdate() {
        // Only a channel list that is showing gets the refreshing state. Other content is
        // refreshed when the result arrives.
        UpdateIntentService.startContentRefresh(this);
        ChannelListFragment channelList = getChannelList();
        if (channelList != null) {
            channelList.showRefreshing();
        }
    }

    @Subscribe
    public void onContentRefreshed(ContentRefreshedEvent state) {
        ChannelListFragment channelList = getChannelList();
        if (state.isSuccess()) {
            if (channelList != null) {
                channelList.populateList();
            }
            FragmentSlidingDrawer drawer = getDrawer();
            if (drawer != null) {
                drawer.setupMenu();
                drawer.updateAlertAllVisibility();
                // The new menu starts with every row enabled.
                homeHighlighted = false;
                highlightHome(getSupportFragmentManager().getBackStackEntryCount() == 0);
            }
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.container);
            // A fragment without a view is skipped, here and in the other content lookups.
            if (content instanceof ModulesFragment && content.getView() != null) {
                ((ModulesFragment) content).refreshModules();
            }
            supportInvalidateOptionsMenu();
        }
        // The progress is hidden and the toast reset on failure too.
        if (channelList != null) {
            channelList.hideProgress();
        }
        onReset();

        if (state.isSessionInvalid()) {
            // Session expired or agent no longer active.
            task = new LogoutTask();
            task.execute();
        } else if (state.isProfileIncomplete()) {
            // The stored profile is incomplete.
            startActivity(new Intent(this, ActivityAgentProfile.class));
        }
    }

    @Subscribe
    public void onRefreshProgress(RefreshProgressEvent state) {
        ChannelListFragment channelList = getChannelList();
        if (channelList != null) {
            channelList.updateProgress(state.getPercent());
        }
        updateToast.setSecondaryText(getString(R.string.update_progress, state.getPercent()));
    }

    @Subscribe
    public void onChannelFetched(ChannelFetchedEvent state) {
        if (state.getChannelId() == pendingChannelId) {
            // Cleared before the channel opens, so a repeated event does not open it twice. On
            // failure the request is simply dropped.
            pendingChannelId = -1;
            if (state.isSuccess()) {
                openChannel(state.getChannelId());
            }
        }
    }

    /**
     * A fresh current work-alone session (or none) was fetched: the work-alone screen shows it.
     */
    @Subscribe
    public void onCurrentSession(CurrentSessionEvent event) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.container);
        if (content instanceof SoloSafeFragment && content.getView() != null) {
            ((SoloSafeFragment) content).onSessionChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The modules action only shows while a module is enabled, as in showHome.
        menu.findItem(R.id.action_modules).setVisible(ModuleTile.hasEnabledModule(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the toolbar's drawer button first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_modules) {
            showHome();
            return true;
        }
        if (item.getItemId() == R.id.action_notifications) {
            startActivity(new Intent(this, ActivityNotifications.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The root screen: the modules grid when any module is on, otherwise the channel list.
     */
    private void showHome() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With a null name and the inclusive flag, every back stack entry is popped, so home
        // becomes the root.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment home = ModuleTile.hasEnabledModule(this) ? new ModulesFragment() : newChannelList(1, 0);
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, home)
                .commit();
    }

    /**
     * Shows a screen on top of the current one; Back returns to it. The animation lets
     * AnimatedFragment screens run their work once it ends.
     */
    private void showContent(Fragment fragment) {
        // The last two animations run when Back pops this entry.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private static ChannelListFragment newChannelList(int requestId, int groupId) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putInt("REQUEST_ID", requestId);
        args.putInt("GROUP_ID", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    private void openChannel(int channelId) {
        Intent intent = new Intent(this, ActivityPage.class);
        intent.putExtra("key_channel_id", channelId);
        startActivity(intent);
    }

    private ChannelListFragment getChannelList() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.container);
        if (content instanceof ChannelListFragment && content.getView() != null) {
            return (ChannelListFragment) content;
        }
        return null;
    }

    private FragmentSlidingDrawer getDrawer() {
        Fragment drawer = getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (drawer instanceof FragmentSlidingDrawer && drawer.getView() != null) {
            return (FragmentSlidingDrawer) drawer;
        }
        return null;
    }

    /**
     * The Home row is disabled while the root screen shows. The adapter counts each disable, so
     * the state is changed only when it differs.
     */
    private void highlightHome(boolean highlight) {
        FragmentSlidingDrawer drawer = getDrawer();
        // With no drawer the state is not recorded, so a later call applies it.
        if (drawer == null || highlight == homeHighlighted) {
            return;
        }
        if (highlight) {
            drawer.disableSection(MenuSection.Section.HOME);
        } else {
            drawer.enableSection(MenuSection.Section.HOME);
        }
        drawer.refreshMenu();
        // Stored only after the drawer changed, to keep the adapter's disable count in step.
        homeHighlighted = highlight;
    }

    // ModulesFragment.ModulesListener

    @Override
    public void openRealtime() {
        showContent(newChannelList(1, 0));
    }

    @Override
    public void openSoloSafe() {
        showContent(SoloSafeFragment.newInstance(0, null));
    }

    @Override
    public void openHelpLine() {
        showContent(new HelpLineFragment());
    }

    @Override
    public void openTaskBoard() {
        // There is no task board screen in this app.
    }

    // FragmentSlidingDrawer.MenuCallbacks

    @Override
    public void onSectionSelected(MenuSection section) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (section.getSection()) {
            case HOME:
                showHome();
                break;
            case PROFILE:
                startActivity(new Intent(this, ActivityAgentProfile.class));
                break;
            case SETTINGS:
                startActivity(new Intent(this, ActivitySettings.class));
                break;
            case LOGOUT:
                task = new LogoutTask();
                task.execute();
                break;
        }
    }

    @Override
    public void onItemSelected(MenuSection section, ChildEntry item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(this, ActivitySupportPage.class);
        intent.putExtra("key_page_title", item.getTitle());
        intent.putExtra("key_page_id", item.getPageId());
        // Help rows open as help pages. Every other section's rows open as about pages.
        intent.putExtra("key_page_type", section.getSection() == MenuSection.Section.HELP ? "key_help_page" : "key_about_page");
        startActivity(intent);
    }

    // ChannelListFragment.ItemSelectedListener

    @Override
    public void onItemSelected(Object selectedItem) {
        if (selectedItem instanceof ChannelGroup) {
            // A group opens a nested channel list on the back stack, so Back returns to the outer
            // list.
            showContent(newChannelList(2, ((ChannelGroup) selectedItem).getId()));
        } else if (selectedItem instanceof Channel) {
            openChannel(((Channel) selectedItem).getChannelId());
        }
    }

    // ScrollDirectionListener: the channel list reports its scroll direction while refreshing (1 up,
    // 2 down) and a reset when no refresh runs.

    @Override
    public void onScrollDirectionChanged(int direction) {
        // Other direction values are ignored.
        if (direction == 1) {
            updateToast.show(true);
        } else if (direction == 2) {
            updateToast.hide(true);
        }
    }

    @Override
    public void onTypeChanged(int type) {
    }

    /**
     * Hides the toast once, when it shows (state 0 is also the state before its first use).
     */
    @Override
    public void onReset() {
        if (updateToast.getState() == 0) {
            updateToast.hide(true);
        }
    }

    // SoloSafeFragment listeners: nothing on this screen moves with the sheet or waits for the
    // result.

    @Override
    public void onResultHandled() {
    }

    @Override
    public void onSheetPositionChanged(int pos) {
    }
}
