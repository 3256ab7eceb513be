package com.aldezo.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aldezo.main.adapters.BlockListAdapter;
import com.aldezo.main.alert.Container;
import com.aldezo.main.alert.Item2;
import com.aldezo.main.alert.Metric;
import com.aldezo.main.alert.SortableItem;
import com.aldezo.main.alert.Table;
import com.aldezo.main.app.ItemState;
import com.aldezo.main.app.LoadingState;
import com.aldezo.main.app.MainThreadLiveDataHolder;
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
public class ActivityPage extends REGroupChannelPageActivity implements BlockListAdapter.BlockClickListener {

    private int channelId;
    private List<SortableItem> pages;
    private SortableItem currentPage;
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
        Item2 channel = ContentDatabaseHelper.getInstance(this).getChannel(channelId);
        if (channel != null) {
            getSupportActionBar().setTitle(channel.getName());
        }

        listView = findViewById(R.id.listViewBlocks);
        TabLayout tabLayout = findViewById(R.id.tabLayoutPages);
        pages = ContentDatabaseHelper.getInstance(this).getPages(channelId);
        for (SortableItem page : pages) {
            tabLayout.addTab(tabLayout.newTab().setText(page.getCode()));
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

        if (!pages.isEmpty()) {
            currentPage = pages.get(0);
            showBlocks();
        }

        if (savedInstanceState == null && getIntent().getBooleanExtra("key_from_notification", false)) {
            UpdateIntentService.startChannelFetch(this, channelId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainThreadLiveDataHolder.getInstance().register(this);
    }

    @Override
    public void onPause() {
        MainThreadLiveDataHolder.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Up closes the page, which shows the main screen below it (also the one a notification stacks
     * under it).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showBlocks() {
        BlockListAdapter adapter = new BlockListAdapter(this, buildTemplates(this),
                ContentDatabaseHelper.getInstance(this).getBlocks(currentPage.getPriority()),
                getResources().getDisplayMetrics().widthPixels, currentPage.getSortOrder(), this);
        listView.setAdapter(adapter);
    }

    @Subscribe
    public void onChannelFetched(LoadingState state) {
        if (state.getCount() == channelId && state.isLoading() && currentPage != null) {
            showBlocks();
        }
    }

    @Subscribe
    public void onBlocksRemainingFetched(ItemState state) {
        if (currentPage != null && state.getPosition() == currentPage.getPriority() && state.isSelected()) {
            showBlocks();
        }
    }

    /**
     * Every stored layout manager as a template, keyed by its layout id, with its child elements
     * in order; child managers are built the same way.
     */
    static SparseArray<Container> buildTemplates(Context context) {
        ContentDatabaseHelper db = ContentDatabaseHelper.getInstance(context);
        SparseArray<Container> templates = new SparseArray<>();
        for (Integer layoutId : db.getLayoutManagerIds()) {
            templates.put(layoutId, buildTemplate(db, layoutId));
        }
        return templates;
    }

    private static Container buildTemplate(ContentDatabaseHelper db, int layoutId) {
        Container container = db.getLayoutManager(layoutId);
        for (Metric child : db.getLayoutChildren(layoutId)) {
            // max holds the child's layout id.
            switch (child.getUnit()) {
                case manager:
                    container.getElements().add(buildTemplate(db, child.getMax()));
                    break;
                case label:
                    container.getElements().add(db.getLayoutLabel(child.getMax()));
                    break;
                case textarea:
                    container.getElements().add(db.getLayoutTextArea(child.getMax()));
                    break;
                case image:
                    container.getElements().add(db.getLayoutImage(child.getMax()));
                    break;
                case spacer:
                    container.getElements().add(db.getLayoutSpacer(child.getMax()));
                    break;
            }
        }
        return container;
    }

    @Override
    public void onLinkClick(URLSpan span) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
    }

    @Override
    public void onImageClick(String url, String localPath) {
        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_uri", url);
        startActivity(intent);
    }

    @Override
    public void onRemainingBlocksClick(Table region) {
        // columns holds the page id and pageIndex the stored row's id.
        UpdateIntentService.startBlocksRemaining(this, region.getColumns(), region.getPageIndex());
    }

    @Override
    public void onIntent(Intent intent) {
        startActivity(intent);
    }
}
