/*
 * Adds an orientation and two lists to LayoutElement: children is stored exactly as passed to
 * setChildren, while elements is created by the class itself on first read.
 */
package com.aldezo.main.alert;

import java.util.ArrayList;

public class ManagerElement extends LayoutElement {

    public enum Orientation { vertical, horizontal }

    private Orientation orientation;
    private ArrayList<LayoutChild> children;
    private ArrayList<LayoutElement> elements;

    public void setChildren(ArrayList<LayoutChild> children) {
        this.children = children;
    }

    public ArrayList<LayoutChild> getChildren() {
        return children;
    }

    public ArrayList<LayoutElement> getElements() {
        // Created on first read, so getElements never returns null and callers can add straight to
        // the returned list, whereas getChildren returns null until setChildren is called.
        if (elements == null) {
            elements = new ArrayList<>();
        }
        return elements;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
