package com.aldezo.main.alert;

/**
 * Style choices used by LabelElement and TextAreaElement.
 */
public enum FontStyle {
    BOLD,
    ITALIC,
    NORMAL,
    SEMI_BOLD,
    LIGHT,
    LIGHT_ITALIC
}
