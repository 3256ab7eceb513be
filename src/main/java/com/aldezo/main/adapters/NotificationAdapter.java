/*
 * Shows AgentNotification items in a RecyclerView, each with its text and a relative time parsed
 * from its date string. The adapter edits its list in place and sends RecyclerView the matching
 * change notification for removing one item, inserting one item, or draining everything.
 */
package com.aldezo.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.alert.AgentNotification;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.ucemergency.R;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Held by reference, so removals and inserts made here also change the caller's list.
     */
    private List<AgentNotification> items;


    public NotificationAdapter(List<AgentNotification> items) {
        super();
        this.items = items;
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.NotificationViewHolder holder, int position) {
        AgentNotification notif = items.get(position);
        holder.titleText.setText(notif.getText());
        // Converts the stored date string, read with DateFormatter.dateTimeFormat, into relative
        // time text.
        String time = DateFormatter.relativeTimeFromString(notif.getDate(), DateFormatter.dateTimeFormat, true);
        holder.dateText.setText(time);
    }

    /**
     * Collects every id in list order, then empties the list and reports the removed range. For
     * example, 3 items give an array of 3 ids and notifyItemRangeRemoved(0, 3). The size is read
     * before clear() so the range count is correct.
     */
    public int[] drainIds() {
        int size = items.size();
        int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = items.get(i).getId();
        }
        items.clear();
        notifyItemRangeRemoved(0, size);
        return ids;
    }

    public AgentNotification getItemAt(int position) {
        return items.get(position);
    }

    /**
     * The same position is passed to notifyItemRemoved so the RecyclerView removes just that one
     * row.
     */
    public void removeAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * pos must be between 0 and the current size, inclusive, or List.add throws.
     */
    public void insertAt(AgentNotification pref, int pos) {
        items.add(pos, pref);
        notifyItemInserted(pos);
    }

    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_notifications, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView dateText;


        public NotificationViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.textViewText);
            dateText = (TextView) view.findViewById(R.id.textViewDate);
        }
    }
}
