package com.aldezo.main.alert;

/**
 * Plain holder for an element's id, width, height limits, margins and background color; it does no layout
 * arithmetic itself.
 */
public class LayoutElement {

    /**
     * The kinds of layout element; the layout id is a separate int and nothing here maps it to this enum, so callers
     * choose the mapping.
     */
    public enum ElementType { manager, spacer, label, textarea, image  }

    /**
     * Stored as a raw int with no range check; any value is accepted.
     */
    private int layoutId;
    private double width;
    private double minHeight;
    private double maxHeight;
    private double marginTop;
    private double marginLeft;
    private double marginBottom;
    private double marginRight;
    private long backgroundColor;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setMinHeight(double minHeight) {
        this.minHeight = minHeight;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public void setMarginTop(double marginTop) {
        this.marginTop = marginTop;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getWidth() {
        return width;
    }

    public void setMaxHeight(double maxHeight) {
        this.maxHeight = maxHeight;
    }

    public double getMaxHeight() {
        return maxHeight;
    }

    public void setMarginBottom(double marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginLeft(double marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(double marginRight) {
        this.marginRight = marginRight;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public long getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(long backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
