/*
 * Shows a single-choice list of strings with radio buttons, opening with the selected value from
 * the arguments checked, plus a text filter for long lists. SingleChoiceAdapter holds the full
 * list, the filtered list and the current selection. A row click or a radio click updates that
 * selection and reports it at once through onItemSelected. The positive button reports the
 * adapter's current selection through onConfirm and cancels the dialog, while the negative button
 * just dismisses it.
 */
package com.aldezo.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;

import androidx.fragment.app.DialogFragment;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;

public class SingleChoiceDialogFragment extends DialogFragment {

    /**
     * Assigned near the end of onCreateDialog; the buttons and the filter watcher read it only
     * once the user acts.
     */
    SingleChoiceAdapter adapter;
    private SingleChoiceListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // May be absent. A null selection leaves every radio button unchecked until the user picks
        // one.
        String selected = getArguments().getString("arg_selected");
        ArrayList<String> choices = getArguments().getStringArrayList("arg_choices");
        String title = getArguments().getString("arg_title");

        View choicesView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_list, null);
        View empty = choicesView.findViewById(R.id.empty_list_item);

        Builder builder = new Builder(getActivity());
        builder.title(title);
        builder.positiveText(R.string.done);
        builder.negativeText(R.string.cancel);
        builder.customView(choicesView, false);

        builder.onPositive(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Reports the adapter's selection, which is still the starting value if the user
                // never picked a row. onConfirm runs before the dialog is cancelled.
                listener.onConfirm(adapter.getSelected());
                getDialog().cancel();
            }
        });
        builder.onNegative(new SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dismiss();
            }
        });

        // Search shows only for 20 or more choices; with 19 the box is hidden.
        if (null != choices && choices.size() < 20) {
            LinearLayout layoutSearch = (LinearLayout) choicesView.findViewById(R.id.layout_search);
            layoutSearch.setVisibility(View.GONE);
        }
        View selectionButtons = choicesView.findViewById(R.id.selectionButtons);
        // The layout's bulk selection buttons are always hidden here.
        selectionButtons.setVisibility(View.GONE);

        EditText filterEditText = (EditText) choicesView.findViewById(R.id.editTextFilter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            // One filter for every keystroke, so a newer search replaces one still pending.
            Filter filter;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (filter == null) filter = adapter.getFilter();
                filter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final ListView listView = (ListView) choicesView.findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(empty);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // This callback forwards radio-button clicks from inside the adapter to the host, so both
        // click paths end at onItemSelected.
        adapter = new SingleChoiceAdapter(choices, selected, new SelectionCallback() {
            @Override
            public void onSelected(String selected) {
                listener.onItemSelected(selected);
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list, so the reported string is the row the
                // user sees. The host is told before the adapter redraws with the new selection.
                listener.onItemSelected(adapter.getItemAt(position));
                adapter.setSelected(adapter.getItemAt(position));
            }
        });

        return builder.build();
    }

    public static SingleChoiceDialogFragment newInstance(String selected, ArrayList<String> choices, String title) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_selected", selected);
        args.putStringArrayList("arg_choices", choices);
        args.putString("arg_title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement SingleChoiceListener makes attaching throw, with the
            // context's description.
            listener = (SingleChoiceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Dialog listeners");
        }
    }

    /**
     * Caches each row's radio button and label so recycled rows skip the view lookups.
     */
    private static class RadioViewHolder {

        private RadioButton radioButton = null;
        private TextView label = null;

        RadioViewHolder(View parent) {
            radioButton = (RadioButton) parent.findViewById(R.id.radioButton);
            label = (TextView) parent.findViewById(R.id.textView);
        }
    }

    /**
     * allItems and visibleItems start as the same list, and filtering replaces only visibleItems.
     * The selection is kept as a string, not a position, so it survives filtering: a selected item
     * that is filtered out is still the one reported by the positive button.
     */
    private class SingleChoiceAdapter extends BaseAdapter implements Filterable {

        ArrayList<String> allItems;
        ArrayList<String> visibleItems;
        /**
         * This field shadows the fragment's field of the same name; inside the adapter it holds
         * the SelectionCallback.
         */
        SelectionCallback listener;
        String selected;

        SingleChoiceAdapter(ArrayList<String> items, String selected, SelectionCallback listener) {
            this.selected = selected;
            this.visibleItems = items;
            this.allItems = items;
            this.listener = listener;
        }

        void setSelected(String selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        /**
         * Counts only the filtered rows, which bounds every position given to getView, getItem and
         * getItemAt.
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
                        ArrayList<String> filteredItems = new ArrayList<>();
                        for (String item : SingleChoiceAdapter.this.allItems) {
                            // Matching is a case-insensitive substring test: "an" keeps "Banana"
                            // but drops "Cherry".
                            if (item.toLowerCase().contains(filter.toString().toLowerCase())) {
                                filteredItems.add(item);
                            }
                        }
                        result.values = filteredItems;
                        result.count = filteredItems.size();
                    } else {
                        // An empty or null query restores the full list object itself.
                        result.values = SingleChoiceAdapter.this.allItems;
                        result.count = SingleChoiceAdapter.this.allItems.size();
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and swaps in the new list before the redraw.
                    SingleChoiceAdapter.this.visibleItems = (ArrayList<String>) results.values;
                    SingleChoiceAdapter.this.notifyDataSetChanged();
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the string's hash, so duplicate strings share an id.
            return visibleItems.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            final RadioViewHolder holder;
            if (null == contentView) {
                contentView = getActivity().getLayoutInflater()
                        .inflate(R.layout.dialog_single_choice_generic_list_item,
                                parent, false);
                holder = new RadioViewHolder(contentView);
                contentView.setTag(holder);
            } else {
                holder = (RadioViewHolder) contentView.getTag();
            }
            holder.label.setText(visibleItems.get(position));
            // The check ignores case: with "abc" selected, a row reading "ABC" shows as checked.
            holder.radioButton.setChecked(visibleItems.get(position).equalsIgnoreCase(selected));
            // The listener is replaced on every bind, so a recycled radio button reports the item
            // at its current position.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The string is stored before the redraw, so the rebind clears every other
                    // row's radio; the host is notified after that.
                    selected = visibleItems.get(position);
                    notifyDataSetChanged();
                    listener.onSelected(selected);
                }
            });
            return contentView;
        }

        String getSelected() {
            return selected;
        }

        /**
         * Same as getItem, but typed as String for the row click handler.
         */
        String getItemAt(int position) {
            return this.visibleItems.get(position);
        }
    }

    interface SelectionCallback {
        void onSelected(String selected);
    }

    /**
     * The host activity must implement this. onItemSelected fires on each pick, and onConfirm
     * fires only from the positive button.
     */
    public interface SingleChoiceListener {
        void onItemSelected(String selected);
        void onConfirm(String selected);
    }
}
