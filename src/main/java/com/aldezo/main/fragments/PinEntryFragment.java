/*
 * Provides a four-digit PIN pad that either sets a new PIN by asking for it twice or collects a
 * PIN for the host to verify. Results go to the host activity through PinEntryListener. Digit
 * buttons call onClick, which fills the four slots in order, storing each digit as the slot's tag
 * while showing a bullet. Filling the fourth slot locks touch on pinView and calls checkPin, whose
 * branch depends on pinState and pinType. The host reports rejected PINs back through
 * showWrongPinAttempt, which reads the remaining attempts from SessionManager. The entered PIN is
 * saved in onSaveInstanceState and redrawn in onCreateView.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.ucemergency.R;

import java.util.Locale;

public class PinEntryFragment extends Fragment implements View.OnClickListener {

    private TextView pinDigit1;
    private TextView pinDigit2;
    private TextView pinDigit3;
    private TextView pinDigit4;
    private ImageView deleteButton;
    private TextView errorText;
    /**
     * Set in onAttach only when the host activity implements the interface. Otherwise it stays
     * null and entered PINs are not reported.
     */
    private PinEntryListener pinEntryListener;
    private TextSwitcher titleSwitcher;
    private View pinView;
    /* 55: first entry, 66: confirmation entry, 77: PIN verified */
    private int pinState = 55;
    /**
     * In setting mode this holds the first entry while the confirmation is typed. It is also the
     * value saved and restored across recreation.
     */
    private String enteredPin;
    /* 1: set a new PIN (entered twice), 2: verify an existing PIN */
    private int pinType = 1;
    /**
     * Read from the "action_type" argument, defaulting to 1. The value 2 selects the end-session
     * wording.
     */
    private int actionType;

    /**
     * Concatenates the four slot tags in order, so tags "1", "2", "3", "4" give "1234". It also
     * assigns the result to enteredPin.
     */
    private String buildPin() {

        enteredPin = (String) pinDigit1.getTag();
        enteredPin = enteredPin + pinDigit2.getTag();
        enteredPin = enteredPin + pinDigit3.getTag();
        enteredPin = enteredPin + pinDigit4.getTag();

        return enteredPin;

    }

    private void checkPin() {

        // In verify mode the PIN goes straight to the listener. Input stays locked until the host
        // calls clearPin or showWrongPinAttempt.
        if (pinState == 55 && pinType == 2) {

            enteredPin = buildPin();
            PinEntryFragment.disableTouchInput(pinView);

            if (pinEntryListener != null) {
                pinEntryListener.onPinEntered(enteredPin);
            }

        } else if (pinState == 55 && pinType == 1) {

            // In setting mode, after the first entry and a 250 ms delay, the title switches, the
            // slots clear and the state moves to confirmation.
            titleSwitcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (titleSwitcher != null) {
                        titleSwitcher.setText(getString(R.string.verify_pin));
                        pinDigit1.setText(null);
                        pinDigit2.setText(null);
                        pinDigit3.setText(null);
                        pinDigit4.setText(null);
                        pinState = 66;

                        // setText(null) leaves each slot's tag untouched, so buildPin still
                        // returns the first entry here. That value is the one the confirmation
                        // must match.
                        enteredPin = buildPin();
                        PinEntryFragment.enableTouchInput(pinView);
                    }
                }
            }, 250);

        } else {

            // The confirmation is built into a separate local, so enteredPin keeps the first entry
            // for the comparison.
            String enteredPinMatch;

            enteredPinMatch = (String) pinDigit1.getTag();
            enteredPinMatch = enteredPinMatch + pinDigit2.getTag();
            enteredPinMatch = enteredPinMatch + pinDigit3.getTag();
            enteredPinMatch = enteredPinMatch + pinDigit4.getTag();

            // Digits have no case, so this works as an exact match: "1234" against "1234"
            // succeeds, and "1234" against "1243" fails.
            if (enteredPinMatch.equalsIgnoreCase(enteredPin)) {

                titleSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (titleSwitcher != null) {
                            showPinVerified();
                            // State 77 makes onClick ignore all further taps. The listener then
                            // gets the confirmed PIN and touch stays locked.
                            pinState = 77;
                            deleteButton.setVisibility(View.GONE);

                            if (pinEntryListener != null) {
                                pinEntryListener.onPinEntered(enteredPin);
                            }
                            disableTouchInput(pinView);
                        }
                    }
                }, 250);

            } else {

                // On a mismatch the title returns to set-PIN, the error is shown with a vibration
                // and a shake, and the flow restarts from a first entry with the earlier PIN
                // discarded.
                if (titleSwitcher != null) {
                    titleSwitcher.setText(getString(R.string.set_pin));
                }
                showPinError();
                errorText.setVisibility(View.VISIBLE);

                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(150);

                Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                errorText.startAnimation(animationShake);

                pinState = 55;
                pinDigit1.setText(null);
                pinDigit2.setText(null);
                pinDigit3.setText(null);
                pinDigit4.setText(null);
                enteredPin = null;
                PinEntryFragment.enableTouchInput(pinView);

            }

        }
    }

    private void showPinError() {

        // The cast assumes errorText's background is a GradientDrawable. Recolouring it and
        // swapping the icon turns the shared message view into an error banner.
        GradientDrawable backgroundShape = (GradientDrawable) errorText.getBackground();
        backgroundShape.setColor(ContextCompat.getColor(getActivity(), R.color.re_color_pin_error_background));

        errorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.re_color_pin_error_text));
        errorText.setAlpha(1f);

        Drawable errorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_work_alone_error);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // intrinsic size.
        int h = errorDrawable.getIntrinsicHeight();
        errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), h);

        errorText.setCompoundDrawables(errorDrawable, null, null, null);
        errorText.setText(getString(R.string.pin_not_verified));
    }

    /**
     * Converts screen height from pixels to dp. For example, 1280 px at density 2.0 is 640 dp and
     * not small, while 1000 px at 2.0 is 500 dp and counts as small.
     */
    private boolean isSmallScreen() {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;

        return dpHeight < 600;

    }

    /**
     * Shows the same banner as showPinError but in the success colours. It starts transparent and
     * fades in, whereas the error banner appears at once.
     */
    private void showPinVerified() {

        GradientDrawable backgroundShape = (GradientDrawable) errorText.getBackground();
        backgroundShape.setColor(ContextCompat.getColor(getActivity(), R.color.re_color_session_updated_background));

        errorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.re_color_session_updated_text));

        Drawable checkmarkDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_work_alone_checkmark);
        int h = checkmarkDrawable.getIntrinsicHeight();
        checkmarkDrawable.setBounds(0, 0, checkmarkDrawable.getIntrinsicWidth(), h);

        errorText.setCompoundDrawables(checkmarkDrawable, null, null, null);
        errorText.setText(getString(R.string.pin_verified));

        errorText.setAlpha(0f);
        errorText.setVisibility(View.VISIBLE);
        errorText.animate().alpha(1f).start();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host calls this after it rejects a PIN. With 3 attempts allowed, 2 remaining gives 1
     * incorrect attempt and the singular string, and 1 remaining gives 2 and the plural string. At
     * 0 remaining the session is marked "locked" and the activity finishes after one second.
     */
    public void showWrongPinAttempt() {

        showPinError();
        enableTouchInput(pinView);

        int allowedAttempts = 3;
        int remainingAttempts = SessionManager.getInstance().getSession().getAuthorizationAttempts();
        int numberOfIncorrectAttempts = allowedAttempts - remainingAttempts;

        errorText.setVisibility(View.VISIBLE);

        if (numberOfIncorrectAttempts == 1) {
            errorText.setText(String.format(Locale.CANADA, getString(R.string.pin_verification_failed), numberOfIncorrectAttempts));
        } else {
            errorText.setText(String.format(Locale.CANADA, getString(R.string.pin_verification_failed_plural), numberOfIncorrectAttempts));
        }

        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(150);

        Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        errorText.startAnimation(animationShake);

        enteredPin = null;

        pinDigit1.setText(null);
        pinDigit2.setText(null);
        pinDigit3.setText(null);
        pinDigit4.setText(null);

        if (remainingAttempts == 0) {
            SessionManager.getInstance().getSession().setState("locked");
            errorText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            }, 1000);
        }

    }

    /**
     * Clears the slots and the stored PIN and re-enables touch. It leaves pinState and the message
     * banner as they are.
     */
    public void clearPin() {

        enteredPin = null;

        pinDigit1.setText(null);
        pinDigit2.setText(null);
        pinDigit3.setText(null);
        pinDigit4.setText(null);

        enableTouchInput(pinView);

    }

    /**
     * The error text becomes INVISIBLE, so it keeps its space in the layout, while the delete
     * button is removed with GONE.
     */
    public void hideDeleteButtonAndError() {
        deleteButton.setVisibility(View.GONE);
        errorText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {

        // Only states 55 and 66 accept digits, so taps after a confirmed PIN (state 77) are
        // ignored.
        if (pinState != 55 && pinState != 66) {
            return;
        }

        // In setting mode, typing a digit hides any earlier mismatch message.
        if (pinType == 1) {
            errorText.setVisibility(View.INVISIBLE);
        }

        // Fills the first empty slot, using the tapped button's label as the digit. For example,
        // tapping "7" with two slots filled puts a bullet in slot three and the tag "7" on it.
        if (pinDigit1.getText() == null || pinDigit1.getText().length() == 0) {

            /* 8226 is the Unicode value of the bullet character */
            pinDigit1.setText("\u2022");
            pinDigit1.setTag(((Button) view).getText());

        } else if (pinDigit2.getText() == null || pinDigit2.getText().length() == 0) {

            pinDigit2.setText("\u2022");
            pinDigit2.setTag(((Button) view).getText());

        } else if (pinDigit3.getText() == null || pinDigit3.getText().length() == 0) {

            pinDigit3.setText("\u2022");
            pinDigit3.setTag(((Button) view).getText());

        } else if (pinDigit4.getText() == null || pinDigit4.getText().length() == 0) {

            pinDigit4.setText("\u2022");
            pinDigit4.setTag(((Button) view).getText());

            // Touch is locked before the check, so no further tap lands while checkPin's delayed
            // branches are pending.
            PinEntryFragment.disableTouchInput(pinView);

            checkPin();

        }

    }

    /**
     * Recursively installs a listener that consumes every touch on v and all its descendants. A
     * listener on the parent alone would not stop its children from receiving touches, hence the
     * recursion.
     */
    public static void disableTouchInput(View v) {

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                disableTouchInput(vg.getChildAt(i));
            }
        }

    }

    /**
     * Removes the touch listener from v and every descendant, including any listener set by other
     * code.
     */
    public static void enableTouchInput(View v) {

        v.setOnTouchListener(null);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enableTouchInput(vg.getChildAt(i));
            }
        }

    }

    /**
     * The two values are stored as arguments and read back in onCreateView.
     */
    public static PinEntryFragment newInstance(int pinType, int actionType) {
        PinEntryFragment f = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putInt("key_pin_type", pinType);
        args.putInt("action_type", actionType);
        f.setArguments(args);
        return f;
    }

    public PinEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the PIN string is saved. pinState is not saved, so a recreated fragment starts at
        // its field default of 55.
        outState.putString("key_pin", enteredPin);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (!visible) {
            return;
        }

        if (isResumed()) {

            titleSwitcher.setText(getString(R.string.set_pin));
            pinState = 55;
            pinDigit1.setText(null);
            pinDigit2.setText(null);
            pinDigit3.setText(null);
            pinDigit4.setText(null);
            enteredPin = null;
            errorText.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            enableTouchInput(pinView);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement PinEntryListener.
        // The exception is caught, so the listener stays null.
        try {
            pinEntryListener = (PinEntryListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, pinType keeps its field default of 1. With arguments but no
        // "key_pin_type" key, getInt returns 0.
        if (getArguments() != null) {
            pinType = getArguments().getInt("key_pin_type");
            actionType = getArguments().getInt("action_type", 1);
        }

        View v = inflater.inflate(R.layout.fragment_solo_safe_pin_entry, container, false);

        Button button0 = v.findViewById(R.id.buttonPIN0);
        Button button1 = v.findViewById(R.id.buttonPIN1);
        Button button2 = v.findViewById(R.id.buttonPIN2);
        Button button3 = v.findViewById(R.id.buttonPIN3);
        Button button4 = v.findViewById(R.id.buttonPIN4);
        Button button5 = v.findViewById(R.id.buttonPIN5);
        Button button6 = v.findViewById(R.id.buttonPIN6);
        Button button7 = v.findViewById(R.id.buttonPIN7);
        Button button8 = v.findViewById(R.id.buttonPIN8);
        Button button9 = v.findViewById(R.id.buttonPIN9);

        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);

        pinView = v.findViewById(R.id.pinView);

        pinDigit1 = v.findViewById(R.id.textViewPIN1);
        pinDigit2 = v.findViewById(R.id.textViewPIN2);
        pinDigit3 = v.findViewById(R.id.textViewPIN3);
        pinDigit4 = v.findViewById(R.id.textViewPIN4);
        deleteButton = v.findViewById(R.id.buttonDelete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last filled slot, scanning back from the fourth. Tags are left in
                // place and are overwritten when the slot is filled again.
                if (pinDigit4.getText() != null && pinDigit4.getText().length() > 0) {
                    /* Remove the fourth char */
                    pinDigit4.setText(null);
                } else if (pinDigit3.getText() != null && pinDigit3.getText().length() > 0) {
                    /* Remove the third char */
                    pinDigit3.setText(null);
                } else if (pinDigit2.getText() != null && pinDigit2.getText().length() > 0) {
                    /* Remove the second char */
                    pinDigit2.setText(null);
                } else if (pinDigit1.getText() != null && pinDigit1.getText().length() > 0) {
                    /* Remove the first char */
                    pinDigit1.setText(null);
                }
            }
        });

        TextView titleText = v.findViewById(R.id.textViewTitle);
        titleSwitcher = v.findViewById(R.id.textSwitcher);

        TextView textRationale = v.findViewById(R.id.textViewRationale);

        // Setting mode only wires push-up animations on the title switcher. Verify mode sets the
        // heading and title text, with different text for the end-session action.
        if (pinType == 1) {
            titleSwitcher.setInAnimation(getActivity(), R.anim.push_up_in);
            titleSwitcher.setOutAnimation(getActivity(), R.anim.push_up_out);
        } else if (pinType == 2) {
            titleText.setText(getString(R.string.modify_work_alone_session));
            if (actionType == 2) {
                textRationale.setText(getString(R.string.pin_verify_ending_session_title));
                titleSwitcher.setText(getString(R.string.verify_pin));
            } else {
                titleSwitcher.setText(getString(R.string.pin_verify_title));
            }
        }

        // This applies in both modes and runs after the block above, so it overrides the heading
        // set there.
        if (actionType == 2) {
            titleText.setText(getString(R.string.end_work_alone_session));
        }

        // On small screens the heading is hidden, and the rationale is hidden too unless this is
        // the end-session action.
        if (isSmallScreen()) {

            titleText.setVisibility(View.GONE);

            if (actionType != 2) {
                textRationale.setVisibility(View.GONE);
            }

        }

        if (savedInstanceState != null) {
            enteredPin = savedInstanceState.getString("key_pin");
        }

        // Each restored bullet gets its digit back as the tag, as a key press would set it.
        if (enteredPin != null) {
            // For example, a saved "12" fills slots one and two with bullets and tags "1" and "2".
            // The switch skips any characters beyond the fourth.
            for (int x = 0; x < enteredPin.length(); x++) {
                switch (x) {
                    case 0:
                        pinDigit1.setText("\u2022");
                        pinDigit1.setTag(String.valueOf(enteredPin.charAt(x)));
                        break;
                    case 1:
                        pinDigit2.setText("\u2022");
                        pinDigit2.setTag(String.valueOf(enteredPin.charAt(x)));
                        break;
                    case 2:
                        pinDigit3.setText("\u2022");
                        pinDigit3.setTag(String.valueOf(enteredPin.charAt(x)));
                        break;
                    case 3:
                        pinDigit4.setText("\u2022");
                        pinDigit4.setTag(String.valueOf(enteredPin.charAt(x)));
                        break;
                }
            }
        }

        // errorText is looked up last because nothing earlier in this method uses it, and it
        // starts hidden.
        errorText = v.findViewById(R.id.textViewPINError);
        errorText.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The host activity implements this. It receives the four-digit string after a verify entry or
     * after a matching confirmation.
     */
    public interface PinEntryListener {
        void onPinEntered(String pin);
    }
}
