/*
 * Shows the current session's end time and a one-line location summary, and lets the user change
 * either in a separate activity. When the modify button is pressed, it passes the values to the
 * host. Location comes from the arguments and the end time from SessionManager's session, and
 * saved state replaces both after recreation. onActivityResult applies edits under request code
 * 0x235 for duration and 0x236 for location, updating the fields and labels. The host must
 * implement OnSessionModifiedListener.
 */
package com.aldezo.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldezo.main.activities.ActivitySoloSafeModifyDuration;
import com.aldezo.main.activities.ActivitySoloSafeModifyLocation;
import com.aldezo.main.dialogs.Building;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.ucemergency.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SoloSafeModifySessionFragment extends Fragment {
    private String floor, room, locationDescription;

    private int buildingId;

    private float durationHours;

    private OnSessionModifiedListener listener;
    private TextView endTimeText, locationText;

    /**
     * End time in epoch milliseconds. It is shown in the duration label and passed to the duration
     * activity.
     */
    private long endTimeMillis;

    /**
     * Adds durationHours, truncated to whole minutes, to the present time: 1.5 hours at 2:10 PM
     * gives 3:40 PM.
     */
    private String formatEndTime() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.MINUTE, (int) (durationHours * 60));

        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.CANADA);
        return formatter.format(cal.getTime());
    }

    /**
     * duration is in hours, not minutes.
     */
    public interface OnSessionModifiedListener {
        void onSessionModified(float duration, int buildingId, String floor, String room, String locationDescription);
    }

    /**
     * Joins the building name and each non-empty part with " | ", for example Library | 2 | 204.
     * If SessionManager has no building for the id, the label keeps its previous text.
     */
    private void refreshLocationText() {
        Building building = SessionManager.getInstance().findBuilding(buildingId);

        if (building != null) {
            String locationStr = building.getName();

            if (floor != null && floor.length() > 0)
                locationStr += " | " + floor;
            if (room != null && room.length() > 0)
                locationStr += " | " + room;
            if (locationDescription != null && locationDescription.length() > 0)
                locationStr += " | " + locationDescription;

            locationText.setText(locationStr);
        }
    }

    /**
     * Takes no duration, because onCreateView reads the end time from the current session.
     */
    public static SoloSafeModifySessionFragment newInstance(int buildingId, String floor, String room,
                                                            String description) {
        SoloSafeModifySessionFragment fragment = new SoloSafeModifySessionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("key_building_id", buildingId);
        bundle.putString("key_room", room);
        bundle.putString("key_floor", floor);
        bundle.putString("key_location_description", description);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("key_building_id", buildingId);
        outState.putFloat("key_duration", durationHours);
        outState.putString("key_floor", floor);
        outState.putString("key_room", room);
        outState.putString("key_location_description", locationDescription);
        // Saving the end time keeps a restored fragment from recomputing it from the session.
        outState.putLong("key_concludes_in_mills", endTimeMillis);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnSessionModifiedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("OnSessionModifiedListener callbacks not implements");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solo_safe_modify_session, container, false);

        if (getArguments() != null) {
            floor = getArguments().getString("key_floor");
            room = getArguments().getString("key_room");
            locationDescription = getArguments().getString("key_location_description");
            buildingId = getArguments().getInt("key_building_id");
        }

        endTimeText = view.findViewById(R.id.textViewDuration);

        // Saved state overrides the arguments read above.
        if (savedInstanceState != null) {
            floor = savedInstanceState.getString("key_floor");
            room = savedInstanceState.getString("key_room");
            locationDescription = savedInstanceState.getString("key_location_description");
            buildingId = savedInstanceState.getInt("key_building_id");
            durationHours = savedInstanceState.getFloat("key_duration");
            endTimeMillis = savedInstanceState.getLong("key_concludes_in_mills");
        } else {
            // Requires SessionManager to hold a session with a scheduled end time.
            endTimeMillis = SessionManager.getInstance().getSession().getScheduledEndTime().getTime();
            // Time left in hours: an end 45 minutes away gives 0.75, and an end already past gives
            // a negative value.
            durationHours = (endTimeMillis - System.currentTimeMillis()) / 3600000f;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.CANADA);
        Date endHour = new Date(endTimeMillis);
        endTimeText.setText(simpleDateFormat.format(endHour));

        locationText = view.findViewById(R.id.textViewLocation);
        refreshLocationText();

        view.findViewById(R.id.buttonEditDuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent durationIntent = new Intent(getActivity(), ActivitySoloSafeModifyDuration.class);
                durationIntent.putExtra("key_concludes_millis", endTimeMillis);
                // 0x235 identifies this result in onActivityResult. The activity receives the
                // current end time.
                startActivityForResult(durationIntent, 0x235);
            }
        });

        view.findViewById(R.id.buttonEditLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivitySoloSafeModifyLocation.class);
                intent.putExtra("key_building_id", buildingId);
                intent.putExtra("key_floor", floor);
                intent.putExtra("key_room", room);
                intent.putExtra("key_location_description", locationDescription);
                // 0x236 identifies the location result, and the current values prefill the editor.
                startActivityForResult(intent, 0x236);
            }
        });

        view.findViewById(R.id.buttonModifySession).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the current values even if neither editor was used.
                if (listener != null)
                    listener.onSessionModified(durationHours, buildingId, floor, room, locationDescription);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are applied, and a location result without extras changes
        // nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 0x236) {
            if (data.getExtras() == null) {
                return;
            }

            // A missing building id reads as 0.
            buildingId = data.getExtras().getInt("key_building_id", 0);
            floor = data.getExtras().getString("key_floor");
            room = data.getExtras().getString("key_room");
            locationDescription = data.getExtras().getString("key_location_description");

            refreshLocationText();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 0x235) {
            int duration = data.getExtras().getInt("key_duration");
            // Example: 90 minutes gives 1.5 hours. Until a duration is chosen, durationHours is
            // the time the session has left, and onSessionModified reports whatever value is current.
            durationHours = duration / 60.0f;
            endTimeText.setText(formatEndTime());

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Example: at 2:10:20 a 90-minute choice gives 2:10:20 + 90 min + 40 s = 3:41:00. At
            // exactly 0 seconds a full minute is added.
            int seconds = c.get(Calendar.SECOND);

            Date now = new Date();
            long nowMillis = now.getTime();

            // Round the end time up to the start of the next minute
            endTimeMillis = nowMillis + TimeUnit.MINUTES.toMillis(duration) + (60000 - (seconds * 1000));
        }

        // Every result also reaches the superclass, except a location result without extras, which
        // returns early.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
