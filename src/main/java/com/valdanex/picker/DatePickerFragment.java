package com.valdanex.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment{

    private DatePickerDialog.OnDateSetListener mListener;
    private int mYear, mMonth, mDay;

    /**
     * Must be called before the dialog is shown. The month is zero-based, as DatePickerDialog
     * expects, so 0 is January. The fragment is retained, so the listener and the values
     * outlast the activity being recreated.
     */
    public void setFragmentArguments(DatePickerDialog.OnDateSetListener listener, int year, int month, int day){
        mListener = listener;
        mYear = year;
        mMonth = month;
        mDay = day;
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);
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
