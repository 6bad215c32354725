/*
 * A date picker dialog that opens on the year, month and day of the date given to setDate and
 * hands the chosen date to the callback. Months are converted at both ends, so callers see 1..12
 * while DatePickerDialog uses 0..11. Without a setDate call, dt stays 0 and the picker starts on
 * whatever day VdDate derives from 0.
 */
package by.pelroria.dark123us.tasktracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import by.pelroria.dark123us.vdutils.VdDate;

/**
 * Выбор даты
 */

public class FragmentDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Date whose year, month and day preset the picker.
     */
    private long dt;

    private Callback callback = null;

    /**
     * month is 1..12, as VdDate.getDate takes it.
     */
    public interface Callback {void onDate(int year, int month, int dayOfMonth);}

    public FragmentDateDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public FragmentDateDialog setDate(long dt) {
        this.dt = dt;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DatePickerDialog counts months 0..11
        return new DatePickerDialog(getActivity(), this,
                VdDate.getYear(dt), VdDate.getMonth(dt) - 1, VdDate.getDay(dt));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // With no callback set, the choice is dropped. For example, picking March arrives here as
        // month 2 and reaches onDate as 3.
        if (callback != null) callback.onDate(year, month + 1, dayOfMonth);
    }
}
