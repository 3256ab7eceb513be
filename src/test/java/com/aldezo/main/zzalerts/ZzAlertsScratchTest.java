package com.aldezo.main.zzalerts;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.aldezo.main.util.SwipeGestureListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzAlertsScratchTest {
    @Test
    public void fling() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout v = new LinearLayout(a);
        v.setClickable(true);
        a.setContentView(v);
        v.setOnTouchListener(new SwipeGestureListener(a, new SwipeGestureListener.SwipeListener() {
            public void onSwipeRight() { System.out.println("RIGHT"); }
            public void onSwipeLeft() { System.out.println("LEFT"); }
        }));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float from = 288, to = 32, y = 394;
        System.out.println("SIZE " + v.getWidth() + "x" + v.getHeight() + " t=" + t);
        System.out.println("EV " + v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0)));
        for (int i = 1; i <= 4; i++) System.out.println("EV " + v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0)));
        System.out.println("EV " + v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0)));
    }
}
