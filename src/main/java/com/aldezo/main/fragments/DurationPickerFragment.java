/*
 * Lets the user pick a session length from six preset buttons or a SeekBar, and reports it to the
 * host activity. SeekBar progress is kept in the duration field and counts minutes above a
 * 30-minute floor, so progress 0 means 30 minutes, and every listener call passes duration + 30. A
 * preset click sets the bar, and each programmatic progress change runs through onProgressChanged
 * into updateFloatingLabel. That method places a text label over the thumb, shows the projected
 * end time and notifies the listener. The start value comes from the arguments, and saved state
 * overrides it.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DurationPickerFragment extends Fragment implements View.OnClickListener {
    private ArrayList<Button> durationButtons;
    private SeekBar seekBar;
    private TextView floatingDurationText, durationText;
    /**
     * Minutes above the 30-minute floor: 0 means 30 minutes and 60 means 90. onProgressChanged
     * keeps it equal to the bar's progress.
     */
    private int duration = 0;

    private OnDurationSetListener durationListener;

    /**
     * Receives total minutes, progress plus 30. The host activity must implement it, or onAttach
     * throws a ClassCastException.
     */
    public interface OnDurationSetListener {
        void onDurationSet(int duration);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && isResumed()) {
            // Posted so the SeekBar and label are laid out before the label is placed, because
            // their widths are 0 until then. It re-applies the stored duration whenever the
            // fragment becomes visible while resumed.
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(duration);
                    floatingDurationText.setAlpha(1.0f);
                    updateFloatingLabel();
                }
            });
        }
    }

    /**
     * Leaves only the clicked preset selected and moves the bar to its tag minus 30. For example,
     * the 90-minute button gives progress 60, shown as 1.50 hours. If that changes the progress,
     * onProgressChanged records duration and refreshes the label, which already notifies the
     * listener.
     */
    public void onClick(View view) {
        view.setSelected(true);

        for (Button btn : durationButtons) {
            if (btn != view)
                btn.setSelected(false);
        }

        // Seek bar progress starts at 30 minutes
        seekBar.setProgress((Integer) view.getTag() - 30);

        // Hosts can therefore get the same minute count twice for one click. If the bar was
        // already at that value, this is the only call.
        if (durationListener != null)
            durationListener.onDurationSet(duration + 30);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        durationButtons = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the argument, so the saved-state branch in onCreateView overrides
        // the value given to newInstance.
        outState.putInt("key_duration", duration);
    }

    /**
     * duration is SeekBar progress, not total minutes, so pass 30 for a one-hour session.
     * isModifyWorkAlone swaps the title text.
     */
    public static DurationPickerFragment newInstance(int duration, boolean isModifyWorkAlone) {
        DurationPickerFragment fragment = new DurationPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_duration", duration);
        bundle.putBoolean("key_is_modify", isModifyWorkAlone);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updateFloatingLabel() {
        // Total minutes, which is 30 plus progress: progress 60 gives 1.5 hours, or 90 minutes.
        int minutes = (int) (toHours(seekBar.getProgress()) * 60);
        showEndTime(minutes);

        int left = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Thumb x is the left padding plus this progress's share of the track. Example: width 1000
        // with 50 px padding on each side leaves 900, and progress 345 of 690 gives 50 + 450 =
        // 500.
        left = (seekBar.getPaddingLeft()) + (left * seekBar.getProgress() / seekBar.getMax());

        String durationStr = String.format(Locale.CANADA, "%.2f hours", toHours(seekBar.getProgress()));
        floatingDurationText.setText(durationStr);
        // getWidth below still returns the width from the last layout pass, not the width of the
        // new text.
        floatingDurationText.requestLayout();

        left = left - floatingDurationText.getWidth() / 2 +
                ((LinearLayout.LayoutParams) seekBar.getLayoutParams()).leftMargin;

        int lrMargin = ((LinearLayout.LayoutParams) seekBar.getLayoutParams()).leftMargin;

        if (left < lrMargin * 2) {
            left = lrMargin * 2;  // Make label not overlap with edges
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // If the label's right side, plus the margin and the SeekBar's right padding, would pass
        // the screen width, the label is pinned flush to that limit.
        if (left + lrMargin + floatingDurationText.getWidth() + seekBar.getPaddingRight() > metrics.widthPixels) {
            left = metrics.widthPixels - lrMargin - floatingDurationText.getWidth() -
                    seekBar.getPaddingRight();
        }

        floatingDurationText.setX(left);

        if (durationListener != null)
            durationListener.onDurationSet(duration + 30);
    }

    /**
     * Shows now plus duration minutes as 12-hour clock time, so 90 minutes at 2:15 PM shows 3:45
     * PM. The parameter shadows the field and holds total minutes. At the 720-minute maximum the
     * product is 43,200,000 ms, which fits in an int.
     */
    private void showEndTime(int duration) {
        if (durationText != null) {
            Date date = new Date();
            date.setTime(System.currentTimeMillis() + duration * 60 * 1000);
            CharSequence sequence = DateFormat.format("h:mm a", date);

            durationText.setText(sequence);
        }
    }

    /**
     * Progress 0 maps to 0.5 hours and the maximum, 690, maps to 12 hours.
     */
    private float toHours(int progress) {
        return 0.5f + progress / 60.0f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            durationListener = (OnDurationSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("OnDurationSet callbacks not implements");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solo_safe_duration, container, false);

        durationText = view.findViewById(R.id.textViewDuration);

        Button duration1 = view.findViewById(R.id.buttonDuration1);
        // Each preset's tag is its total minutes, from 60 to 210 in steps of 30. onClick subtracts
        // 30 to get progress.
        duration1.setTag(60);
        durationButtons.add(duration1);
        duration1.setOnClickListener(this);

        Button duration2 = view.findViewById(R.id.buttonDuration2);
        duration2.setOnClickListener(this);
        duration2.setTag(90);
        durationButtons.add(duration2);

        Button duration3 = view.findViewById(R.id.buttonDuration3);
        duration3.setOnClickListener(this);
        duration3.setTag(120);
        durationButtons.add(duration3);

        Button duration4 = view.findViewById(R.id.buttonDuration4);
        duration4.setOnClickListener(this);
        duration4.setTag(150);
        durationButtons.add(duration4);

        Button duration5 = view.findViewById(R.id.buttonDuration5);
        duration5.setOnClickListener(this);
        duration5.setTag(180);
        durationButtons.add(duration5);

        Button duration6 = view.findViewById(R.id.buttonDuration6);
        duration6.setOnClickListener(this);
        duration6.setTag(210);
        durationButtons.add(duration6);

        boolean isModifyWorkAlone = false;

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setMax(23 * 30);
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingDurationText.setAlpha(1.0f);
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recorded first, so updateFloatingLabel reports this progress. For a user drag the
                // nested callback below then records the snapped value.
                duration = progress;

                // Example: a drag to 52 is reset to 45, which is 1.25 hours, and the nested
                // callback arrives with fromUser false and refreshes the label. A drag that lands
                // on a multiple of 15 causes no nested callback, so the label waits for
                // onStopTrackingTouch.
                if (fromUser)
                    seekBar.setProgress(((progress / 15) * 15));
                else {
                    floatingDurationText.setAlpha(1.0f);
                    updateFloatingLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A dragged value need not match a preset, so all preset highlights are cleared.
                for (Button button : durationButtons)
                    button.setSelected(false);

                floatingDurationText.setAlpha(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateFloatingLabel();

                duration = seekBar.getProgress();

                if (durationListener != null)
                    durationListener.onDurationSet(duration + 30);
            }
        });

        // Must be found before the setProgress call below, because its onProgressChanged callback
        // uses this label.
        floatingDurationText = view.findViewById(R.id.textViewFloatingDuration);

        duration = 0;
        if (getArguments() != null) {
            duration = getArguments().getInt("key_duration");
            isModifyWorkAlone = getArguments().getBoolean("key_is_modify");
            if (isModifyWorkAlone) {
                ((TextView) view.findViewById(R.id.textViewTitle))
                        .setText(getString(R.string.modify_work_alone_session));
            }
        }

        if (savedInstanceState != null)
            duration = savedInstanceState.getInt("key_duration");

        // A positive duration fires onProgressChanged here, before layout, so the label is placed
        // using zero widths. The posted runnable below places it again.
        seekBar.setProgress(duration);

        if (isModifyWorkAlone)
            floatingDurationText.setAlpha(1);
        else
            floatingDurationText.setAlpha(1);

        final boolean finalIsModifyWorkAlone = isModifyWorkAlone;

        durationText.post(new Runnable() {
            @Override
            public void run() {
                // In modify mode a negative stored duration becomes 0, so the listener is told 30
                // minutes. The SeekBar already clamps progress to its range.
                if (duration < 0 && finalIsModifyWorkAlone)
                    duration = 0;
                floatingDurationText.setAlpha(1);

                updateFloatingLabel();
            }
        });

        return view;
    }
}
