/*
 * Shows a searchable building list in a dialog and hands the chosen id to the host activity.
 * onAttach captures the activity as the listener. onCreateDialog builds a BuildingAdapter from
 * SessionManager's groups and frequent buildings, with this dialog as its listener, and each edit
 * of the filter text calls adapter.filter. When the adapter reports a choice, onBuildingSelected
 * forwards the id and closes the dialog.
 */
package com.aldezo.main.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class BuildingSelectionDialog extends androidx.fragment.app.DialogFragment implements BuildingAdapter.BuildingSelectedListener{

    BuildingAdapter adapter;
    BuildingAdapter.BuildingSelectedListener listener;

    public static BuildingSelectionDialog newInstance(int selectedBuildingId) {
        BuildingSelectionDialog fragment = new BuildingSelectionDialog();
        Bundle args = new Bundle();
        args.putInt("key_selected_building_id", selectedBuildingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BuildingSelectedListener; otherwise attaching fails
        // with a ClassCastException carrying this message.
        try {
            listener = (BuildingAdapter.BuildingSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("BuildingSelectedListener must be implemented.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 is used when no arguments were set, for example when the dialog was not made through
        // newInstance.
        int selectedBuildingId = -1;
        if (getArguments() != null) {
            selectedBuildingId = getArguments().getInt("key_selected_building_id");
        }
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.building_selection));
        builder.customView(R.layout.dialog_work_alone_building_selection, false);
        // The only dialog button carries the cancel label; no callback is attached to it here.
        builder.positiveText(getString(R.string.cancel));
        builder.positiveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        com.afollestad.materialdialogs.MaterialDialog dialog = builder.build();
        // The layout's empty-list placeholder is hidden here, and nothing in this class shows it
        // again.
        dialog.getCustomView().findViewById(R.id.empty_list_item).setVisibility(View.GONE);
        ArrayList<BuildingGroup> groups = SessionManager.getInstance().getBuildingGroups();
        adapter = new BuildingAdapter(getActivity(), groups, SessionManager.getInstance().getFrequentBuildings(), selectedBuildingId, this);
        RecyclerView recyclerView = (RecyclerView) dialog.getCustomView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        EditText editTextFilter = (EditText) dialog.getCustomView().findViewById(R.id.editTextFilter);
        editTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every keystroke; the adapter rebuilds its rows and clears any
                // selection the query hides.
                adapter.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        return dialog;
    }

    /**
     * The adapter calls this after its 150 ms delay; the host listener is called before dismiss().
     */
    @Override
    public void onBuildingSelected(int buildingId) {
        if (listener != null) {
            listener.onBuildingSelected(buildingId);
        }
        dismiss();
    }

}
