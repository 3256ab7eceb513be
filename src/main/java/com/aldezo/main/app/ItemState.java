package com.aldezo.main.app;

/**
 * Records whether an item is selected and its position; an item starts unselected.
 */
public class ItemState {
    boolean selected = false;
    int position;

    public void setSelected(boolean isChecked) {
        this.selected = isChecked;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
