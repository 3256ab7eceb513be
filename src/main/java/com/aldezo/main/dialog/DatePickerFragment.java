/*
 * Builds a date picker dialog that opens on the date newInstance stored, or on today when the
 * argument bundle is empty. Picked dates go to the hosting ActivityAgentProfile, which is cast to
 * serve as the picker's date-set listener. The negative button becomes a Clear action: it sets the
 * cleared flag, calls the DateClearListener given through setListener, runs the fragment's cancel
 * handling and closes the dialog.
 */
package com.aldezo.main.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.aldezo.main.activities.ActivityAgentProfile;
import com.aldezo.ucemergency.R;

import java.util.Calendar;

import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment
{

    private boolean cleared = false;
    private DateClearListener listener;

    public interface DateClearListener {
        void onClear();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        int y, m, d;
        // Arguments must be set, even if empty. The month is zero-based as in Calendar, so March
        // is read as 2.
        if (getArguments().isEmpty()) {
            y = c.get(Calendar.YEAR);
            m = c.get(Calendar.MONTH);
            d = c.get(Calendar.DAY_OF_MONTH);
        } else {
            y = getArguments().getInt("year");
            m = getArguments().getInt("month");
            d = getArguments().getInt("day");
        }
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                (ActivityAgentProfile) getActivity(), y, m, d);

        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // The flag is set before the listener runs, so a caller checking
                            // isCleared from inside onClear already sees true.
                            cleared = true;
                            listener.onClear();
                            // The fragment's own cancel handling runs first, then the dialog is
                            // dismissed.
                            onCancel(datePickerDialog);
                            dismiss();
                        }
                    }
                });
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        return datePickerDialog;
    }

    public boolean isCleared() {return cleared;}

    public void setListener(DateClearListener listener) {
        this.listener = listener;
    }

    public static DatePickerFragment newInstance(Calendar c) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("year", c.get(Calendar.YEAR));
        bundle.putInt("month", c.get(Calendar.MONTH));
        bundle.putInt("day", c.get(Calendar.DAY_OF_MONTH));
        fragment.setArguments(bundle);
        return fragment;
    }
}
