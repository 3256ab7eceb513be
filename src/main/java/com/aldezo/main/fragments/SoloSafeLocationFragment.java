/*
 * Collects where a session takes place: a building shown by name, plus floor, room and free-text
 * description fields, which can be prefilled from the arguments. The host reads the fields through
 * the getters once the view exists, and can supply a new building id through showBuildingName.
 * Tapping the building label opens BuildingSelectionDialog with the current id. The description
 * field drops any line break typed into it and hides the keyboard.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldezo.main.dialogs.Building;
import com.aldezo.main.dialogs.BuildingSelectionDialog;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.ucemergency.R;

public class SoloSafeLocationFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView and replaced by showBuildingName. It is passed to
     * the selection dialog as the current choice.
     */
    private int buildingId;

    private EditText descriptionEdit, floorEdit, roomEdit;
    private TextView buildingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The id is stored even before the view exists, but the label changes only once buildingText
     * is set. An id that SessionManager cannot find shows the select-building prompt.
     */
    public void showBuildingName(int selectedBuildingId) {
        buildingId = selectedBuildingId;
        Building building = SessionManager.getInstance().findBuilding(selectedBuildingId);

        if (buildingText != null)
            if (building != null) {
                String text = building.getName();
                buildingText.setText(text);
            } else
                buildingText.setText(getString(R.string.select_building));
    }

    /**
     * Valid only after onCreateView has assigned the fields. Returns the current text, which may
     * be empty.
     */
    public String getFloor() {
        return floorEdit.getText().toString();
    }

    public String getRoom() {
        return roomEdit.getText().toString();
    }

    public String getDescription() {
        return descriptionEdit.getText().toString();
    }

    /**
     * Without location extras, floor, room and description read as null, so those fields start
     * empty.
     */
    public static SoloSafeLocationFragment newInstance(int buildingId, boolean isModifyWorkAlone) {
        SoloSafeLocationFragment fragment = new SoloSafeLocationFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("key_selected_building_id", buildingId);
        bundle.putBoolean("key_is_modify", isModifyWorkAlone);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Null strings are allowed, and onCreateView leaves the matching field empty.
     */
    public static SoloSafeLocationFragment newInstanceWithLocation(int buildingId, String floor,
                                                                   String room, String locationDescription, boolean isModifyLocation) {
        SoloSafeLocationFragment fragment = new SoloSafeLocationFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("key_selected_building_id", buildingId);
        bundle.putBoolean("key_is_modify", isModifyLocation);
        bundle.putString("key_floor", floor);
        bundle.putString("key_room", room);
        bundle.putString("key_location_description", locationDescription);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solo_safe_location, container, false);

        descriptionEdit = view.findViewById(R.id.editTextDescription);
        floorEdit = view.findViewById(R.id.editTextFloor);
        roomEdit = view.findViewById(R.id.editTextRoom);

        boolean isModifyWorkAlone = false;

        if (getArguments() != null) {
            // A missing key reads as 0.
            buildingId = getArguments().getInt("key_selected_building_id");
            isModifyWorkAlone = getArguments().getBoolean("key_is_modify");
            String floor = getArguments().getString("key_floor");
            String room = getArguments().getString("key_room");
            String description = getArguments().getString("key_location_description");

            if (floor != null) {
                floorEdit.setText(floor);
                // Puts the cursor after the prefilled floor text.
                floorEdit.setSelection(floor.length());
            }

            if (room != null)
                roomEdit.setText(room);

            if (description != null)
                descriptionEdit.setText(description);
        }

        if (isModifyWorkAlone)
            ((TextView) view.findViewById(R.id.textViewTitle))
                    .setText(getString(R.string.modify_work_alone_session));

        // Assigned before showBuildingName, which skips the label while it is null.
        buildingText = view.findViewById(R.id.textViewBuilding);
        showBuildingName(buildingId);

        buildingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires an attached activity, whose support fragment manager shows the dialog.
                BuildingSelectionDialog.newInstance(buildingId).show(getActivity().getSupportFragmentManager(), null);
            }
        });

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Scans from the end so that removing a character does not shift ones not yet checked.
            // Example: pressing Enter after typing ab leaves ab and closes the keyboard.
            @Override
            public void afterTextChanged(Editable s) {
                // Strip line breaks and close the keyboard instead
                // A replace runs this watcher again, which strips the remaining line breaks, so the
                // text may now be shorter than i.
                for (int i = s.length(); i > 0; i--) {
                    if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
                    }
                }
            }
        });

        return view;
    }
}
