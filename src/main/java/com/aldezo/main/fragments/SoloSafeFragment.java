/*
 * Drives a work-alone session screen that shows one of three panels (location-disabled or locked,
 * no session, or active session), chosen from location availability and the state string held by
 * SessionManager, plus a bottom sheet listing past sessions. Data is requested from
 * WorkAloneService in onCreate and onCreateView and comes back as Otto bus events, which are only
 * received between onResume and onPause, and as activity results from the create, modify and end
 * session screens. While the active panel is showing, a Timer repeatedly redraws the countdown and
 * progress on the UI thread. The host must implement ResultListener and SheetPositionListener, and
 * onCreate casts it to ActivityMain.
 */
package com.aldezo.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.aldezo.main.activities.ActivityAboutWorkAlone;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivitySoloSafeCreateSession;
import com.aldezo.main.activities.ActivitySoloSafeEndSession;
import com.aldezo.main.activities.ActivitySoloSafeModifySession;
import com.aldezo.main.customviews.SessionListDivider;
import com.aldezo.main.customviews.WorkAloneProgressIndicator;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.dialogs.AlertDialogFragment;
import com.aldezo.main.dialogs.Session;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.dialogs.SoloSafeSessionAdapter;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.SendHelpCompleteEvent;
import com.aldezo.main.services.events.PastSessionsEvent;
import com.aldezo.main.services.location.GeofenceSyncService;
import com.aldezo.ucemergency.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Extends AnimatedFragment and overrides its onAnimationEnded hook to show the about screen the
 * first time.
 */
public class SoloSafeFragment extends AnimatedFragment {

    //bottom sheet
    private BottomSheetBehavior sheetBehavior;

    //views
    private View lockedDisabledView;
    /**
     * titleView, rationaleView and actionButton belong to the locked/disabled panel.
     * updateModuleStatusText sets their text depending on whether the state is "locked".
     */
    private TextView titleView;
    private TextView rationaleView;
    private Button actionButton;

    /**
     * The view wrapped by sheetBehavior. Its getTop() value is the position reported to
     * SheetPositionListener.
     */
    private View bottomSheetView;

    private View noSessionView;
    private Button createSessionButton;

    /**
     * Shown only when the state is "active". Its child views below are filled by
     * refreshSessionDisplay and updateProgress.
     */
    private View activeSessionView;
    private Button modifySessionButton;
    private Button endSessionButton;
    private TextView locationView;
    private TextView endsAtView;
    private TextView timeRemainingView;
    private WorkAloneProgressIndicator progressIndicator;
    /**
     * updatedView and endedView start INVISIBLE in onCreateView. Only onActivityResult shows them:
     * after a modify reply that reports changes, or after an end reply.
     */
    private TextView updatedView;
    private TextView endedView;

    private RecyclerView historyRecycler;
    /**
     * A new adapter replaces this one each time a PastSessionsEvent arrives, so an earlier
     * instance no longer drives the list.
     */
    private SoloSafeSessionAdapter historyAdapter;

    //receivers
    private BroadcastReceiver locationReceiver;

    //event bus
    private Bus eventBus;

    //timer
    private Timer refreshTimer;
    /**
     * Created together with a fresh Timer in startRefreshTimer.
     */
    TimerTask refreshTask; //package

    /**
     * Holds the most recent MaterialDialog shown (resolved notice or send-help result) so onPause
     * can dismiss it. Each new dialog overwrites the reference.
     */
    private MaterialDialog feedbackDialog;

    /**
     * Set in onCreate for alert types 1 to 3, or found by tag after recreation. It is dismissed by
     * the end, modify and extend replies, and in onResume when the session is locked or missing.
     */
    private AlertDialogFragment alertDialog;

    //result listener
    public interface ResultListener {
        /**
         * Called at the start of every onActivityResult, before any request or result code is
         * checked.
         */
        void onResultHandled();
    }

    /**
     * Both listeners are the host context itself, cast in onAttach.
     */
    private ResultListener resultListener;
    private SheetPositionListener sheetListener;

    //sheet listener
    public interface SheetPositionListener {
        /**
         * pos is the sheet view's top edge in pixels within its parent, taken from getTop().
         */
        void onSheetPositionChanged(int pos);
    }

