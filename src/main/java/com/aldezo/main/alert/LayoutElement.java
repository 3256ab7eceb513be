package com.aldezo.main.alert;

/**
 * Plain holder for an element's edge, size and spacing values plus a timestamp; it does no layout
 * arithmetic itself.
 */
public class LayoutElement {

    /**
     * The type field is an int and nothing here converts it to or from this enum, so callers
     * choose the mapping.
     */
    public enum ElementType { manager, spacer, label, textarea, image  }

    /**
     * Stored as a raw int with no range check; any value is accepted.
     */
    private int type;
    private double left;
    private double top;
    private double right;
    private double bottom;
    private double width;
    private double height;
    private double spacing;
    private long timestamp;

    public void setType(int type) {
        this.type = type;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getTop() {
        return top;
    }

    public int getType() {
        return type;
    }

    public double getHeight() {
        return height;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getBottom() {
        return bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getRight() {
        return right;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public double getWidth() {
        return width;
    }

    public double getSpacing() {
        return spacing;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
