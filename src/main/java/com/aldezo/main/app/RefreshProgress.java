package com.aldezo.main.app;

/**
 * The refresh progress in percent, starting at zero.
 */
public class RefreshProgress {
    int percent;

    public int getPercent() {
        return percent;
    }
    public void setPercent(int percent) {
        this.percent = percent;
    }
}
