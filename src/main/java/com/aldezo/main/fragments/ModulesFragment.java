/*
 * Shows a grid with one tile for each module enabled in the module settings, in the fixed order
 * realtime, solo safe, help line, task board. Tapping a tile maps its module type to one of the
 * four ModulesListener methods on the host activity, which onAttach requires. refreshModules
 * rebuilds the tiles from the settings and dispatches only the differences to the adapter. The
 * fragment also sets the toolbar title to home and hides the modules menu entry.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.aldezo.main.adapters.ModuleTileAdapter;
import com.aldezo.main.module.ModuleDiffCallback;
import com.aldezo.main.module.ModuleTile;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.List;

public class ModulesFragment extends Fragment implements
        ModuleTileAdapter.OnModuleClickListener {
    private ModuleTileAdapter moduleAdapter;
    /**
     * Host activity, cast in onAttach; it receives tile taps.
     */
    private ModulesListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ModulesListener fails here with a ClassCastException
        // naming the context.
        try {
            listener = (ModulesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement modules interaction listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                  ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_modules,
                container, false);
        RecyclerView recyclerView = v
                .findViewById(R.id.recyclerView);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        GridLayoutManager mLayoutManager = new GridLayoutManager(
                getActivity(), getResources().getInteger(R.integer.modules_grid_columns));
        recyclerView.setLayoutManager(mLayoutManager);
        moduleAdapter = new ModuleTileAdapter(getActivity(),
                buildModules(), this);
        recyclerView.setAdapter(moduleAdapter);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The title is set only when the activity has a support action bar.
        if (activity.getSupportActionBar() != null) {
            TextView txtTitle = activity.findViewById(R.id.toolbarTitle);
            txtTitle.setText(getText(R.string.home));
        }

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_modules);
        // Hides the entry that opens this screen while it is showing.
        item.setVisible(false);
    }

    /**
     * Call after the module settings change. Tiles are re-read from the settings, so a disabled
     * module's tile is removed and an enabled one appears in its fixed place.
     */
    public void refreshModules() {
        List<ModuleTile> modules = buildModules();

        // The diff must be computed before setItems replaces the adapter's list. Otherwise old
        // and new would be the same list and no changes would be dispatched.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new ModuleDiffCallback(moduleAdapter.getItems(), modules));

        moduleAdapter.setItems(modules);
        // Dispatching after setItems means the positions being notified already refer to the new
        // list.
        diffResult.dispatchUpdatesTo(moduleAdapter);
    }

    // Module types: 1 realtime, 2 solo safe, 3 help line, 4 task board
    private List<ModuleTile> buildModules() {
        // Each setting defaults to false, so missing settings give an empty grid. For example,
        // realtime and taskboard enabled give two tiles, types 1 then 4.
        List<ModuleTile> modules = new ArrayList<>();

        SettingsStore settingsStore = AppPreferences
                .getModuleSettings(getActivity());
        if (settingsStore.getBoolean("realtime", false)) {
            ModuleTile mod = new ModuleTile();
            mod.setTitle(getText(R.string.realtime));
            mod.setTag(getString(R.string.tag_realtime));
            // setIconResId is given the tile's drawable id.
            mod.setIconResId(R.drawable.tile_reatime_branded);
            mod.setModuleType(1);
            modules.add(mod);
        }

        if (settingsStore.getBoolean("solosafe", false)) {
            ModuleTile mod = new ModuleTile();
            mod.setTitle(getText(R.string.work_alone));
            mod.setTag(getString(R.string.tag_solo_safe));
            mod.setIconResId(R.drawable.tile_solosafe_branded);
            mod.setModuleType(2);
            modules.add(mod);
        }

        if (settingsStore.getBoolean("helpline", false)) {
            ModuleTile mod = new ModuleTile();
            mod.setTitle(getText(R.string.help_line));
            mod.setIconResId(R.drawable.tile_helpline_branded);
            mod.setTag(getString(R.string.tag_help_line));
            mod.setModuleType(3);
            modules.add(mod);
        }

        if (settingsStore.getBoolean("taskboard", false)) {
            ModuleTile mod = new ModuleTile();
            mod.setTitle(getText(R.string.task_board));
            mod.setIconResId(R.drawable.tile_taskboard_branded);
            mod.setTag(getString(R.string.tag_taskboard));
            mod.setModuleType(4);
            modules.add(mod);
        }

        return modules;
    }

    @Override
    public void onItemClick(ModuleTile module) {
        // Each type is checked separately; a type outside 1 to 4, or a null listener, does
        // nothing.
        if (module.getModuleType() == 2
                && listener != null)
            listener.openSoloSafe();
        if (module.getModuleType() == 3
                && listener != null)
            listener.openHelpLine();
        if (module.getModuleType() == 1
                && listener != null)
            listener.openRealtime();
        if (module.getModuleType() == 4
                && listener != null)
            listener.openTaskBoard();
    }

    /**
     * Implemented by the host activity, with one method per module type.
     */
    public interface ModulesListener {
        void openHelpLine();

        void openTaskBoard();

        void openRealtime();

        void openSoloSafe();
    }

}
