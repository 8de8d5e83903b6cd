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
     * expects, so 0 is January.
     */
    public void setFragmentArguments(DatePickerDialog.OnDateSetListener listener, int year, int month, int day){
        mListener = listener;
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);
    }
}
