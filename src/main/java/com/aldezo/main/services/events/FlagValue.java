package com.aldezo.main.services.events;

/**
 * Immutable holder for a single boolean, set once at construction.
 */
public class FlagValue {

    private boolean flag = false;

    public FlagValue(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

}
