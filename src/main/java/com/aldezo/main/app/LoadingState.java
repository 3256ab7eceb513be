package com.aldezo.main.app;

/**
 * Starts as not loading, with a count of zero.
 */
public class LoadingState {
    private boolean loading = false;
    private int count = 0;

    public int getCount() {
        return count;
    }
    public boolean isLoading() {
        return loading;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
