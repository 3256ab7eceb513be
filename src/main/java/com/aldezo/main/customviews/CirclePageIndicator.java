/*
 * Draws a ViewPager's position as a row of outlined circles with one filled circle over them.
 * setViewPager registers this view as the pager's page-change listener, and the three callbacks
 * record the current page, the scroll offset and the scroll state, which each redraw reads. The
 * page count comes from the pager's adapter on every measure and draw, so a missing adapter or one
 * with no pages draws nothing.
 */
package com.aldezo.main.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.aldezo.ucemergency.R;

/**
 * Row of circles, one per ViewPager page, with the current page filled. With snap on, the filled
 * circle jumps when a page is selected; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    private ViewPager viewPager;
    private int currentPage;
    private int snapPage;
    /**
     * Fraction of the way from currentPage to the next page, from onPageScrolled; ignored in snap
     * mode.
     */
    private float pageOffset;
    private int scrollState;
    private boolean snap;

    public CirclePageIndicator(Context context) {
        super(context);
        initialize(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        radius = context.getResources().getDimension(R.dimen.circle_page_indicator_radius);
        pagePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.circle_page_indicator_stroke_width));
        pagePaint.setColor(ContextCompat.getColor(context, R.color.circle_page_indicator_page));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.circle_page_indicator_fill));
    }

    public void setViewPager(ViewPager viewPager) {
        // Returning here keeps the same pager from getting this listener twice.
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        snapPage = currentPage;
        // A new pager can have a different page count, so the width has to be measured again, not
        // only redrawn.
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) {
            return;
        }

        // Circles are one diameter apart, centred in the view.
        float spacing = radius * 4;
        // With radius 10, spacing is 40; for 3 pages the row spans 80 between the first and last
        // centres, and in a 200-wide view without padding firstX is (200 - 80) / 2 = 60, giving
        // centres at 60, 100 and 140.
        float rowWidth = spacing * (count - 1);
        float firstX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int page = 0; page < count; page++) {
            canvas.drawCircle(firstX + page * spacing, centerY, radius, pagePaint);
        }

        // Without snap the fill slides between circles, e.g. page 1 at offset 0.5 gives position
        // 1.5, so x = 60 + 1.5 * 40 = 120; with snap it only sits on whole pages.
        float filledPosition = snap ? snapPage : currentPage + pageOffset;
        canvas.drawCircle(firstX + filledPosition * spacing, centerY, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Row width is count diameters plus count - 1 one-diameter gaps, matching the drawn
        // spacing; with radius 10 and 3 pages that is 60 + 40 + 1 = 101 plus padding.
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * radius * 2 + (count - 1) * radius * 2 + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + pagePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // In snap mode every selection moves the fill at once; otherwise only a selection made
        // while no scroll is in progress updates it, since during a scroll onPageScrolled already
        // moves it.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }
}
