package com.aldezo.main.alert;

/**
 * Horizontal text placement used by TextBlock.
 */
public enum Alignment {
    LEFT,
    CENTER,
    RIGHT
}
