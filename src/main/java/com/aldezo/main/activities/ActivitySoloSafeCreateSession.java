package com.aldezo.main.activities;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.customviews.CirclePageIndicator;
import com.aldezo.main.dialog.ProgressDialogFragment;
import com.aldezo.main.dialogs.BuildingAdapter;
import com.aldezo.main.dialogs.Session;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.fragments.ContactsFragment;
import com.aldezo.main.fragments.DurationPickerFragment;
import com.aldezo.main.fragments.PinEntryFragment;
import com.aldezo.main.fragments.SoloSafeLocationFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.main.services.events.SessionCreatedEvent;
import com.aldezo.ucemergency.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

/**
 * Activity that walks the user through creating a new work alone
 * session: building and location, duration, personal and emergency
 * contact information, and finally a pin before activation.
 */

public class ActivitySoloSafeCreateSession extends AppCompatActivity
        implements BuildingAdapter.BuildingSelectedListener,
        KeyboardVisibility.OnKeyboardVisibilityListener,
        DurationPickerFragment.OnDurationSetListener, PinEntryFragment.PinEntryListener {

    /**
     * Class SessionStepsAdapter.
     * An adapter for the pager that displays the steps to create a new work alone session.
     */
    class SessionStepsAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to its live fragment. Entries are removed in destroyItem(), so a
         * lookup returns null for a page that is not attached.
         */
        SparseArray<Fragment> fragmentCache = new SparseArray<>();

        SessionStepsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Step " + String.valueOf(position);
        }

        @Override
        public int getCount() {
            // Four steps: location, duration, contacts and pin. The checks on currentStep
            // elsewhere assume this count.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // The casts check that pages restored by the FragmentManager are of the
                    // expected type; they are cached here as well as in getItem, because restored
                    // pages never pass through getItem.
                    fragment = (SoloSafeLocationFragment) super.instantiateItem(container, position);
                    break;
                case 1:
                    fragment = (DurationPickerFragment) super.instantiateItem(container, position);
                    break;
                case 2:
                    fragment = (ContactsFragment) super.instantiateItem(container, position);
                    break;
                case 3:
                    fragment = (PinEntryFragment) super.instantiateItem(container, position);
                    break;
            }
            if (fragment != null) {
                fragmentCache.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = SoloSafeLocationFragment.newInstance(selectedBuildingId, false);
                    break;
                case 1:
                    fragment = DurationPickerFragment.newInstance(duration, false);
                    break;
                case 2:
                    fragment = new ContactsFragment();
                    break;
                case 3:
                    // Pin step for session activation.
                    fragment = PinEntryFragment.newInstance(1, 1);
                    break;
            }
            fragmentCache.put(position, fragment);
            return fragment;
        }

        Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragmentCache.remove(position);

        }
    }

    private ProgressDialogFragment progressDialog;
    private View stepNavigationBar;
    private ViewPager viewPager;
    private SessionStepsAdapter stepAdapter;
    private Button nextButton;
    private Button backButton;
    private int selectedBuildingId = -1;
    private int duration;
    private String floor;
    private String room;
    private String enteredPin;
    private String locationDescription;
    private int currentStep = 0;
    private Bus eventBus;
    long transactionId = -1L;

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Update next and back buttons based on the steps state
     */
    private void updateNavigationButtons() {
        //If the current step is the first one, do not show the back button
        if (currentStep == 0) {
            backButton.setVisibility(View.GONE);
        }
        //If the current step is not the first one, show the back button
        if (currentStep > 0 && currentStep < 4) {
            backButton.setVisibility(View.VISIBLE);
        }
        //If the current step is the last one, change the next button text to activate
        if (currentStep == 3) {
            nextButton.setText(getString(R.string.activate));
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setAlpha(0.5f);
            nextButton.setEnabled(false);
        } else {
            nextButton.setText(getString(R.string.next));
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setAlpha(1f);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Verifies whether a valid location has been entered
     *
     * @return true if location information has been entered, false otherwise
     */
    private boolean isLocationStepValid() {
        // Returns false while the location page is not attached.
        SoloSafeLocationFragment fragment = (SoloSafeLocationFragment) stepAdapter.getCachedFragment(0);

        if (fragment == null) {
            return false;
        }

        //Get location data from the fragment
        locationDescription = fragment.getDescription();
        room = fragment.getRoom();
        floor = fragment.getFloor();

        // A building is always required. After that, a description alone is enough, or else both a
        // room and a floor.
        if (selectedBuildingId == -1) {
            return false;
        }
        if (locationDescription != null && locationDescription.length() > 0) {
            return true;
        }
        if (room != null && room.length() != 0 && floor != null && floor.length() != 0) {
            return true;
        }

        return false;
    }

    /**
     * Verifies whether Personal Info and Ice still has all the mandatory information entered
     *
     * @return true if Personal Information and In Case of Emergency is still valid, false otherwise
     */
    private boolean hasPersonalInfo() {
        ContactsFragment fragment = (ContactsFragment) stepAdapter.getCachedFragment(2);

        return fragment != null && fragment.isDataLoaded();
    }

    /**
     * Shows a progress dialog and asks the work alone service to create
     * the session.
     */
    public void createSession() {
        progressDialog = ProgressDialogFragment.newInstance(this.getString(R.string.creating_session));
        progressDialog.show(getSupportFragmentManager(), null);

        // The current time in milliseconds tags the request, so the reply event can be matched to
        // this screen.
        transactionId = (new Date()).getTime();

        // The pin from the last step is sent in the enteredPin argument.
        WorkAloneService.requestCreateSession(
                ActivitySoloSafeCreateSession.this,
                transactionId,
                enteredPin,
                duration,
                selectedBuildingId,
                floor, room,
                locationDescription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_solo_safe_create_session);

        //read parameters if restored from a frozen state
        if (savedInstanceState != null) {
            // Restoring the state keeps the step and the location fields. enteredPin, which
            // holds the pin, is not restored.
            selectedBuildingId = savedInstanceState.getInt("key_selected_building_id");
            duration = savedInstanceState.getInt("key_duration");
            currentStep = savedInstanceState.getInt("key_current_step");
            room = savedInstanceState.getString("key_room");
            floor = savedInstanceState.getString("key_floor");
            locationDescription = savedInstanceState.getString("key_location_description");
            // The saved id is restored so that a reply arriving after the screen is recreated is
            // still matched.
            transactionId = savedInstanceState.getLong("transaction_id", -1L);
        }

        stepNavigationBar = this.findViewById(R.id.stepNavigationBar);

        //Create the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getText(R.string.work_alone));

        viewPager = findViewById(R.id.viewPager);
        stepAdapter = new SessionStepsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(stepAdapter);
        // ViewPager raises any limit below 1 to 1, so the neighbouring pages stay attached.
        viewPager.setOffscreenPageLimit(0);

        CirclePageIndicator pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);

        pageIndicator.setSnap(true);

        pageIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //A page indicator cannot be clicked to change pages
            }
        });

        // Pages change only through the Next and Back buttons.
        viewPager.setEnabled(false);
        viewPager.setCurrentItem(0, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // currentStep is checked rather than the page index the callback passes.
                if (currentStep == 3) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });


        nextButton = findViewById(R.id.buttonRightNav);
        backButton = findViewById(R.id.buttonLeftNav);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep == 0) {

                    if (isLocationStepValid()) {
                        //Location is valid, move to the next step
                        if (currentStep < 4) {
                            currentStep++;
                            viewPager.setCurrentItem(currentStep, true);
                        }
                    } else { //Invalid location fields
                        MaterialDialog.Builder builder;
                        if (selectedBuildingId == -1) {
                            builder = new MaterialDialog.Builder(ActivitySoloSafeCreateSession.this);
                            builder.content(getString(R.string.building_rationale));
                            builder.positiveText(R.string.ok);
                            builder.contentColorRes(R.color.primaryText);
                            builder.positiveColor(ContextCompat.getColor(ActivitySoloSafeCreateSession.this, R.color.colorPrimary));
                            builder.show();
                        } else {
                            builder = new MaterialDialog.Builder(ActivitySoloSafeCreateSession.this);
                            builder.content(getString(R.string.location_rationale));
                            builder.positiveText(R.string.ok);
                            builder.contentColorRes(R.color.primaryText);
                            builder.positiveColor(ContextCompat.getColor(ActivitySoloSafeCreateSession.this, R.color.colorPrimary));
                            builder.show();
                        }
                    }

                } else if(currentStep == 2) {
                    boolean isValid = hasPersonalInfo();
                    if (isValid) {
                        //Personal info is complete, move to the next step
                        if (currentStep < 4) {
                            currentStep++;
                            viewPager.setCurrentItem(currentStep, true);
                        }
                    } else { //Missing personal or emergency contact info
                        MaterialDialog.Builder builder;
                        builder = new MaterialDialog.Builder(ActivitySoloSafeCreateSession.this);
                        builder.title(null);
                        builder.content(getString(R.string.personal_and_ice_rationale));
                        builder.positiveText(R.string.ok);
                        builder.contentColorRes(R.color.primaryText);
                        builder.positiveColor(ContextCompat.getColor(ActivitySoloSafeCreateSession.this, R.color.colorPrimary));
                        builder.show();
                    }
                }else if( currentStep == 3){
                    //we should have valid data, create the session
                    createSession();
                }
                else{
                    //For duration step, just increase the step index
                    if (currentStep < 4) {
                        currentStep++;
                        viewPager.setCurrentItem(currentStep, true);
                    }
                }
                // Also runs after a failed check, which resets the buttons for the step that did
                // not change.
                updateNavigationButtons();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep > 0) {
                    currentStep--;
                    viewPager.setCurrentItem(currentStep, true);
                }
                updateNavigationButtons();
            }
        });


        //Add the left and right arrows to the buttons
        Drawable imgLeftArrow = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_work_alone_24dp)).mutate();
        DrawableCompat.setTint(imgLeftArrow, ContextCompat.getColor(this, R.color.colorPrimary));
        imgLeftArrow.setBounds(new Rect(0, 0, dpToPixels(24), dpToPixels(24)));
        backButton.setCompoundDrawables(imgLeftArrow, null, null, null);

        Drawable imgRightArrow = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_work_alone_24dp));
        imgRightArrow.setBounds(new Rect(0, 0, dpToPixels(24), dpToPixels(24)));
        nextButton.setCompoundDrawables(null, null, imgRightArrow, null);

        // Tint the right arrow; older versions use a color filter instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(imgRightArrow.mutate(), ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            imgRightArrow.mutate().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        //Should hide the bottom navigation elements when the keyboard is shown.
        KeyboardVisibility.watchKeyboardVisibility(this, this);

        // Match the buttons to a restored step; on the pin step Next waits for a new pin.
        updateNavigationButtons();

        // INVISIBLE keeps the button's space in the layout on first show, unlike the GONE used in
        // updateNavigationButtons.
        if (currentStep == 0) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        // The bus is only registered between onResume and onPause, so a reply that arrives while
        // the screen is paused is missed.
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus = BusProvider.getInstance();
        eventBus.register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_duration", duration);
        outState.putInt("key_selected_building_id", selectedBuildingId);
        outState.putInt("key_current_step", currentStep);
        outState.putString("key_floor", floor);
        outState.putString("key_room", room);
        outState.putString("key_location_description", locationDescription);
        outState.putLong("transaction_id", transactionId);
    }

    /**
     * Manages the session creation produced event. Receives a Long value from the create/join service.
     * @param event   Carries the transaction id of the creation request it answers.
     */
    @Subscribe
    public void onSessionCreated(SessionCreatedEvent event) {
        // Replies for other ids are ignored. After a reply the id is set to 0, so a repeated event
        // does not act again.
        if (event.getValue() == transactionId) {
            dismissProgressDialog();
            if (SessionManager.getInstance().getSession() != null) {
                this.setResult(RESULT_OK);
                Session session = SessionManager.getInstance().getSession();
                // Stores the new session building's coordinates with "50" as the last argument to
                // setWorkAloneGeofence.
                AppPreferences.setWorkAloneGeofence(this, String.valueOf(session.getBuilding().getId()), session.getBuilding().getLatitude(), session.getBuilding().getLongitude(), "50");
                finish();
                Log.v("CreateWorkAloneSession", "work alone session created successfully");
            } else {
                Log.v("CreateWorkAloneSession", "error creating work alone session");
                MaterialDialog.Builder builder;
                builder = new MaterialDialog.Builder(this);
                builder.title(null);
                builder.content(getString(R.string.error_session_creation));
                builder.positiveText(R.string.ok);
                builder.contentColorRes(R.color.primaryText);
                builder.positiveColor(ContextCompat.getColor(this, R.color.colorPrimary));
                builder.show();
            }
            // Also set after a failed creation, so a reply to the old id that arrives later is
            // ignored.
            transactionId = 0L;
        } else {
            //Not for this object, ignore it
            Log.v("CreateWorkAloneSession", "ignoring produced event");
        }
    }

    /**
     * Method to handle keyboard visibility events to act accordingly on the bottom
     * navigation elements.
     *
     * @param visible true if the keyboard is visible
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (stepNavigationBar != null) {
            if (visible) {
                stepNavigationBar.setVisibility(View.GONE);
            } else {
                stepNavigationBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPinEntered(String pin) {
        // The pin is stored in enteredPin, which is what createSession sends.
        enteredPin = pin;
        // Shown again too: a page restored on the pin step hides it (see onPageSelected).
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1f);
    }

    @Override
    public void onDurationSet(int duration) {
        //Save the selected duration
        this.duration = duration;
    }


    //Method to convert DP to PX for drawables
    private int dpToPixels(float dp) {
        // 160 dpi is the baseline density, so 24 dp at 480 dpi becomes 24 × 3 = 72 px.
        return ((int) (dp * (getResources().getDisplayMetrics().densityDpi / 160.0F)));
    }

    /**
     * Stores the selected building and passes it on to the location step.
     *
     * @param building The building id
     */
    @Override
    public void onBuildingSelected(int building) {
        // The id is stored even while the location page is not attached; the page picks it up
        // through newInstance.
        selectedBuildingId = building;
        if (stepAdapter != null) {
            SoloSafeLocationFragment fragment = (SoloSafeLocationFragment) stepAdapter.getCachedFragment(0);
            if (fragment != null) {
                fragment.showBuildingName(building);
            }
        }
    }
}
