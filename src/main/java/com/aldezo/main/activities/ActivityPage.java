/*
 * Builds the channel screen from the content database. The channel name becomes the title, each
 * stored page gets a tab, and the selected page's blocks fill a ListView. The tab listener and
 * both event handlers all go through showBlocks, which reads the blocks for currentPage from the
 * database again. A refresh therefore only needs the new rows to be stored. Events for another
 * channel or page, or failed fetches, leave the list as it is.
 */
package com.aldezo.main.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aldezo.main.adapters.BlockListAdapter;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.ContentPage;
import com.aldezo.main.app.BlocksRemainingFetchedEvent;
import com.aldezo.main.app.ChannelFetchedEvent;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.ucemergency.R;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * One channel: a tab per page and the selected page's blocks. Opened from a notification, the
 * channel is fetched again and the page reloads when the fetch reports back.
 */
public class ActivityPage extends BlockPageActivity {

    /**
     * -1 when the extra is absent; it also filters the fetch events this screen reacts to.
     */
    private int channelId;
    private List<ContentPage> pages;
    /**
     * Null when the channel had no pages at creation; the tab listener can only fire for existing
     * tabs, so it never sees it null.
     */
    private ContentPage currentPage;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ready) {
            return;
        }
        setContentView(R.layout.activity_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        channelId = getIntent().getIntExtra("key_channel_id", -1);
        Channel channel = ContentDatabaseHelper.getInstance(this).getChannel(channelId);
        // The title stays unset when the channel is not stored.
        if (channel != null) {
            getSupportActionBar().setTitle(channel.getName());
        }

        listView = findViewById(R.id.listViewBlocks);
        TabLayout tabLayout = findViewById(R.id.tabLayoutPages);
        pages = ContentDatabaseHelper.getInstance(this).getPages(channelId);
        for (ContentPage page : pages) {
            tabLayout.addTab(tabLayout.newTab().setText(page.getName()));
        }
        // A single page needs no tabs.
        tabLayout.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentPage = pages.get(tab.getPosition());
                showBlocks();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // TabLayout selects the first tab as it is added, before the listener exists, so page 0 is
        // shown here by hand.
        if (!pages.isEmpty()) {
            currentPage = pages.get(0);
            showBlocks();
        }

        // Only on first creation, so a rotation does not fetch again; the reply comes back through
        // onChannelFetched.
        if (savedInstanceState == null && getIntent().getBooleanExtra("key_from_notification", false)) {
            UpdateIntentService.startChannelFetch(this, channelId);
        }
    }

    private void showBlocks() {
        // A new adapter on each call, built from the page's current database rows, its sort order
        // and the screen width in pixels; buildTemplates is inherited.
        BlockListAdapter adapter = new BlockListAdapter(this, buildTemplates(this),
                ContentDatabaseHelper.getInstance(this).getBlocks(currentPage.getPageId()),
                getResources().getDisplayMetrics().widthPixels, currentPage.getSortOrder(), this);
        listView.setAdapter(adapter);
    }

    @Subscribe
    public void onChannelFetched(ChannelFetchedEvent state) {
        // Tabs are built only in onCreate, so pages that the fetch adds do not get tabs; only the
        // current page's blocks reload.
        if (state.getChannelId() == channelId && state.isSuccess() && currentPage != null) {
            showBlocks();
        }
    }

    @Subscribe
    public void onBlocksRemainingFetched(BlocksRemainingFetchedEvent state) {
        // Only the page in view reloads; another tab reads its blocks from the database when it is
        // chosen.
        if (currentPage != null && state.getPageId() == currentPage.getPageId() && state.isSuccess()) {
            showBlocks();
        }
    }
}
