/*
 * Flattens building groups, plus an optional block of frequently used buildings, into one row list
 * for a RecyclerView. The list has three row kinds: section headers, frequent-building buttons and
 * radio-button building rows. rebuildItems produces that list and the index of the selected
 * building, filter re-runs it for a search query, and onBindViewHolder reads both to draw the
 * selection. A tap on a frequent button or a building row records the selection, then passes the
 * building id to the BuildingSelectedListener 150 ms later.
 */
package com.aldezo.main.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class BuildingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BuildingGroup> groups;
    private BuildingSelectedListener listener;
    private ArrayList<FrequentBuilding> frequentItems;
    /**
     * selectedPosition is an index into items, or -1 for none; selectedBuildingId is the id that
     * rebuildItems and the frequent buttons compare against.
     */
    private int selectedPosition, selectedBuildingId;
    /**
     * Flat row list in display order: the optional frequent header and frequent buildings, then
     * each group header followed by its matching buildings. rebuildItems replaces it as a whole.
     */
    private ArrayList<NamedItem> items;
    private Context context;

    /**
     * Frequent items must be copied before rebuildItems runs, since rebuilding reads
     * frequentItems; the selected id is matched on this first build and again by each filter.
     */
    BuildingAdapter(Context context, ArrayList<BuildingGroup> groups, ArrayList<Building> frequentItems, int selectedBuildingId, BuildingSelectedListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        buildFrequentItems(frequentItems);
        rebuildItems(null, selectedBuildingId);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, 16 dp at density
     * 1.5 gives 24 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each building is copied into a FrequentBuilding, so its row type differs from the same
     * building listed under a group.
     */
    private void buildFrequentItems(ArrayList<Building> list) {
        frequentItems = new ArrayList<>();
        for (Building building : list) {
            frequentItems.add(new FrequentBuilding(building));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // FrequentBuilding is tested before Building because it is a subclass, so instanceof
        // Building would also be true for it.
        if (items.get(position) instanceof FrequentBuilding) {
            return 3;
        } else if (items.get(position) instanceof Building) {
            return 2;
        } else if (items.get(position) instanceof BuildingGroup) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The selected building is matched again in the new list; where the query leaves it out, no
     * row is checked.
     */
    void filter(String query) {
        // Reset first, because rebuildItems sets selectedPosition only when the selected building
        // survives the query.
        selectedPosition = -1;
        rebuildItems(query, selectedBuildingId);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 3 or 2 gets the header layout, which covers the BuildingGroup rows
        // of type 1.
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_work_alone_frequent_building_selection_listitem, parent, false);
            return new FrequentViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_work_alone_building_selection_listitem, parent, false);
            return new BuildingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_work_alone_building_selection_header, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    /**
     * position always equals items.size() as rows are added. So the group inserts at index
     * position are plain appends, and the recorded selected index is the one the next building
     * takes.
     */
    private void rebuildItems(String query, int selectedBuildingId) {
        items = new ArrayList<>();
        int position = 0;
        // The frequent block appears only when the query is null or empty; any non-empty search
        // shows matching group buildings alone.
        if (query == null || query.length() == 0) {
            for (FrequentBuilding building : frequentItems) {
                items.add(building);
                position++;
            }
            if (!frequentItems.isEmpty()) {
                BuildingGroup header = new BuildingGroup();
                header.setName(context.getString(R.string.most_frequent_buildings));
                // The frequent header is inserted at index 0, ahead of the frequent rows already
                // added, so frequent rows sit at indexes 1 to n.
                items.add(0, header);
                position++;
            }
        }
        for (BuildingGroup group : groups) {
            boolean hasValidMembers = false;
            for (Building building : group.getBuildings()) {
                // Case-insensitive substring match on name or code. A null query skips this test,
                // and an empty one matches every building. For example, the query "lab" keeps a
                // building coded "LAB2" but drops one named "Gym" and coded "GY".
                if (query != null && !building.getName().toLowerCase().contains(query.toLowerCase()) && !building.getCode().toLowerCase().contains(query.toLowerCase())) {
                    continue;
                }
                // A group header is only shown before its first matching building
                if (!hasValidMembers) {
                    items.add(position, group);
                    position++;
                    hasValidMembers = true;
                }
                // Only buildings inside groups are matched here, so selectedPosition never points
                // at a frequent row; onBindViewHolder highlights frequent rows by id instead.
                if (selectedBuildingId == building.getId()) {
                    this.selectedPosition = position;
                    this.selectedBuildingId = building.getId();
                }
                position++;
                items.add(building);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.headerView.setText(items.get(position).getName());
        } else if (holder instanceof FrequentViewHolder) {
            final Building building = (Building) items.get(holder.getAdapterPosition());
            final FrequentViewHolder viewHolder = (FrequentViewHolder) holder;
            viewHolder.frequentButton.setText(building.getName());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.frequentButton.getLayoutParams();
            // Frequent rows occupy indexes 1..n after their header, so index 1 is the first and n
            // the last. With n = 3, row 1 gets 16 dp above, row 2 gets 8 dp on each side, and row
            // 3 gets 16 dp below; with n = 2, the last row also gets 8 dp above.
            if (position == 1) {
                params.setMargins(0, dpToPx(16), 0, 0);
            } else if (position == frequentItems.size()) {
                if (frequentItems.size() == 2) {
                    params.setMargins(0, dpToPx(8), 0, dpToPx(16));
                } else {
                    params.setMargins(0, 0, 0, dpToPx(16));
                }
            } else {
                params.setMargins(0, dpToPx(8), 0, dpToPx(8));
            }
            // A single frequent row is both first and last, so it gets 16 dp above and below,
            // overriding the first branch.
            if (frequentItems.size() == 1) {
                params.setMargins(0, dpToPx(16), 0, dpToPx(16));
            }
            viewHolder.frequentButton.setLayoutParams(params);
            viewHolder.frequentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A full refresh is needed because the previously selected button and any
                    // checked radio row may be anywhere in the list.
                    selectedBuildingId = building.getId();
                    selectedPosition = holder.getAdapterPosition();
                    notifyDataSetChanged();
                    // The listener runs 150 ms later. The id is read from items at the holder's
                    // position at that moment rather than captured now.
                    viewHolder.frequentButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onBuildingSelected(((Building) items.get(holder.getAdapterPosition())).getId());
                            }
                        }
                    }, 150);
                }
            });
            if (selectedBuildingId == building.getId()) {
                viewHolder.frequentButton.setSelected(true);
            } else {
                viewHolder.frequentButton.setSelected(false);
            }
        } else if (holder instanceof BuildingViewHolder) {
            final BuildingViewHolder viewHolder = (BuildingViewHolder) holder;
            Building building = (Building) items.get(viewHolder.getAdapterPosition());
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String name = building.getName() + " (" + building.getCode() + ")";
            SpannableString span = new SpannableString(name);
            // Greys the code together with its brackets: for "Hall (AB)" the span starts at 9 - (2
            // + 2) = 5 and covers "(AB)".
            span.setSpan(new ForegroundColorSpan(Color.LTGRAY), name.length() - (building.getCode().length() + 2), name.length(), 0);
            builder.append(span);
            viewHolder.labelView.setText(builder);
            viewHolder.labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks this row at once, redraws the previously selected row so its radio
                    // button clears, and only then records the new position. Only selectedPosition
                    // changes here; selectedBuildingId, which filter re-matches by, keeps its old
                    // value.
                    viewHolder.radioButton.setChecked(true);
                    notifyItemChanged(selectedPosition);
                    selectedPosition = viewHolder.getAdapterPosition();
                    viewHolder.radioButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onBuildingSelected(((Building) items.get(viewHolder.getAdapterPosition())).getId());
                            }
                        }
                    }, 150);
                }
            });
            // Same steps as a tap on the label, so either part of the row selects it.
            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.radioButton.setChecked(true);
                    notifyItemChanged(selectedPosition);
                    selectedPosition = viewHolder.getAdapterPosition();
                    viewHolder.radioButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onBuildingSelected(((Building) items.get(viewHolder.getAdapterPosition())).getId());
                            }
                        }
                    }, 150);
                }
            });
            // The checked state is set on every bind because holders are reused; otherwise a
            // recycled row would keep another row's check.
            if (viewHolder.getAdapterPosition() == selectedPosition) {
                viewHolder.radioButton.setChecked(true);
            } else {
                viewHolder.radioButton.setChecked(false);
            }
        }
    }

    /**
     * Copy of a Building whose role is to give a distinct runtime type, which getItemViewType maps
     * to the frequent-button row.
     */
    private class FrequentBuilding extends Building {

        FrequentBuilding(Building building) {
            setId(building.getId());
            setName(building.getName());
            setLatitude(building.getLatitude());
            setLongitude(building.getLongitude());
            setCode(building.getCode());
        }

    }

    /**
     * Receives the id of the chosen building, 150 ms after the tap.
     */
    public interface BuildingSelectedListener {
        void onBuildingSelected(int buildingId);
    }

    private class BuildingViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private RadioButton radioButton;

        private BuildingViewHolder(View view) {
            super(view);
            labelView = (TextView) view.findViewById(R.id.textViewLabel);
            radioButton = (RadioButton) view.findViewById(R.id.radioButton);
        }

    }

    private class FrequentViewHolder extends RecyclerView.ViewHolder {

        private Button frequentButton;

        private FrequentViewHolder(View view) {
            super(view);
            frequentButton = (Button) view.findViewById(R.id.buttonFrequent);
        }

    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerView;

        private HeaderViewHolder(View view) {
            super(view);
            headerView = (TextView) view.findViewById(R.id.textViewHeader);
        }

    }

    /**
     * Common type for headers and buildings so both fit in items; header rows take their text from
     * getName.
     */
    interface NamedItem {
        String getName();
    }

}
