package com.aldezo.main.alert;

/**
 * Horizontal text placement used by LabelElement and TextAreaElement.
 */
public enum Alignment {
    LEFT,
    CENTER,
    RIGHT
}
