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

/**
 * Dialog that lists buildings to pick from; the hosting context must implement
 * BuildingSelectedListener, and each pick is passed on to it before the dialog closes.
 */
public class BuildingSelectionDialog extends b.j.a.c_2 implements BuildingAdapter.BuildingSelectedListener{

    BuildingAdapter adapter;
    BuildingAdapter.BuildingSelectedListener listener;

    /**
     * The starting selection travels in the arguments bundle so it is still there when the
     * fragment is recreated.
     */
    public static BuildingSelectionDialog newInstance(int selectedBuildingId) {
        BuildingSelectionDialog fragment = new BuildingSelectionDialog();
        Bundle args = new Bundle();
        args.putInt("key_selected_building_id", selectedBuildingId);
        fragment.m(args);
        return fragment;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // Fails right away when the host does not implement the listener, instead of failing
            // later when a building is picked.
            listener = (BuildingAdapter.BuildingSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("BuildingSelectedListener must be implemented.");
        }
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        // -1 stands for no selection when no arguments are present.
        int selectedBuildingId = -1;
        if (m() != null) {
            selectedBuildingId = m().getInt("key_selected_building_id");
        }
        c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(h());
        builder.e(d(R.string.building_selection));
        builder.b(R.layout.dialog_work_alone_building_selection, false);
        builder.d(d(R.string.cancel));
        builder.j(ContextCompat.getColor(h(), R.color.colorPrimary));
        c.a.a.f_2 dialog = builder.b();
        // The empty-list placeholder is hidden without condition, even when no groups are loaded.
        dialog.d().findViewById(R.id.empty_list_item).setVisibility(View.GONE);
        ArrayList<BuildingGroup> groups = SessionManager.getInstance().getAlertGroups();
        // The channels list fills the frequent-buildings section.
        adapter = new BuildingAdapter(h(), groups, SessionManager.getInstance().getChannels(), selectedBuildingId, this);
        RecyclerView recyclerView = (RecyclerView) dialog.d().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(h()));
        recyclerView.setAdapter(adapter);
        EditText editTextFilter = (EditText) dialog.d().findViewById(R.id.editTextFilter);
        editTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke rebuilds the whole list; clearing the field passes "", which
                // brings the frequent section back.
                adapter.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        return dialog;
    }

    @Override
    public void onBuildingSelected(int buildingId) {
        if (listener != null) {
            listener.onBuildingSelected(buildingId);
        }
        // The outer listener is told first, and only then is the dialog dismissed.
        k0();
    }

}
