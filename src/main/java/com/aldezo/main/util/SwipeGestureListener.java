/*
 * Turns horizontal flings on a view into left or right swipe callbacks. onTouch passes each event
 * to a GestureDetector, which calls back onDown and onFling; onDown returns true so the detector
 * keeps receiving the gesture.
 */
package com.aldezo.main.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	GestureDetector detector;
	SwipeListener listener;

	public SwipeGestureListener(Context ctx, SwipeListener listener) {
		this(ctx, null, listener);
	}

    public SwipeGestureListener(Context ctx, GestureDetector gestureDetector, SwipeListener listener) {
        // Without a supplied detector, one is created that reports gestures to this object.
        if (gestureDetector == null)
            gestureDetector = new GestureDetector(ctx, this);

        this.listener = listener;
        this.detector = gestureDetector;
    }

    @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final int SWIPE_MIN_DISTANCE = 120;
        final int SWIPE_MAX_OFF_PATH = 250;
        final int SWIPE_THRESHOLD_VELOCITY = 200;
      		try {
      			// A fling is dropped when vertical drift exceeds 250 px; a swipe needs over 120 px
      			// of horizontal travel and over 200 px/s horizontal speed, so moving from x=400 to
      			// x=250 at 300 px/s with 40 px drift calls onSwipeLeft.
      			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

      			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
      				if (listener != null) listener.onSwipeLeft();
      			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
      				if (listener != null) listener.onSwipeRight();
      		}
      		} catch (Exception e) {
      		}
	      // SimpleOnGestureListener returns false here, so the fling is reported as not consumed
	      // even after a callback ran.
	      return super.onFling(e1, e2, velocityX, velocityY);
    }

    // The down must be consumed, or a view that is not clickable never gets the rest of the gesture.
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public interface SwipeListener {
        void onSwipeRight();
        void onSwipeLeft();
    }
}
