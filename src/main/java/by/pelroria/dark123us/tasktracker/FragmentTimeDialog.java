package by.pelroria.dark123us.tasktracker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import by.pelroria.dark123us.vdutils.VdDate;

/**
 * Выбор времени
 */

public class FragmentTimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener  {
    /**
     * Time whose hour and minute preset the picker. It stays 0 unless setTime or setValue is
     * called.
     */
    private long dt;

    private Callback callback=null;

    public interface Callback{void onTime(int hour,int min);}

    public FragmentTimeDialog setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    public FragmentTimeDialog setTime(long dt){
        this.dt=dt;
        return this;
    }

    /**
     * Parses value with pattern through VdDate.
     */
    public FragmentTimeDialog setValue(String value,String pattern){
        this.dt=VdDate.strToLongDate(value,pattern);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the stored time as the default values for the picker
        int hour = VdDate.getHour(dt);
        int minute = VdDate.getMinute(dt);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    /**
     * Without a callback the chosen time is dropped. The picker runs in 24-hour mode.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pass the chosen time to the callback
        if(callback!=null) callback.onTime(hourOfDay,minute);
    }
}
