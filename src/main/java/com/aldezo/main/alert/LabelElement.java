/*
 * Stores how one text label is drawn: text, font size, style and family, alignment and color, each
 * set and read through plain accessors that check nothing.
 */
package com.aldezo.main.alert;

public class LabelElement extends LayoutElement {
    private String text;
    /**
     * Starts at 0 with no range enforced, just as text, style, family and alignment start null
     * until set.
     */
    private int fontSize;
    private FontStyle fontStyle;
    private String fontFamily;
    private Alignment alignment;
    /**
     * The text color is a long and is only stored; it is not converted here.
     */
    private long color;

    /**
     * Any Alignment value, null included, is stored as given.
     */
    public void setAlignment(Alignment value){
        this.alignment = value;
    }

    public void setText(String value){
        this.text = value;
    }

    public Alignment getAlignment(){
        return this.alignment;
    }

    public String getFontFamily(){
        return this.fontFamily;
    }

    public long getColor(){
        return color;
    }

    public int getFontSize(){
        return this.fontSize;
    }

    public FontStyle getFontStyle(){
        return fontStyle;
    }

    public String getText(){
        return this.text;
    }

    public void setFontFamily(String value){
        this.fontFamily = value;
    }

    public void setFontSize(int value){
        this.fontSize = value;
    }

    public void setFontStyle(FontStyle value){
        this.fontStyle = value;
    }

    public void setColor(long value){
        this.color = value;
    }
}
