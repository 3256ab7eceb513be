/*
 * Holds the text of a layout's text area element together with how that text is styled, on top of
 * what LayoutElement provides. Each setter stores its value as given, with no check or conversion,
 * and each getter returns it unchanged.
 */
package com.aldezo.main.alert;

/**
 *  A text area element of a layout, with its text styles
 */
public class TextAreaElement extends LayoutElement {
    private String text;
    private Alignment alignment;
    private boolean wysiwygEnabled;
    /**
     * fontSize is a plain int with no unit or range enforced here, and it stays 0 until set.
     */
    private int fontSize;
    private String fontFamily;
    /**
     * The text color as a raw long, stored as given.
     */
    private long color;
    private FontStyle fontStyle;


    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public long getColor() {
        return color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public String getText() {
        return text;
    }

    public boolean isWysiwygEnabled() {
        return wysiwygEnabled;
    }

    public void setWysiwygEnabled(boolean wysiwygEnabled) {
        this.wysiwygEnabled = wysiwygEnabled;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

}
