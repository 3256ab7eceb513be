package com.aldezo.main.customviews.toast;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.aldezo.ucemergency.R;

/**
 * This class provides a Toast that slides in and out vertically, showing a primary and a secondary message.
 */
public class QuickReturnToast extends ToastBase {

    private View toastView;
    private TextView primaryText;
    private TextView secondaryText;
    /**
     * These are static and shared by every toast. Each constructor overwrites fromY and each first
     * layout overwrites toastHeight; the literals apply only until then.
     */
    private static float fromY = 50;
    private static float toastHeight = 200;
    private QuickReturnListener listener;

    /**
     * This constructor creates Toast instance and initializes it. This requires {@link android.content.Context} instance to extract required
     * resources like dimensions. Root of Toast UI needs to be specified along with {@link QuickReturnListener} listener.
     *
     * @param context  Context instance will be used to extract required resources like dimensions.
     * @param root     View instance with root of view to be controlled via Toast.
     * @param listener {@link QuickReturnListener} listener to listen on Toast changes.
     */
    public QuickReturnToast(Context context, final View root, QuickReturnListener listener) {
        state = 0;
        toastView = root;
        // root needs children textViewMessage1 and textViewMessage2. Otherwise these stay null and
        // the setters throw.
        primaryText = root.findViewById(R.id.textViewMessage1);
        secondaryText = root.findViewById(R.id.textViewMessage2);
        fromY = context.getResources().getDimensionPixelSize(R.dimen.re_quick_return_toast_from_y_value);
        this.listener = listener;
        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws IllegalStateException.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Left padding is 5% of the root width, so a 1080 px wide root gives 54 px.
                    // The other paddings are kept.
                    primaryText.setPadding((int) (root.getWidth() * 0.05), primaryText.getPaddingTop(),
                            primaryText.getPaddingRight(), primaryText.getPaddingBottom());
                    // listener must not be null, because it is called here on the first layout.
                    listener.onHeightMeasured(root.getHeight());
                    toastHeight = root.getHeight();
                    // removeOnGlobalLayoutListener exists only from API 16; older versions have
                    // only the old name. Removing the listener makes it run once, so padding and
                    // height come from the first layout only.
                    if (Build.VERSION.SDK_INT < 16) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Make or hide the Secondary text view based on specified flag.
     *
     * @param visible flag used to indicate whether to make or hide secondary text View.
     */
    public void setSecondaryVisible(boolean visible) {
        if (visible) {
            secondaryText.setVisibility(View.VISIBLE);
        } else {
            secondaryText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the secondary text view's text with specified text.
     *
     * @param s text to be displayed as a text in secondary text view.
     */
    public void setSecondaryText(String s) {
        secondaryText.setText(s);
    }

    /**
     * Make or hide the Primary text view based on specified flag.
     *
     * @param visible flag used to indicate whether to make or hide primary text View.
     */
    public void setPrimaryVisible(boolean visible) {
        if (visible) {
            primaryText.setVisibility(View.VISIBLE);
        } else {
            primaryText.setVisibility(View.GONE);
        }
    }


    /**
     * This method returns current state of Toast timber, if it visible or hidden.
     *
     * @return state of current Toast Item.
     */
    public int getState() {
        return state;
    }

    /**
     * Saves current state of Toast into instance of {@link android.os.Bundle},
     * should be called when {@link android.app.Activity#onSaveInstanceState(android.os.Bundle)} for activity which is controlling view
     * associated with this Toast.
     *
     * @param outState {@link android.os.Bundle} instance to save current state of the Toast.
     */
    public void saveState(Bundle outState) {
        // Only the two texts are saved, under the same keys restoreState reads; state and position
        // are not saved.
        outState.putString("KEY_QUICK_RETURN_TOAST_MESSAGE_1", primaryText.getText().toString());
        outState.putString("KEY_QUICK_RETURN_TOAST_MESSAGE_2", secondaryText.getText().toString());
    }

    /**
     * Updates Primary Text View text with specified text.
     *
     * @param s text to be set as a text in Primary text view.
     */
    public void setPrimaryText(String s) {
        primaryText.setText(s);
    }

    /**
     * Restore Toast current state from specified Instance of {@link android.os.Bundle}.
     *
     * @param savedState {@link android.os.Bundle} instance from where Toast state shall be restored.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            // A missing key gives null, which is passed straight to setText.
            setPrimaryText(savedState.getString("KEY_QUICK_RETURN_TOAST_MESSAGE_1"));
            setSecondaryText(savedState.getString("KEY_QUICK_RETURN_TOAST_MESSAGE_2"));
        }
    }

    /**
     * Slides the Toast view into visible state, unless an animation is running. The slide is animated if the flag is true.
     *
     * @param isAnimated flag used to indicate whether to animate view visibility.
     */
    public void show(boolean isAnimated) {
        // Calls are ignored only while state is 2, which only hide sets while it runs. show never
        // sets it, so overlapping show calls both run.
        if (state != 2) {
            // The view moves from fully above its resting place down to fromY. With height 200 and
            // fromY 50, translationY goes from -200 to 50 px.
            ObjectAnimator animator = ObjectAnimator.ofFloat(toastView, "translationY", -toastHeight, fromY);
            if (isAnimated) {
                animator.setDuration(300);
            } else {
                // A zero duration still fires the listener callbacks, so state and the listener
                // update as on the animated path.
                animator.setDuration(0);
            }
            // This is a static setting, so it applies to every animator in the process, not only
            // this one.
            ValueAnimator.setFrameDelay(0);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // View.VISIBLE is 0, so state becomes 0 here.
                    state = View.VISIBLE;
                    listener.onShown();
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }
            });
            animator.start();
        }
    }

    /**
     * Slides the Toast view out of sight, unless an animation is running. The slide is animated if the flag is true.
     *
     * @param isAnimated flag used to indicate whether to animate view visibility.
     */
    public void hide(boolean isAnimated) {
        if (state != 2) {
            // This is the reverse of show: from fromY back up to -toastHeight, out of sight above.
            ObjectAnimator animator = ObjectAnimator.ofFloat(toastView, "translationY", fromY, -toastHeight);
            if (isAnimated) {
                animator.setDuration(300);
            } else {
                animator.setDuration(0);
            }
            ValueAnimator.setFrameDelay(0);
            animator.setStartDelay(0);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    // This blocks further show and hide calls until the slide ends.
                    state = 2;
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    state = 1;
                    // The view stays VISIBLE and is kept out of sight by translationY alone.
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }
            });
            animator.start();
        }
    }

    public interface QuickReturnListener {
        /**
         * Triggered when the height of the quick return toast has been measured.
         *
         * @param height The measured height of the quick return toast.
         */
        void onHeightMeasured(int height);

        /**
         * Triggered when the show animation of the quick return toast has ended.
         */
        void onShown();
    }

}
