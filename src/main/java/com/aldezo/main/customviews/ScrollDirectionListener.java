package com.aldezo.main.customviews;

/**
 * Receives the channel list's scroll direction as an int code (1 up, 2 down), plus resets.
 */
public interface ScrollDirectionListener {
    void onScrollDirectionChanged(int direction);

    /**
     * Type codes are not listed here, unlike the direction codes.
     */
    void onTypeChanged(int type);

    void onReset();
}
