package com.aldezo.main.customviews.toast;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.aldezo.main.alert.ChannelStatusType;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

/**
 * This class represents the status banner features in application. It provides UI and required methods to interact with underline UI.
 */
public class StatusBanner extends ToastBase {

    /**
     * Height of Toast/Banner View
     */
    private int slideDistance = 0;
    /**
     * Text View instance, used to display message in Toast
     */
    private TextView messageView;
    /**
     * Current displayed ChannelStatusType
     */
    private ChannelStatusType currentItem;
    /**
     * Banner view this Class is going to control
     */
    private View bar;

    /**
     * Constructor for this class. Requires instances of Context and Toast View.
     *
     * @param context  current component's context.
     * @param barView view that should be controlled by current class.
     */
    public StatusBanner(Context context, View barView) {
        // If barView has no textViewMessage child, messageView stays null and any later message
        // update throws.
        bar = barView;
        messageView = barView.findViewById(R.id.textViewMessage);
        // The slide distance in pixels equals the bar's minimum height, so each slide moves the
        // bar by exactly that much. For example, a 48dp dimension at density 2.0 gives 96 px.
        slideDistance = context.getResources().getDimensionPixelSize(R.dimen.re_status_bar_min_height);
        // State codes in this class are 0 for shown, 1 for hidden and 2 while a slide runs. A new
        // banner starts as shown, so the first updateItem slides it out.
        state = 0;
    }

    /**
     * Updates the message view to show specific {@link com.aldezo.main.alert.ChannelStatusType} instance.
     *
     * @param item instance of {@link com.aldezo.main.alert.ChannelStatusType} to be displayed on UI.
     */
    private void showMessage(ChannelStatusType item) {
        // The track's end color colors the text and its start color colors the background.
        int foregroundColor = EmailValidator.toColor(item.getBackgroundColor());  //foreground color
        int bgColor = EmailValidator.toColor(item.getTextColor());        //background color

        //Update message view
        setMessageText(item.getName());
        messageView.setTextColor(foregroundColor);
        bar.setBackgroundColor(bgColor);

        //Make bar and message visible
        bar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);

        //Update as current item
        setCurrentItem(item);
    }

    /**
     * Updates current displayed {@link com.aldezo.main.alert.ChannelStatusType} instance.
     *
     * @param item {@link com.aldezo.main.alert.ChannelStatusType} instance which is going to be currently be displayed in UI.
     */
    private void setCurrentItem(ChannelStatusType item) {
        currentItem = item;
    }

    /**
     * This method returns current state of Toast timber
     *
     * @return state of current Toast Item.
     */
    public int getState() {
        return state;
    }

    /**
     * Animate bar view to Show the Toast on screen (along with message if current item has been changed)
     *
     * @param isItemChanged flag used to indicate item change.
     */
    public void slideIn(final boolean isItemChanged) {
        // The bar starts slideDistance pixels below its resting position and moves up to it.
        TranslateAnimation slide = new TranslateAnimation(0, 0, slideDistance, 0);
        // This keeps the final transform after the animation ends. For slideOut, it is what keeps
        // the bar displaced, since its visibility is never changed there.
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setDuration(300);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set at start so the bar can be seen moving in.
                bar.setVisibility(View.VISIBLE);
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // currentItem is read when the slide ends, not when it starts, so it sees the item
                // updateItem assigned right after starting this animation.
                if (isItemChanged) {

                    //Update with new message
                    showMessage(currentItem);
                    // A changed item is shown on the bar and then slid out again, ending hidden
                    // (state 1).
                    slideOut(false);
                } else {

                    //Message unchanged, so only mark the banner as shown
                    state = 0;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bar.startAnimation(slide);
    }

    /**
     * Sets message view text to specified text.
     *
     * @param s String instance to be displayed as text on message view.
     */
    public void setMessageText(String s) {
        messageView.setText(s);
    }

    /**
     * Animate message view to hide the Toast from screen (along with message if current item has been changed)
     *
     * @param isItemChanged flag used to indicate item change.
     */
    public void slideOut(final boolean isItemChanged) {
        // The bar moves from its resting position down by slideDistance pixels.
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, slideDistance);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setDuration(300);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The text is swapped while the bar is out of view, then the bar slides back in.
                // Passing false ends the chain after one round trip.
                if (isItemChanged) {

                    //Update with new message
                    showMessage(currentItem);
                    slideIn(false);
                } else {

                    //Message unchanged, so only mark the banner as hidden
                    state = 1;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bar.startAnimation(slide);
    }

    /**
     * This method is used to update ChannelStatusType item currently being displayed by Toast, it takes care of
     * animating and updating Message view with correct message other Toast property updating.
     *
     * @param item {@link com.aldezo.main.alert.ChannelStatusType} instance which currently needs to be displayed as a message by current Toast.
     */
    public void updateItem(ChannelStatusType item) {
        //Check if currentItem is set and differs from specified item
        if (currentItem != null && item.getId() != currentItem.getId()) {
            // For a different item, a hidden bar gets the new text at once and slides in.
            // Otherwise the bar slides out first, gets the new text at the end, then slides back
            // in.
            if (state == 1) {
                //Toast is already hide, so should show the message and show it
                showMessage(item);
                slideIn(false);
            } else {
                slideOut(true);
            }
        } else {
            // For the same item, or when none was shown yet, the bar makes a full round trip whose
            // end handler displays currentItem.
            if (state == 1) {
                slideIn(true);
            } else {
                slideOut(true);
            }
        }
        // This runs before either animation ends, so the end handlers display this item. item must
        // not be null, because the end handlers pass it to showMessage.
        setCurrentItem(item);
    }
}
