/*
 * A LinearLayout that holds one extra LinearLayout.LayoutParams value for callers to set and read;
 * the class itself never applies that value to any view.
 */
package com.aldezo.main.customviews;

import android.content.Context;
import android.widget.LinearLayout;

public class ElementLayout extends LinearLayout {
    private LinearLayout.LayoutParams builtLayoutParams;

    public ElementLayout(Context context) {
        super(context);
    }

    public LayoutParams getBuiltLayoutParams() {
        return builtLayoutParams;
    }

    public void setBuiltLayoutParams(LayoutParams builtLayoutParams) {
        this.builtLayoutParams = builtLayoutParams;
    }
}
