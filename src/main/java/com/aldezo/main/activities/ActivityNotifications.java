/*
 * Shows the locally stored notifications in a RecyclerView and keeps local deletes and server
 * status changes in step. On creation every notification is marked read in the database, and a
 * VIEWED status for all of them is queued on the worker thread. A swipe removes its row from the
 * adapter at once but waits for its snackbar to close before deleting. Clear all takes every id
 * from the adapter in one go and has no undo. All queued jobs share one executor, so a delete
 * queued after the VIEWED update is sent after it.
 */
package com.aldezo.main.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.adapters.NotificationAdapter;
import com.aldezo.main.alert.ItemStatus;
import com.aldezo.main.alert.AgentNotification;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.google.android.material.snackbar.Snackbar;
import com.aldezo.ucemergency.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's stored notifications, newest first. Opening the list marks them read here and on
 * the server; a swipe deletes one (with undo while its snackbar shows) and Clear all deletes the
 * rest. Server calls run in order on one worker thread.
 */
public class ActivityNotifications extends BaseActivity {

    /**
     * A single thread for every background job, so database deletes and server calls run one at a
     * time in the order they were queued.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * What the screen shows; the database is changed only by delete() and the read marking in
     * onCreate.
     */
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ready false no views, adapter or read status are set up.
        if (!ready) {
            return;
        }
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.notifications);

        ContentDatabaseHelper contentDb = ContentDatabaseHelper.getInstance(this);
        adapter = new NotificationAdapter(contentDb.getNotifications());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // A swipe in either direction deletes; dragging is off, since no drag directions are given
        // and onMove returns false.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read at swipe time, after earlier removals have already shifted
                // the rows.
                removeWithUndo(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
        emptyText = findViewById(R.id.textViewEmpty);
        // Runs after the adapter is filled, so an empty database shows the empty text straight
        // away.
        showEmptyText();

        // Local read state changes first, on the main thread; the server is told afterwards on the
        // worker, and the errors it collects are not read here.
        contentDb.markAllNotificationsRead();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance(ActivityNotifications.this).setAllNotificationStatus(ItemStatus.VIEWED, new SynchronizedIntList());
            }
        });
    }

    /**
     * The row goes at once; the notification is deleted when its snackbar goes away other than by
     * Undo, which puts the row back.
     */
    private void removeWithUndo(final int position) {
        // Taken before removal, because the undo and dismiss callbacks still need the object after
        // its row is gone.
        final AgentNotification notification = adapter.getItemAt(position);
        adapter.removeAt(position);
        showEmptyText();
        Snackbar.make(recyclerView, R.string.notification_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clamped with Math.min. For example, if the row was at 5 but only 3 rows
                        // are left, it goes back at index 3, the end.
                        adapter.insertAt(notification, Math.min(position, adapter.getItemCount()));
                        showEmptyText();
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Any dismissal other than the Undo action deletes: a timeout, a swipe, or
                        // being replaced by a newer snackbar.
                        if (event != DISMISS_EVENT_ACTION) {
                            delete(new int[]{notification.getId()});
                        }
                    }
                })
                .show();
    }

    /**
     * Removes the ids from the database, then marks them DELETED on the server, both on the worker
     * thread; an empty array skips the loop and goes to the list call.
     */
    private void delete(final int[] ids) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ContentDatabaseHelper contentDb = ContentDatabaseHelper.getInstance(ActivityNotifications.this);
                for (int id : ids) {
                    contentDb.deleteNotification(id);
                }
                ApiClient apiClient = ApiClient.getInstance(ActivityNotifications.this);
                // A swiped row goes as its single id; Clear all sends the whole list.
                if (ids.length == 1) {
                    apiClient.setNotificationStatus(ids[0], ItemStatus.DELETED, new SynchronizedIntList());
                } else {
                    apiClient.setNotificationStatuses(ids, ItemStatus.DELETED, new SynchronizedIntList());
                }
            }
        });
    }

    private void showEmptyText() {
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear_all) {
            // showEmptyText runs after draining, so the empty text reflects the adapter's new
            // count.
            delete(adapter.drainIds());
            showEmptyText();
            return true;
        } else if (id == android.R.id.home) {
            // Up in the toolbar acts as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
