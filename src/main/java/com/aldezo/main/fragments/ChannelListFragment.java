/*
 * Shows a swipe-to-refresh list of channels read from ContentDatabaseHelper. The list holds either
 * the top-level items (request id 1) or the groups and channels of one group (request id 2, with
 * GROUP_ID taken from the arguments). onAttach binds the host activity as the update,
 * item-selection and scroll-direction listener. Swipes go to the host through requestUpdate, and
 * the host drives the indicator through updateProgress, showRefreshing and hideProgress.
 * populateList rebuilds the adapter from the database when the view is created and again on resume
 * after any pause, keeping or restoring the scroll position.
 */
package com.aldezo.main.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;

import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.adapters.ChannelListAdapter;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.alert.ChannelStatusType;
import com.aldezo.main.customviews.ScrollDirectionListener;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.module.ModuleTile;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.ucemergency.R;

import java.util.List;

/**
 * Main activity fragment list Layout
 **/
public class ChannelListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Host activity, cast in onAttach; it receives swipe-to-refresh requests.
     */
    UpdateDataRequestListener updateListener;
    ItemSelectedListener itemSelectedListener;
    ScrollDirectionListener scrollListener;
    ChannelListAdapter adapter;

    /**
     * Set by onPause and cleared once onResume has rebuilt the list.
     */
    boolean reloadPending;
    ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * requestId 1 selects the top-level list and any other value selects the group list for
     * groupId; groupId is read from the arguments only when requestId is 2.
     */
    int requestId, groupId;
    /**
     * First visible position restored from saved state. A value of 0 means keep the list's current
     * position, and populateList resets it to 0 after each use.
     */
    private int savedListPosition;
    private ProgressBar progressBar;
    /**
     * True from onCreate until onCreateView has used the saved position once.
     */
    private boolean restoreState;

    /**
     * Marks the list for reloading and stops the refresh indicator, so the next onResume() call rebuilds
     * the list from the database.
     */
    @Override
    public void onPause() {
        super.onPause();
        reloadPending = true;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * onResume runs on the main thread, so runOnUiThread runs the reload at once and the list is
     * rebuilt before the indicator check below.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Screen was previously paused
        if (reloadPending) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateList();
                    reloadPending = false;
                }
            });
        }
        // Show the refresh indicator while the update service is still running
        if (UpdateIntentService.isRefreshing()) {
            showRefreshing();
        } else
            hideProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState = true;
        reloadPending = false;
    }

    /**
     * Only forwards the gesture; the spinner stays on until hideProgress or onPause turns it off.
     */
    @Override
    public void onRefresh() {
        updateListener.requestUpdate();
    }

    /**
     * Update progress ui only when loading initial data
     **/
    public void updateProgress(int progress) {
        // With an empty adapter, updateProgress(40) shows the bar at 40. Once the list has items,
        // or before any adapter exists, the bar is hidden instead.
        if ((adapter != null) && adapter.getCount() == 0) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        } else {
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    public void hideProgress() {
        // Posted to the refresh layout's queue so the changes run on the main thread after pending
        // layout work. Progress is reset to 0 so the next initial load starts from an empty bar.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(ProgressBar.GONE);
                progressBar.setProgress(0);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 1 for the main screen, otherwise the group screen (2 when set from the arguments).
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * Re-reads the channel statuses and the item list on every call and replaces the adapter. It
     * must run after onCreateView has bound listView and progressBar.
     */
    public void populateList() {
        int i, top;
        List<ChannelStatusType> trackList = ContentDatabaseHelper.getInstance(
                getActivity()).getChannelStatuses();

        if (savedListPosition == 0) {
            // Keep the current scroll position
            i = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } else {
            // After a rotation that saved first visible position 12, i is 12 and top comes from
            // the current first child, which is 0 when the list has no children yet.
            i = savedListPosition;
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        }

        // Only 1 means the main screen; every other request id falls to the group branch.
        if (requestId == 1) // main screen
        {
            ActivityMain activity = (ActivityMain) getActivity();
            if (activity != null && activity.getSupportActionBar() != null) {
                TextView txtTitle = activity.findViewById(R.id.toolbarTitle);
                // The main title takes the place of a group screen's title.
                activity.getSupportActionBar().setTitle("");
                // The title shows "home" when no module is enabled, otherwise "realtime".
                if (!ModuleTile.hasEnabledModule(getActivity()))
                    txtTitle.setText(getText(
                            R.string.home));
                else
                    txtTitle.setText(getText(
                            R.string.realtime));
            }
            adapter = new ChannelListAdapter(getActivity(),
                    ContentDatabaseHelper.getInstance(getActivity())
                            .getTopLevelItems(), trackList);
        } else { // group screen
            ChannelGroup page = ContentDatabaseHelper.getInstance(getActivity()).getGroup(groupId);

            // With no matching group the title is left unchanged, but the list is still built from
            // groupId.
            if (page != null) {
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity != null && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle((page.getTitle()));
                    ((TextView) activity.findViewById(R.id.toolbarTitle)).setText("");
                }
            }
            adapter = new ChannelListAdapter(getActivity(),
                    ContentDatabaseHelper.getInstance(getActivity())
                            .getGroupsAndChannels(groupId), trackList);
        }
        listView.setAdapter(adapter);
        // Restores both the item index and its pixel offset, so the rebuilt list does not jump
        // back to the top.
        listView.setSelectionFromTop(i, top);
        // Reset saved position to zero
        savedListPosition = 0;

        // An empty result leaves the bar as it is, so updateProgress can keep showing the initial
        // load.
        if (adapter.getCount() > 0)
            progressBar.setVisibility(ProgressBar.GONE);
    }

    public void showRefreshing() {
        // Does nothing before onCreateView has bound the layout. The post is skipped when the
        // spinner is already showing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three listener interfaces; if any is missing, a
        // ClassCastException naming the context is thrown.
        try {
            updateListener = (UpdateDataRequestListener) context;
            itemSelectedListener = (ItemSelectedListener) context;

            scrollListener = (ScrollDirectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpdateDataRequest and OnRequestLayout");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the first visible index is stored, not its pixel offset.
        if (listView != null)
            outState.putInt("SAVED_INSTANCE_STATE_LISTVIEW_POSITION",
                    listView.getFirstVisiblePosition());
        if (progressBar != null) {
            outState.putInt("SAVE_INSTANCE_STATE_PROGRESS_MAX_VALUE",
                    progressBar.getMax());
            outState.putInt("SAVE_INSTANCE_STATE_PROGRESS_VALUE",
                    progressBar.getProgress());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                                  ViewGroup container, Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_main,
                        container, false);
        // Set the layout
        listView = v.findViewById(R.id.pull_to_refresh_listview);
        swipeRefreshLayout = v
                .findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getActivity(),
                        R.color.colorAccent));

        if (savedInstanceState != null) {
            // The saved position is used only once per onCreate() call. Later rebuilds in the same
            // instance start with no saved position.
            if (restoreState) {
                savedListPosition = savedInstanceState
                        .getInt("SAVED_INSTANCE_STATE_LISTVIEW_POSITION",
                                0);
                restoreState = false;
            } else
                savedListPosition = 0;
        } else
            savedListPosition = 0;

        // Without arguments, requestId and groupId keep their current values.
        if (!getArguments().isEmpty()) {
            Bundle extras = getArguments();
            requestId = extras.getInt("REQUEST_ID", 1);

            if (requestId == 2) { // there's a parameter
                groupId = extras.getInt("GROUP_ID");
            }
        }

        // Item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // The raw adapter item at the tapped position is passed to the host unchanged.
                Object selectedItem = listView.getItemAtPosition(position);
                itemSelectedListener.onItemSelected(selectedItem);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Baseline for direction detection: the last first-visible index, its top in pixels,
            // and the last direction reported (1 or 2, or -1 before any).
            private int lastFirstVisible = -1;
            private int lastTop = -1;
            private int lastDirection = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                View firstChild = view.getChildAt(0);

                if (firstChild != null) {
                    // Direction is measured only while the same item stays first. When another
                    // item becomes first, the else branch just records a new baseline and makes no
                    // callback.
                    if (firstVisibleItem == lastFirstVisible) {
                        int top = firstChild.getTop();
                        // Moves of 5 pixels or less count as no direction. For example, lastTop
                        // -10 and top -3 give a gain of 7, so direction 1 is recorded.
                        if (top > lastTop
                                && Math.abs(top - lastTop) > 5) {
                            // While refreshing, the host hears only a change of direction;
                            // otherwise every qualifying move calls onReset.
                            if (swipeRefreshLayout.isRefreshing()) {
                                if (lastDirection != 1)
                                    scrollListener.onScrollDirectionChanged(1);
                            } else
                                // Up
                                scrollListener.onReset();

                            lastDirection = 1;
                        } else if (top < lastTop
                                && Math.abs(top - lastTop) > 5) {
                            if (swipeRefreshLayout.isRefreshing()) {
                                if (lastDirection != 2)
                                    scrollListener.onScrollDirectionChanged(2);
                            } else
                                // Down
                                scrollListener.onReset();

                            lastDirection = 2;
                        }

                        // lastTop is updated on every event, even below the threshold, so a drag
                        // of at most 5 pixels per event never triggers a callback.
                        lastTop = top;
                    } else {
                        View v = view.getChildAt(0);
                        if (v != null) {
                            lastFirstVisible = firstVisibleItem;
                            lastTop = v.getTop();
                        }
                    }
                }

            }
        });

        // Must be bound before populateList, which may hide it.
        progressBar = v.findViewById(R.id.progressBar);

        populateList();

        // Restores the progress value and maximum saved in onSaveInstanceState; a missing key
        // reads as 0.
        if (savedInstanceState != null) {
            progressBar.setProgress(savedInstanceState
                    .getInt("SAVE_INSTANCE_STATE_PROGRESS_VALUE"));
            progressBar.setMax(savedInstanceState
                    .getInt("SAVE_INSTANCE_STATE_PROGRESS_MAX_VALUE"));
        }
        return v;
    }

    /**
     * Implemented by the host; it receives the clicked list item.
     */
    public interface ItemSelectedListener {
        void onItemSelected(Object selectedItem);
    }

    /**
     * Interface that is being implemented by activity
     **/
    public interface UpdateDataRequestListener {
        void requestUpdate();
    }
}
