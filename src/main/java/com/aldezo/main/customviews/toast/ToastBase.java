package com.aldezo.main.customviews.toast;

/**
 * Base class containing generic Toast variables. This is base class for all the toasts available in application,
 * This holds on the variables and methods which doesn't vary for different type of toasts.
 */
public class ToastBase {
    /**
     * Current Toast Visibility State
     */
    protected int state;
}