    /**
     * 0 means no layout pass has been recorded yet. The sheet's pre-draw listener compares against
     * it to detect when the top has stopped moving.
     */
    private int sheetTopOffset = 0;

    /**
     * Set only for alert type 4. onPastSessionsFetched turns on highlighting in every replacement
     * adapter when this is true, so the highlight survives each reload.
     */
    private boolean sessionResolved = false;


    /**
     * Same as newInstance, plus a setup type. In onCreate(), setup type 2 opens the end-session
     * screen and 1 opens the modify screen; any other value opens neither.
     */
    public static SoloSafeFragment newInstanceWithSetup(int alertType, String message, int setupType) {
        SoloSafeFragment fragment = new SoloSafeFragment();

        // These keys must match the ones onCreate reads: "key_alert_type", "key_alert_message" and
        // "key_setup_type".
        Bundle args = new Bundle();
        args.putInt("key_alert_type", alertType);
        args.putString("key_alert_message", message);
        args.putInt("key_setup_type", setupType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no "key_setup_type" argument, onCreate() only checks the alert type and never opens a
     * session screen by itself.
     */
    public static SoloSafeFragment newInstance(int alertType, String message) {
        SoloSafeFragment fragment = new SoloSafeFragment();

        Bundle args = new Bundle();
        args.putInt("key_alert_type", alertType);
        args.putString("key_alert_message", message);
        fragment.setArguments(args);

        return fragment;
    }

    public SoloSafeFragment() {
        //default constructor
    }

    /**
     * Both casts run inside one try block. A context that implements only one of the two
     * interfaces still fails with the ClassCastException built below.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            resultListener = (ResultListener) context;
            sheetListener = (SheetPositionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement activity result interaction listener");
        }
    }

    /**
     * The service requests are sent before inflation, and their answers arrive later over the bus.
     * Until then, the first adapter shows whatever sessions SessionManager already holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WorkAloneService.requestCurrentSession(getActivity());
        WorkAloneService.requestPastSessions(getActivity());

        //inflate layout
        View view = inflater.inflate(R.layout.fragment_solo_safe, container, false);

        //set up view
        lockedDisabledView = view.findViewById(R.id.viewWorkAloneSessionLockedDisabled);
        noSessionView = view.findViewById(R.id.viewWorkAloneNoSession);
        activeSessionView = view.findViewById(R.id.viewWorkAloneSession);

        // What the button does depends on the state when it is clicked (see onActionClicked). Its
        // label is set by updateModuleStatusText.
        actionButton = view.findViewById(R.id.buttonAction);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });

        rationaleView = view.findViewById(R.id.textViewRationale);
        titleView = view.findViewById(R.id.textViewTitle);

        // The layout's text is used as a format string, and the first name from
        // ContentDatabaseHelper fills its placeholder.
        TextView textViewWelcome = view.findViewById(R.id.textViewWelcome);

        //personalize welcome message
        textViewWelcome.setText(String.format(Locale.CANADA, textViewWelcome.getText().toString(),
                ContentDatabaseHelper.getInstance(getActivity()).getFirstName()));


        //set up bottom sheet
        bottomSheetView = view.findViewById(R.id.bottom_sheet);
        // The sheet may still move during the first layout passes. Each pass records its top.
        // The listener reports the position only when a later pass sees the same top, then removes
        // itself, so the host gets one settled starting position.
        bottomSheetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Example: the first pass sees offset 0 and records a top of 900. If the next pass
                // also sees 900, that position is reported and the listener is removed. If it sees
                // 760 instead, 760 is recorded and compared on the following pass.
                if (sheetTopOffset == 0){
                    sheetTopOffset = bottomSheetView.getTop();
                    return true;
                } else if (sheetTopOffset == bottomSheetView.getTop()) {
                    //send initialization position
                    if (sheetListener != null) {
                        sheetListener.onSheetPositionChanged(bottomSheetView.getTop());
                    }
                    //remove listener
                    bottomSheetView.getViewTreeObserver().removeOnPreDrawListener(this);
                } else {
                    sheetTopOffset = bottomSheetView.getTop();
                }
                return true;
            }
        });

        // BottomSheetBehavior.from throws IllegalArgumentException unless the view is a
        // CoordinatorLayout child whose layout params carry a BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (sheetListener != null) {
                    sheetListener.onSheetPositionChanged(bottomSheet.getTop());
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                //not used
            }
        });

        TextView textViewBottomSheet = view.findViewById(R.id.textViewBottomSheet);
        // On its first pre-draw, the peek height is set to the header text's measured height, so
        // the collapsed sheet shows only that header. Returning false cancels this frame, and the
        // relayout requested with the new peek height is drawn instead.
        textViewBottomSheet.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
                        sheetBehavior.setPeekHeight(textViewBottomSheet.getHeight());
                        bottomSheetView.requestLayout();
                        textViewBottomSheet.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });

        textViewBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every state other than expanded (collapsed, dragging, settling, hidden) leads to
                // expanding, so a tap mid-drag opens the sheet.
                if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        //set up recycler view
        historyRecycler = view.findViewById(R.id.recyclerView);

        //use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        historyRecycler.setLayoutManager(linearLayoutManager);

        //create adapter
        historyAdapter = new SoloSafeSessionAdapter(getActivity(),
                SessionManager.getInstance().getSessions());
        // RecyclerView stable ids are only valid if the adapter's getItemId returns a unique,
        // unchanging id for each item.
        historyAdapter.setHasStableIds(true);
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.addItemDecoration(new SessionListDivider(getActivity(), DividerItemDecoration.VERTICAL));

        //get buttons
        createSessionButton = view.findViewById(R.id.buttonCreateSession);
        modifySessionButton = view.findViewById(R.id.buttonModifySession);
        endSessionButton = view.findViewById(R.id.buttonEndSession);

        //get plain views
        progressIndicator = view.findViewById(R.id.sessionProgressIndicator);
        locationView = view.findViewById(R.id.textViewLocationDescription);
        endsAtView = view.findViewById(R.id.textViewSessionEndsAt);
        timeRemainingView = view.findViewById(R.id.textViewTimeRemaining);
        updatedView = view.findViewById(R.id.textViewSessionUpdated);
        endedView = view.findViewById(R.id.textViewSessionEnded);
        // Both labels stay hidden until onActivityResult reveals them. A freshly created view
        // hides them again.
        updatedView.setVisibility(View.INVISIBLE);
        endedView.setVisibility(View.INVISIBLE);

        //refresh
        refreshViewState();

        //create receiver
        locationReceiver = new BroadcastReceiver() {
            // The receiver is created here but only registered in onResume and unregistered in
            // onPause. refreshViewState above needs every view field assigned first.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turning GPS or network location on or off re-runs isLocationAvailable and may
                // swap panels without leaving the screen.
                if (intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    refreshViewState();
                }
            }
        };

        return view;
    }

    /**
     * Only RESULT_OK results act. Codes 51 to 54 lead to a help request or chain into the end,
     * modify or extend screen. Codes 44, 46 and 48 are those screens' replies. Code 47 is the
     * create screen's reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        //inform activity the result has been handled
        if (resultListener != null){
            // Runs for every result, including cancelled ones and codes no branch here handles.
            resultListener.onResultHandled();
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 51) {
            WorkAloneService.requestHelp(getActivity());
        }

        //end session
        if (resultCode == Activity.RESULT_OK && requestCode == 52) {
            // The chained screen opens only if SessionManager still holds a session whose state is
            // neither "locked" nor "none". Otherwise the result is dropped silently.
            if (hasActiveSession()) {
                Intent endIntent = new Intent(getActivity(), ActivitySoloSafeEndSession.class);
                startActivityForResult(endIntent, 44);
            }
        }

        //modify session
        if (resultCode == Activity.RESULT_OK && requestCode == 53) {
            if (hasActiveSession()) {
                Intent modifyIntent = new Intent(getActivity(), ActivitySoloSafeModifySession.class);
                startActivityForResult(modifyIntent, 46);
            }
        }

        //extend session
        if (resultCode == Activity.RESULT_OK && requestCode == 54) {
            if (hasActiveSession()) {
                Intent modifyIntent = new Intent(getActivity(), ActivitySoloSafeModifySession.class);
                // Opens the same modify screen as code 53, but with extra "action_type" set to 3
                // and request code 48. Its reply therefore goes to the 48 branch, which only
                // dismisses the alert dialog.
                modifyIntent.putExtra("action_type", 3);
                startActivityForResult(modifyIntent, 48);
            }
        }

        //session was changed
        boolean sessionChanged = false;

        //handle end session response
        if (resultCode == Activity.RESULT_OK && requestCode == 44) {
            // Setting this flag triggers the service reload at the end of this method.
            sessionChanged = true;
            endedView.setVisibility(View.VISIBLE);
            //dismiss dialog

            if (alertDialog != null){
                alertDialog.dismiss();

            }

        }

        //handle modify session response
        if (resultCode == Activity.RESULT_OK && requestCode == 46) {
            //check if the session was changed
            if (data != null) {
                // If the extra is missing or false, sessionChanged stays false, so nothing is
                // reloaded and updatedView stays hidden. The alert dialog is still dismissed.
                if (data.hasExtra("key_changes_made")) {
                    if (data.getBooleanExtra("key_changes_made", false)) {
                        sessionChanged = true;
                        updatedView.setVisibility(View.VISIBLE);
                    }
                }
            }

            //dismiss dialog
            if (alertDialog != null){
                alertDialog.dismiss();

            }

        }

        //handle extend session response
        if (resultCode == Activity.RESULT_OK && requestCode == 48) {

            //dismiss dialog
            if (alertDialog != null){
                // An extend reply does not set sessionChanged, so no history, session or geofence
                // refresh is requested from here.
                alertDialog.dismiss();
            }
        }

        //handle create session response
        if (resultCode == Activity.RESULT_OK && requestCode == 47) {
            // Only redraws the active panel's details from the session SessionManager already
            // holds. It changes no panel visibility and sends no service request, and
            // refreshSessionDisplay returns early when no session exists.
            refreshSessionDisplay();
        }

        // Order matters: the history is reloaded before the current session is fetched and before
        // geofences are synced to it.
        if (sessionChanged) {
            WorkAloneService.requestPastSessions(getActivity());
            WorkAloneService.requestCurrentSession(getActivity());
            GeofenceSyncService.startSync(getActivity());
        }
    }

    /**
     * Hides the modules item from whatever menu the host built. findItem returns null when the id
     * is absent, hence the check.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //hide modules menu option
        MenuItem item = menu.findItem(R.id.action_modules);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Merges the work_alone menu into the host's options menu. This callback only runs because
     * onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.work_alone, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * On a new instance, historyAdapter is still null here because it is first created in
     * onCreateView. For alert type 4 the highlight therefore reaches the list through
     * sessionResolved when PastSessionsEvent arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set for overridden menu
        setHasOptionsMenu(true);

        //request alert groups when starting fresh or when none are loaded
        if (savedInstanceState == null || SessionManager.getInstance().getBuildingGroups().isEmpty()) {
            WorkAloneService.requestBuildingLocations(getActivity());
        }

        //access toolbar
        ActivityMain main = (ActivityMain) getActivity();
        // The cast above throws ClassCastException if the host is not ActivityMain. The toolbar
        // title view is only looked up when a support action bar is set.
        if (main != null) {
            if (main.getSupportActionBar() != null) {
                TextView viewTitle = main.findViewById(R.id.toolbarTitle);
                viewTitle.setText(getText(R.string.work_alone));
            }
        }

        // Setup screens and alert dialogs are handled only on first creation. After recreation,
        // the shown dialog survives in the fragment manager and is picked up by tag in the else
        // branch.
        if (savedInstanceState == null) {

            if (getArguments() != null) {
                if (getArguments().containsKey("key_setup_type")) {

                    // Posted with a 750 ms delay on the activity's decor view, so the end or
                    // modify screen launches after this creation pass instead of from inside
                    // onCreate.
                    if (getArguments().getInt("key_setup_type") == 2) {
                        getActivity().getWindow().getDecorView().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startEndSessionForResult();
                                    }
                                }, 750);
                    } else if (getArguments().getInt("key_setup_type") == 1) {
                        getActivity().getWindow().getDecorView().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startModifySessionForResult();
                                    }
                                }, 750);
                    }

                }
            }

            // Unlike the check above, this needs arguments to be set, as both factory methods do.
            // A missing alert type reads as 0, which matches no branch and shows nothing.
            int alertType = getArguments().getInt("key_alert_type", 0);

            // Types 1 to 3 show the same dialog class with different texts; type 2 uses the passed
            // message as its title. Each uses target code 50 and the tag "work_alone_dialog" that
            // the recreation branch looks up.
            if (alertType == 1) {
                //show dialog
                alertDialog = AlertDialogFragment.newInstance(getString(R.string.work_alone_session_left_geofence_title),
                        getString(R.string.work_alone_session_left_geofence_text));
                alertDialog.setTargetFragment(this, 50);
                alertDialog.show(getActivity().getSupportFragmentManager(), "work_alone_dialog");
            } else if (alertType == 2) {
                //show dialog
                alertDialog = AlertDialogFragment.newInstance(getArguments().getString("key_alert_message"),
                        getString(R.string.work_alone_session_ending_alert_text));
                alertDialog.setTargetFragment(this, 50);
                alertDialog.show(getActivity().getSupportFragmentManager(), "work_alone_dialog");
            } else if (alertType == 3) {
                //show dialog
                alertDialog = AlertDialogFragment.newInstance(getString(R.string.work_alone_session_expired),
                        getString(R.string.work_alone_session_ending_alert_text));
                alertDialog.setTargetFragment(this, 50);
                alertDialog.show(getActivity().getSupportFragmentManager(), "work_alone_dialog");
            } else if (alertType == 4) {
                // Type 4 uses a MaterialDialog instead of the alert fragment. It is kept in
                // feedbackDialog so onPause dismisses it, while sessionResolved keeps the history
                // highlight across adapter reloads.
                sessionResolved = true;

                if (historyAdapter != null){
                    historyAdapter.enableHighlight();
                    historyAdapter.notifyDataSetChanged();
                }

                MaterialDialog.Builder resolvedBuilder = new MaterialDialog.Builder(getActivity());


                resolvedBuilder.title(getString(R.string.work_alone_session_resolved_title));

                resolvedBuilder.content(getString(R.string.work_alone_session_resolved_text));

                resolvedBuilder.positiveText(R.string.ok);
                resolvedBuilder.contentColorRes(R.color.primaryText);
                resolvedBuilder.positiveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                feedbackDialog = resolvedBuilder.show();
            }

        } else {

            // On recreation the dialog is found by its tag, so later results and onResume() can
            // still dismiss it.
            alertDialog = (AlertDialogFragment)
                        getActivity().getSupportFragmentManager().findFragmentByTag("work_alone_dialog");

        }

    }

    /**
     * Opens the about screen every time the enter animation ends until AppPreferences reports it
     * as viewed. Nothing in this fragment sets that preference.
     */
    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();

        //show about session view
        if (!AppPreferences.hasViewedAboutWorkAlone(getActivity())) {

            Intent intent = new Intent(getActivity(), ActivityAboutWorkAlone.class);
            startActivity(intent);
        }

    }

    /**
     * Launches with request code 46, the same code the active panel's modify button uses, so both
     * replies share one branch in onActivityResult.
     */
    public void startModifySessionForResult() {
        Intent modifyIntent = new Intent(getActivity(), ActivitySoloSafeModifySession.class);
        startActivityForResult(modifyIntent, 46);
    }

    /**
     * Launches with request code 44, the same code the active panel's end button uses, so replies
     * share the end branch that shows endedView and sets sessionChanged.
     */
    public void startEndSessionForResult() {
        Intent endIntent = new Intent(getActivity(), ActivitySoloSafeEndSession.class);
        startActivityForResult(endIntent, 44);
    }

    /**
     * Bus callback. It is only delivered between registration in onResume() and unregistration in
     * onPause().
     */
    @Subscribe
    public void onSendHelpComplete(SendHelpCompleteEvent value) {
        // A true flag means help was sent; false shows the error dialog. Either dialog is kept so
        // onPause() can dismiss it.
        if (value.getFlag()) {
            MaterialDialog.Builder completeBuilder = new MaterialDialog.Builder(getActivity());

            completeBuilder.title(getString(R.string.send_help_activated_title));

            completeBuilder.content(getString(R.string.send_help_activated_text));

            completeBuilder.positiveText(R.string.ok);
            completeBuilder.contentColorRes(R.color.primaryText);
            completeBuilder.positiveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            feedbackDialog = completeBuilder.show();
        } else {
            MaterialDialog.Builder completeBuilder = new MaterialDialog.Builder(getActivity());

            completeBuilder.title(getString(R.string.send_help_error_title));

            completeBuilder.content(getString(R.string.send_help_error_text));

            completeBuilder.positiveText(R.string.ok);
            completeBuilder.contentColorRes(R.color.primaryText);
            completeBuilder.positiveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            feedbackDialog = completeBuilder.show();
        }
    }

    /**
     * Ignores the event's contents and rebuilds from SessionManager's list. historyRecycler is
     * already set because bus events only arrive after onResume, which follows onCreateView.
     */
    @Subscribe
    public void onPastSessionsFetched(PastSessionsEvent event) {
        //recreate adapter with new data
        historyAdapter = new SoloSafeSessionAdapter(getActivity(), SessionManager.getInstance().getSessions());

        if (sessionResolved){
            historyAdapter.enableHighlight();
        }
        historyRecycler.setAdapter(historyAdapter);
    }

    /**
     * When locked, ACTION_DIAL opens the dialer with the resource number filled in and needs no
     * call permission. In any other state it opens system location settings, matching the disabled
     * text from updateModuleStatusText.
     */
    private void onActionClicked() {
        if (SessionManager.getInstance().getSessionState().equalsIgnoreCase("locked")) {
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getString(R.string.work_alone_call_number)));
            startActivity(intent);
        } else {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    //stops the refresh timer and refreshes the views
    public void onSessionChanged() {
        // The timer is stopped first so that refreshViewState restarts it, through
        // refreshSessionDisplay, only if the state is still "active" and a session exists.
        stopRefreshTimer();
        refreshViewState();
    }

    /**
     * No location or a "locked" state gives the locked/disabled panel, "none" gives the create
     * panel, and "active" gives the session panel. Any other state string leaves panels and timer
     * as they were, while the status text is updated in every case.
     */
    private void refreshViewState() {
        //if locked or location unavailable
        if (!isLocationAvailable() || SessionManager.getInstance().getSessionState().
                equalsIgnoreCase("locked")) {

            stopRefreshTimer();
            lockedDisabledView.setVisibility(View.VISIBLE);
            activeSessionView.setVisibility(View.GONE);
            noSessionView.setVisibility(View.GONE);

        } else {
            //accessible with permissions
            if (SessionManager.getInstance().
                    getSessionState().equalsIgnoreCase("none")) {

                stopRefreshTimer();
                lockedDisabledView.setVisibility(View.GONE);
                activeSessionView.setVisibility(View.GONE);
                noSessionView.setVisibility(View.VISIBLE);

                // Listeners are reassigned on every refresh. Each setOnClickListener replaces the
                // previous one, so repeated refreshes never stack handlers.
                createSessionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                ActivitySoloSafeCreateSession.class);
                        startActivityForResult(intent, 47);
                    }
                });

            } else if (SessionManager.getInstance().
                    getSessionState().equalsIgnoreCase("active")) {
                lockedDisabledView.setVisibility(View.GONE);
                activeSessionView.setVisibility(View.VISIBLE);
                noSessionView.setVisibility(View.GONE);

                modifySessionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                ActivitySoloSafeModifySession.class);
                        startActivityForResult(intent, 46);
                    }
                });

                endSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(),
                                ActivitySoloSafeEndSession.class);
                        startActivityForResult(intent, 44);
                    }
                });

                // Fills the details and starts the timer, unless SessionManager has no session
                // object.
                refreshSessionDisplay();
            }
        }

        //update view text
        updateModuleStatusText();
    }

    /**
     * Called from refreshViewState, from the create reply and, through RefreshTask, every 500 ms.
     * The isAdded guard matters most on the timer path, which can run after the fragment is
     * removed.
     */
    private void refreshSessionDisplay() {

        //don't refresh if not active
        if (!isAdded()) {
            return;
        }

        Session session = SessionManager.getInstance().getSession();

        //nothing to show without a current session
        if (session == null) {
            // Returning here also skips startRefreshTimer, so no timer starts without a session.
            return;
        }

        //update progress
        updateProgress(session);

        //show ending time of session
        SimpleDateFormat arrivalDateFormat = new SimpleDateFormat("h:mm a", Locale.CANADA);
        // Pattern "h:mm a" gives a 12-hour time with an AM/PM marker, for example 5:30 PM.
        endsAtView.setText(arrivalDateFormat.format(session.getScheduledEndTime()));

        //update location text
        String locationText = session.getBuilding().getName();

        // Example: building "A", floor "2", room "" and a null description give "A", a newline,
        // then the floor label, ": 2". The room part is joined with " | " on the current line even
        // when the floor is empty.
        if (session.getFloor() != null) {
            if (session.getFloor().length() > 0) {
                locationText += "\n" + getString(R.string.floor) + ": " + session.getFloor();
            }
        }

        if (session.getRoom() != null) {
            if (session.getRoom().length() > 0) {
                locationText += " | " + getString(R.string.room) + ": " + session.getRoom();
            }
        }

        if (session.getDescription() != null) {
            if (session.getDescription().length() > 0) {
                locationText += "\n" + session.getDescription();
            }
        }

        // startRefreshTimer does nothing while a timer exists, so the timer's own repeated calls
        // here never stack timers.
        locationView.setText(locationText);

        //set refresh timeTask
        startRefreshTimer();
    }

    /**
     * Only "locked" gets its own text. Every other state, for example "active" with location
     * switched off, gets the disabled text and the open-settings button.
     */
    private void updateModuleStatusText() {
        if (SessionManager.getInstance().getSessionState().equalsIgnoreCase("locked")) {
            titleView.setText(getString(R.string.module_locked));
            rationaleView.setText(getString(R.string.module_locked_rationale));
            actionButton.setText(getString(R.string.work_alone_call_number_button));
        } else {
            titleView.setText(getString(R.string.module_disabled));
            rationaleView.setText(getString(R.string.module_disabled_rationale));
            actionButton.setText(getString(R.string.open_settings));
        }
    }

    /**
     * Returns true only if GPS or network location is enabled and, on Android 6.0 or later, fine
     * or coarse location permission is granted. A provider check that throws is logged and counts
     * as disabled.
     */
    private boolean isLocationAvailable() {
        //check for location permissions
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before Android 6.0, permissions are granted at install, so only the provider state is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (gpsEnabled || networkEnabled);
        } else {
            return gpsEnabled || networkEnabled;
        }
    }

    /**
     * Reads getState, not getSessionState. A null session, or a state of "locked" or "none",
     * means there is no active session.
     */
    private boolean hasActiveSession() {
        Session session = SessionManager.getInstance().getSession();
        return session != null && !session.getState().equalsIgnoreCase("locked")
                && !session.getState().equalsIgnoreCase("none");
    }

    /**
     * Example: start 10:00, end 11:00, now 10:20. totalTime is 3,600,000 ms, offsetTime 1,200,000,
     * percent 0.333, difference 2,400,000. That gives hours 0 and minutes 40, so the text is
     * "40m"; 40 minutes is over 15, so state 0 and the sweep goes to 0.333.
     */
    private void updateProgress(Session session) {
        //get percentage
        long totalTime = session.getScheduledEndTime().getTime() - session.getStartTime().getTime();
        long offsetTime = new Date().getTime() - session.getStartTime().getTime();
        // If the start and scheduled end are equal, totalTime is 0 and the float division gives
        // Infinity or NaN instead of throwing. Once the end has passed, percent grows above 1.
        float percent = (float) offsetTime / totalTime;

        long difference = totalTime - offsetTime;

        // TimeUnit conversions truncate toward zero. At 45,000 ms left, hours and minutes are 0
        // and seconds is 45, so the text becomes "45s".
        long hours = TimeUnit.MILLISECONDS.toHours(difference);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(difference)
                - TimeUnit.MILLISECONDS.toHours(difference) * 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);

        // Only a full hour or more past the end makes hours negative. For example, at -5,400,000
        // ms hours would be -1, and both fields are clamped to 0.
        if (hours < 0) {
            hours = 0;
            minutes = 0;
        }

        if (minutes == 60) {
            hours += 1;
            minutes = 0;
        }

        String time = "";

        if (hours == 0) {
            time = String.format(Locale.CANADA, "%dm",
                    minutes);
        }

        if (hours > 0) {
            time = String.format(Locale.CANADA, "%dh %dm",
                    hours,
                    minutes);
        }

        // This runs after the hour formats and overrides them. At 30 minutes past the end, minutes
        // is -30 and seconds is -1800, so the else branch replaces "-30m" with "0m".
        if (hours <= 0 && minutes <= 0 && seconds > 0) {
            time = String.format(Locale.CANADA, "%ds",
                    seconds);
        } else if (hours <= 0 && minutes <= 0) {
            time = "0m";
        }

        timeRemainingView.setText(time);


        //get total progress
        long progressDifference = TimeUnit.MILLISECONDS.toMinutes(difference);
        // More than 15 whole minutes left gives state 0, 1 to 15 gives state 1, and 0 or less
        // gives state 2. Because of truncation, 59 seconds left already counts as 0 minutes and
        // shows state 2.
        if (progressDifference > 15) {
            progressIndicator.setState(0);
        } else if (progressDifference <= 0) {
            progressIndicator.setState(2);
        } else {
            progressIndicator.setState(1);
        }

        // From one second before the end onward, the sweep is pinned at 1, so a percent above 1
        // after the end is never passed to the indicator.
        if (hours <= 0 && progressDifference <= 0 && seconds <= 1){
            progressIndicator.animateSweepTo(1f);
        } else {
            progressIndicator.animateSweepTo(percent);
        }


    }

    /**
     * The first run comes after 1500 ms, then every 500 ms at fixed rate on the Timer's background
     * thread. RefreshTask moves the work onto the UI thread.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {

            refreshTimer = new Timer();
            refreshTask = new RefreshTask();
            refreshTimer.scheduleAtFixedRate(refreshTask, 1500, 500);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next start
     * creates a new Timer. Calling this with no timer is harmless.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Undoes what onResume() set up: bus registration, the timer, the feedback dialog and the
     * receiver.
     */
    @Override
    public void onPause() {
        //unset the event bus
        eventBus.unregister(this);

        stopRefreshTimer();

        //dismiss dialog
        if (feedbackDialog != null){
            feedbackDialog.dismiss();
        }

        if (locationReceiver != null) {
            getContext().unregisterReceiver(locationReceiver);
        }

        super.onPause();
    }

    /**
     * refreshViewState runs first, so the panels reflect any location or session change made while
     * paused, such as returning from location settings. Otto does not deliver events posted while
     * this fragment was unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        //refresh
        refreshViewState();
        //set send help event bus
        eventBus = BusProvider.getInstance();
        eventBus.register(this);

        //intent filter
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(locationReceiver, intentFilter);

        //dismiss the alert dialog when the session is locked or missing
        Session session = SessionManager.getInstance().getSession();
        // The alert dialog is closed when the session is missing or its state equals "locked"
        // exactly. Otherwise it stays open for the replies handled in onActivityResult.
        if (session != null && session.getState().equals("locked")) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } else {

            if (session == null) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        }


    }

    /**
     * Periodically refreshes the session display.
     */
    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            if (getActivity() != null) {

                if (getActivity().isFinishing()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            if (isAdded()) {
                                //refresh session display UI
                                refreshSessionDisplay();
                            }
                            // Runs on every tick, even when the fragment is not added, forcing any
                            // queued fragment transactions to execute immediately on the UI
                            // thread.
                            getActivity().getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                });
            }
        }
    }
}
