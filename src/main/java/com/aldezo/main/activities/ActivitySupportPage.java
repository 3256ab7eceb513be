package com.aldezo.main.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aldezo.main.adapters.BlockListAdapter;
import com.aldezo.main.app.ItemState;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Subscribe;

/**
 * One about or help page, titled from the caller, showing the page's blocks. These pages are not
 * tied to a channel and carry no sort mode, so no timestamps are shown.
 */
public class ActivitySupportPage extends BlockPageActivity {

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

    private void showBlocks() {
        BlockListAdapter adapter = new BlockListAdapter(this, buildTemplates(this),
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
}
