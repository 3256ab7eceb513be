/*
 * Draws a progress ring as an arc whose length follows sweepAngle, where 1 is a full circle, and
 * whose colour follows an integer state. animateSweepTo animates sweepAngle over one second
 * through ObjectAnimator and redraws on each frame. It then fades the paint colour to the colour
 * for the current state over another second. The state must therefore be set before the sweep ends
 * for the colour to change, because setState alone neither recolours nor redraws.
 */
package com.aldezo.main.customviews;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aldezo.ucemergency.R;

public class WorkAloneProgressIndicator extends View {
    private RectF bounds;

    Paint paint;
    /**
     * A fraction of a full turn: 0.25 draws a quarter circle.
     */
    private float sweepAngle = 0.f;

    private int inset;
    private int strokeWidth;
    private int state;

    /**
     * Static, so each initialize call overwrites these for every instance with colours from the
     * latest context.
     */
    private static int colorNormal;
    private static int colorWarning;
    private static int colorCritical;

    public WorkAloneProgressIndicator(Context context) {
        super(context);
        initialize(context);
    }

    public WorkAloneProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public WorkAloneProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @TargetApi(21)
    public WorkAloneProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        this.state = 0;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.inset =
                context.getResources().getDimensionPixelSize(R.dimen.work_alone_progress_inset);
        this.strokeWidth =
                context.getResources().getDimensionPixelSize(R.dimen.work_alone_progress_stroke_width);

        this.colorNormal = ContextCompat.getColor(context, R.color.work_alone_progress_color_normal);
        this.colorWarning = ContextCompat.getColor(context, R.color.work_alone_progress_color_warning);
        this.colorCritical = ContextCompat.getColor(context, R.color.work_alone_progress_color_critical);

        // The measured size is still zero during construction; onDraw resets the bounds on every
        // draw, so this only allocates the rectangle.
        this.bounds = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());

        this.paint.setColor( getColorForState() );
    }

    private int getColorForState() {
        int color;

        // States 0, 1 and 2 select normal, warning and critical; any other value falls back to
        // normal.
        if(getState() == 0) {
            color = colorNormal;
        } else if(getState() == 1) {
            color = colorWarning;
        } else if(getState() == 2) {
            color = colorCritical;
        } else {
            color = colorNormal;
        }

        return color;
    }

    public int getState() {
        return this.state;
    }

    private float getSweepAngle() {
        return this.sweepAngle;
    }

    /**
     * The ObjectAnimator in animateSweepTo calls this by the property name sweepAngle, so renaming
     * it breaks the animation; it does not redraw by itself.
     */
    public void setSweepAngle(float angle) {
        this.sweepAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every draw so size changes are picked up; a 200 px view with inset 10
        // gives the rectangle from 10,10 to 190,190.
        bounds.set(inset, inset, getMeasuredWidth() - inset, getMeasuredHeight() - inset);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);

        // The fraction becomes whole degrees, truncated, so 0.5 gives 180; starting at 270, the
        // top, a negative sweep runs counter-clockwise.
        int translatedAngle = (int) (this.sweepAngle * 360);
        canvas.drawArc(bounds, 270, -translatedAngle, false, paint);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void animateSweepTo(float angle) {
        invalidate();

        // Both start and end values are given, so the animator begins at the present angle without
        // reading a getter.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "sweepAngle", this.sweepAngle, angle);
        animation.setDuration(1000);
        // setSweepAngle does not redraw, so every frame calls invalidate here.
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Starts from the current paint colour, so the fade runs even when the state is
                // unchanged, blending a colour with itself for one second.
                final int startValue = paint.getColor();
                final int endValue = getColorForState();

                ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startValue, endValue);
                colorAnimator.setDuration(1000);
                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // ArgbEvaluator yields a boxed Integer, which is unboxed to the colour
                        // int.
                        paint.setColor( (int) valueAnimator.getAnimatedValue() );
                        invalidate();
                    }
                });
                colorAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        animation.start();
    }
}
