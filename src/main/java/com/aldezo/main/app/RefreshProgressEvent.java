package com.aldezo.main.app;

/**
 * Holds the content refresh progress in percent, starting at zero.
 */
public class RefreshProgressEvent {
    /**
     * Not clamped; values outside 0 to 100 are stored as given.
     */
    int percent;

    public int getPercent() {
        return percent;
    }
    public void setPercent(int percent) {
        this.percent = percent;
    }
}
