/*
 * Shows a checklist dialog over CheckableItem objects read from the arguments, with a text filter
 * and select-all/deselect-all buttons that appear only for longer lists. Check state lives on the
 * item objects themselves: row clicks, checkbox clicks and the bulk buttons all change it in
 * place. CheckableAdapter keeps the full list alongside the currently filtered view of it. The
 * positive button hands that same full list, with whatever states it now holds, to the
 * MultiChoiceListener taken from the host activity in onAttach.
 */
package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;

import androidx.fragment.app.DialogFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;

public class MultiChoiceDialogFragment extends DialogFragment{

    /**
     * Assigned near the end of onCreateDialog. The filter watcher and the buttons read this field
     * only when the user acts, and by then it is set.
     */
    CheckableAdapter adapter;
    /**
     * This is the list restored from the arguments. The adapter's full list is this same object,
     * so onConfirm sees every change.
     */
    ArrayList<CheckableItem> items;
    private MultiChoiceListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Items travel in the argument bundle, which is why CheckableItem extends Parcelable.
        items = getArguments().getParcelableArrayList("key_checkable_items");
        String title = getArguments().getString("arg_title");
        View checkBoxesView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_list, null);
        View empty = checkBoxesView.findViewById(R.id.empty_list_item);

        Builder builder = new Builder(getActivity());
        builder.title(title);
        builder.positiveText(R.string.done);
        builder.negativeText(R.string.cancel);
        builder.customView(checkBoxesView, false);

        builder.onPositive(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Passes every item, including ones hidden by the current filter, not just the
                // visible or checked ones.
                listener.onConfirm(items);
            }
        });
        builder.onNegative(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Cancel only dismisses; any checks already made stay set on the item objects.
                dismiss();
            }
        });

        EditText filterEditText = (EditText) checkBoxesView.findViewById(R.id.editTextFilter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            // One filter for every keystroke, so a newer search replaces one still pending.
            Filter filter;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Results replace the visible list asynchronously.
                if (filter == null) filter = adapter.getFilter();
                filter.filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        final ListView listView = (ListView) checkBoxesView.findViewById(R.id.listView);
        Button selectAllButton = (Button) checkBoxesView.findViewById(R.id.buttonSelectAll);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll();
            }
        });

        Button deselectAllButton = (Button) checkBoxesView.findViewById(R.id.buttonDeselectAll);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.deselectAll();
            }
        });

        // With fewer than 15 items, say 14, the search box and both bulk buttons are hidden; with
        // 15 or more they show.
        if (items.size() < 15) {
            LinearLayout layoutSearch = checkBoxesView.findViewById(R.id.layout_search);
            layoutSearch.setVisibility(View.GONE);
            deselectAllButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(empty);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new CheckableAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list, so the toggle hits the row as it is
                // currently shown.
                adapter.toggle(position);
            }
        });
        return builder.build();
    }

    public static MultiChoiceDialogFragment newInstance(ArrayList<CheckableItem> items, String title) {
        MultiChoiceDialogFragment fragment = new MultiChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("key_checkable_items", items);
        args.putString("arg_title", title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Caches each row's checkbox and label so recycled rows skip the view lookups.
     */
    private static class CheckableViewHolder{

        private CheckBox checkBox = null;
        private TextView label = null;

        CheckableViewHolder(View parent)
        {
            checkBox = parent.findViewById(R.id.checkbox);
            label = parent.findViewById(R.id.textView);
        }
    }

    /**
     * Both lists start out as the same object. Filtering swaps only visibleItems, while allItems
     * stays the source for filtering and for the bulk buttons.
     */
    private class CheckableAdapter extends ArrayAdapter<CheckableItem> implements Filterable {

        ArrayList<CheckableItem> allItems;
        ArrayList<CheckableItem> visibleItems;

        CheckableAdapter(ArrayList<CheckableItem> items) {
            super(getActivity(), R.layout.dialog_single_choice_list_item, items);
            this.visibleItems = items;
            this.allItems = items;
        }

        void toggle(int index) {
            visibleItems.get(index).setChecked(!visibleItems.get(index).isChecked());
            notifyDataSetChanged();
        }

        /**
         * Works on allItems, so rows hidden by the filter get checked too.
         */
        void selectAll() {
            for (CheckableItem item : allItems) {
                item.setChecked(true);
            }
            notifyDataSetChanged();
        }

        void deselectAll() {
            for (CheckableItem item : allItems) {
                item.setChecked(false);
            }
            notifyDataSetChanged();
        }

        /**
         * Counts only the filtered rows, which bounds every position passed to getView and toggle.
         */
        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call; the text watcher keeps the first one it gets.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence filter) {
                    FilterResults result = new FilterResults();
                    if (filter != null && filter.length() != 0) {
                        ArrayList<CheckableItem> filteredItems = new ArrayList<>();
                        for (CheckableItem item : CheckableAdapter.this.allItems) {
                            // Matching is a case-insensitive substring test: typing "AB" keeps an
                            // item named "Cabin".
                            if (item.getName().toLowerCase().contains(filter.toString().toLowerCase())) {
                                filteredItems.add(item);
                            }
                        }
                        result.values = filteredItems;
                        result.count = filteredItems.size();
                    } else {
                        // An empty or null query restores the full list object itself rather than
                        // a copy.
                        result.values = CheckableAdapter.this.allItems;
                        result.count = CheckableAdapter.this.allItems.size();
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after filtering and swaps in the new visible list. The
                    // items are the same objects, so check states carry over between filters.
                    CheckableAdapter.this.visibleItems = (ArrayList<CheckableItem>) results.values;
                    CheckableAdapter.this.notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            final CheckableViewHolder holder;
            if (null == contentView) {
                contentView = getActivity().getLayoutInflater()
                        .inflate(R.layout.dialog_multiple_choice_list_item, parent, false);
                holder = new CheckableViewHolder(contentView);
                contentView.setTag(holder);
            } else {
                holder = (CheckableViewHolder) contentView.getTag();
            }
            // Each bind sets the checkbox from the item, so a recycled row never shows a stale
            // state.
            holder.label.setText(visibleItems.get(position).getName());
            holder.checkBox.setChecked(visibleItems.get(position).isChecked());
            // The listener is replaced on every bind, so a recycled checkbox writes to the item at
            // its current position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the checkbox's new state onto the item without notifying the adapter,
                    // since the checkbox already shows that state.
                    visibleItems.get(position).setChecked(holder.checkBox.isChecked());
                }
            });
            return contentView;
        }
    }

    public interface MultiChoiceListener {
        void onConfirm(ArrayList<CheckableItem> items);
    }

    /**
     * Parcelable, so that lists of these items can be stored in the argument bundle.
     */
    public interface CheckableItem extends Parcelable{
        boolean isChecked();
        void setChecked(boolean checked);
        String getName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement MultiChoiceListener; otherwise attaching throws with the
            // context's description.
            listener = (MultiChoiceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Dialog listeners");
        }
    }
}
