/*
 * Tells DiffUtil how two ModuleTile lists differ, treating tiles with the same module type both as
 * the same item and as having unchanged content, so a tile whose title or icon changed but whose
 * type did not produces no update.
 */
package com.aldezo.main.module;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two lists of ModuleTile by module type.
 */
public class ModuleDiffCallback extends DiffUtil.Callback {

    private final List<ModuleTile> oldItems;
    private final List<ModuleTile> newItems;

    public ModuleDiffCallback(List<ModuleTile> oldItems, List<ModuleTile> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    /**
     * Defers to DiffUtil's default, which returns null, so a changed item is rebound in full
     * rather than with a partial payload.
     */
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ModuleTile oldItem = oldItems.get(oldItemPosition);
        ModuleTile newItem = newItems.get(newItemPosition);
        // Uses the same test as areItemsTheSame, so a pair already matched as the same item is
        // never reported as changed.
        return oldItem.getModuleType() == newItem.getModuleType();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ModuleTile oldItem = oldItems.get(oldItemPosition);
        ModuleTile newItem = newItems.get(newItemPosition);
        return oldItem.getModuleType() == newItem.getModuleType();
    }
}
