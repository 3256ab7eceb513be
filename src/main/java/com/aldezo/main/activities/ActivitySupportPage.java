package com.aldezo.main.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aldezo.main.adapters.BlockListAdapter;
import com.aldezo.main.alert.Table;
import com.aldezo.main.app.ItemState;
import com.aldezo.main.app.MainThreadLiveDataHolder;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Subscribe;

/**
 * One about or help page, titled from the caller, showing the page's blocks. These pages are not
 * tied to a channel and carry no sort mode, so no timestamps are shown.
 */
public class ActivitySupportPage extends REGroupChannelPageActivity implements BlockListAdapter.BlockClickListener {

    private int pageId;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ready) {
            return;
        }
        setContentView(R.layout.activity_support_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("key_page_title"));

        pageId = getIntent().getIntExtra("key_page_id", 0);
        listView = findViewById(R.id.listViewBlocks);
        showBlocks();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showBlocks() {
        BlockListAdapter adapter = new BlockListAdapter(this, ActivityPage.buildTemplates(this),
                ContentDatabaseHelper.getInstance(this).getBlocks(pageId),
                getResources().getDisplayMetrics().widthPixels, null, this);
        listView.setAdapter(adapter);
    }

    @Subscribe
    public void onBlocksRemainingFetched(ItemState state) {
        if (state.getPosition() == pageId && state.isSelected()) {
            showBlocks();
        }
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
        UpdateIntentService.startBlocksRemaining(this, region.getColumns(), region.getPageIndex());
    }

    @Override
    public void onIntent(Intent intent) {
        startActivity(intent);
    }
}
