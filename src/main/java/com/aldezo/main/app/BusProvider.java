/*
 * Holds one MainThreadBus created when the class loads and hands that same instance to every
 * caller.
 */
package com.aldezo.main.app;

public final class BusProvider {

    private static final MainThreadBus instance = new MainThreadBus();

    public static MainThreadBus getInstance() {
        return instance;
    }
}
