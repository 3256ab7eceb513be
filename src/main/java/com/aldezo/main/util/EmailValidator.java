package com.aldezo.main.util;

import android.util.Patterns;

/**
 * Static checks for the login and profile forms, plus the conversions of stored layout values
 * (font size, server colour) into what the views take.
 */
public class EmailValidator {

    /**
     * A null or empty address is not valid; otherwise it must match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(String email) {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * This alias gives the same answer as isValidEmail for every input, null included.
     */
    public static boolean isValid(String email) {
        return isValidEmail(email);
    }

    /**
     * A password is accepted when it is not null or empty.
     */
    public static boolean validatePassword(String password) {
        // Only emptiness is checked, so a password made of spaces passes.
        return password != null && password.length() > 0;
    }

    /**
     * The stored font_size is the server's size, which TextView.setTextSize takes as sp, so it is
     * passed on unchanged.
     */
    public static int toFontSize(int fontSize) {
        return fontSize;
    }

    /**
     * The server sends a colour as an unsigned 32-bit ARGB number, which only fits in a long, e.g.
     * 4281558732 (0xFF3366CC). Its low 32 bits are the Android colour int.
     */
    public static int toColor(long color) {
        // The cast gives a negative int when the alpha's top bit is set: 4281558732 becomes
        // -13408564, the same bits as 0xFF3366CC.
        return (int) color;
    }
}
