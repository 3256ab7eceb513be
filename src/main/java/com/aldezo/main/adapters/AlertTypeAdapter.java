/*
 * List adapter that shows the headline of each AlertType on a button and passes the tapped
 * AlertType to an optional listener. Rows are recycled through a ViewHolder that keeps the padding
 * the row layout was inflated with. The first row gets extra top padding and the last row extra
 * bottom padding.
 */
package com.aldezo.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.main.alert.AlertType;
import com.aldezo.ucemergency.R;

import java.util.List;

public class AlertTypeAdapter extends BaseAdapter {

    /**
     * Keeping the inflated padding lets a recycled row return to its base padding instead of
     * multiplying values that were already enlarged.
     */
    static class ViewHolder
    {
        TextView label;
        LinearLayout container;
        int paddingTop;
        int paddingBottom;
    }

    public interface OnAlertTypeSelectedListener {

        void onAlertTypeSelected(AlertType triggerType);
    }

    /**
     * The list passed in is stored as given, so the adapter shows whatever that list holds when
     * the rows are bound.
     */
    private List<AlertType> items;

    private LayoutInflater inflater;

    private OnAlertTypeSelectedListener listener;

    public AlertTypeAdapter(Context context, List<AlertType> items, OnAlertTypeSelectedListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);

        this.listener = listener;
        
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AlertType getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the item's hashCode widened to long, so two items with equal hash codes share
        // an id.
        return getItem(pos).hashCode();
    }

    @Override
    public View getView(final int position, View convertedView, ViewGroup parent) {

        final ViewHolder holder;

        View row = convertedView;

        if (row == null) {
            row = inflater.inflate(R.layout.listitem_alert_type, parent, false);

            holder = new ViewHolder();
            holder.label  = row.findViewById(R.id.buttonAlertType);
            holder.container = (LinearLayout) row.findViewById(R.id.parent);
            holder.paddingTop = holder.container.getPaddingTop();
            holder.paddingBottom = holder.container.getPaddingBottom();
            row.setTag(holder);
        } else
        {
            holder = (ViewHolder) row.getTag();
        }

        holder.label.setText(items.get(position).getHeadline());

        // A fresh listener is set on each bind, with position captured, so a recycled row reports
        // its current item; only the label is clickable, not the whole row.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener!=null)
                {
                    listener.onAlertTypeSelected(items.get(position));
                }

            }
        });

        // The first row gets four times its top padding and the last row four times its bottom
        // padding, both taken from the padding the row was inflated with. For example, a top
        // padding of 8px becomes 32px on the first row.
        if(position==0)
        {
            holder.container.setPadding(holder.container.getPaddingLeft(), holder.paddingTop*4, holder.container.getPaddingRight(), holder.paddingBottom);
        }
        else if(position==items.size()-1)
        {
            // Reached only when position is not 0, so a one-item list gets the enlarged top
            // padding but not the enlarged bottom padding.
            holder.container.setPadding(holder.container.getPaddingLeft(), holder.paddingTop, holder.container.getPaddingRight(), holder.paddingBottom*4);
        }
        else
        {
            // Resetting the middle rows to the stored base padding clears any enlarged padding a
            // recycled first or last row still carries, for example 32px back to 8px.
            holder.container.setPadding(holder.container.getPaddingLeft(), holder.paddingTop, holder.container.getPaddingRight(), holder.paddingBottom);
        }

        return row;
    }

}
