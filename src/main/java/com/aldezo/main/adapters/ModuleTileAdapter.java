/*
 * Shows module tiles in a RecyclerView, one listitem_modules view per ModuleTile. Binding sets the
 * tile's drawable icon and title, and picks a background colour by cycling through the
 * module_tile_colors string array by position. A click on the tile's clickable area passes that
 * tile to an optional OnModuleClickListener.
 */
package com.aldezo.main.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.module.ModuleTile;
import com.aldezo.ucemergency.R;

import java.util.List;

public class ModuleTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnModuleClickListener listener;
    private List<ModuleTile> items;
    private LayoutInflater inflater;
    /**
     * Colour strings are parsed with Color.parseColor at bind time. The array must have at least
     * one entry, or the modulo in tileColor divides by zero.
     */
    private String[] tileColors;

    public ModuleTileAdapter(Context context, List<ModuleTile> items, OnModuleClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.tileColors = context.getResources().getStringArray(R.array.module_tile_colors);
    }

    /**
     * For example, with 3 colours, position 4 gives index 4 % 3 = 1, so the second colour is used.
     */
    private int tileColor(int i) {
        // accept any number of colors, using a modulo to repeat the sequence.
        int index = i % tileColors.length;
        return Color.parseColor(tileColors[index]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = inflater.inflate(R.layout.listitem_modules, parent, false);
        RecyclerView.ViewHolder holder = new ModuleViewHolder(listItem);
        return holder;
    }

    public List<ModuleTile> getItems() {
        return items;
    }

    /**
     * Only the reference is replaced. The RecyclerView is not notified, so the caller has to
     * trigger a refresh.
     */
    public void setItems(List<ModuleTile> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ModuleViewHolder moduleViewHolder = (ModuleViewHolder) holder;
        // Kept final so the click listener below captures the tile that was bound at this
        // position.
        final ModuleTile flags = items.get(position);
        // The icon is passed as a drawable resource id, so it must be a valid drawable id.
        Drawable d = ContextCompat.getDrawable(this.context, flags.getIconResId());
        moduleViewHolder.iconView.setImageDrawable(d);
        moduleViewHolder.titleView.setText(flags.getTitle());
        moduleViewHolder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, clicks are silently ignored.
                if (listener != null)
                    listener.onItemClick(flags);
            }
        });
        // The colour depends on position, not on the tile, so reordering the items changes which
        // tile gets which colour.
        int color = tileColor(position);
        moduleViewHolder.rootLayout.setBackgroundColor(color);
    }

    private static class ModuleViewHolder extends RecyclerView.ViewHolder {
        private View rootLayout;
        private ImageView iconView;
        private TextView titleView;
        private View clickableView;

        ModuleViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            iconView = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
            clickableView = itemView.findViewById(R.id.clickableView);
        }
    }

    /**
     * Receives the ModuleTile whose clickable area was tapped.
     */
    public interface OnModuleClickListener {
        void onItemClick(ModuleTile flags);
    }
}
