/*
 * Shows how many alerts went out per platform and their sum. newInstance packs the four counts
 * into the fragment arguments, and onCreateView reads them back and writes them into labels. The
 * close control finishes the hosting activity with a slide animation. Once layout has run, a
 * one-shot pre-draw listener gives each platform label the measured width of the total label, so
 * the numbers line up in one column.
 */
package com.aldezo.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldezo.ucemergency.R;

public class AlertResultsFragment extends Fragment {

    /**
     * Argument keys are case-sensitive and must match the ones read in onCreateView exactly; a key
     * that does not match reads back as 0. Callers pass the counts in the order android,
     * blackberry, qnx, iOS.
     */
    public static Fragment newInstance(int android, int blackberry, int qnx, int iOS) {
        Fragment fragment = new AlertResultsFragment();
        Bundle args = new Bundle();
        args.putInt("Key_android", android);
        args.putInt("key_qnx", qnx);
        args.putInt("key_blackberry", blackberry);
        args.putInt("Key_ios", iOS);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alert_results, container, false);
        // Without arguments the inflated layout is returned as it is, with no counts, no close
        // handler and no width alignment.
        if (getArguments() != null) {
            int android = getArguments().getInt("Key_android");
            int iOS = getArguments().getInt("Key_ios");
            int qnx = getArguments().getInt("key_qnx");
            int blackberry = getArguments().getInt("key_blackberry");

            TextView buttonOk = view.findViewById(R.id.buttonClose);
            TextView labelTotal = view.findViewById(R.id.labelTotal);
            TextView labelIOS = view.findViewById(R.id.labelIOS);
            TextView labelAndroid = view.findViewById(R.id.labelAndroid);
            TextView labelQNX = view.findViewById(R.id.labelQNX);
            TextView labelBlackberry = view.findViewById(R.id.labelBlackberry);

            // For example android 3, blackberry 1, qnx 0 and iOS 2 give a total of 6.
            int total = iOS + qnx + android + blackberry;

            labelTotal.setText(String.valueOf(total));
            labelIOS.setText(String.valueOf(iOS));
            labelAndroid.setText(String.valueOf(android));
            labelQNX.setText(String.valueOf(qnx));
            labelBlackberry.setText(String.valueOf(blackberry));

            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // overridePendingTransition comes right after finish so that the slide
                    // animations replace the default exit transition.
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom_top, R.anim.slide_out_from_bottom_top);
                }
            });

            labelTotal.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Each cast requires the label's parent to be a LinearLayout, or the
                            // cast throws. labelTotal's width is read here because it has been
                            // measured by the time of the first pre-draw, while during
                            // onCreateView it is still 0.
                            LinearLayout.LayoutParams layoutParams;

                            layoutParams = (LinearLayout.LayoutParams) labelIOS.getLayoutParams();
                            layoutParams.width = labelTotal.getWidth();
                            labelIOS.setLayoutParams(layoutParams);

                            layoutParams = (LinearLayout.LayoutParams) labelAndroid.getLayoutParams();
                            layoutParams.width = labelTotal.getWidth();
                            labelAndroid.setLayoutParams(layoutParams);

                            layoutParams = (LinearLayout.LayoutParams) labelQNX.getLayoutParams();
                            layoutParams.width = labelTotal.getWidth();
                            labelQNX.setLayoutParams(layoutParams);

                            layoutParams = (LinearLayout.LayoutParams) labelBlackberry.getLayoutParams();
                            layoutParams.width = labelTotal.getWidth();
                            labelBlackberry.setLayoutParams(layoutParams);

                            // Remove the listener before proceeding
                            labelTotal.getViewTreeObserver().removeOnPreDrawListener(this);

                            // Returning false cancels this drawing pass, so the
                            // next pass draws the labels with their new widths.
                            return false;
                        }
                    });
        }

        return view;
    }
}
