/*
 * Reports keyboard opening and closing to a listener by watching the height of the view with id
 * rootContent on every global layout pass; no listener is fired while the height stays the same.
 */
package com.aldezo.main.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aldezo.ucemergency.R;

public class KeyboardVisibility {
    public interface OnKeyboardVisibilityListener {

        void onVisibilityChanged(boolean visible);
    }

    public static void watchKeyboardVisibility(Activity activity, final OnKeyboardVisibilityListener listener) {
        // Must be called after the activity's content view containing R.id.rootContent is set;
        // otherwise rootView is null and the next line throws.
        final View rootView = activity.findViewById(R.id.rootContent);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout pass only records the height without firing; for
            // example, 1800 then 1100 reports visible=true.
            private int previousHeight;
            @Override
            public void onGlobalLayout() {

                int height = rootView.getHeight();

                // a shrinking root view means the keyboard opened, a growing one that it closed
                if (previousHeight != 0) {
                    if (previousHeight > height) {
                        listener.onVisibilityChanged(true);
                    } else if (previousHeight < height) {
                        listener.onVisibilityChanged(false);
                    }
                }

                previousHeight = height;

            }
        });
    }
}
