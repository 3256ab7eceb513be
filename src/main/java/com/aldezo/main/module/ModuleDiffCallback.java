package com.aldezo.main.module;

import androidx.recyclerview.widget.f_2;

import java.util.List;

/**
 * Compares two lists of ModuleFlags by module type.
 */
public class ModuleDiffCallback extends f_2.b_2 {

    private final List<ModuleFlags> oldItems;
    private final List<ModuleFlags> newItems;

    /**
     * Both lists are kept by reference, so they must not change while this callback is in use.
     */
    public ModuleDiffCallback(List<ModuleFlags> oldItems, List<ModuleFlags> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int a() {
        return newItems.size();
    }

    @Override
    public int b() {
        return oldItems.size();
    }

    @Override
    public Object c(int oldItemPosition, int newItemPosition) {
        return super.c(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        ModuleFlags oldItem = oldItems.get(oldItemPosition);
        ModuleFlags newItem = newItems.get(newItemPosition);
        return oldItem.getModuleType() == newItem.getModuleType();
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        ModuleFlags oldItem = oldItems.get(oldItemPosition);
        ModuleFlags newItem = newItems.get(newItemPosition);
        return oldItem.getModuleType() == newItem.getModuleType();
    }
}
