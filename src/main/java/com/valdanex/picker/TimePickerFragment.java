package com.valdanex.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

public class TimePickerFragment extends DialogFragment{

    private TimePickerDialog.OnTimeSetListener mListener;
    private int mHourOfDay, mMinute;

    /**
     * Must be called before showing. The values live only in these fields and are read when the
     * dialog is created. The fragment is retained, so they outlast the activity being
     * recreated.
     */
    public void setFragmentArguments(TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute){
        mListener = listener;
        mHourOfDay = hourOfDay;
        mMinute = minute;
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The picker follows the device 12/24-hour setting, but hourOfDay is still 0 to 23.
        return new TimePickerDialog(getActivity(), mListener, mHourOfDay, mMinute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onDestroyView() {
        // Dismissing the dialog of the retained fragment as its activity goes would remove the
        // fragment, so the dialog is dismissed without that message and shown again.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
