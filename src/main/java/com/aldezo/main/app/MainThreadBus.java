package com.aldezo.main.app;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Ensures that calls to post(Object) reach the parent method on the main thread.
 */
public class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Always delivers on the main thread; calls from other threads are posted there.
    @Override
    public void post(Object value) {
        // On the main thread the value is passed through at once; from any other thread it is
        // posted and handled later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Otto's default Bus enforces the main thread. Here handlers run synchronously before
            // post returns.
            super.post(value);
        }
        else {
            // Calling super.post from this thread would throw IllegalStateException. register and
            // unregister are not redirected and must still run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the outer class's super, so the posted call reaches the parent method
                    // and does not loop back into this override.
                    MainThreadBus.super.post(value);
                }
            });
        }
    }
}
