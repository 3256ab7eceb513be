/*
 * Draws a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager,
 * and reserves space for it. getItemOffsets adds the divider's intrinsic height below each item in
 * a vertical list, or its intrinsic width to the right of each item in a horizontal one. onDraw
 * then paints the drawable into that gap for every attached child. The constructor sets the
 * orientation before any drawing can happen.
 */
package com.aldezo.main.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import com.aldezo.ucemergency.R;

public class SessionListDivider extends RecyclerView.ItemDecoration {
    private static final int[] themeAttrs = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;

    public SessionListDivider(Context context, int orientation) {
        TypedArray styledAttributes = context.obtainStyledAttributes(themeAttrs);
        // The divider comes from the app's drawable resource, and its intrinsic size sets the size
        // of the gap.
        divider = ContextCompat.getDrawable(context, R.drawable.divider);
        styledAttributes.recycle();

        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted and any other value throws, so
        // onDraw and getItemOffsets see only those two.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
    }

    /**
     * For horizontal lists, paints a vertical strip just right of each child, running the parent's
     * height inside its padding.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent) {
        int top    = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        int childCount = parent.getChildCount();
        for(int index = 0; index < childCount; index ++) {
            View child = parent.getChildAt(index);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left    = child.getRight() + params.rightMargin;
            // Adding the translation keeps the strip beside a child that is being moved; for
            // example, right edge 300, margin 8 and translationX 12.4 give left 320.
            left       += Math.round(ViewCompat.getTranslationX(child));

            int right  = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int left  = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for(int index = 0; index < childCount; index ++) {
            View child = parent.getChildAt(index);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same as the horizontal case: bottom 200, margin 0 and translationY -3.6 give top
            // 196, then bottom is top plus the intrinsic height.
            int top     = child.getBottom() + params.bottomMargin;
            top        += Math.round(ViewCompat.getTranslationY(child));

            int bottom  = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        // A vertical list stacks items top to bottom, so its dividers are horizontal lines; the
        // draw method names describe the line, not the list.
        if(orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(canvas, parent);
        } else {
            drawVertical(canvas, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom or right side gets space, so the first item has no gap before it and the
        // last item still gets one after it.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
