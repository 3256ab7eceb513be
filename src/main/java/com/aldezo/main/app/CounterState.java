package com.aldezo.main.app;

/**
 * Holds a single count that starts at zero.
 */
public class CounterState {
    int count;

    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
}
