package com.aldezo.main.app;

/**
 * One shared instance for the whole process, created when the class loads.
 */
public final class MainThreadLiveDataHolder {

    private static final MainThreadLiveData instance = new MainThreadLiveData();

    public static MainThreadLiveData getInstance() {
        return instance;
    }
}
