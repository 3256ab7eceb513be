package com.aldezo.main.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldezo.ucemergency.R;

/**
 * Slide-to-unlock bar: a caption behind a thumb that must be dragged to the end of the track.
 * Letting go short of the end slides the thumb back; reaching the end holds it there and calls
 * OnUnlockListener.onUnlock once.
 */
public class SlidingButton extends FrameLayout {

    public interface OnUnlockListener {
        void onUnlock();
    }

    /* Progress, out of 100, the thumb must reach to count as unlocked */
    private static final int UNLOCK_THRESHOLD = 95;

    private TextView captionView;
    private SeekBar slider;
    private OnUnlockListener onUnlockListener;
    /**
     * Once true, touches on the thumb are refused, so the thumb cannot be dragged back.
     */
    private boolean unlocked = false;

    public SlidingButton(Context context) {
        super(context);
        initialize(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SlidingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        setBackgroundResource(R.drawable.sliding_button_background);

        // Added before the slider, so FrameLayout draws the caption underneath the thumb.
        captionView = new TextView(context);
        captionView.setGravity(Gravity.CENTER);
        captionView.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        slider = new SeekBar(context);
        // Out of 100, so progress maps directly to the threshold and to the caption alpha.
        slider.setMax(100);
        slider.setThumb(ContextCompat.getDrawable(context, R.drawable.sliding_button_thumb));
        // A transparent progress drawable hides the filled part of the track and leaves the
        // background visible.
        slider.setProgressDrawable(ContextCompat.getDrawable(context, android.R.color.transparent));
        // Half a thumb of padding at each end keeps the whole thumb inside the track.
        int halfThumb = slider.getThumb().getIntrinsicWidth() / 2;
        // Integer division: a 47 px thumb gives 23 px on each side.
        slider.setPadding(halfThumb, 0, halfThumb, 0);
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));

        // Only a touch that starts on the thumb may move it, so tapping the far end of the track
        // does not unlock.
        slider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returning true consumes ACTION_DOWN so the SeekBar does not start tracking.
                    // The event x is shifted by padding and thumb offset into the coordinates of
                    // the thumb bounds.
                    return unlocked || !slider.getThumb().getBounds().contains(
                            (int) event.getX() - slider.getPaddingLeft() + slider.getThumbOffset(),
                            (int) event.getY() - slider.getPaddingTop());
                }
                // Other actions go on to the SeekBar as usual.
                return false;
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Also fires for programmatic setProgress, so setUnlocked(false) brings the caption
            // back. Example: progress 40 gives alpha 0.6, and 100 gives 0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The caption fades out as the thumb moves over it.
                captionView.setAlpha(1f - progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 95 to 100 counts as unlocked, and the thumb is then moved fully to 100.
                if (seekBar.getProgress() >= UNLOCK_THRESHOLD) {
                    setUnlocked(true);
                    if (onUnlockListener != null) {
                        // Called only at the end of a drag. A direct call to setUnlocked(true)
                        // never calls the listener.
                        onUnlockListener.onUnlock();
                    }
                } else {
                    // Short of the threshold, the thumb goes back to 0 and never stays midway.
                    setUnlocked(false);
                }
            }
        });
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    /**
     * true holds the thumb at the end of the track; false puts it back at the start.
     */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // Code can call setUnlocked(false) to reset the button after an unlock.
        slider.setProgress(unlocked ? slider.getMax() : 0);
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        this.onUnlockListener = onUnlockListener;
    }
}
