package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.aldezo.main.dialogs.BuildingAdapter;
import com.aldezo.main.fragments.SoloSafeLocationFragment;
import com.aldezo.ucemergency.R;

/**
 * Lets the user change the building, floor, room and description of the current session.
 * Returns RESULT_OK with "key_building_id", "key_floor", "key_room" and
 * "key_location_description".
 */
public class ActivitySoloSafeModifyLocation extends SoloSafeModifyBaseActivity
        implements BuildingAdapter.BuildingSelectedListener {

    private SoloSafeLocationFragment locationFragment;
    private int selectedBuildingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            selectedBuildingId = getIntent().getIntExtra("key_building_id", -1);
            locationFragment = SoloSafeLocationFragment.newInstanceWithLocation(selectedBuildingId,
                    getIntent().getStringExtra("key_floor"), getIntent().getStringExtra("key_room"),
                    getIntent().getStringExtra("key_location_description"), true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, locationFragment).commit();
        } else {
            selectedBuildingId = savedInstanceState.getInt("key_selected_building_id", -1);
            locationFragment = (SoloSafeLocationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_selected_building_id", selectedBuildingId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.work_alone_modify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveLocation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same rule as the create wizard: a building, then either a description or both a room and a
     * floor.
     */
    private void saveLocation() {
        String locationDescription = locationFragment.getDescription();
        String room = locationFragment.getRoom();
        String floor = locationFragment.getFloor();

        if (selectedBuildingId == -1) {
            showMessage(R.string.building_rationale);
            return;
        }
        if ((locationDescription == null || locationDescription.length() == 0)
                && (room == null || room.length() == 0 || floor == null || floor.length() == 0)) {
            showMessage(R.string.location_rationale);
            return;
        }

        Intent data = new Intent();
        data.putExtra("key_building_id", selectedBuildingId);
        data.putExtra("key_floor", floor);
        data.putExtra("key_room", room);
        data.putExtra("key_location_description", locationDescription);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBuildingSelected(int building) {
        selectedBuildingId = building;
        if (locationFragment != null) {
            locationFragment.showBuildingName(building);
        }
    }
}
