package com.aldezo.main.customviews;

/**
 * Receives a field's error and type changes as int codes, plus resets.
 */
public interface ValidationCallback {
    void onErrorChanged(int error);

    void onTypeChanged(int type);

    void onReset();
}
