package com.aldezo.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.MenuItem;

import com.aldezo.main.adapters.BlockListAdapter;
import com.aldezo.main.alert.ManagerElement;
import com.aldezo.main.alert.LayoutChild;
import com.aldezo.main.alert.BlocksRemaining;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.services.UpdateIntentService;

/**
 * A screen of content blocks (a channel page or a support page): it builds the layout templates
 * the blocks are shown with, listens on the event bus while resumed, closes on Up, and handles
 * the taps on the blocks. otto finds subscribers only among the concrete class's own methods, so
 * the subclasses declare their @Subscribe methods.
 */
abstract class BlockPageActivity extends REGroupChannelPageActivity implements BlockListAdapter.BlockClickListener {

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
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
    public void onRemainingBlocksClick(BlocksRemaining remaining) {
        // columns holds the page id and pageIndex the stored row's id.
        UpdateIntentService.startBlocksRemaining(this, remaining.getPageId(), remaining.getId());
    }

    @Override
    public void onIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Every stored layout manager as a template, keyed by its layout id, with its child elements
     * in order; child managers are built the same way.
     */
    static SparseArray<ManagerElement> buildTemplates(Context context) {
        ContentDatabaseHelper db = ContentDatabaseHelper.getInstance(context);
        SparseArray<ManagerElement> templates = new SparseArray<>();
        for (Integer layoutId : db.getLayoutManagerIds()) {
            templates.put(layoutId, buildTemplate(db, layoutId));
        }
        return templates;
    }

    private static ManagerElement buildTemplate(ContentDatabaseHelper db, int layoutId) {
        ManagerElement container = db.getLayoutManager(layoutId);
        for (LayoutChild child : db.getLayoutChildren(layoutId)) {
            // max holds the child's layout id.
            switch (child.getLayoutType()) {
                case manager:
                    container.getElements().add(buildTemplate(db, child.getLayoutId()));
                    break;
                case label:
                    container.getElements().add(db.getLayoutLabel(child.getLayoutId()));
                    break;
                case textarea:
                    container.getElements().add(db.getLayoutTextArea(child.getLayoutId()));
                    break;
                case image:
                    container.getElements().add(db.getLayoutImage(child.getLayoutId()));
                    break;
                case spacer:
                    container.getElements().add(db.getLayoutSpacer(child.getLayoutId()));
                    break;
            }
        }
        return container;
    }
}
